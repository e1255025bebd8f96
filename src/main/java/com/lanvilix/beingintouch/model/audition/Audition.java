/*
 * Gson fills the public fields from the reply's keys. @Expose matters only for a Gson built with
 * excludeFieldsWithoutExposeAnnotation; a plain Gson reads these fields anyway.
 */
package com.lanvilix.beingintouch.model.audition;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one audition in the WsListAuditions reply. It is also passed between the audition
 * screens as JSON.
 */
public class Audition {

    /**
     * The id is kept as a string, as sent.
     */
    @SerializedName("audition_id")
    @Expose
    public String auditionId;
    @SerializedName("audition_role")
    @Expose
    public String auditionRole;
    @SerializedName("description")
    @Expose
    public String description;
    /**
     * "yyyy-MM-dd HH:mm:ss". The last one of a page is sent back as the next request's timestamp.
     */
    @SerializedName("created_on")
    @Expose
    public String createdOn;

}
