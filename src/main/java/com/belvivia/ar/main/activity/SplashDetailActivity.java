/*
 * Shows the advert page named by the "URL" and "Title" extras in a WebView that is built in code
 * and placed inside a SwipeRefreshLayout. Pulling down reloads the page currently shown, and the
 * WebViewClient drives the refresh indicator: it turns on when a page starts and off when it
 * finishes or an SSL error cancels the load. Downloads are handed to any app that can view the
 * link. Back steps through the web history before leaving. Leaving tears down the WebView one
 * second later, and onDestroy also starts MainActivity.
 */
package com.belvivia.ar.main.activity;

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

public class SplashDetailActivity extends BasePortraitActivity {

    @BindView(R.id.splash_detail_container)
    SwipeRefreshLayout swipeRefreshLayout;

    private WebView webview;
    private String title = "";
    private String url = "";
    private Handler handler = new Handler();


    @Override
    protected int getLayoutID() {
        return R.layout.activity_main_splash_detail;
    }

    @Override
    protected void initUI() {

        // Both extras come from SplashActivity's advert tap; when missing, they are null.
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
                // Reloads the page now shown, which after links were followed may differ from the
                // starting url.
                webview.loadUrl(webview.getUrl());
            }
        });
    }

    private void initWebView() {
        // Created in code rather than in the layout so removeWebView can detach and destroy it.
        webview = new WebView(this);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webview.setLayoutParams(layoutParams);
        swipeRefreshLayout.addView(webview);

        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setAllowFileAccess(true);
        // This later call wins, so file access ends up off.
        webview.getSettings().setAllowFileAccess(false);

        // These two settings exist from API 16 on, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webview.getSettings().setAllowFileAccessFromFileURLs(false);
            webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        webview.getSettings().setDomStorageEnabled(true);

        // 添加DownloadListener监听
        webview.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url,
                                        String userAgent,
                                        String contentDisposition,
                                        String mimetype,
                                        long contentLength) {
                Uri uri = Uri.parse(url);

                // 使用系统api打开浏览器进行下载
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // With no app able to open the link, a toast is shown instead of starting an
                // activity.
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

                showLoading(false);
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                swipeRefreshLayout.setRefreshing(true);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 证书无效时拒绝加载
                handler.cancel();

                // Clears both the pull indicator and the loading view once the load is cancelled.
                swipeRefreshLayout.setRefreshing(false);
                showLoading(false);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }
        });

        webview.loadUrl(url);
    }

    /**
     * Steps back and loads a blank page, then after 1000 ms removes the WebView from the layout,
     * destroys it except on release "4.3", and drops the reference.
     */
    private void removeWebView() {
        if (webview != null) {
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

    /**
     * Tears down the WebView on every finish, including the one started from goMainActivity.
     */
    @Override
    public void finish() {
        removeWebView();
        super.finish();
    }

    private void goMainActivity() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClass(getContext(), MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Leaving the advert page by destruction always opens MainActivity next.
     */
    @Override
    protected void onDestroy() {
        removeWebView();
        goMainActivity();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Steps back in the page history while there is one; otherwise the default
                // handling leaves the activity.
                if (keyCode == KeyEvent.KEYCODE_BACK && webview.canGoBack()) {
                    webview.goBack();
                    return true;
                }
                break;
        }

        return super.onKeyDown(keyCode, event);
    }
}
