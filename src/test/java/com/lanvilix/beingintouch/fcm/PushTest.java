/*
 * Tests how FCMMessageHandler handles incoming pushes of type post and job. When the matching
 * screen is running, the push makes its card visible. When it is not, the handler posts a
 * notification whose content intent opens that screen. signIn stores a user id and token and
 * creates the handler before each test, and push feeds it a RemoteMessage and drains the main
 * looper before any assertion. The tests also check that the admin preference suppresses all
 * notifications, and that RegistrationIntentService ends with a device token stored in
 * preferences.
 */
package com.lanvilix.beingintouch.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.SKApp;
import com.lanvilix.beingintouch.StubServer;
import com.lanvilix.beingintouch.jobs.JobListActivity;
import com.lanvilix.beingintouch.socialWall.SocialWallActivity;
import com.lanvilix.beingintouch.utils.PrefsUtils;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Answers the app's web calls for each test; the registration test depends on it to complete
     * token registration.
     */
    @Rule
    public StubServer server = new StubServer();

    /**
     * Created afresh in signIn before every test, after the session preferences are written.
     */
    private FCMMessageHandler handler;
    private NotificationManager notifications;

    @Before
    public void signIn() {
        // Written before the service is built, so the signed-in state is already present for every
        // push the test sends.
        PrefsUtils.saveString(key(R.string.pref_user_id), "1");
        PrefsUtils.saveString(key(R.string.pref_auth_token), "token-1");
        handler = Robolectric.buildService(FCMMessageHandler.class).create().get();
        // Shadows of this manager show which notifications the handler posted and under which ids.
        notifications = (NotificationManager) SKApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Resolves the preference key from resources, so the tests write and read under the same keys
     * as the app code.
     */
    private static String key(int id) {
        return SKApp.getInstance().getString(id);
    }

    private void push(String type) {
        Bundle data = new Bundle();
        data.putString("type", type);
        data.putString("message", "Something new for you");
        // Only type and message are set; the type selects which screen the push is for.
        handler.onMessageReceived(new RemoteMessage(data));
        // Runs everything queued on the main looper, so any card change or notification the push
        // caused is in place before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String openedBy(int notificationId) {
        // Returns the class of the activity the notification's content intent would start; the
        // notification must already exist under this id.
        Notification notification = shadowOf(notifications).getNotification(notificationId);
        return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void postPushShowsTheBannerOnTheWallElseANotificationThatOpensIt() {
        SocialWallActivity wall = Robolectric.buildActivity(SocialWallActivity.class).setup().get();
        // The card starts hidden and is expected to turn visible when a post push arrives.
        View banner = wall.findViewById(R.id.cardView);
        assertEquals(View.GONE, banner.getVisibility());

        push("post");
        assertEquals(View.VISIBLE, banner.getVisibility());
        // While the wall is in front, no notification is posted under 435345.
        assertNull(shadowOf(notifications).getNotification(435345));

        // Once the wall is finished and the job list is showing instead, the same post push has no
        // wall to update, so it must become notification 435345 that opens the wall.
        wall.finish();
        Robolectric.buildActivity(JobListActivity.class).setup();
        push("post");
        assertEquals(SocialWallActivity.class.getName(), openedBy(435345));
    }

    @Test
    public void jobPushShowsTheCardOnTheJobListElseANotificationThatOpensIt() {
        JobListActivity jobs = Robolectric.buildActivity(JobListActivity.class).setup().get();
        push("job");
        assertEquals(View.VISIBLE, jobs.findViewById(R.id.cardView).getVisibility());
        // Job pushes use id 435346, so the job case mirrors the post case with the screens
        // swapped.
        assertNull(shadowOf(notifications).getNotification(435346));

        Robolectric.buildActivity(SocialWallActivity.class).setup();
        push("job");
        assertEquals(JobListActivity.class.getName(), openedBy(435346));
    }

    @Test
    public void anAdminGetsNoNotification() {
        // Set before either push, so both the post and the job push are expected to leave the
        // notification list empty.
        PrefsUtils.saveString(key(R.string.pref_is_being_in_touch_admin), "1");
        push("post");
        push("job");
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void registrationStoresTheDeviceToken() throws Exception {
        // The first startCommand argument is the flags value 0 and the second is start id 1.
        Robolectric.buildService(RegistrationIntentService.class).create().startCommand(0, 1);
        // Blocks until the token preference holds any non-empty value, so the assertion below sees
        // the finished registration.
        StubServer.await(new Callable<Boolean>() {
            public Boolean call() {
                return PrefsUtils.readString(key(R.string.pref_token), "").length() > 0;
            }
        });
        // A stored value of "0" would pass the wait, so it is ruled out separately.
        assertFalse(PrefsUtils.readString(key(R.string.pref_token), "").equals("0"));
    }
}
