package com.lanvilix.beingintouch.profile;

/**
 * One picked media item of a new post; its token is the item's file path.
 */
public class Profile {

    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
