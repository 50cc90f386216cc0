/*
 * Starts file downloads through the FileDownloader library and reports their progress in one of
 * two ways. The instance startDown saves into Constant.DOWNLOAD_SAVE_PATH and posts one reused
 * DownloadEvent as a sticky EventBus event on progress, completion and error. The static startDown
 * forwards callbacks to a DownloadListener that the caller supplies. The instance is a lazily
 * created singleton obtained through getInstant, and it keeps the list of completed urls for its
 * whole life.
 */
package com.belvivia.ar.common;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class FileDownloadHelper {
    private static FileDownloadHelper helper;

    /**
     * Urls of every download completed through the shared listener. The list is never cleared and
     * is handed by reference to each completion event.
     */
    private List<String> listCompleted = new ArrayList<>();

    private FileDownloadHelper() {
    }

    private DownloadEvent downloadEvent;

    /**
     * Returns the one shared event after resetting every field, so each post carries only what its
     * own callback sets. For example, after a completion the next progress event has listCompleted
     * null and error false. Because the same object is reused, a subscriber that holds an earlier
     * event sees it change.
     */
    private DownloadEvent getDownloadEvent() {
        if (downloadEvent == null) {
            downloadEvent = new DownloadEvent();
            System.out.println("------------------downloadEvent == null");
        }
        downloadEvent.setUrl("");
        downloadEvent.setCurrent(0);
        downloadEvent.setTotalSize(0);
        downloadEvent.setPosted(false);
        downloadEvent.setListCompleted(null);
        downloadEvent.setError(false);
        return downloadEvent;
    }

    public void getFileByUrl() {

    }

    /**
     * Creates the helper on the first call and returns the same one afterwards.
     */
    public static FileDownloadHelper getInstant() {
        if (helper == null) {
            helper = new FileDownloadHelper();
        }
        return helper;
    }

    /**
     * 设置同步任务数量
     */
    public void setSynTaskCount(int count) {
        // Running tasks are paused first. setMaxNetworkThreadCount returns whether the new count
        // was applied, and that result is only printed.
        FileDownloader.getImpl().pauseAll();
        boolean applied = FileDownloader.getImpl().setMaxNetworkThreadCount(count);
        System.out.println("------------------setMaxNetworkThreadCount == " + applied);

    }

    public void startDown(String url) {
        FileDownloader
                .getImpl()
                .create(url)
                .setPath(Constant.DOWNLOAD_SAVE_PATH, true) // 路径作为目录
                .setListener(listener)
                .start();

    }

    /**
     * Shared listener for the instance startDown. pending, paused and warn are ignored, so a
     * paused task posts nothing.
     */
    private FileDownloadListener listener = new FileDownloadListener() {
        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

        }

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            downloadEvent = getDownloadEvent();

            downloadEvent.setUrl(task.getUrl());
            downloadEvent.setCurrent(soFarBytes);
            downloadEvent.setTotalSize(totalBytes);

            // postSticky keeps this as EventBus's latest DownloadEvent, so a subscriber that
            // registers later still receives the most recent progress, completion or error.
            EventBus.getDefault().postSticky(downloadEvent);
        }

        @Override
        protected void completed(BaseDownloadTask task) {
            downloadEvent = getDownloadEvent();

            // The contains check keeps a url that completes twice from being listed twice.
            if (!listCompleted.contains(task.getUrl())) {
                listCompleted.add(task.getUrl());
            }
            downloadEvent.setListCompleted(listCompleted);

            EventBus.getDefault().postSticky(downloadEvent);
        }

        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            e.printStackTrace();

            downloadEvent = getDownloadEvent();
            // The url tells a subscriber which download failed.
            downloadEvent.setUrl(task.getUrl());
            downloadEvent.setError(true);

            EventBus.getDefault().postSticky(downloadEvent);
        }

        @Override
        protected void warn(BaseDownloadTask task) {

        }
    };


    /**
     * Non-static inner class, so each instance is tied to a helper. Its fields start at zero,
     * false and an empty url.
     */
    public class DownloadEvent {
        private int current = 0;
        private int totalSize = 0;
        private boolean posted = false;
        private boolean error = false;
        private String url = "";
        private List<String> listCompleted;

        public List<String> getListCompleted() {
            return listCompleted;
        }

        public void setListCompleted(List<String> listCompleted) {
            this.listCompleted = listCompleted;
        }

        public boolean isError() {
            return error;
        }

        public void setError(boolean error) {
            this.error = error;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public int getTotalSize() {
            return totalSize;
        }

        public void setTotalSize(int totalSize) {
            this.totalSize = totalSize;
        }

        public int getCurrent() {
            return current;
        }

        public void setCurrent(int current) {
            this.current = current;
        }

        public boolean isPosted() {
            return posted;
        }

        public void setPosted(boolean posted) {
            this.posted = posted;
        }
    }

    /**
     * Separate from the singleton's shared listener and event: each call gets its own listener. It
     * relays progress with the task's speed, the saved file path on completion, and the error.
     * pending, paused and warn are dropped, and savePath is treated as a directory.
     */
    public static void startDown(String url, String savePath, DownloadListener listener) {
        FileDownloader.getImpl().create(url).setPath(savePath, true)
                .setListener(new FileDownloadListener() {
                    @Override
                    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    }

                    @Override
                    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        listener.progress(task.getUrl(), soFarBytes, totalBytes, task.getSpeed());
                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        listener.completed(task.getUrl(), task.getTargetFilePath());
                    }

                    @Override
                    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        listener.error(task.getUrl(), e);
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {
                    }
                }).start();
    }


    /**
     * Callbacks for the static startDown. Each receives the task url, so one listener can serve
     * several downloads.
     */
    public interface DownloadListener {
        void progress(String url, int soFarBytes, int totalBytes, int speed);

        void completed(String url, String targetFilePath);

        void error(String url, Throwable e);
    }

}
