// Stand-in for Google Play services analytics (play-services-analytics, not served): keeps every hit in memory instead of sending it.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final List<Map<String, String>> hits = new ArrayList<>();
    private String screenName;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Each hit carries the screen name set last, under "&cd", as the real tracker adds it.
     */
    public synchronized void send(Map<String, String> params) {
        // Only the screen name is added; the real tracker also merges in its tracking ID, client
        // ID and other values set on it.
        Map<String, String> hit = new HashMap<>(params);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        hits.add(hit);
    }

    /**
     * The hits sent so far, oldest first, so a run can see them.
     */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<>(hits);
    }
}
