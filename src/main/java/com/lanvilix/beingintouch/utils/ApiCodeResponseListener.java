/*
 * Receives a response body with the caller's request code, or an error.
 */
package com.lanvilix.beingintouch.utils;

import com.android.volley.VolleyError;

public interface ApiCodeResponseListener {

	public void onResponse(String response, int code);

	public void onError(VolleyError error);

}
