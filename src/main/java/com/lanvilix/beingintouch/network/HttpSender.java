/*
 * Performs a blocking multipart POST with Apache HttpClient and returns the response body as one
 * string. When the request can't complete, it returns a fixed failure text instead. The stored
 * auth token is sent as a header whose name is the same preference key used to read it.
 */
package com.lanvilix.beingintouch.network;

import android.content.Context;

import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.utils.PrefsUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpSender {

	/**
	 * The body this sender read last. A type other than "post" sends nothing and returns the
	 * failure text.
	 */
	private String lastResponse = "";

	public String send(Context context, String url, String type,
			MultipartEntity entity) {

		String response = "Timeout! Please try again later!";
		try {
			// 300000 ms gives five minutes each for connecting and for waiting on reads.
			int timeoutSocket = 300000;
			int timeoutConnection = 300000;

			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			HttpClient client = new DefaultHttpClient(httpParameters);
			HttpPost mPost = new HttpPost(url);

			mPost.addHeader(context.getString(R.string.pref_auth_token),
					PrefsUtils.readString(context.getString(R.string.pref_auth_token), ""));
			if (type.equalsIgnoreCase("post")) {
				mPost.setEntity(entity);

				HttpResponse resp = client.execute(mPost);

				BufferedReader rd = new BufferedReader(new InputStreamReader(
						resp.getEntity().getContent(), "UTF-8"));

				String line = "";
				StringBuilder builder = new StringBuilder();
				// readLine drops line breaks, so a multi-line body comes back joined into a single
				// line.
				while ((line = rd.readLine()) != null) {
					builder.append(line);
				}
				lastResponse = builder.toString();
				response = lastResponse;
			}

		} catch (ConnectTimeoutException e) {
		} catch (Exception e) {
			lastResponse = "Timeout! Please try again later!";
			response = lastResponse;
		}
		return response;
	}
}
