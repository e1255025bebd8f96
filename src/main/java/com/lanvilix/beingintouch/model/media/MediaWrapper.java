/*
 * Gson maps the about page reply onto MediaWrapper, MediaResult, MediaDetails and MediaFiles. The
 * same object is what the database hands back for a cached page, so changing these fields changes
 * both the wire format and the cached one. Readers walk response, data, media, then images or
 * videos, and each level is null when its key is missing.
 */
package com.lanvilix.beingintouch.model.media;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Reply of FetchAboutSalmanV2, and the about page cached in the database:
 * {"response":{"status","message","data":{"details":html,"media":{"images":[..],"videos":[..]}}}}.
 */
public class MediaWrapper {

    @SerializedName("response")
    public MediaResult response;

    public MediaResult getResponse() {
        return response;
    }

    public void setResponse(MediaResult response) {
        this.response = response;
    }

    public static class MediaResult {
        /**
         * Primitive int, so a missing status reads as 0 rather than null.
         */
        @SerializedName("status")
        public int status;
        @SerializedName("message")
        public String message;
        @SerializedName("data")
        public MediaDetails data;

        public MediaDetails getData() {
            return data;
        }

        public void setData(MediaDetails data) {
            this.data = data;
        }

        public static class MediaDetails {
            /**
             * Here details is the page's HTML text, while in MediaResponse the same key holds a
             * list of photos, so the two replies need separate classes.
             */
            @SerializedName("details")
            public String details;
            @SerializedName("media")
            public MediaFiles media;

            /**
             * Only a setter is given for details; readers use the public field directly.
             */
            public void setDetails(String details) {
                this.details = details;
            }

            public MediaFiles getMedia() {
                return media;
            }

            public void setMedia(MediaFiles media) {
                this.media = media;
            }

            /**
             * Holds the photos and videos that come with the page itself; further pages of each
             * tab arrive as separate MediaResponse replies built from the same ImageItem and
             * VideoItem types.
             */
            public static class MediaFiles {
                @SerializedName("images")
                public ArrayList<ImageItem> images;
                @SerializedName("videos")
                public ArrayList<VideoItem> videos;

                public ArrayList<ImageItem> getImages() {
                    return images;
                }

                public void setImages(ArrayList<ImageItem> images) {
                    this.images = images;
                }

                public ArrayList<VideoItem> getVideos() {
                    return videos;
                }

                public void setVideos(ArrayList<VideoItem> videos) {
                    this.videos = videos;
                }
            }
        }
    }
}
