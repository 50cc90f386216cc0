/*
 * Shows one web page in a WebView that is created in code and placed inside a SwipeRefreshLayout,
 * with the title and URL taken from the Title and URL intent extras. initUI sets the navigation
 * title, builds the web view, which starts loading at once, and then configures the swipe layout.
 * The WebViewClient callbacks drive the refresh indicator and the loading overlay. Download links
 * are handed to an external app, and the back key walks the web history before leaving. On finish
 * and on destroy the view is blanked and then torn down a second later on the main-thread handler.
 */
package com.belvivia.ar.faXian.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.BindView;

import com.belvivia.ar.R;
import com.belvivia.ar.common.BasePortraitActivity;
import com.belvivia.ar.common.ToastUtil;

public class FaXianDetailActivity extends BasePortraitActivity {
    private String title = "";
    private String url = "";
    @BindView(R.id.fa_xian_detail_container)
    SwipeRefreshLayout swipeRefreshLayout;
    private WebView webview;
    /**
     * Created on the main thread with the activity, and used only to delay teardown in
     * removeWebView.
     */
    private Handler handler = new Handler();

    @Override
    protected int getLayoutID() {
        return R.layout.activity_fa_xian_detail;
    }

    @Override
    protected void initUI() {
        // getStringExtra returns null when an extra is absent, and that value is used as it is.
        url = getIntent().getStringExtra("URL");
        title = getIntent().getStringExtra("Title");
        showScanButton(false);
        setNavTitle(title);
        initWebView();
        initSwipeLayout();
    }

    private void initSwipeLayout() {
        // The pull gesture is off, and setRefreshing calls do not fire the refresh listener. The
        // spinner therefore only reflects the page callbacks.
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads the current URL rather than the starting one, so a page reached through
                // a link is the one refreshed.
                webview.loadUrl(webview.getUrl());
            }
        });
    }

    private void initWebView() {
        webview = new WebView(this);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(WebView.LayoutParams.MATCH_PARENT, WebView.LayoutParams.MATCH_PARENT);
        webview.setLayoutParams(layoutParams);
        // The swipe layout hosts the web view as its child, and removeWebView later removes it
        // from there.
        swipeRefreshLayout.addView(webview);
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccess(false);
        // The two file-URL access settings exist only from API 16, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        webview.getSettings().setDomStorageEnabled(true);
        /*
        * onDownloadStart 参数说明如下：
            ① url 达到下载文件的链接
            ② userAgent 浏览器
            ③ contentDisposition 指在一个附加字段，原始意思是对应用户要下载的原始文件名(例如 test.png)，如果其为空，自己命名即可
            ④ mimetype 文件资源类型(例如 image/png)
            ⑤ contentLength 指原始文件大小，注意是原始文件大小，并非网页源码大小
        * */
        webview.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Hands the download URL to any app that handles ACTION_VIEW. The resolveActivity
                // check avoids starting an intent nothing can handle and shows a toast instead.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    ToastUtil.show(getContext(), "请先安装浏览器~");
                }
            }
        }); // 添加文件下载监听

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling abandons the load on any SSL error, so both indicators are cleared
                // here as well.
                handler.cancel();
                swipeRefreshLayout.setRefreshing(false);
                showLoading(false);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Fires for every navigation, including back steps and reloads. onPageFinished
                // turns the spinner off again.
                swipeRefreshLayout.setRefreshing(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                showLoading(false);
                swipeRefreshLayout.setRefreshing(false);
            }


        });
        webview.loadUrl(url);
    }

    private void removeWebView() {
        if (webview != null) {
            System.out.println("-----------removeWevView");
            webview.goBack();
            // Loading a blank page stops the current content before the delayed teardown.
            webview.loadUrl("about:blank");
            // Teardown runs 1000 ms later on the main-thread handler. The view is detached from
            // the layout before it is destroyed.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.removeView(webview);
                    // finish and onDestroy each call removeWebView, so two runnables may be
                    // queued. By the time this one runs, an earlier one may already have nulled
                    // the field.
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
        removeWebView();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        removeWebView();
        super.onDestroy();
    }

    /**
     * 监听返回键的回调
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isBubble = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // When history exists, the key steps back one page and is consumed. Otherwise the
                // default handling applies.
                if (keyCode == KeyEvent.KEYCODE_BACK && webview.canGoBack()) {
                    webview.goBack(); // goBack()表示返回webView的上一页面
                    isBubble = true;
                } else {
                    isBubble = super.onKeyDown(keyCode, event);
                }
                break;
            default:
                isBubble = super.onKeyDown(keyCode, event);
                break;
        }
        return isBubble;
    }
}
