// Stand-in for Google Play services instance id (play-services-iid, not served): a token made on the device from the app's package, the sender id and an install id.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class InstanceID {

    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    /**
     * The install id is made once and kept in private preferences, so the token stays the same
     * for one install, sender and scope, and differs between installs.
     */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
        String id = prefs.getString("install_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("install_id", id).commit();
        }
        try {
            // Computed locally with no server call. So, unlike the real getToken, it neither
            // blocks on the network nor fails when offline.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((context.getPackageName() + "|"
                    + authorizedEntity + "|" + scope + "|" + id).getBytes(StandardCharsets.UTF_8));
            return id + ":" + Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
