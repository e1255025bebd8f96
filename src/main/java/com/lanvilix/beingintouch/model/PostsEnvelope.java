/*
 * Gson model for a list of posts. The response holds status, message and a data list of Post
 * entries, each with id, creation time, type, a photo list and a video. It has the item shape of
 * PostDetailsEnvelope without text, likes or poster details, and all fields are public with no
 * accessors.
 */
package com.lanvilix.beingintouch.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PostsEnvelope {
    @Expose
    @SerializedName("response")
    public PostsResponse response;

    public static class PostsResponse {

        @Expose
        @SerializedName("status")
        public Integer status;
        @Expose
        @SerializedName("message")
        public String message;

        @Expose
        @SerializedName("data")
        public ArrayList<Post> data;

        public static class Post {

            @Expose
            @SerializedName("post_id")
            public String postId;
            @Expose
            @SerializedName("created_on")
            public String createdOn;
            @Expose
            @SerializedName("post_type")
            public String postType;
            /**
             * postType is not interpreted here, and an absent photo or video key leaves that field
             * null.
             */
            @Expose
            @SerializedName("photo")
            public ArrayList<PostPhoto> photo;
            @Expose
            @SerializedName("video")
            public PostVideo video;

            public static class PostPhoto {
                @Expose
                @SerializedName("image_url")
                public String imageUrl;
                @Expose
                @SerializedName("image_thumb_url")
                public String imageThumbUrl;
            }

            public static class PostVideo {
                @Expose
                @SerializedName("video_url")
                public String videoUrl;
                @Expose
                @SerializedName("video_thumb_url")
                public String videoThumbUrl;
            }
        }
    }
}
