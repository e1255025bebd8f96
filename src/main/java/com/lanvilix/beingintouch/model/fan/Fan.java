/*
 * Gson reads the fan's names, the profile image as an ImageUrls object, and the position. With no
 * setters, the values come only from the reply. Callers must parse latitude and longitude to
 * numbers, for example for Location2's doubles, and they are null when the keys are missing.
 */
package com.lanvilix.beingintouch.model.fan;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanvilix.beingintouch.image.ImageUrls;

/**
 * One fan of the fan wall reply. Latitude and longitude come as strings.
 */
public class Fan {

    @SerializedName("first_name")
    @Expose
    private String firstName;
    @SerializedName("last_name")
    @Expose
    private String lastName;
    @SerializedName("profile_image")
    @Expose
    private ImageUrls image;
    @SerializedName("latitude")
    @Expose
    private String latitude;
    @SerializedName("longitude")
    @Expose
    private String longitude;

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public ImageUrls getImage() {
        return image;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }
}
