// Stand-in for Google Play services auth (play-services-auth, a sign-in service that is not rebuilt): the failure its token call throws.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
