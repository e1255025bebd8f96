package com.lanvilix.beingintouch.network;

/*Interface for callback*/
public interface ResponseCallback {

	/**
	 * Receives the body and the request tag. ServerRequestTask and UploadTask pass a null body
	 * with tag "timeOut" on timeout.
	 */
	public void onResult(String response, String tag);

	
}
