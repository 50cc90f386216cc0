/*
 * Shows the web page named by the URL and Title intent extras. The WebView is created in code and
 * placed inside a SwipeRefreshLayout. initUI builds and loads the WebView before hooking
 * pull-to-refresh, which reloads the page currently shown. A WebViewClient drives the refresh
 * indicator, and download links are handed to an external viewer. The back key walks WebView
 * history before leaving. finish and onDestroy both start a teardown that detaches and destroys
 * the WebView after one second.
 */
package com.belvivia.ar.xinBoBao.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.BindView;

import com.belvivia.ar.R;
import com.belvivia.ar.common.BasePortraitActivity;
import com.belvivia.ar.common.ToastUtil;

public class BoBaoDetailActivity extends BasePortraitActivity {
    private String title = "";
    private String url = "";
    private WebView webview;

    @BindView(R.id.bobao_detail_container)
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Created with the activity on the main thread. It posts the delayed WebView teardown.
     */
    private Handler handler = new Handler();

    @Override
    protected int getLayoutID() {
        return R.layout.activity_bo_bao_detail;
    }

    @Override
    protected void initUI() {
        url = getIntent().getStringExtra("URL");
        title = getIntent().getStringExtra("Title");
        showScanButton(false);
        setNavTitle(title);
        initWebView();
        initSwipeLayout();
    }

    private void initSwipeLayout() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads whatever page is showing now, which may differ from the starting url
                // after navigation.
                webview.loadUrl(webview.getUrl());

            }
        });
    }

    private void initWebView() {
        webview = new WebView(this);
        android.view.ViewGroup.LayoutParams lp = new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        webview.setLayoutParams(lp);
        // The WebView becomes the refresh layout's child, so the pull gesture applies to it.
        swipeRefreshLayout.addView(webview);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setAllowFileAccess(true);
        // The later call wins, so file access ends up disabled.
        webview.getSettings().setAllowFileAccess(false);
        // These two file-URL settings exist only from API 16, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webview.getSettings().setAllowFileAccessFromFileURLs(false);
            webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        webview.getSettings().setDomStorageEnabled(true);
        webview.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // The download URL is handed to any activity that can view it. If none resolves, a
                // toast asks the user to install a browser instead of letting startActivity fail.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    ToastUtil.show(getContext(), "请先安装浏览器~");
                }
            }
        });

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                swipeRefreshLayout.setRefreshing(false);
                showLoading(false);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The indicator comes on at every page start and goes off in onPageFinished.
                swipeRefreshLayout.setRefreshing(true);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Certificate errors cancel the load, and the indicators are cleared because
                // onPageFinished may not follow.
                handler.cancel();
                swipeRefreshLayout.setRefreshing(false);
                showLoading(false);
            }
        });

        webview.loadUrl(url);
    }


    /**
     * Blanks the page first, then waits 1000 ms before detaching and destroying the WebView.
     * Because finish and onDestroy both call this, the null check inside the runnable covers an
     * earlier run having already cleared the field. destroy is skipped only when the release
     * string is exactly "4.3".
     */
    private void removeWebView() {
        if (webview != null) {
            System.out.println("-----------removeWevView");
            webview.goBack();
            webview.loadUrl("about:blank");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    swipeRefreshLayout.removeView(webview);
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
        // Teardown is started before the activity actually finishes.
        removeWebView();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        removeWebView();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false; //标记

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // With history, back navigates within the page and consumes the key. Otherwise
                    // it falls through to default without a break.
                    if (webview.canGoBack()) {
                        webview.goBack(); //goBack()表示返回WebView的上一页面
                        result = true; //必须返回true，不退出activity
                        break;
                    }
                }
            // Reached directly for other keys, and by fall-through for back when there is no
            // history, so the usual back handling applies.
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }


}
