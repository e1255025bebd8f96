/*
 * Posts a multipart entity through HttpSender on a background thread, with no progress UI, and
 * reports the outcome to a ResponseCallback on the UI thread. doInBackground sends the request and
 * onPostExecute passes the body to handleResult. handleResult then tells apart the failure text,
 * an empty reply and a real body.
 */
package com.lanvilix.beingintouch.network;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.lanvilix.beingintouch.R;

import org.apache.http.entity.mime.MultipartEntity;

@SuppressWarnings("rawtypes")
public class ServerRequestTask extends AsyncTask {

	private String tag;
	private String url;
	private Context context;
	private MultipartEntity entity;
	private ResponseCallback listener;

	public ServerRequestTask(Context context, ResponseCallback listener,
			String url, MultipartEntity entity, String tag) {
		this.context = context;
		this.listener = listener;
		this.url = url;
		this.tag = tag;
		this.entity = entity;
	}

	protected void onPreExecute() {
	}

	/**
	 * Any exception leaves response null, which handleResult then treats like an empty reply.
	 */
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
		try {

			// Matches the exact failure text from HttpSender; the listener gets a null body and
			// tag "timeOut". A blank or missing body shows a server error toast with no callback.
			if (response != null && response.equalsIgnoreCase("Timeout! Please try again later!")) {
				Toast.makeText(context, context.getString(R.string.timeout_message),
						Toast.LENGTH_SHORT).show();
				listener.onResult(null, "timeOut");
			} else {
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


	/**
	 * The arguments given to execute are not passed on; url, entity and tag come only from the
	 * constructor.
	 */
	protected Object doInBackground(Object... req) {

		String response = sendRequest();

		return response;
	}

	protected void onPostExecute(Object res) {
		handleResult((String) res);
	}

	
}
