/*
 * Robolectric tests of the settings screen, run against a StubServer rule whose in-memory state
 * the tests read back after each request. Each test starts logged in: logIn writes the session
 * preferences before the activity is built, so the screen reads them during setup. The static
 * helpers key, user1, logIn and assertLoggedOutTo are reused by the other settings tests. They
 * resolve preference keys, read the seeded first user from the stub and check the intent and
 * preferences left by a logout. Tests click views, wait with StubServer.await for the background
 * request, then check both the UI and the server record.
 */
package com.lanvilix.beingintouch.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageButton;

import com.google.gson.JsonObject;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.SKApp;
import com.lanvilix.beingintouch.StubServer;
import com.lanvilix.beingintouch.authentication.LoginActivity;
import com.lanvilix.beingintouch.utils.PrefsUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Rule
    public StubServer server = new StubServer();

    private SettingsActivity settings;

    /**
     * Preference keys are string resources, so every read and write resolves the key through the
     * application instance, the same way the app's own code must to share the values.
     */
    static String key(int id) {
        return SKApp.getInstance().getString(id);
    }

    /** Logs in as the seeded user 1, as the login form leaves the preferences. */
    static void logIn() {
        // prefFirstTime false keeps the app off its first-run path. The auth token "token-1" is
        // the one the stub accepts for user 1; the stale-token cases below show that any other
        // token is refused.
        PrefsUtils.saveBoolean(key(R.string.prefFirstTime), false);
        PrefsUtils.saveString(key(R.string.pref_user_id), "1");
        PrefsUtils.saveString(key(R.string.pref_auth_token), "token-1");
        PrefsUtils.saveString(key(R.string.prefUserVerified), "1");
        // pref_token holds the device token. It is sent with the push switch request and must
        // survive a logout, which assertLoggedOutTo checks.
        PrefsUtils.saveString(key(R.string.pref_token), "device-1");
    }

    static JsonObject user1(StubServer server) {
        // Reads the stub's live state at the moment of the call, so callers read it only after
        // awaiting the request that changes it.
        return server.stub.state.getAsJsonArray("users").get(0).getAsJsonObject();
    }

    /** The login form that a log-out opens, checked with the session cleared. */
    static void assertLoggedOutTo(Intent next) {
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("showLoginView", false));
        // The flags must be exactly NEW_TASK and CLEAR_TASK, so the login form replaces the whole
        // back stack. Any extra flag fails the equality.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        // User id and auth token are cleared to empty, while the device token and the false
        // first-run flag are kept. The default of true on readBoolean makes a removed key fail the
        // check as well.
        assertEquals("", PrefsUtils.readString(key(R.string.pref_user_id), ""));
        assertEquals("", PrefsUtils.readString(key(R.string.pref_auth_token), ""));
        assertEquals("device-1", PrefsUtils.readString(key(R.string.pref_token), ""));
        assertFalse(PrefsUtils.readBoolean(key(R.string.prefFirstTime), true));
    }

    @Before
    public void open() {
        logIn();
        // setup() runs create, start and resume, so the activity has already read the login
        // preferences when the test body starts.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private int switchImage() {
        // The on/off state is read back from the drawable resource that the button's current image
        // was created from.
        return shadowOf(((ImageButton) settings.findViewById(R.id.imgBtnPushNotification)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pushSwitchIsSavedOnTheServerAndGoesBackWhenRefused() throws Exception {
        // The seeded user starts with switch_on shown. After one click the saved status becomes 1,
        // the server's notification_on becomes 1 and the image turns to switch_off.
        assertEquals(R.drawable.switch_on, switchImage());
        settings.findViewById(R.id.imgBtnPushNotification).performClick();
        // The request runs off the main thread, so the test polls for the saved status instead of
        // asserting right after the click.
        StubServer.await(() -> PrefsUtils.readInt(key(R.string.pref_pushNotification_status), 0) == 1);
        assertEquals(1, user1(server).get("notification_on").getAsInt());
        assertEquals("device-1", server.stub.last("pushNotificationOnOff").params.get("device_token"));
        assertEquals(R.drawable.switch_off, switchImage());

        // a stale session: the server refuses, the switch shows the saved state again
        PrefsUtils.saveString(key(R.string.pref_auth_token), "stale");
        settings.findViewById(R.id.imgBtnPushNotification).performClick();
        // The image flips as soon as the button is clicked, before the server answers. The toast
        // marks the refusal, after which the image matches the unchanged saved status of 1 again.
        assertEquals(R.drawable.switch_on, switchImage());
        StubServer.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(R.drawable.switch_off, switchImage());
        assertEquals(1, PrefsUtils.readInt(key(R.string.pref_pushNotification_status), 0));
        assertEquals(1, user1(server).get("notification_on").getAsInt());
    }

    @Test
    public void entriesOpenTheirScreensAndShareSendsTheStoreLink() {
        // Each row pairs a view id with the activity class its click must start.
        // getNextStartedActivity removes the intent it returns, so each assertion sees only that
        // row's intent.
        Object[][] entries = {
                {R.id.txtProfile, EditProfile.class},
                {R.id.txtUpdatePassword, UpdatePasswordActivity.class},
                {R.id.txtAboutUs, AboutUs.class},
                {R.id.txtFeedback, FeedbackActivity.class},
                {R.id.txtTutorial, TutorialActivity.class},
                {R.id.txtTerms, TermsActivity.class},
        };
        for (Object[] entry : entries) {
            settings.findViewById((Integer) entry[0]).performClick();
            assertEquals(((Class<?>) entry[1]).getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }

        settings.findViewById(R.id.txtShareApp).performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // Only the end of the share text is checked: the store listing path for the app's package
        // id.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.lanvilix.beingintouch"));

        settings.findViewById(R.id.imgClose).performClick();
        // The close icon only finishes the screen.
        assertTrue(settings.isFinishing());
    }

    @Test
    public void logOutEndsTheSessionOnTheServerAndReturnsToTheLoginForm() throws Exception {
        settings.findViewById(R.id.txtLogout).performClick();
        // The confirmation is an AppCompat AlertDialog. Its negative button must cancel without
        // making any server call.
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs any posted work before the test checks that the stub saw no
        // calls.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.stub.calls.isEmpty());

        settings.findViewById(R.id.txtLogout).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The logout request runs in the background, so the test waits until the login intent has
        // been queued.
        StubServer.await(() -> shadowOf(settings).peekNextStartedActivity() != null);
        assertLoggedOutTo(shadowOf(settings).getNextStartedActivity());
        // The server record's token no longer equals token-1, so the old session ends on the
        // server too.
        assertNotEquals("token-1", user1(server).get("auth_token").getAsString());
    }
}
