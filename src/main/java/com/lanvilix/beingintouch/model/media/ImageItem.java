/*
 * Gson fills one photo entry: created_on, kept as the raw string the server sends, and a nested
 * ImageUrls with the full-size url and the thumb_url. getMediaUrl and setMediaUrl read and write
 * the whole ImageUrls object, not a single url, so callers pick url or thumbUrl from it.
 */
package com.lanvilix.beingintouch.model.media;

import com.google.gson.annotations.SerializedName;

/**
 * A photo of an about page: when it was added and its urls.
 */
public class ImageItem {

    @SerializedName("created_on")
    public String createdOn;
    @SerializedName("media")
    public ImageUrls media;

    public ImageUrls getMediaUrl() {
        return media;
    }

    public void setMediaUrl(ImageUrls media) {
        this.media = media;
    }

    /**
     * Either url is null when its key is missing from the entry.
     */
    public static class ImageUrls {
        @SerializedName("url")
        public String url;
        @SerializedName("thumb_url")
        public String thumbUrl;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getThumbUrl() {
            return thumbUrl;
        }

        public void setThumbUrl(String thumbUrl) {
            this.thumbUrl = thumbUrl;
        }
    }
}
