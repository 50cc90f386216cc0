/*
 * Loads the page URL passed in the intent into a WebView built at runtime, then probes the page
 * every 1.5 s with injected JavaScript that reads the first video element's src and returns it
 * through the "in_js" bridge. The bridge sorts that URL by substrings: a match pauses the page
 * video and hands the URL and title to FullScreenActivity, then this activity finishes; otherwise
 * probing continues. canFullScreen, set when a page finishes loading and by the bridge, decides
 * whether a reported URL launches full screen. finish and onDestroy cancel queued runnables and
 * tear the WebView down after a delay.
 */
package com.belvivia.ar.dongHuaCheng.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import butterknife.BindView;

import com.belvivia.ar.R;
import com.belvivia.ar.common.BasePortraitActivity;
import com.belvivia.ar.common.ToastUtil;

public class PlayJumpActivity extends BasePortraitActivity {

    @BindView(R.id.play_jump_container)
    LinearLayout container;
    @BindView(R.id.play_jump_mask)
    View maskView;

    private String cartoonUrl;
    private WebView webview;
    /**
     * Set at each completed page load (true unless the URL names one of three listed sites) and by
     * the bridge; getUrl resets it just before launching.
     */
    private boolean canFullScreen = false;
    /**
     * Stops a second bridge callback from launching FullScreenActivity again while this activity
     * is finishing.
     */
    private boolean isPlaying = false;
    private String videoTitle = "动画城";

    /**
     * Created on the main thread, so posted runnables run on the UI thread; getUrlRunnable is
     * reused so that one removeCallbacks cancels every pending post of it.
     */
    private Handler handler = new Handler();
    private Runnable showMaskRunnable;
    private Runnable getUrlRunnable;

    @Override
    protected int getLayoutID() {
        return R.layout.activity_play_jump;
    }

    @Override
    protected void initUI() {
        cartoonUrl = getIntent().getStringExtra("URL");
        String title = getIntent().getStringExtra("Title");
        if (title != null) videoTitle = title;

        showScanButton(false);
        setNavTitle(videoTitle);

        initWebView();
    }

    private void initWebView() {
        // Built in code and added to the container so that removeWebView can detach and destroy it
        // later.
        webview = new WebView(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        webview.setLayoutParams(params);
        container.addView(webview);
        // 给WebView添加一个JS和Java的方法接口类 “in_js” 为此接口类的引用
        // Only from API 17, where a page reaches just the @JavascriptInterface methods; below it,
        // any page could reach every public member by reflection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webview.addJavascriptInterface(new InJavaScriptGetVideo(), "in_js");
        }
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setAllowFileAccess(true);
        webview.getSettings().setAllowFileAccess(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // With JavaScript enabled, these keep file: pages from reading other file: URLs or
            // other origins.
            webview.getSettings().setAllowFileAccessFromFileURLs(false);
            webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        webview.getSettings().setDomStorageEnabled(true);
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Returning true marks each console message as handled, so the default logging is
                // skipped.
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                String curUrl = view.getUrl();
                // about:blank is skipped because startFullScreen and removeWebView load it when
                // leaving.
                if (progress == 100 && curUrl != null && !curUrl.equals("about:blank")) {
                    canFullScreen = !curUrl.contains("qiyi") && !curUrl.contains("letv") && !curUrl.contains("youku");
                    // Example: a URL naming the second site gives canFullScreen false and is not
                    // the third site, so the video is auto-played with a toast; the third site
                    // gives false with no auto-play; any other URL gives true. All three cases
                    // then schedule a probe.
                    if (!(canFullScreen || curUrl.contains("youku"))) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                injectForPlayVideo(true);
                                ToastUtil.show(getContext(), "广告播完后自动全屏,请稍等~");
                            }
                        });
                    }
                    injectForGetVideoUrl();
                }
                super.onProgressChanged(view, progress);
            }
        });

        webview.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                        long contentLength) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // resolveActivity returns null when no app handles the view intent, so a toast is
                // shown instead of calling startActivity.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }else {
                    ToastUtil.show(getContext(),"请先安装浏览器~");
                }
            }
        });


        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true for every URL means the WebView never navigates by itself: http
                // and https are reloaded in place, other schemes go to an app if one resolves, and
                // URLs containing app:fullScreen are dropped.
                if(!url.contains("app:fullScreen")) {
                    Uri uri = Uri.parse(url);
                    //如果是schema，本地应用处理
                    String scheme = uri.getScheme();
                    if (scheme.startsWith("http")) {//如果是http协议
                        view.loadUrl(url);
                    } else {//其他协议，打开应用处理
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        }
                    }
                }
                return true;

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                showLoading(false);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The mask is hidden for pages of the third listed site and shown for all others.
                if (url.contains("youku")) {//优酷的页面影藏遮罩层
                    maskView.setVisibility(View.GONE);
                } else {
                    maskView.setVisibility(View.VISIBLE);
                }
                showLoading(true);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels that load.
                handler.cancel();
            }
        });
        webview.loadUrl(cartoonUrl);
    }

    /**
     * Bridge callbacks reach this off the UI thread, so the javascript: URL is posted with
     * runOnUiThread; the null check covers a WebView already cleared by removeWebView.
     */
    private void injectForPlayVideo(boolean isPlay) {
        String jsStr = "videoTag.pause();";
        if (isPlay) {
            jsStr = "videoTag.play();";
        }
        final String addPlayEventJs = "javascript:var videoTag = document.getElementsByTagName('video')[0];"
                + "if(videoTag != null){" + jsStr + "}";
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webview != null) {
                    webview.loadUrl(addPlayEventJs);
                }
            }
        });
    }

    private void injectForGetVideoUrl() {
        // The runnable is built once; each call posts it again 1500 ms later. The script calls
        // back only if a video element exists, so polling stops on a page without one.
        if (getUrlRunnable == null) {
            getUrlRunnable = new Runnable() {
                @Override
                public void run() {
                    // Skips probing once the page has been blanked on the way out.
                    if (webview != null && webview.getUrl() != null && !webview.getUrl().equals("about:blank")) {
                        String addPlayEventJs = "javascript:var videoTag = document.getElementsByTagName('video')[0];"
                                + "if(videoTag != null){var videoUrl = videoTag.src;window.in_js.getUrl(videoUrl);}";
                        if (webview != null) {
                            webview.loadUrl(addPlayEventJs);
                        }
                    }
                }
            };
        }
        handler.postDelayed(getUrlRunnable, 1500);
    }

    private void startFullScreen(final String videoUrl) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null or non-http src gets a toast instead of a launch; otherwise the page is
                // blanked so its audio stops, then FullScreenActivity is opened and this activity
                // finishes.
                if (videoUrl == null || !videoUrl.startsWith("http")) {
                    maskView.setVisibility(View.GONE);
                    ToastUtil.show(getContext(), "该视频我们无法全屏播放~");
                } else if (!isPlaying) {
                    isPlaying = true;
                    webview.loadUrl("about:blank");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setClass(getContext(), FullScreenActivity.class);
                    intent.putExtra("videoUrl", videoUrl);
                    intent.putExtra("videoTitle", videoTitle);
                    startActivity(intent);
                    PlayJumpActivity.this.finish();
                }
            }
        });
    }

    /**
     * Runs at most once per activity: the runnable stays non-null after the first call, so later
     * calls do nothing. It is posted with runOnUiThread, not the handler.
     */
    private void showMask() {
        if (showMaskRunnable == null) {
            showMaskRunnable = new Runnable() {
                @Override
                public void run() {
                    maskView.setVisibility(View.VISIBLE);
                }
            };
            runOnUiThread(showMaskRunnable);
        }
    }

    /**
     * goBack and about:blank stop the page first; after 1000 ms the view is detached, its children
     * removed, destroyed unless the OS release is "4.3", and the field nulled. finish and
     * onDestroy both call this.
     */
    private void removeWebView() {
        if (webview != null) {
            webview.goBack();
            webview.loadUrl("about:blank");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    container.removeView(webview);
                    if (webview != null) {
                        webview.removeAllViews();
                        if (!Build.VERSION.RELEASE.equals("4.3")) {
                            webview.destroy();
                        }
                    }
                    webview = null;
                }
            }, 1000);
        }
    }

    @Override
    public void finish() {
        // Pending probe and mask tasks are cancelled first so they cannot drive the WebView being
        // torn down.
        handler.removeCallbacks(showMaskRunnable);
        handler.removeCallbacks(getUrlRunnable);
        removeWebView();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(showMaskRunnable);
        handler.removeCallbacks(getUrlRunnable);
        removeWebView();
        super.onDestroy();
    }

    /**
     * Exposed to pages as window.in_js; getUrl runs on the WebView's bridge thread, which is why
     * the helpers post to the UI thread.
     */
    final class InJavaScriptGetVideo {

        @JavascriptInterface
        public void getUrl(String videoUrl) {
            // Example: an https src containing the third site name, or one containing
            // ups_client_netip, pauses the page video and sets canFullScreen; the second branch
            // does the same for the listed query markers. Other srcs longer than five characters
            // show the mask and resume playback.
            if ((videoUrl.contains("youku") && videoUrl.startsWith("https")) || videoUrl.contains("ups_client_netip")) {
                injectForPlayVideo(false);
                canFullScreen = true;
            } else if (videoUrl.contains("dis_src") || videoUrl.contains("uuid") || videoUrl.contains("qypid")
                    || videoUrl.contains("payff") || videoUrl.contains("vtype")) {
                injectForPlayVideo(false);
                canFullScreen = true;
            } else {
                if (videoUrl == null || videoUrl.length() <= 5) {
                    ToastUtil.show(getContext(), "请点击播放，广告后自动全屏~");
                } else {
                    showMask();
                    injectForPlayVideo(true);
                }
            }

            // A true value left by onProgressChanged also launches here: on an unlisted site the
            // first src reported, matched or not, goes to startFullScreen. Otherwise another probe
            // is scheduled.
            if (canFullScreen) {
                canFullScreen = false;
                startFullScreen(videoUrl);
            } else {
                injectForGetVideoUrl();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // When the WebView has history, Back steps back in it; otherwise the case falls through to
        // default and the base class handles the key.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (keyCode == KeyEvent.KEYCODE_BACK && webview.canGoBack()) {
                    webview.goBack(); // goBack()表示返回WebView的上一页面
                    handled = true;
                    break;
                }
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }
}
