/*
 * Fetches the server's latest version record and compares it with the installed version name. The
 * result either goes to a caller's listener or, through startUpdate, leads to an apk download. One
 * FileDownloadHelper listener, built at construction, forwards progress and results to the current
 * OnNewVerDownloadListener. A finished apk is passed on only if its package name and signature set
 * match the installed app. The single instance keeps the last version info and the new version
 * code for those later callbacks, and isDownload blocks a second download until completed or error
 * clears it.
 */
package com.belvivia.ar.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.belvivia.ar.main.entity.VersionEntity;
import com.belvivia.ar.main.webservice.SettingService;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 检查并升级新版本
 */
public class VersionChecker {

    /**
     * Created by the first getInstant call; later calls return it and ignore their context.
     */
    private static VersionChecker checker;

    private Context context;
    private SettingService service;
    private boolean isDownload = false;
    private OnNewVerDownloadListener downloadListener;
    private FileDownloadHelper.DownloadListener fileDownListener;
    private VersionEntity.VersionInfo verInfo;
    private String newVerCode;

    private VersionChecker(Context context) {
        // The application context is kept because this shared instance outlives any one caller.
        this.context = context.getApplicationContext();
        initFileDownloadListener();
    }

    /**
     * The service is rebuilt on every check.
     */
    private void initService() {
        service = WebRequestHelp.getInstant(context).getService(SettingService.class,
                "https://api.example/erar/arapp/v1/");
    }

    public static VersionChecker getInstant(Context context) {
        if (checker == null) {
            checker = new VersionChecker(context);
        }
        return checker;
    }

    /**
     * 检查更新版本
     *
     * @param listener
     */
    public void checkNewVer(final OnCheckUpdateListener listener) {
        initService();
        final String curVer = CommonUtil.getAppVersionName(context);
        WebRequestHelp.getInstant(context).startRun(service.checkNewVer(),
                new WebRequestHelp.OnLoadDataListener<VersionEntity>() {

                    @Override
                    public void onLoadSuccess(VersionEntity versionEntity) {
                        // A null entity reaches no listener callback at all.
                        if (versionEntity != null) {
                            verInfo = versionEntity.getResult();
                            if (verInfo != null && verInfo.getVersion() != null && verInfo.getVersion().length() > 0) {
                                if (curVer != null && curVer.length() > 0) {
                                    try {
                                        // The code kept for the new version is the version without
                                        // its dots: "1.2.3" becomes 123. The two versions are
                                        // compared group by group (see comparableCode). A
                                        // non-numeric version throws and ends in onCheckFail.
                                        newVerCode = verInfo.getVersion().replaceAll("\\.", "");
                                        int curVersion = comparableCode(curVer, verInfo.getVersion());
                                        int serVersion = comparableCode(verInfo.getVersion(), curVer);
                                        if (listener != null) {
                                            // Only the value "1" marks a forced update; a missing
                                            // one is not forced.
                                            listener.onCheckSuccess(curVersion, serVersion, "1"
                                                    .equals(verInfo.getForce()), verInfo.getIntro());
                                        }
                                        // This branch runs only for calls that pass a null
                                        // listener, as startUpdate does; a caller with a listener
                                        // gets the comparison result and no download.
                                        if (listener == null && downloadListener != null) {
                                            if (serVersion > curVersion) {
                                                // isDownload stays true until the download
                                                // listener's completed or error resets it, so
                                                // repeated startUpdate calls start only one
                                                // download.
                                                if (!isDownload) {  //是否重复下载
                                                    isDownload = true;
                                                    System.out.println("-------------verInfo.getUrl() = " + verInfo.getUrl());
                                                    FileDownloadHelper.getInstant().startDown(verInfo
                                                            .getUrl
                                                                    (), Constant.NEW_APP_SAVE_PATH,
                                                            fileDownListener);
                                                } else {
                                                    System.out.println("-------------不重复下载");
                                                }
                                            } else {
                                                // When no newer version exists, the current version
                                                // code (the name without dots) is stored.
                                                SharePreHelper.getInstance(context).setNewVerCode
                                                        ("" + Integer.parseInt(curVer.replaceAll("\\.", "")));  //记录当前版本号
                                                System.out.println("-------------当前已是最新版本");
                                            }
                                        }
                                    } catch (Exception e) {
                                        if (listener != null) {
                                            listener.onCheckFail(e);
                                        }
                                        e.printStackTrace();
                                    }
                                } else if (listener != null) {
                                    listener.onCheckFail(new IllegalStateException("no app version"));
                                }
                            } else if (listener != null) {
                                listener.onCheckFail(new IllegalStateException("no server version"));
                            }
                        }
                    }

                    @Override
                    public void onLoadFail(Throwable error) {
                        if (listener != null) {
                            listener.onCheckFail(error);
                        }
                    }
                });
    }

    /**
     * The version as one number, each dot group zero-padded to the width of the same group in the
     * other version, so that two versions compare group by group: against "1.9.12", "1.10" gives
     * 11000 and "1.9.12" gives 10912. Versions of the same shape give the name without dots.
     */
    private static int comparableCode(String version, String other) {
        String[] groups = version.split("\\.");
        String[] otherGroups = other.split("\\.");
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < Math.max(groups.length, otherGroups.length); i++) {
            String group = i < groups.length ? groups[i] : "";
            int width = i < otherGroups.length ? otherGroups[i].length() : 0;
            while (group.length() < width) {
                group = "0" + group;
            }
            code.append(group);
        }
        return Integer.parseInt(code.toString());
    }

    /**
     * 直接检查并更新最新版本
     *
     * @param downloadListener
     */
    public void startUpdate(OnNewVerDownloadListener downloadListener) {
        // The listener is stored before the check so that the shared download callbacks can reach
        // it when the file arrives.
        this.downloadListener = downloadListener;
        checkNewVer(null);
    }

    public void onDestroy() {
        // Later progress and result callbacks find no listener and do nothing.
        downloadListener = null;
    }

    private void initFileDownloadListener() {
        fileDownListener = new FileDownloadHelper.DownloadListener() {
            @Override
            public void progress(String url, int current, int total, int speed) {
                // The int sizes from the helper are widened to the long parameters of
                // onDownloading.
                if (downloadListener != null) {
                    downloadListener.onDownloading(total, current, speed);
                }
            }

            @Override
            public void completed(String url, String filePath) {
                // The success callback needs a listener, a version record and a file that passes
                // the package and signature check; anything else is reported as a download
                // failure.
                if (downloadListener != null && verInfo != null && isSignedAsInstalledApp(filePath)) {
                    File apkFile = new File(filePath);
                    System.out.println("-------------apkFile = " + filePath);
                    downloadListener.onDownloadSuccess("1".equals(verInfo.getForce()), verInfo
                            .getIntro(), apkFile, newVerCode);
                } else {
                    if (downloadListener != null) {
                        downloadListener.onDownloadFail();
                    }
                }
                // Cleared after either outcome so that a later startUpdate can download again.
                isDownload = false;
            }

            @Override
            public void error(String url, Throwable error) {
                if (downloadListener != null) {
                    downloadListener.onDownloadFail();
                }
                isDownload = false;
                error.printStackTrace();
            }
        };
    }

    /**
     * 校验下载的apk与当前应用包名及签名一致
     */
    private boolean isSignedAsInstalledApp(String filePath) {
        if (filePath == null) {
            return false;
        }
        try {
            PackageManager pm = context.getPackageManager();
            // Reads the package name and signatures from the downloaded archive without installing
            // it.
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(filePath, PackageManager.GET_SIGNATURES);
            if (archiveInfo == null || archiveInfo.signatures == null
                    || !context.getPackageName().equals(archiveInfo.packageName)) {
                return false;
            }
            PackageInfo installedInfo = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            if (installedInfo.signatures == null) {
                return false;
            }
            // Both signature lists are compared as sets, so order does not matter, but every
            // signature must match on both sides.
            Set<Signature> archiveSigs = new HashSet<Signature>(Arrays.asList(archiveInfo.signatures));
            Set<Signature> installedSigs = new HashSet<Signature>(Arrays.asList(installedInfo.signatures));
            // An archive with an empty signature set is rejected even if the installed app also
            // had none.
            return !archiveSigs.isEmpty() && archiveSigs.equals(installedSigs);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * onCheckSuccess receives the two padded version codes built by comparableCode, so a caller
     * compares serVersion with curVersion to find a newer release.
     */
    public interface OnCheckUpdateListener {

        /**
         * 检查更新成功
         *
         * @param curVersion 当前版本号
         * @param serVersion 服务器版本号
         * @param isForce    是否需要强制更新
         * @param intro      更新简介
         */
        public void onCheckSuccess(int curVersion, int serVersion, boolean isForce, String intro);

        /**
         * 检查更新失败
         *
         * @param error 错误信息
         */
        public void onCheckFail(Throwable error);

    }

    /**
     * A class with empty methods rather than an interface, so callers override only the callbacks
     * they need.
     */
    public static class OnNewVerDownloadListener {

        /**
         * 更新下载失败
         */
        public void onDownloadFail() {

        }

        /**
         * 新版本apk下载完成
         *
         * @param isForce      是否需要强制更新
         * @param intro        更新简介
         * @param newVerApkFile 下载的apk文件
         */
        public void onDownloadSuccess(boolean isForce, String intro, File newVerApkFile, String
                newVerCode) {

        }

        /**
         * 正在下载新版本
         *
         * @param totalSize   安装包总size
         * @param currentSize 当前下载的size
         * @param downSpeed   当前下载的速度
         */
        public void onDownloading(long totalSize, long currentSize, int downSpeed) {

        }
    }
}
