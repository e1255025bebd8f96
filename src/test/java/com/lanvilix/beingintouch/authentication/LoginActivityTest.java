/*
 * Drives the launcher activity through its splash delay under Robolectric and checks where it
 * routes based on saved preferences. It goes to the tutorial when nothing records a previous run,
 * shows the login form when a run is recorded but no user id is stored, and opens the dashboard
 * when a user id and the verified flag are both stored. Each test seeds preferences through
 * PrefsUtils before calling launchAndWaitForSplash, because the routing decision is made when the
 * activity is built.
 */
package com.lanvilix.beingintouch.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.SKApp;
import com.lanvilix.beingintouch.settings.TutorialActivity;
import com.lanvilix.beingintouch.utils.PrefsUtils;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Preference keys are string resources, so the key text is read from the application's
     * resources rather than written out here.
     */
    private static String key(int id) {
        return SKApp.getInstance().getString(id);
    }

    /** Launches the launcher, lets the splash run out, and answers the activity it started (or null). */
    private static Intent launchAndWaitForSplash(LoginActivity[] shown) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Advances the paused main looper by two seconds so that splash callbacks posted with a
        // delay actually run; without this, no activity would have been started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The array slot hands the built activity back to callers that inspect its views or its
        // finishing state.
        shown[0] = activity;
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstRunOpensTheTutorial() {
        // No preferences are seeded, so the first-run path is taken.
        Intent next = launchAndWaitForSplash(new LoginActivity[1]);
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void loggedOutUserSeesTheLoginForm() {
        PrefsUtils.saveBoolean(key(R.string.prefFirstTime), false);
        LoginActivity[] shown = new LoginActivity[1];
        // A null next activity means the launcher stayed where it was and swapped the splash for
        // the form.
        assertNull(launchAndWaitForSplash(shown));
        assertEquals(View.VISIBLE, shown[0].findViewById(R.id.loginView).getVisibility());
        assertEquals(View.GONE, shown[0].findViewById(R.id.splashView).getVisibility());
    }

    @Test
    public void loggedInVerifiedUserGoesToTheDashboard() {
        PrefsUtils.saveBoolean(key(R.string.prefFirstTime), false);
        PrefsUtils.saveString(key(R.string.pref_user_id), "1");
        PrefsUtils.saveString(key(R.string.prefUserVerified), "1");
        LoginActivity[] shown = new LoginActivity[1];
        Intent next = launchAndWaitForSplash(shown);
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        // The launcher finishes itself when it hands off to the dashboard.
        assertTrue(shown[0].isFinishing());
    }
}
