/*
 * Fetches the about-us HTML from the server and shows it in a WebView. onCreate sets the layout
 * and toolbar, wires the back button, binds the WebView and calls fetchAboutUs. fetchAboutUs
 * checks connectivity, shows a loading dialog and posts the fetchAboutUs request with code 50.
 * onResponse and onError both close the dialog. A status of 1 loads the returned data, while other
 * statuses show a logout dialog or a toast with the server message.
 */
package com.lanvilix.beingintouch.settings;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.lanvilix.beingintouch.BaseActivity;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.utils.ApiClient;
import com.lanvilix.beingintouch.utils.ApiCodeResponseListener;
import com.lanvilix.beingintouch.utils.AppUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class AboutUs extends BaseActivity implements View.OnClickListener, ApiCodeResponseListener {

    private WebView webView;

    private Dialog progressDialog;

    @SuppressLint("SetJavaScriptEnabled")
    private void loadHtml(String htmlBody) {

        // A null or empty body leaves the WebView as it was.
        if (htmlBody != null && htmlBody.length() > 0) {
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);

            webView.clearFormData();
            webView.setBackgroundColor(Color.TRANSPARENT);

            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);// api 11

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                }
            });
            // The HTML is passed inline with no base URL, so relative links inside it have nothing
            // to resolve against.
            webView.loadDataWithBaseURL(null, htmlBody, "text/html", "utf-8", null);
        }
    }

    private void bindViews() {
        webView = (WebView) findViewById(R.id.webViewAboutUs);
    }

    private void fetchAboutUs() {
        // The map is left empty here, so no parameters are added by this method.
        HashMap<String, String> params = new HashMap<String, String>();
        if (!AppUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, getResources().getString(R.string.msg_internet_not_available),
                    Toast.LENGTH_SHORT).show();
        } else {
            showProgress();
            // The code 50 passed here is the value onResponse switches on; any other code would
            // fall through that switch unhandled.
            ApiClient.create().postWithCode(AboutUs.this, "fetchAboutUs",
                    params, 50);
        }
    }

    private void showProgress() {
        // Showing a dialog on a finishing activity can fail because its window is being torn down.
        if (!isFinishing()) {
            progressDialog = AppUtils.createLoadingDialog(AboutUs.this);
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (!isFinishing()) {
            // progressDialog is null if showProgress never ran or skipped creating it.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }


    @Override
    public void onError(VolleyError ex) {
        hideProgress();
    }

    @Override
    public void onResponse(String response, int respCode) {
        try {
            // The dialog is dismissed before parsing, so a JSON exception below still leaves it
            // closed.
            hideProgress();
            if (response != null) {
                switch (respCode) {

                    case 50:
                        JSONObject object = new JSONObject(response);
                        // The payload is nested under "response"; if that key is missing, the call
                        // throws and is caught below, leaving the page blank.
                        object = object.getJSONObject("response");
                        // optInt falls back to -1, so a missing status ends in the toast branch,
                        // where getString throws if "message" is missing too.
                        if (object.optInt("status", -1) == 1) {
                            loadHtml(object.optString("data"));
                        } else if (object.optInt("status", -1) == -10 ||
                                object.optInt("status", -1) == -11 ||
                                object.optInt("status", -1) == -12) {
                            AppUtils.showLogoutDialog(AboutUs.this, object.getString("message"));
                        } else {
                            Toast.makeText(this, object.getString("message"), Toast.LENGTH_SHORT).show();

                        }
                        break;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_bar_iv_left:   // Back Button Pressed
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        setToolbarTitle((Toolbar) findViewById(R.id.my_toolbar), getString(R.string.aboutUsTitle));

        // For Back Button
        ((Toolbar) findViewById(R.id.my_toolbar)).findViewById(R.id.action_bar_iv_left).setOnClickListener(this);

        bindViews();
        // This must follow bindViews, because a successful response writes into webView.
        fetchAboutUs();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen from another one records it again.
        app.trackScreen(getString(R.string.screenAboutUs));
    }
}
