/*
 * Robolectric tests check the dashboard shown after login. Each entry and the settings gear must
 * start its screen, and the fan wall entry is gated on network, location permission and GPS. The
 * notification status fetched from the stub server must be stored, and the update dialog must
 * follow the stub's app version and force flag. Before each test, preferences are filled in as for
 * a verified, logged-in user past the first run. opened() taps a view and reports what, if
 * anything, was started.
 */
package com.lanvilix.beingintouch.authentication;

import static com.lanvilix.beingintouch.authentication.LoginFormTest.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.google.gson.JsonObject;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.SKApp;
import com.lanvilix.beingintouch.StubServer;
import com.lanvilix.beingintouch.aboutsalman.AboutSalmanActivity;
import com.lanvilix.beingintouch.audition.AuditionListActivity;
import com.lanvilix.beingintouch.fanwall.FriendWallActivity;
import com.lanvilix.beingintouch.humanrights.BeingHumanRightsActivity;
import com.lanvilix.beingintouch.jobs.JobListActivity;
import com.lanvilix.beingintouch.khandaan.KhandaanListActivity;
import com.lanvilix.beingintouch.settings.SettingsActivity;
import com.lanvilix.beingintouch.socialWall.SocialWallActivity;
import com.lanvilix.beingintouch.utils.PrefsUtils;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    @Rule
    public StubServer server = new StubServer();

    /**
     * The application object serves for granting permissions and reaching the location and
     * connectivity services.
     */
    private final SKApp app = SKApp.getInstance();

    @Before
    public void logIn() {
        // Stored preferences of a verified user past the first run, with id 1 and a token, since
        // these tests open the dashboard with no login step.
        PrefsUtils.saveBoolean(key(R.string.prefFirstTime), false);
        PrefsUtils.saveString(key(R.string.pref_user_id), "1");
        PrefsUtils.saveString(key(R.string.pref_auth_token), "token-1");
        PrefsUtils.saveString(key(R.string.prefUserVerified), "1");
    }

    private DashboardActivity open() {
        return Robolectric.buildActivity(DashboardActivity.class).setup().get();
    }

    private String opened(DashboardActivity dashboard, int id) {
        dashboard.findViewById(id).performClick();
        android.content.Intent next = shadowOf(dashboard).getNextStartedActivity();
        // Returns the class name for an explicit intent, the action for one without a component
        // (such as the permission request), or null when nothing was started.
        return next == null ? null : next.getComponent() == null ? next.getAction() : next.getComponent().getClassName();
    }

    @Test
    public void entriesAndTheGearOpenTheirScreens() {
        // With fine location granted and GPS on, the fan wall entry opens FriendWallActivity like
        // the other entries instead of prompting.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        DashboardActivity dashboard = open();
        Object[][] entries = {
                {R.id.social_wall_text_view, SocialWallActivity.class},
                {R.id.khan_dan_text_view, KhandaanListActivity.class},
                {R.id.jobs_text_view, JobListActivity.class},
                {R.id.fan_wall_text_view, FriendWallActivity.class},
                {R.id.abt_salaman_text_view, AboutSalmanActivity.class},
                {R.id.rights_text_view, BeingHumanRightsActivity.class},
                {R.id.audition_text_view, AuditionListActivity.class},
                {R.id.dashboard_setting_image_view, SettingsActivity.class},
        };
        for (Object[] entry : entries) {
            assertEquals(((Class<?>) entry[1]).getName(), opened(dashboard, (Integer) entry[0]));
        }
    }

    @Test
    public void fanWallNeedsNetworkLocationPermissionAndGps() {
        DashboardActivity dashboard = open();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network counts as offline, so nothing starts and a toast reports that
        // there is no internet; the saved network is then restored.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertNull(opened(dashboard, R.id.fan_wall_text_view));
        assertEquals(key(R.string.msg_internet_not_available), ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(network);

        // no permission: it is asked for
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, opened(dashboard, R.id.fan_wall_text_view));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(dashboard).getLastRequestedPermission().requestedPermissions[0]);
        // The app records in prefLocationPermissionAsked that it has asked for location.
        assertTrue(PrefsUtils.readBoolean(key(R.string.prefLocationPermissionAsked), false));

        // granted but GPS off: the GPS prompt
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Replays a granted result for request code 1; with GPS off, a dialog is shown instead of
        // starting the fan wall.
        dashboard.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals(FriendWallActivity.class.getName(), opened(dashboard, R.id.fan_wall_text_view));
    }

    @Test
    public void notificationStatusIsStored() throws Exception {
        // The first stub user gets notification_on 1, and the dashboard's GetNotificationStatus
        // call for user 1 must store it as the push notification status.
        server.stub.state.getAsJsonArray("users").get(0).getAsJsonObject().addProperty("notification_on", 1);
        open();
        StubServer.await(() -> PrefsUtils.readInt(key(R.string.pref_pushNotification_status), 0) == 1);
        assertEquals("1", server.stub.last("GetNotificationStatus").params.get("user_id"));
    }

    /**
     * Sets the stub's version and force flag, clears old dialogs and the stored force flag so the
     * wait sees the new reply, then opens a new dashboard. After both values are saved, it
     * advances 5 seconds for the dialog to appear and returns it if showing, else null.
     */
    private Dialog updateDialogAfterSlideIn(String version, String force) throws Exception {
        JsonObject appInfo = server.stub.state.getAsJsonObject("app");
        appInfo.addProperty("android_version", version);
        appInfo.addProperty("android_force_upd", force);
        ShadowDialog.reset();
        PrefsUtils.saveString(key(R.string.prefServiceForceUpdate), "");
        open();
        StubServer.await(() -> version.equals(PrefsUtils.readString(key(R.string.prefServiceAppVersion), ""))
                && force.equals(PrefsUtils.readString(key(R.string.prefServiceForceUpdate), "")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void newerVersionShowsTheUpdateDialogAndASkipHoldsForADay() throws Exception {
        // No dialog appears when the stub version matches the app's own.
        assertNull("same version", updateDialogAfterSlideIn("2.2", "0"));

        Dialog dialog = updateDialogAfterSlideIn("3.0", "0");
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_skip).getVisibility());
        // Skip closes the dialog and stores the current time in milliseconds as
        // prefSkippedTimeStamp.
        dialog.findViewById(R.id.btn_skip).performClick();
        assertFalse(dialog.isShowing());
        long skipped = Long.parseLong(PrefsUtils.readString(key(R.string.prefSkippedTimeStamp), "0"));
        assertTrue(System.currentTimeMillis() - skipped < 60000);

        // Within a day of a skip, an optional update stays hidden, but a forced one shows anyway
        // without a skip button, and Update opens the store details page for the package.
        assertNull("skipped less than a day ago", updateDialogAfterSlideIn("3.0", "0"));
        Dialog forced = updateDialogAfterSlideIn("3.0", "1");
        assertEquals(View.GONE, forced.findViewById(R.id.btn_skip).getVisibility());
        forced.findViewById(R.id.btn_update).performClick();
        assertEquals("market://details?id=com.lanvilix.beingintouch",
                shadowOf(SKApp.getInstance()).getNextStartedActivity().getDataString());

        // Moving the skip time back 25 hours, which is 90,000,000 ms and past the one-day hold,
        // brings the optional dialog back.
        PrefsUtils.saveString(key(R.string.prefSkippedTimeStamp), String.valueOf(skipped - 25 * 3600 * 1000L));
        assertTrue(updateDialogAfterSlideIn("3.0", "0").isShowing());
    }
}
