/*
 * Runs the home screen: seven text tiles and a settings icon, each opening another screen, with
 * the tiles sliding in one by one on every normal resume. onCreate sends two network requests, and
 * onResponse tells their replies apart by request code. One reply stores the notification flag and
 * the other stores the server's app version and force-update flag in preferences. When the
 * slide-in chain ends while the activity is resumed, compareAppVersion reads those stored values
 * and may show the update dialog. The fan wall tile first checks the network, the fine location
 * permission and GPS, and a granted permission result replays that tile's click.
 */
package com.lanvilix.beingintouch.authentication;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.lanvilix.beingintouch.BaseActivity;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.aboutsalman.AboutSalmanActivity;
import com.lanvilix.beingintouch.audition.AuditionListActivity;
import com.lanvilix.beingintouch.fanwall.FriendWallActivity;
import com.lanvilix.beingintouch.humanrights.BeingHumanRightsActivity;
import com.lanvilix.beingintouch.jobs.JobListActivity;
import com.lanvilix.beingintouch.khandaan.KhandaanListActivity;
import com.lanvilix.beingintouch.settings.SettingsActivity;
import com.lanvilix.beingintouch.socialWall.SocialWallActivity;
import com.lanvilix.beingintouch.utils.ApiClient;
import com.lanvilix.beingintouch.utils.ApiCodeResponseListener;
import com.lanvilix.beingintouch.utils.AppUtils;
import com.lanvilix.beingintouch.utils.Logger;
import com.lanvilix.beingintouch.utils.PrefsUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class DashboardActivity extends BaseActivity implements View.OnClickListener, ApiCodeResponseListener {

    private ImageView settingImageView;
    private TextView fanWallTextView, socialWallTextView, khanDanTextView, jobsTextView, aboutSalmanTextView, rightsTextView, auditionTextView;
    /**
     * True between onResume and onPause; the animation chain only advances, and the version check
     * only runs, while this is set.
     */
    private boolean resumed;
    /**
     * Number of tiles in the slide-in chain; it must match the seven cases in slideInViews, since
     * the chain stops at index slideCount - 1.
     */
    private final int slideCount = 7;
    /**
     * Set when a permission result arrives, so the pause and resume caused by the system
     * permission prompt do not hide the tiles and replay the slide-in; onPause or onResume clears
     * it again.
     */
    private boolean returningFromPermission = false;
    Dialog updateDialog;
    /**
     * "-1" is the value read when preferences hold no server answer; compareAppVersion skips the
     * comparison in that case.
     */
    private String serviceVersion = "-1", serviceForceUpdate = "-1";
    /**
     * Time of the last skip press, in epoch milliseconds; it is also saved to preferences, which
     * showUpdateDialog reads to throttle the dialog.
     */
    private long skippedTimeStamp = -1;
    /**
     * Set to this activity in onCreate and used as the builder context for the GPS dialog.
     */
    private Context context;
    /**
     * Assigned on each onResume; it stays null before the first resume, and the fan wall click
     * then skips the GPS check.
     */
    private LocationManager locationManager;

    /**
     * Animates the tile at index, then calls itself from the animation end callback for index + 1,
     * so tiles appear in the order 0 to 6. Even indexes slide in from the left and odd ones from
     * the right; for example index 3 (the fan wall tile) uses slide_in_right.
     */
    private void slideInViews(final int index) {
        final TextView view;
        Animation slideIn;
        switch (index) {
            case 0:
                view = socialWallTextView;
                break;
            case 1:
                view = khanDanTextView;
                break;
            case 2:
                view = jobsTextView;
                break;
            case 3:
                view = fanWallTextView;
                break;
            case 4:
                view = aboutSalmanTextView;
                break;
            case 5:
                view = rightsTextView;
                break;
            case 6:
                view = auditionTextView;
                break;
            default:
                view = null;
                break;
        }
        view.setVisibility(View.VISIBLE);
        if (index % 2 == 0) {
            slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
        } else {
            slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
        }
        view.startAnimation(slideIn);
        slideIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            // Advances the chain only while the activity is resumed. After the last tile, or once
            // paused, it clears all animations and makes every tile visible, so a chain cut short
            // never leaves tiles hidden.
            @Override
            public void onAnimationEnd(Animation animation) {
                if (index < slideCount - 1 && resumed) {
                    slideInViews(index + 1);
                } else {
                    clearAnimations();
                    fanWallTextView.setVisibility(View.VISIBLE);
                    socialWallTextView.setVisibility(View.VISIBLE);
                    khanDanTextView.setVisibility(View.VISIBLE);
                    jobsTextView.setVisibility(View.VISIBLE);
                    aboutSalmanTextView.setVisibility(View.VISIBLE);
                    rightsTextView.setVisibility(View.VISIBLE);
                    auditionTextView.setVisibility(View.VISIBLE);
                    // The version check waits until the animation finishes and the screen is in
                    // the foreground, so the update dialog never covers the tiles mid-animation.
                    if (resumed) {
                        compareAppVersion();
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Builds a non-cancelable update dialog only when none is currently showing, so repeated calls
     * do not stack dialogs. forceUpdate "1" hides the skip button and always shows the dialog. Any
     * other value shows it only if the user never skipped, or skipped at least one full day ago.
     */
    private void showUpdateDialog(final String forceUpdate) {
        if (updateDialog == null || !updateDialog.isShowing()) {
            updateDialog = new Dialog(this);
            updateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            updateDialog.setContentView(R.layout.dialog_app_update);
            updateDialog.setCancelable(false);
            /**
             * Setting dialog message
             */
            TextView updateLabel = (TextView) updateDialog.findViewById(R.id.txt_update_label), updateText = (TextView) updateDialog.findViewById(R.id.txt_update_text);
            updateLabel.setText("It's more for sure!");
            updateText.setText("New version is available, upgrade will takes only few minutes.");
            /**
             * Setting dialog button
             */
            Button updateBtn = (Button) updateDialog.findViewById(R.id.btn_update);
            updateBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateDialog.dismiss();
                    // Opens the store page for this package through the market URI.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                }
            });
            Button skipBtn = (Button) updateDialog.findViewById(R.id.btn_skip);
            skipBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores the skip time both in the field and in preferences; only the
                    // preference value is read back, so the throttle holds across app restarts.
                    skippedTimeStamp = System.currentTimeMillis();
                    PrefsUtils.saveString(getString(R.string.prefSkippedTimeStamp), String.valueOf(skippedTimeStamp));
                    updateDialog.dismiss();
                }
            });
            updateBtn.setTypeface(app.fontBold);
            skipBtn.setTypeface(app.fontBold);

            updateLabel.setTypeface(app.fontBold);
            updateText.setTypeface(app.fontRegular);

            if (forceUpdate.equalsIgnoreCase("1")) {
                skipBtn.setVisibility(View.GONE);
            } else {
                skipBtn.setVisibility(View.VISIBLE);
            }
            // "0" is returned when the user has never skipped, and that case shows the dialog at
            // once.
            String skipValueFromPref = PrefsUtils.readString(getString(R.string.prefSkippedTimeStamp), "0");
            if (!skipValueFromPref.equalsIgnoreCase("0")) {
                long skipStartTime = Long.valueOf(skipValueFromPref);
                long skipEndTime = System.currentTimeMillis();
                // Whole days since the last skip, rounded down. For example, a skip 30 hours ago
                // gives 108,000,000 / 86,400,000 = 1 day, so the dialog shows; a skip 20 hours ago
                // gives 0 and shows it only when forced. A negative difference, such as from a
                // clock change, leaves the count at 0.
                long diffInMilliSeconds = skipEndTime - skipStartTime;
                long milliSecondsInADay = 24 * 60 * 60 * 1000;
                int diffInDays = 0;
                if (diffInMilliSeconds > 0) {
                    diffInDays = (int) (diffInMilliSeconds / milliSecondsInADay);
                }
                // The isFinishing check avoids showing a dialog on an activity that is being torn
                // down.
                if (!isFinishing() && updateDialog != null) {
                    if (forceUpdate.equalsIgnoreCase("1")) {
                        updateDialog.show();
                    } else {
                        if (diffInDays > 0) {
                            updateDialog.show();
                        }
                    }
                }
            } else {
                if (!isFinishing() && updateDialog != null) {
                    updateDialog.show();
                }
            }
        }
    }

    /**
     * Looks up the tiles in the inflated layout, routes all clicks to this activity's onClick, and
     * applies one condensed bold font from assets to every tile. It must run after setContentView.
     * The settings icon is null-checked, but the tiles are used directly.
     */
    private void bindViews() {
        /**
         * handling settings
         */
        settingImageView = (ImageView) findViewById(R.id.dashboard_setting_image_view);
        if (settingImageView != null) {
            settingImageView.setOnClickListener(this);
        }
        fanWallTextView = (TextView) findViewById(R.id.fan_wall_text_view);
        socialWallTextView = (TextView) findViewById(R.id.social_wall_text_view);
        khanDanTextView = (TextView) findViewById(R.id.khan_dan_text_view);
        jobsTextView = (TextView) findViewById(R.id.jobs_text_view);
        aboutSalmanTextView = (TextView) findViewById(R.id.abt_salaman_text_view);
        rightsTextView = (TextView) findViewById(R.id.rights_text_view);
        auditionTextView = (TextView) findViewById(R.id.audition_text_view);
        /**
         * handling onClick
         */
        fanWallTextView.setOnClickListener(this);
        socialWallTextView.setOnClickListener(this);
        khanDanTextView.setOnClickListener(this);
        jobsTextView.setOnClickListener(this);
        aboutSalmanTextView.setOnClickListener(this);
        rightsTextView.setOnClickListener(this);
        auditionTextView.setOnClickListener(this);
        // Loaded once here and shared by all seven tiles rather than created per view.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/MyriadPro_BoldCond.ttf");
        fanWallTextView.setTypeface(typeface);
        socialWallTextView.setTypeface(typeface);
        khanDanTextView.setTypeface(typeface);
        jobsTextView.setTypeface(typeface);
        aboutSalmanTextView.setTypeface(typeface);
        rightsTextView.setTypeface(typeface);
        auditionTextView.setTypeface(typeface);
    }

    /**
     * Stops any running or pending slide animation on every tile. onPause and onResume call it
     * before the tiles are hidden or restarted.
     */
    private void clearAnimations() {
        fanWallTextView.clearAnimation();
        socialWallTextView.clearAnimation();
        khanDanTextView.clearAnimation();
        jobsTextView.clearAnimation();
        aboutSalmanTextView.clearAnimation();
        rightsTextView.clearAnimation();
        auditionTextView.clearAnimation();
    }

    /**
     * Handles only request code 1, which is the code every location permission request in this
     * class uses. A cancelled prompt gives empty arrays, so the length check comes before reading
     * index 0.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Raised for every result, granted or not, so the following onResume leaves the
                // tiles as they are instead of replaying the slide-in.
                returningFromPermission = true;
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, open the fan wall again
                    onClick(findViewById(R.id.fan_wall_text_view));
                }
                return;
            }
        }
    }

    /**
     * On API 23 and above, it asks the system for fine location when the permission is missing;
     * both rationale branches send the same request with code 1. When the permission is already
     * held, or on older releases, it runs the fan wall click directly.
     */
    private void requestLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                            1);
                } else {
                    requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                            1);
                }
            } else {
                onClick(findViewById(R.id.fan_wall_text_view));
            }
        } else {
            onClick(findViewById(R.id.fan_wall_text_view));

        }
    }

    /**
     * Counts as granted on API 21 or lower without checking, which lets the fan wall tile open on
     * those releases.
     */
    private boolean hasLocationPermission() {
        return (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) || Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Called from the fan wall click when the permission is missing. If the system wants a
     * rationale, the request goes through requestLocationPermission.
     */
    private void checkLocationPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            requestLocationPermission();
        } else {
            // When the preference records an earlier ask, the settings dialog is shown; the
            // request below is still made in the same call. On the very first call the preference
            // is false, so only the request happens.
            if (PrefsUtils.readBoolean(getString(R.string.prefLocationPermissionAsked), false)) {
                showPermissionDeniedDialog();
            }
            PrefsUtils.saveBoolean(getString(R.string.prefLocationPermissionAsked), true);
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
        }
    }

    /**
     * Offers to open the system location settings; "No" just cancels the dialog, and the tile
     * stays on the dashboard.
     */
    private void showGpsDisabledDialog() {
        AlertDialog.Builder builder;
        // On API 21 and above, the Material light alert theme is applied explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(context);
        }
        builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Posts the stored user id and device token with request code 57, and onResponse stores the
     * result. Missing preferences are sent as "0". With no network the request is skipped, and the
     * stored notification status keeps its old value.
     */
    private void fetchNotificationStatus() {
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", PrefsUtils.readString(getString(R.string.pref_user_id), "0"));
        params.put("ut_id", "2");
        params.put("device_token", PrefsUtils.readString(getString(R.string.pref_token), "0"));
        if (AppUtils.isNetworkAvailable(getApplicationContext())) {
            ApiClient.create().postWithCode(this, "GetNotificationStatus ", params, 57);
        }
    }

    /**
     * Each tile disables its own clickability around startActivity and re-enables it afterwards in
     * the same call. Only the fan wall tile has conditions before it navigates.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dashboard_setting_image_view:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                settingImageView.setClickable(false);
                settingImageView.setClickable(true);
                break;

            case R.id.social_wall_text_view:
                socialWallTextView.setClickable(false);
                Intent intentSocialWall = new Intent(this, SocialWallActivity.class);
                startActivity(intentSocialWall);
                socialWallTextView.setClickable(true);
                break;

            case R.id.khan_dan_text_view:
                /**
                 * KhanDan List Screen
                 */
                khanDanTextView.setClickable(false);
                Intent intentK = new Intent(this, KhandaanListActivity.class);
                startActivity(intentK);
                app.trackEvent(getString(R.string.categoryGA), getString(R.string.eventKhandaanClicked), getString(R.string.labelKhandaanClicked));
                khanDanTextView.setClickable(true);
                break;

            case R.id.jobs_text_view:
                jobsTextView.setClickable(false);
                Intent intentJobs = new Intent(this, JobListActivity.class);
                startActivity(intentJobs);
                jobsTextView.setClickable(true);
                break;

            case R.id.fan_wall_text_view:
                fanWallTextView.setClickable(false);
                /**
                 * Fan Wall List Screen
                 */
                if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                    Toast.makeText(this, getResources().getString(R.string.msg_internet_not_available), Toast.LENGTH_SHORT).show();
                } else {
                    // Order matters: the network comes first, then the permission, then GPS, so
                    // the user sees at most one message or dialog per tap.
                    if (hasLocationPermission()) {
                        // A null locationManager means onResume has not yet run, and the GPS check
                        // is skipped.
                        if (locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            showGpsDisabledDialog();
                        } else {
                            Intent intentT = new Intent(this, FriendWallActivity.class);
                            startActivity(intentT);
                        }
                    } else {
                        checkLocationPermission();
                    }
                }
                fanWallTextView.setClickable(true);
                break;

            case R.id.abt_salaman_text_view:
                aboutSalmanTextView.setClickable(false);
                Intent intentAboutSalman = new Intent(this, AboutSalmanActivity.class);
                startActivity(intentAboutSalman);
                aboutSalmanTextView.setClickable(true);
                break;

            case R.id.rights_text_view:
                rightsTextView.setClickable(false);
                Intent intentRights = new Intent(this, BeingHumanRightsActivity.class);
                startActivity(intentRights);
                rightsTextView.setClickable(true);
                break;

            case R.id.audition_text_view:
                auditionTextView.setClickable(false);
                Intent intentAudition = new Intent(this, AuditionListActivity.class);
                startActivity(intentAudition);
                auditionTextView.setClickable(true);
                break;

            default:
                break;
        }
    }

    /**
     * Shown when the location permission was asked before. OK opens this app's system details
     * page, where the permission can be switched on by hand.
     */
    private void showPermissionDeniedDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        /* Adding buttons */
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.permission_deny));
        builder.setPositiveButton(getString(R.string.btnOk), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", DashboardActivity.this.getPackageName(), null));
                // NEW_TASK starts the settings page in its own task, apart from this app's back
                // stack.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                DashboardActivity.this.startActivity(i);
            }
        });
        builder.show();
    }

    /**
     * Requests the server's version data with request code 108 when online. The result is only
     * stored; the comparison happens later in compareAppVersion.
     */
    private void checkAppVersion() {
        if (AppUtils.isNetworkAvailable(getApplicationContext())) {
            ApiClient.create().getJson(this, "CheckAppVersionUpdate ", 108);
        }
    }

    /**
     * Compares the installed versionName with the server version stored in preferences. It reads
     * preferences rather than the fields, so a value saved in an earlier session still works
     * offline. Both strings are parsed as doubles; a non-numeric value throws, and the outer catch
     * ends the method without a dialog.
     */
    private void compareAppVersion() {
        try {
            String appVersionStr = "";
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                appVersionStr = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // "-1" is the default when no server answer was ever saved, and the comparison is then
            // skipped.
            serviceVersion = PrefsUtils.readString(getString(R.string.prefServiceAppVersion), "-1");
            serviceForceUpdate = PrefsUtils.readString(getString(R.string.prefServiceForceUpdate), "-1");
            if (!serviceVersion.equalsIgnoreCase("-1")) {
                // Example: installed "1.5" against stored "1.6" parses to 1.5 < 1.6, which is
                // treated as outdated.
                double appVersionCode = Double.parseDouble(appVersionStr);
                double serviceVersionCode = Double.parseDouble(serviceVersion);
                // Online, any newer server version shows the dialog, which can be skipped unless
                // forced. Offline, only a forced update is shown, since the store could not be
                // reached anyway.
                if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                    Logger.logError("appVersionCode", appVersionCode + "");
                    Logger.logError("serviceVersionCode", serviceVersionCode + "");
                    if (appVersionCode < serviceVersionCode) {
                        showUpdateDialog(serviceForceUpdate);
                    }
                } else {
                    if (appVersionCode < serviceVersionCode) {
                        if (serviceForceUpdate.equalsIgnoreCase("1")) {
                            showUpdateDialog(serviceForceUpdate);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes replies by request code: 57 for the notification status and 108 for the version
     * check. Parse errors are printed and otherwise ignored, so stored preferences keep their
     * previous values.
     */
    @Override
    public void onResponse(String response, int code) {
        if (response != null) {
            switch (code) {
                case 57:
                    try {
                        // Only status 1 with a data object updates the notification preference;
                        // any other status leaves it unchanged.
                        JSONObject object = new JSONObject(response).getJSONObject("response");
                        int status = object.optInt("status", -1);
                        if (status == 1) {
                            JSONObject data = object.optJSONObject("data");
                            if (data != null) {
                                //check whether the user has opted for the notifications or not
                                PrefsUtils.saveInt(getString(R.string.pref_pushNotification_status), data.optInt("notification_on"));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 108:
                    try {
                        JSONObject responseObject = new JSONObject(response);
                        // -3 stands for "no status field", so a reply without it falls through
                        // without saving anything.
                        int status = -3;
                        if (responseObject.has("response")) {
                            if (responseObject.getJSONObject("response").has("status")) {
                                status = responseObject.getJSONObject("response").optInt("status", -3);
                                Logger.logError("status:", status + "");
                            }
                            if (status == 1) {
                                if (responseObject.getJSONObject("response").has("data")) {
                                    JSONObject data = responseObject.getJSONObject("response").getJSONObject("data");
                                    // Missing keys become empty strings and are saved as such.
                                    serviceVersion = data.optString("android_version", "");
                                    serviceForceUpdate = data.optString("android_force_upd", "");
                                    /**
                                     * handling offline check between multiple session
                                     */
                                    PrefsUtils.saveString(getString(R.string.prefServiceAppVersion), serviceVersion);
                                    PrefsUtils.saveString(getString(R.string.prefServiceForceUpdate), serviceForceUpdate);
                                    Logger.logError("android_version:", serviceVersion + "");
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * Network failures are ignored, so previously stored version and notification data stay in
     * effect.
     */
    @Override
    public void onError(VolleyError error) {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The layout must be inflated before bindViews looks up the tiles. Both network requests start
     * here, once per creation, not on each resume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dash_board_layout);
        context = this;
        app.getTracker().send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().setNewSession().build());
        bindViews();
        fetchNotificationStatus();
        checkAppVersion();
    }

    /**
     * Stops the chain through the resumed flag. Unless a permission flow is in progress, it also
     * cancels running animations; the animation end callback then makes all tiles visible.
     */
    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;

        if (!returningFromPermission) {
            clearAnimations();
        } else {
            returningFromPermission = false;
        }
    }

    /**
     * On a normal resume, it hides every tile and starts the slide-in after a 300 ms delay.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        app.trackScreen(getString(R.string.screenDashboard));
        // After a permission prompt the tiles keep their current state, and the flag is consumed
        // here.
        if (!returningFromPermission) {
            clearAnimations();
            fanWallTextView.setVisibility(View.INVISIBLE);
            socialWallTextView.setVisibility(View.INVISIBLE);
            khanDanTextView.setVisibility(View.INVISIBLE);
            jobsTextView.setVisibility(View.INVISIBLE);
            aboutSalmanTextView.setVisibility(View.INVISIBLE);
            rightsTextView.setVisibility(View.INVISIBLE);
            auditionTextView.setVisibility(View.INVISIBLE);
            // The delayed start runs slideInViews(0), which checks resumed, so a pause during the
            // delay still ends with all tiles visible.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    slideInViews(0);
                }
            }, 300);

        } else {
            returningFromPermission = false;
        }
        // Fetched again on each resume so the fan wall click can check whether the GPS provider is
        // enabled.
        locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
    }
}
