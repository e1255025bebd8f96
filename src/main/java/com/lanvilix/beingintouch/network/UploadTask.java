/*
 * Posts a multipart upload in the background through HttpSender and reports the reply to a
 * ResponseCallback on the UI thread. The constructor registers cancelReceiver on the given context
 * and onPostExecute unregisters it, so the receiver is active for the length of one upload.
 * handleResult repeats the timeout handling of the other tasks but stays silent when the device is
 * offline at completion.
 */
package com.lanvilix.beingintouch.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.widget.Toast;

import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.SKApp;
import com.lanvilix.beingintouch.utils.AppConstants;
import com.lanvilix.beingintouch.utils.AppUtils;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * Works like ServerRequestTask but needs the SKApp context and skips sending offline. A
 * "CANCEL_VIDEO" broadcast before it completes makes it send "STOP_UPLOAD".
 */
@SuppressWarnings("rawtypes")
public class UploadTask extends AsyncTask {

	private String tag, url;
	private Context context;
	private MultipartEntity entity;
	private ResponseCallback listener;
	private SKApp app;

	private BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// onCancelled is called directly here; the task is not marked cancelled, so the
			// request keeps going and onPostExecute still runs when it ends.
			onCancelled();
		}
	};

	public UploadTask(Context context, ResponseCallback listener, String url,
			MultipartEntity entity, String tag) {
		this.context = context;
		this.listener = listener;
		this.url = url;
		this.tag = tag;
		this.entity = entity;
		// The cast requires the passed context to be an SKApp instance; any other Context throws
		// ClassCastException here.
		app = (SKApp) context;
		context.registerReceiver(cancelReceiver, new IntentFilter("CANCEL_VIDEO"));
	}

	protected String sendRequest(String... req) {
		String response = null;

		// When offline, nothing is sent and null is returned.
		if(AppUtils.isNetworkAvailable(context)) {
			try {
				HttpSender sender = new HttpSender();

				response = sender.send(context, url, "post", entity);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return response;
	}

	protected void handleResult(String response) {
		try {

			if (response != null && response.equalsIgnoreCase("Timeout! Please try again later!")) {
				Toast.makeText(context, context.getString(R.string.timeout_message),
						Toast.LENGTH_SHORT).show();
				listener.onResult(null, "timeOut");
			} else if(AppUtils.isNetworkAvailable(context)){
				if (listener != null) {
					if (response != null && response.trim().length() > 0) {
						listener.onResult(response, tag);
					} else {
						AppUtils.showMessage(context, "Server is down. Please try again later.");
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	protected void publishProgressUpdate(String... progress) {
		super.onProgressUpdate(progress);
	}

	protected Object doInBackground(Object... req) {

		String response = sendRequest();

		return response;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();

		Intent intent = new Intent("STOP_UPLOAD");
		// The stop message carries the selected video path from AppConstants under "flag" and a
		// fixed user_id of "1".
		intent.putExtra("flag", AppConstants.selectedVideoPath);
		intent.putExtra("user_id", "1");
		context.sendBroadcast(intent);


	}

	protected void onPostExecute(Object res) {
		// Unregistered before the result is handled, so cancel broadcasts no longer reach this
		// task once the upload has ended.
		context.unregisterReceiver(cancelReceiver);
		handleResult((String) res);
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected void onProgressUpdate(Object[] values) {
		publishProgressUpdate((String[]) values);
	}
}
