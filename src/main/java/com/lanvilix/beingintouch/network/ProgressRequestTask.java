/*
 * Posts a multipart entity in the background through HttpSender while a progress dialog that can't
 * be cancelled covers the screen. It then passes the body and its tag to a ResponseCallback on the
 * UI thread. onPreExecute shows the dialog, doInBackground sends the request, and onPostExecute
 * dismisses the dialog before handling the result.
 */
package com.lanvilix.beingintouch.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.lanvilix.beingintouch.R;

import org.apache.http.entity.mime.MultipartEntity;

public class ProgressRequestTask extends AsyncTask {

	private String tag;
	private String url;
	private Context context;
	private MultipartEntity entity;
	private ResponseCallback listener;
	private ProgressDialog progressDialog;

	public ProgressRequestTask(Context context, ResponseCallback listener,
			String url, MultipartEntity entity, String tag) {
		this.context = context;
		this.listener = listener;
		this.url = url;
		this.tag = tag;
		this.entity = entity;
	}

	protected void onPreExecute() {
		progressDialog = new ProgressDialog(context, R.style.AppCompatAlertDialogStyle);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(context.getString(R.string.apply_job_applying_text));
		progressDialog.show();
	}

	protected String sendRequest(String... req) {
		String response = null;

		try {
			HttpSender sender = new HttpSender();

			response = sender.send(context, url, "post", entity);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	protected void handleResult(String response) {
		progressDialog.dismiss();
		try {

			// On the failure text only a timeout toast appears and the listener is not called, so
			// callers get no callback for a timeout.
			if (response != null && response.equalsIgnoreCase("Timeout! Please try again later!")) {
				Toast.makeText(context, context.getString(R.string.timeout_message),
						Toast.LENGTH_SHORT).show();
			} else {
				// With no listener the response is dropped without notice. With a listener, a
				// blank or null body shows a server error toast instead of a callback.
				if (listener != null) {
					if (response != null && response.trim().length() > 0) {
						listener.onResult(response, tag);
					} else {
						Toast.makeText(
								context,
								context.getString(R.string.server_error_msg),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	protected Object doInBackground(Object... req) {

		String response = sendRequest();
		return response;
	}	

	protected void onPostExecute(Object res) {
		handleResult((String) res);
	}
}
