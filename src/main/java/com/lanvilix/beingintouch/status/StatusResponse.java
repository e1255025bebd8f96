/*
 * Top-level wrapper whose "response" key holds a StatusBody. getResponse returns null when that
 * key is absent.
 */
package com.lanvilix.beingintouch.status;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StatusResponse {

    @SerializedName("response")
    @Expose
    private StatusBody response;

    /**
     * @return The response
     */
    public StatusBody getResponse() {
        return response;
    }

}
