/*
 * Runs a full-screen login page in a WebView for the URL passed in EXTRA_URL and hands the OAuth
 * verifier back to the caller as the activity result. onCreate styles the window, shows an
 * indeterminate progress dialog and starts the load. WebAuthClient dismisses that dialog when a
 * page finishes. Once a redirect reaches the callback host, it puts the oauth_verifier query value
 * into a RESULT_OK intent and finishes.
 */
package com.lanvilix.beingintouch.authentication;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvilix.beingintouch.BaseActivity;
import com.lanvilix.beingintouch.R;

public class TwitterWebView extends BaseActivity{

	private ProgressDialog progressDialog;

	public static String EXTRA_URL = "extra_url";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestFeature has to come before setContentView, because Android throws if a window
		// feature is requested after content has been added.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.twitter_webview);

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().setBackgroundDrawableResource(R.drawable.dialogbackground);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		setTitle("Login");

		String objectUrl = getIntent().getStringExtra(EXTRA_URL);

		if (objectUrl == null) {
			finish();
		}

		WebView mWebView = (WebView) findViewById(R.id.webView);
		if (mWebView != null) {
			try {
				// Showing a progress dialog to inform the user that the login
				// process is in progress.
				progressDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
				progressDialog.setIndeterminate(true);
				progressDialog.setMessage("Loading...");
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}

			/**
			 * This WebViewClient will intercept the redirect to our callback
			 * url and return the oauth_verifier from the url as the result.
			 */
			mWebView.setWebViewClient(new WebAuthClient());

			mWebView.getSettings().setDomStorageEnabled(true);
			mWebView.loadUrl(objectUrl);
		}

	}

	/**
	 * Hides the loading dialog once a page is loaded and handles the
	 * callback redirect.
	 */
	private class WebAuthClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			// After the callback redirect has called finish(), the activity may already be
			// finishing when the last page completes, so the dialog is left alone then.
			if(!isFinishing()) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean result = false;

			// Returning true keeps the WebView from loading the callback URL, while any other URL
			// returns false and loads normally. If the oauth_verifier parameter is missing, null
			// goes into the result extra.
			if (url.contains("http://www.callback-host.example")) {
				Uri uri = Uri.parse(url);
				String oauthVerifier = uri.getQueryParameter("oauth_verifier");

				Intent intent = new Intent();
				intent.putExtra("oauth_verifier", oauthVerifier);
				setResult(RESULT_OK, intent);
				TwitterWebView.this.finish();
				result = true;
			}

			return result;
		}
	}


}
