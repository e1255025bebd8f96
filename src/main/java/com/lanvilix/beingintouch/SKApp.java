/*
 * Sets up shared services when the process starts and exposes them through a static instance: a
 * Volley request queue, an open database helper, preloaded typefaces, shared preferences and an
 * analytics tracker. onCreate starts crash reporting, preferences, the Facebook SDK and fonts,
 * then opens the database and creates the tracker. Screen and event tracking both send hits
 * through that single tracker.
 */
package com.lanvilix.beingintouch;

import io.fabric.sdk.android.Fabric;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lanvilix.beingintouch.custom.FontSetter;
import com.lanvilix.beingintouch.database.DatabaseHelper;
import com.lanvilix.beingintouch.utils.AppUtils;

public class SKApp extends Application {

    public static final String TAG = SKApp.class.getSimpleName();

    private DatabaseHelper database;
    private RequestQueue requestQueue;
    /**
     * Assigned in onCreate, so getInstance returns null before the application object has been
     * created.
     */
    private static SKApp instance;


    public Typeface fontSemibold;
    public Typeface fontLight;
    public Typeface fontRegular;
    public Typeface fontBold;

    private Tracker tracker;

    public static SharedPreferences preferences;
    public boolean uploading = false;
    public int pendingPostCount = 0;

    public static SKApp getInstance() {
        return instance;
    }

    /**
     * Synchronized so concurrent first calls build only one tracker from the R.xml.app_tracker
     * configuration.
     */
    synchronized public Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(R.xml.app_tracker);
        }
        return tracker;
    }

    public void cancelNotification(int notifyId) {
        NotificationManager nMgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        nMgr.cancel(notifyId);
    }




    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        // Volley policy: a 60000 ms first timeout and up to 2 retries. The multiplier of 1.0 adds
        // the current timeout to itself on each retry, giving 60 s, then 120 s, then 240 s.
        req.setRetryPolicy(new DefaultRetryPolicy(60000, 2, 1.0f));
        getRequestQueue().add(req);
    }

    public void trackScreen(String screenName) {
        if(screenName != null && screenName.trim().length() > 0) {
            // getTracker assigns the field, so the calls below see a tracker.
            if(tracker == null) {
                getTracker();
            }
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    public void trackEvent(String category, String action, String label) {
        if(action != null && action.trim().length() > 0) {
            // A null, empty or whitespace-only category falls back to the categoryGA string
            // resource, while a blank action skips the hit entirely.
            if(category == null || category.trim().length() < 1) {
                category = getString(R.string.categoryGA) ;
            }

            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .build());
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate so classes in secondary dex files can load during startup.
        android.support.multidex.MultiDex.install(this);
    }

    public Typeface loadTypeface(String path) {
        return Typeface.createFromAsset(getAssets(), path);
    }


    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return requestQueue;
    }

    public DatabaseHelper getDatabase() {
        return database;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new com.crashlytics.android.Crashlytics());



        // Stored in the static field so code without a context can read this private preferences
        // file once onCreate has run.
        preferences = getApplicationContext().getSharedPreferences("SkAppPref", Context.MODE_PRIVATE);

        FacebookSdk.sdkInitialize(getApplicationContext());
        instance = this;

        FontSetter.setDefaultFont(getApplicationContext(), "SERIF", "fonts/ProximaNova-Regular.ttf");


        // Shared images are deleted only when write access to external storage is already granted;
        // without it, startup goes on and leaves them in place.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            AppUtils.getInstance().deleteSharedImages(this);
        }

        // Opened once here and closed in onTerminate; getDatabase returns this helper, or null
        // before onCreate.
        database = new DatabaseHelper(this);
        database.open();

        fontSemibold = loadTypeface("fonts/ProximaNova-Semibold.ttf");
        fontLight = loadTypeface("fonts/ProximaNova-Light.ttf");
        fontRegular = loadTypeface("fonts/ProximaNova-Regular.ttf");
        fontBold = loadTypeface("fonts/ProximaNova-Bold.ttf");


        // Created eagerly because trackEvent uses the field directly.
        getTracker();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        if (database != null) {
            database.close();
        }
    }

}
