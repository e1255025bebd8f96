/*
 * Gson reads the fan wall reply into a LocationResponse whose single response field holds a
 * LocationBody. Callers go getResponse(), then read status, message and the Fan list from the
 * body. Every field, the list included, stays null when its key is missing from the JSON.
 */
package com.lanvilix.beingintouch.model.location;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanvilix.beingintouch.model.fan.Fan;

import java.util.List;

/**
 * Gson model of the fan wall reply: {"response":{"status","message","data":[Fan]}}.
 */
public class LocationResponse {

    @SerializedName("response")
    @Expose
    private LocationBody response;

    public LocationBody getResponse() {
        return response;
    }

    public static class LocationBody {

        /**
         * Boxed Integer: a reply without status leaves null rather than 0, so a caller comparing
         * it to an int must test for null first.
         */
        @SerializedName("status")
        @Expose
        private Integer status;
        @SerializedName("message")
        @Expose
        private String message;
        @SerializedName("data")
        @Expose
        private List<Fan> data;

        public Integer getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }

        public List<Fan> getData() {
            return data;
        }
    }
}
