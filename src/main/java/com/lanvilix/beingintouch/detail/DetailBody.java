/*
 * Gson model for the body of a detail reply: a numeric status, a message and a DetailData payload.
 * It is read-only through getters, and each value is null when its JSON key is absent.
 */
package com.lanvilix.beingintouch.detail;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DetailBody {

    @SerializedName("status")
    @Expose
    private Integer status;
    @SerializedName("message")
    @Expose
    private String message;
    @SerializedName("data")
    @Expose
    private DetailData data;

    /**
     * @return The status
     */
    public Integer getStatus() {
        return status;
    }

    /**
     * @return The message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @return The data
     */
    public DetailData getData() {
        return data;
    }

}
