/*
 * Gson model for a post details reply. The response carries status and message, the poster's name
 * and profile image under star_details, and a data list of posts. Each post has text, a share URL,
 * a photo list and a video. All nested types are static, so Gson can build each on its own. Fields
 * are public, and PostDetailsItem also has a getter and setter pair for likes_count and
 * isPostLiked, so a caller can change the like state of an item it already holds.
 */
package com.lanvilix.beingintouch.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PostDetailsEnvelope {
    @Expose
    @SerializedName("response")
    public PostDetailsResponse response;

    public static class PostDetailsResponse {

        @Expose
        @SerializedName("status")
        public Integer status;
        @Expose
        @SerializedName("message")
        public String message;


        /**
         * A single object for the whole reply, not one per item, so every post in data is shown
         * under the same poster.
         */
        @Expose
        @SerializedName("star_details")
        public PostUser starDetails;

        public static class PostUser {

            @Expose
            @SerializedName("first_name")
            public String firstName;
            @Expose
            @SerializedName("last_name")
            public String lastName;
            @Expose
            @SerializedName("profile_image")
            public ProfileImage profileImage;

            public static class ProfileImage {
                @Expose
                @SerializedName("image_url")
                public String imageUrl;
                @Expose
                @SerializedName("image_thumb_url")
                public String imageThumbUrl;
            }
        }

        @Expose
        @SerializedName("data")
        public ArrayList<PostDetailsItem> data;

        public static class PostDetailsItem {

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
             * The like count arrives as a string and setLikesCount also takes a string, so any
             * arithmetic on it needs parsing by the caller.
             */
            @Expose
            @SerializedName("likes_count")
            public String likesCount;
            /**
             * A primitive int, so an absent isPostLiked key leaves 0 rather than null.
             */
            @Expose
            @SerializedName("isPostLiked")
            public int postLiked;
            public String getLikesCount() {
                return likesCount;
            }

            public void setPostLiked(int postLiked) {
                this.postLiked = postLiked;
            }

            public void setLikesCount(String likesCount) {
                this.likesCount = likesCount;
            }

            public int getPostLiked() {
                return postLiked;
            }

            @Expose
            @SerializedName("share_url")
            public String shareUrl;
            @Expose
            @SerializedName("post_data")
            public String postData;

            /**
             * photo and video are mapped side by side. Whichever key is absent leaves its field
             * null, and this class does not check that either one is filled.
             */
            @Expose
            @SerializedName("photo")
            public ArrayList<ItemPhoto> photo;
            @Expose
            @SerializedName("video")
            public ItemVideo video;

            public static class ItemPhoto {
                @Expose
                @SerializedName("image_url")
                public String imageUrl;
                @Expose
                @SerializedName("image_thumb_url")
                public String imageThumbUrl;
            }

            public static class ItemVideo {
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
