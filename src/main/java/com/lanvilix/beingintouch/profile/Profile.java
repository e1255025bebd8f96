/*
 * Plain mutable holder: token is null until setToken is called, and nothing here checks that the
 * path exists.
 */
package com.lanvilix.beingintouch.profile;

/**
 * Holds one picked media file path (the token) for a tile on the add-post screen.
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
