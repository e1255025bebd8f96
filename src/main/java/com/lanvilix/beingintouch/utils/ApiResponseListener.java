/*
 * Receives a response body tagged with a call name, or an error.
 */
package com.lanvilix.beingintouch.utils;

import com.android.volley.VolleyError;

public interface ApiResponseListener {

	public void onResponse(String response , String functionName);

	public void onError(VolleyError error);
}
