// Stand-in for Google Play services analytics (play-services-analytics, not served): hands out trackers that keep their hits.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    /**
     * The context is not used here, while the real one builds its service from it.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * The tracker configuration resource is not read: hits are kept, not sent anywhere.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
