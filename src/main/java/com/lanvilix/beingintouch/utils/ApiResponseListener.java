package com.lanvilix.beingintouch.utils;

import com.a.a.s;

/**
 * postForString always passes "apiAuthenticateCall" as functionName.
 */
public interface ApiResponseListener {

	public void onResponse(String response , String functionName);

	public void onError(s error);
}
