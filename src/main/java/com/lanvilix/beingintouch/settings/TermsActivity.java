/*
 * Shows a terms page in a WebView, with a loading dialog that closes when the page finishes or
 * fails. The page depends on the launching intent. No extras gives the general terms, and a
 * comeFrom value equal to the auditions string gives the audition terms. Any other non-empty
 * comeFrom gives the coupon terms.
 */
package com.lanvilix.beingintouch.settings;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.utils.AppUtils;

public class TermsActivity extends Activity implements View.OnClickListener{
	
	private ImageView closeButton ;
	private Dialog progressDialog;
	private WebView webView;
	private String url,comeFrom;
	
	/**
	 * Load the content view
	 */
	private void loadContent() {
		webView = (WebView) findViewById(R.id.webView);		
		
		
		/* load the general terms page when no extras are sent */
		
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null){
			
		/* if some extras are sent, then load the appropriate page 
		 * in the webview */	
			
		comeFrom = bundle.getString(getString(R.string.comeFrom));
		
		// When extras are present but comeFrom is null or empty, url stays null, so no dialog is
		// shown and no page is loaded.
		if(comeFrom != null && comeFrom.length()>0){
		
			if(comeFrom.equalsIgnoreCase(getString(R.string.auditions))){
				url = "http://www.app-host.example/admin/index.php/site/auditionTerms";
				
			}else{
				url = "http://www.app-host.example/admin/site/CouponTerms";				
			}									
		}
		}else{
			url = "http://www.app-host.example/admin/site/termandcondition";
		}
		
		if(url!=null && url.length()>0){
		
			showProgress();
			loadUrl(url);
		
		}
		
	}

	/**
	 * Load the url
	 * 
	 * @param url
	 */
	private void loadUrl(String url) {
		if (url == null || url.length() == 0)
			return;
		
		// The client keeps tapped links inside the WebView and drives the dialog from page
		// callbacks.
		webView.setWebViewClient(new WebClient());
		
		// clear the web storage data before loading the page
		WebStorage webStorage = WebStorage.getInstance();
        // WebStorage is a process-wide singleton, so this clears stored web data for every WebView
        // in the app, not only this one.
        webStorage.deleteAllData();
		
		webView.loadUrl(url);
	}

	private class WebClient extends WebViewClient {
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView load tapped links itself instead of handing them to
			// another app.
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			hideProgress();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			if (progressDialog != null && progressDialog.isShowing() == true) {
				progressDialog.dismiss();
			}
			// Loading about:blank replaces the WebView's built-in error page with an empty page.
			view.loadUrl("about:blank");
		};

	}
	
	/**
	 * Shows the progress dialog
	 */
	private void showProgress() {
		if (!isFinishing()) {
			progressDialog = AppUtils.createLoadingDialog(this);
			progressDialog.show();
		}
	}

	/**
	 * Dismisses the progress dialog
	 */
	private void hideProgress() {
		if (!isFinishing()) {
			if (progressDialog != null && progressDialog.isShowing() == true)
				progressDialog.dismiss();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.close_iv:
			finish();
			break;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms);
		
		closeButton = (ImageView) findViewById(R.id.close_iv);
		closeButton.setOnClickListener(this);
		
		// load the content view
		loadContent();
	}

	@Override
	protected void onDestroy() {
		// closed while the page still loads: hideProgress skips a finishing activity
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		super.onDestroy();
	}
}
