/*
 * Shows one of three social pages in a WebView inside a fragment, chosen by the "action" argument.
 * The default is "facebook", and a value matching none of the three leaves the WebView unloaded. A
 * loading dialog shown at creation is dismissed when a page finishes or fails. The hardware back
 * key and an on-screen button move through the WebView's history, treating five fixed start-page
 * URLs specially. onDestroyView stops and destroys the WebView and nulls the field, which the
 * client's null checks rely on.
 */
package com.lanvilix.beingintouch.socialWall;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.utils.AppUtils;

public class SocialWebViewFragment extends Fragment {
    private String url;
    private WebView webView;
    private ImageView backButton;
    private Dialog progressDialog;

    /**
     * Must run after webView is found; url must already be set by one of the three load methods.
     */
    private void setupWebView() {
        webView.clearHistory();
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUserAgentString("en");
        webView.getSettings().setUserAgentString(
                        "Mozilla/5.0 (Linux; U; Android 2.0; en-us; Droid Build/ESD20) AppleWebKit/530.17 "
                                        + "(KHTML, like Gecko) Version/4.0 Mobile Safari/530.17");
        // The user-agent string is set three times in a row; only this last value takes effect.
        webView.getSettings().setUserAgentString("Linux; Android 4.4; Nexus 5 Build/BuildID) AppleWebKit/537.36 "
                        + "(KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36");
        webView.setWebViewClient(new SocialWebViewClient());
        // Deletes Web Storage data for every origin, not only the page about to load.
        WebStorage.getInstance().deleteAllData();
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Back navigation only away from the start pages; other keys pass on.
                if (keyCode == KeyEvent.KEYCODE_BACK && !webView.getUrl().equals("https://mobile.twitter.com/examplebrand?lang=en")
                                && !webView.getUrl().equals("https://www.instagram.com/examplebrand/")
                                && !webView.getUrl().equals("https://m.facebook.com/ExampleBrand?lang=en")
                                && !webView.getUrl().equals("https://www.facebook.com/ExampleBrand?lang=en")
                                && !webView.getUrl().equals("https://twitter.com/examplebrand?lang=en")) {
                    if (webView.canGoBack()) {
                        // The WebView goes back only on key-up but true is returned for both key
                        // events, so one press moves back one page and the activity never sees it.
                        if (keyEvent.getAction() == KeyEvent.ACTION_UP) webView.goBack();
                        return true;
                    }
                }
                // Returning false lets the hosting activity handle back when on a start page or
                // with no history.
                return false;

            }
        });
        webView.loadUrl(url);
    }

    private void loadFacebook() {
        url = "https://www.facebook.com/ExampleBrand?lang=en";
        setupWebView();
    }

    private void loadTwitter() {
        url = "https://twitter.com/examplebrand?lang=en";
        setupWebView();
    }

    private void loadInstagram() {
        url = "https://www.instagram.com/examplebrand/";
        setupWebView();

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout params from a container are not applied to the
        // root.
        View rootView = inflater.inflate(R.layout.fragment_web_view, null);

        if (!isHidden()) {
            progressDialog = AppUtils.createLoadingDialog(getActivity());
            progressDialog.show();
        }
        webView = (WebView) rootView.findViewById(R.id.fragment_web_view_web_view);
        backButton = (ImageView) rootView.findViewById(R.id.fragment_web_view_back_iv);
        // getArguments() must be non-null; a fragment created without arguments throws here.
        String web = getArguments().getString("action", "facebook");

        if (web.equalsIgnoreCase("facebook")) {
            loadFacebook();
        } else if (web.equalsIgnoreCase("twitter")) {
            loadTwitter();
        } else if (web.equalsIgnoreCase("instagram")) {
            loadInstagram();
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On a start page the button tries to move forward and shows the forward icon.
                // Example: after going back to a start page, the next tap returns to the page
                // left.
                if (webView.getUrl().equals("https://mobile.twitter.com/examplebrand?lang=en")
                                || webView.getUrl().equals("https://www.instagram.com/examplebrand/")
                                || webView.getUrl().equals("https://m.facebook.com/ExampleBrand?lang=en")
                                || webView.getUrl().equals("https://www.facebook.com/ExampleBrand?lang=en")
                                || webView.getUrl().equals("https://twitter.com/examplebrand?lang=en")) {
                    if (webView.canGoForward()) {
                        backButton.setImageResource(R.drawable.ic_forward);
                        webView.goForward();
                    } else {
                        backButton.setImageResource(R.drawable.ic_back);
                    }
                } else if (webView.canGoBack()) {
                    backButton.setImageResource(R.drawable.ic_back);
                    webView.goBack();
                } else if (webView.canGoForward()) {
                    backButton.setImageResource(R.drawable.ic_forward);
                    webView.goForward();
                } else {
                    backButton.setImageResource(R.drawable.ic_back);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Order matters: loading stops and caches clear before destroy(), and the field is nulled
        // so later client callbacks skip it.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            webView.destroyDrawingCache();
            webView.stopLoading();
            webView.clearCache(true);
            webView.clearHistory();
            webView.freeMemory();
            webView.destroy();
            webView = null;
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private class SocialWebViewClient extends WebViewClient {
        /**
         * Returning false keeps every link inside this WebView instead of handing it to another
         * app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if ((webView != null) && webView.canGoBack()) {
                backButton.setImageResource(R.drawable.ic_back);
            } else if ((webView != null) && webView.canGoForward()) {
                backButton.setImageResource(R.drawable.ic_forward);
            } else {
                backButton.setImageResource(R.drawable.ic_back);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // A failed load is replaced with a blank page. The offline toast is shown only when
            // there is no network, and any exception, such as from a detached fragment, is
            // printed.
            super.onReceivedError(view, errorCode, description, failingUrl);
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                view.loadUrl("about:blank");
                if (!AppUtils.isNetworkAvailable(getActivity().getApplicationContext())) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.msg_internet_not_available),
                                    Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
