package com.lanvilix.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;

/**
 * The stand-in's accounts (state "users"): lookup, sessions and codes.
 */
class Users {

    private static final SecureRandom RANDOM = new SecureRandom();

    static JsonObject find(JsonObject state, String userId) {
        return findBy(state, "user_id", userId);
    }

    static JsonObject findBy(JsonObject state, String field, String value) {
        for (JsonElement e : state.getAsJsonArray("users")) {
            JsonElement v = e.getAsJsonObject().get(field);
            if (v != null && v.getAsString().equalsIgnoreCase(value)) return e.getAsJsonObject();
        }
        return null;
    }

    /** The caller's account when its auth header carries that account's session token, else null. */
    static JsonObject signedIn(JsonObject state, WebServiceStub.Call call, String userIdParam) {
        JsonObject user = find(state, call.param(userIdParam, ""));
        String token = call.headers.get("auth-token");
        return user != null && token != null && token.equals(user.get("auth_token").getAsString()) ? user : null;
    }

    static String newToken() {
        return Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
    }

    static String newCode() {
        return String.valueOf(1000 + RANDOM.nextInt(9000));
    }

    /** What login and sign-up answer: the session the app keeps. */
    static JsonObject session(JsonObject user) {
        JsonObject data = new JsonObject();
        for (String key : new String[]{"user_id", "auth_token", "is_admin", "email", "mobile"}) {
            data.add(key, user.get(key));
        }
        data.add("is_verified", user.get("verified"));
        return data;
    }
}
