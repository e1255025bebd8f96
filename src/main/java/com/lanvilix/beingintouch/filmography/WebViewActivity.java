/*
 * Opens a URL passed in the intent extras in a WebView, with a loading dialog until the page
 * finishes. onCreate wires the toolbar's back icon and calls initViews, which reads the URL, shows
 * the dialog and calls loadUrl to configure the WebView and start loading. PageLoadClient keeps
 * link navigation inside the WebView and closes the dialog when a page finishes or fails.
 * Lifecycle callbacks pause and resume the WebView and its timers, and onDestroy tears it down
 * through releaseWebView.
 */
package com.lanvilix.beingintouch.filmography;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvilix.beingintouch.BaseActivity;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.utils.AppUtils;

/**
 * Activity for view web page in view
 */
public class WebViewActivity extends BaseActivity implements View.OnClickListener {

    private WebView webView;
    private Dialog progressDialog;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        setToolbarTitle((Toolbar) findViewById(R.id.my_toolbar), getString(R.string.filmographyTitle));

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);

        toolbar.findViewById(R.id.action_bar_iv_left).setOnClickListener(this);

        initViews();
    }

    /**
     * Method to load the url
     *
     * @param url
     */
    private void loadUrl(String url) {
        // A null or empty URL leaves the WebView untouched.
        if (url != null && url.length() != 0) {
            webView.clearHistory();
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.getSettings().setDomStorageEnabled(true);

            webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 2.0; en-us; Droid Build/ESD20) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17");

            webView.getSettings().setUserAgentString("Linux; Android 4.4; Nexus 5 Build/BuildID) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36");

            // Set before loadUrl so the first page's events reach PageLoadClient.
            webView.setWebViewClient(new PageLoadClient());

            // Deletes stored Web Storage data for the whole app, not only this WebView, before
            // loading.
            WebStorage.getInstance().deleteAllData();

            webView.loadUrl(url);
        }
    }

    /**
     * Method to init views
     */
    private void initViews() {
        webView = (WebView) findViewById(R.id.webView);

        // Without extras or a non-empty URL, no dialog is shown and the WebView stays blank.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            url = b.getString("imdb_url");
            if (url != null && url.length() > 0) {
                showProgress();
                loadUrl(url);
            }
        }
    }

    private void showProgress() {
        if (!isFinishing()) {
            progressDialog = AppUtils.createLoadingDialog(this);
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (!isFinishing()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView's history first and leaves the activity only when there is
        // nothing to go back to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Method to release web view
     */
    private void releaseWebView() {
        if (webView != null) {
            webView.destroyDrawingCache();

            webView.stopLoading();

            webView.clearCache(true);
            webView.clearHistory();
            webView.freeMemory();
            webView.destroy();
            // Nulling the field makes the onPause and onResume guards skip the destroyed WebView.
            webView = null;
        }

        //force garbage collector
        System.gc();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
            webView.resumeTimers();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (webView != null) {
            webView.onPause();
            // pauseTimers pauses timers for every WebView in the process, which is why onResume
            // calls resumeTimers.
            webView.pauseTimers();
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is torn down before the base class finishes destroying the activity.
        releaseWebView();
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_bar_iv_left:
                finish();
                break;
        }
    }

    /**
     * Web view client to check page load event
     */
    private class PageLoadClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load each link itself instead of handing it to
            // another app.
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // On a load error the dialog is closed directly, without hideProgress's isFinishing
            // check, and the failed page is replaced by a blank one.
            super.onReceivedError(view, errorCode, description, failingUrl);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            view.loadUrl("about:blank");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Later navigations also end here; hideProgress does nothing when no dialog is
            // showing.
            hideProgress();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }
    }

}
