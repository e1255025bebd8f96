/*
 * Gson model for an image reference with a full-size URL and a thumbnail URL. Each is null when
 * its key is absent.
 */
package com.lanvilix.beingintouch.image;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ImageUrls {

    @SerializedName("image_url")
    @Expose
    private String imageUrl;
    @SerializedName("image_thumb_url")
    @Expose
    private String imageThumbUrl;

    public String getImageUrl() {
        return imageUrl;
    }

    public String getImageThumbUrl() {
        return imageThumbUrl;
    }

}
