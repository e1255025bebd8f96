/*
 * Gson target for one page of one media tab: Result carries status and message, and its Page holds
 * photos under details and videos under media. A list whose key is absent stays null, as in a page
 * that carries only details.
 */
package com.lanvilix.beingintouch.model.media;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Reply of FetchSalmanKhanMediaV2, one page of one tab:
 * {"response":{"status","message","data":{"details":[photos],"media":[videos]}}}.
 */
public class MediaResponse {

    @SerializedName("response")
    public Result response;

    public static class Result {
        /**
         * Primitive int, so a reply without status reads as 0.
         */
        @SerializedName("status")
        public int status;
        @SerializedName("message")
        public String message;
        @SerializedName("data")
        public Page data;
    }

    public static class Page {
        @SerializedName("details")
        public ArrayList<ImageItem> details;
        @SerializedName("media")
        public ArrayList<VideoItem> media;
    }
}
