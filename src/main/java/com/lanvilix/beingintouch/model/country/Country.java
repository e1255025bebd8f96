/*
 * Gson fills the private fields by reflection from the asset's keys, so the setters are not needed
 * for parsing; they and the getters serve code that builds or reads entries. There is no getter
 * for code.
 */
package com.lanvilix.beingintouch.model.country;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one entry of the countries.json asset, e.g.
 * {"name":"India","dial_code":"+91","code":"IN"}.
 */
public class Country {

    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("dial_code")
    @Expose
    private String dialCode;
    @SerializedName("code")
    @Expose
    private String code;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDialCode() {
        return dialCode;
    }

    public void setDialCode(String dialCode) {
        this.dialCode = dialCode;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * The closed country spinner shows this: the dial code.
     */
    @Override
    public String toString() {
        // Returns null when the entry has no dial code.
        return dialCode;
    }
}
