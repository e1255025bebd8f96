/*
 * Tests the fan-wall map screen with location permission granted, the GPS provider enabled on the
 * shadow LocationManager, and fixes fed through simulateLocation. A fix makes the screen call
 * fanWallList with the user id and coordinates. After that, the map holds the user's pin plus one
 * pin per fan and a single ground overlay, and the static FriendWallActivity.fans keeps the
 * returned list for the list screen. Map callbacks and image loading complete on the main looper,
 * so waits keep idling it while they poll.
 */
package com.lanvilix.beingintouch.fanwall;

import static com.lanvilix.beingintouch.aboutsalman.AboutSalmanActivityTest.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.SKApp;
import com.lanvilix.beingintouch.StubServer;
import com.lanvilix.beingintouch.aboutsalman.AboutSalmanActivityTest;
import com.lanvilix.beingintouch.utils.PrefsUtils;
import com.lanvilix.stub.WebServiceStub;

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
public class FriendWallActivityTest {

    @Rule
    public StubServer server = new StubServer();

    private LocationManager locations;

    @Before
    public void deviceWithLocation() {
        Application app = SKApp.getInstance();
        // With the permission granted and the provider enabled, the activity can take fixes
        // without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // fans is static and outlives activities, so it is cleared to keep one test from seeing
        // another test's fans.
        FriendWallActivity.fans = null;
    }

    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(location);
    }

    /** Opens the fan wall from the dashboard, waits for its map and answers it. */
    private static GoogleMap open(FriendWallActivity[] shown) throws Exception {
        // The wall is opened with the intent the dashboard entry produces, so it gets whatever
        // extras the dashboard supplies.
        Intent wall = AboutSalmanActivityTest.openFromDashboard(R.id.fan_wall_text_view);
        shown[0] = Robolectric.buildActivity(FriendWallActivity.class, wall).setup().get();
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) shown[0].getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // getMapAsync delivers the map through a callback. Waiting for it and then idling the
        // looper lets the activity's own map setup run before markers are read.
        StubServer.await(() -> map[0] != null);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /**
     * Idles the main looper for 250 ms on each poll so posted and delayed callbacks keep running
     * between checks.
     */
    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        StubServer.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return condition.call();
        });
    }

    @Test
    public void mapShowsTheFansNearTheUserAndListsThem() throws Exception {
        // This fix is set before the screen opens and becomes the last known place used for the
        // first pin.
        fix(19.05, 72.85);
        FriendWallActivity[] wall = new FriendWallActivity[1];
        GoogleMap map = open(wall);
        assertAt("the pin at the last known place", map.getMarkers().get(0), 19.05, 72.85);

        // A second fix after the map is ready triggers the fan request.
        fix(19.0760, 72.8777);
        StubServer.await(() -> server.stub.last("fanWallList") != null);
        WebServiceStub.Call asked = server.stub.last("fanWallList");
        assertEquals("1", asked.params.get("user_id"));
        // The fix 19.0760 is sent as "19.076", the plain decimal form of the double.
        assertEquals("19.076", asked.params.get("user_latitude"));
        assertEquals("72.8777", asked.params.get("user_longitude"));
        // Handling the fix set the camera zoom to 12.8.
        assertEquals(12.8f, map.getCameraPosition().zoom, 0.001);

        // Three markers are expected: the user's pin at index 0 and one for each of the two fans.
        waitFor(() -> map.getMarkers().size() == 3);
        assertAt("the user's pin moved to the fix", map.getMarkers().get(0), 19.076, 72.8777);
        assertEquals("one radius overlay", 1, map.getGroundOverlays().size());
        assertEquals(2, FriendWallActivity.fans.size());

        Marker fan = map.getMarkers().get(1);
        fan.showInfoWindow();
        View window = fan.getInfoWindowView();
        // The fan's info window first shows the fan's name.
        assertEquals("Riya Mehta", ((TextView) window.findViewById(R.id.marker_label)).getText().toString());
        // The window view is rebuilt once the avatar has loaded, so a different view object marks
        // the reload.
        waitFor(() -> fan.getInfoWindowView() != window);
        assertNotNull("shown again with the avatar", ((ImageView) fan.getInfoWindowView().findViewById(R.id.marker_icon)).getDrawable());
        // Index 0 is the user's own pin, and its info window view is null.
        assertNull("the user's own pin keeps the default window", showWindow(map.getMarkers().get(0)));

        wall[0].findViewById(R.id.list_image_view).performClick();
        Intent list = shadowOf(wall[0]).getNextStartedActivity();
        assertEquals(FanListActivity.class.getName(), list.getComponent().getClassName());
        FanListActivity fans = Robolectric.buildActivity(FanListActivity.class, list).setup().get();
        RecyclerView rows = fans.findViewById(R.id.recyclerViewFans);
        // Measuring and laying out the RecyclerView by hand makes it create the child rows that
        // getChildAt reads.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("Arjun Patil", ((TextView) rows.getChildAt(1).findViewById(R.id.txtFanName)).getText().toString());
    }

    private static void assertAt(String what, Marker marker, double latitude, double longitude) {
        assertEquals(what, latitude, marker.getPosition().latitude, 1e-9);
        assertEquals(what, longitude, marker.getPosition().longitude, 1e-9);
    }

    private static View showWindow(Marker marker) {
        marker.showInfoWindow();
        return marker.getInfoWindowView();
    }

    @Test
    public void noFansNearSaysThereAreNone() throws Exception {
        FriendWallActivity[] wall = new FriendWallActivity[1];
        GoogleMap map = open(wall);
        // This fix comes after opening, at a place with no fans nearby; the radius overlay
        // appearing shows the response was handled.
        fix(10.0, 10.0);
        StubServer.await(() -> map.getGroundOverlays().size() == 1);
        wall[0].findViewById(R.id.list_image_view).performClick();
        // With no fans, the list button starts nothing and shows the no_friends toast instead.
        assertNull(shadowOf(wall[0]).getNextStartedActivity());
        assertEquals(key(R.string.no_friends), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anExpiredSessionAsksToLogInAgain() throws Exception {
        FriendWallActivity[] wall = new FriendWallActivity[1];
        open(wall);
        // Swapping in a token the server will not accept makes the request from the next fix fail.
        // The screen then shows a dialog and leaves fans null.
        PrefsUtils.saveString(key(R.string.pref_auth_token), "stale");
        fix(19.0760, 72.8777);
        StubServer.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertNull(FriendWallActivity.fans);
    }
}
