/*
 * Top-level Gson wrapper whose single "response" key holds the DetailBody. It has no setters, so
 * the body is fixed once parsed.
 */
package com.lanvilix.beingintouch.detail;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DetailResponse {

    @SerializedName("response")
    @Expose
    private DetailBody response;

    /**
     * @return The response
     */
    public DetailBody getResponse() {
        return response;
    }

}
