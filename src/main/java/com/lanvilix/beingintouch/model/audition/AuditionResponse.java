/*
 * Gson maps the outer "response" object to the inner Response class, and its "status" key lands in
 * code.
 */
package com.lanvilix.beingintouch.model.audition;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Gson model of the WsListAuditions reply: {"response":{"status","message","data":[audition]}}.
 */
public class AuditionResponse {

    @SerializedName("response")
    @Expose
    public Response response;

    public class Response {

        /**
         * A boxed Integer, so it is null when the key is missing; callers need a null check before
         * comparing it with an int.
         */
        @SerializedName("status")
        @Expose
        public Integer code;
        @SerializedName("message")
        @Expose
        public String message;
        /**
         * Null when the reply has no data key, so it must be checked before iterating.
         */
        @SerializedName("data")
        @Expose
        public ArrayList<Audition> auditions;

    }
}
