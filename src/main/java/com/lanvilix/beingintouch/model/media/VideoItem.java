/*
 * Gson fills one video entry: the raw created_on string and a nested VideoUrls with the video url
 * and its thumb_url. It has the same shape as ImageItem but is a separate type, so the photo and
 * video lists of MediaWrapper and MediaResponse cannot be mixed.
 */
package com.lanvilix.beingintouch.model.media;

import com.google.gson.annotations.SerializedName;

/**
 * A video of an about page: when it was added and its urls.
 */
public class VideoItem {

    @SerializedName("created_on")
    public String createdOn;
    @SerializedName("media")
    public VideoUrls media;

    public VideoUrls getMediaUrl() {
        return media;
    }

    public void setMediaUrl(VideoUrls media) {
        this.media = media;
    }

    /**
     * Either url is null when its key is absent.
     */
    public static class VideoUrls {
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
