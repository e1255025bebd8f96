// Stand-in for the Facebook SDK (com.facebook, a sign-in service that is not rebuilt): initializing only records that it was called.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context applicationContext;

    private FacebookSdk() {
    }

    /**
     * Only keeps the application context; the real SDK also reads the app ID and settings from the
     * manifest.
     */
    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static synchronized boolean isInitialized() {
        return applicationContext != null;
    }
}
