// Stand-in for Google Play services auth (play-services-auth, a sign-in service that is not rebuilt): hands the Drive REST client a plain token for the account; no real sign-in.
package com.google.android.gms.auth;

import android.content.Context;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    /**
     * A token naming the account and scope, which the stand-in server takes as a bearer token.
     */
    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        if (accountName == null) {
            throw new GoogleAuthException("No account selected");
        }
        return "stand-in." + accountName + "." + scope.hashCode();
    }

    /**
     * Does nothing here, while the real call removes the token from the device's cache so the next
     * getToken fetches a new one.
     */
    public static void invalidateToken(Context context, String token) {
    }
}
