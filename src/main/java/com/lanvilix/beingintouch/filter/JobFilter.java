package com.lanvilix.beingintouch.filter;

import java.util.ArrayList;

/**
 * A post waiting in the database upload queue. It has no Gson mapping. Every field stays null
 * until its setter runs.
 */
public class JobFilter {

    private String userId;
    private String postData;
    private String videoPath;
    private String queueId;
    private String postType;
    private ArrayList<String> imagePaths;

    /**
     * Returns the same list instance that setImagePaths stored, so changes made by a caller show up
     * here too.
     */
    public ArrayList<String> getImagePaths() {
        return imagePaths;
    }

    public void setPostType(String postType) {
        this.postType = postType;
    }

    public void setImagePaths(ArrayList<String> imagePaths) {
        this.imagePaths = imagePaths;
    }

    public String getPostType() {
        return postType;
    }

    public void setPostData(String postData) {
        this.postData = postData;
    }

    public String getPostData() {
        return postData;
    }

    public void setQueueId(String queueId) {
        this.queueId = queueId;
    }

    public String getQueueId() {
        return queueId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getVideoPath() {
        return videoPath;
    }
}
