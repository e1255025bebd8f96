/*
 * Checks that the dashboard's about entry opens AboutSalmanActivity and that each entry of that
 * menu starts the right screen. openFromDashboard signs in, builds the dashboard, clicks an entry
 * and returns the intent Robolectric recorded instead of launching it. The tests then build the
 * next activity from that intent themselves. key and openFromDashboard are reused by
 * AboutSalmanDetailActivityTest.
 */
package com.lanvilix.beingintouch.aboutsalman;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.SKApp;
import com.lanvilix.beingintouch.StubServer;
import com.lanvilix.beingintouch.authentication.DashboardActivity;
import com.lanvilix.beingintouch.filmography.FilmoGraphyActivity;
import com.lanvilix.beingintouch.skgames.GamesActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutSalmanActivityTest {

    @Rule
    public StubServer server = new StubServer();

    /**
     * Resolves a string resource, since the app uses string resources as intent extra and
     * preference keys.
     */
    public static String key(int id) {
        return SKApp.getInstance().getString(id);
    }

    /** Signs in as seeded user 1 and answers the screen the dashboard entry opens. */
    public static Intent openFromDashboard(int entry) {
        StubServer.signIn("1", "token-1");
        // setup runs the activity through create, start and resume, so its views and click
        // listeners are in place.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        dashboard.findViewById(entry).performClick();
        // Robolectric records started activities without running them; this takes the one the
        // click started, or null if none.
        return shadowOf(dashboard).getNextStartedActivity();
    }

    @Test
    public void menuEntriesOpenTheirScreens() {
        Intent about = openFromDashboard(R.id.abt_salaman_text_view);
        assertEquals(AboutSalmanActivity.class.getName(), about.getComponent().getClassName());
        Activity menu = Robolectric.buildActivity(AboutSalmanActivity.class, about).setup().get();

        // entries and titles are parallel arrays: the i-th entry must open the detail page with
        // the i-th title.
        int[] entries = {R.id.about_salman_tv_biography, R.id.about_salman_tv_hobbies,
                R.id.about_salman_tv_workout_schedule, R.id.about_salman_tv_favourite_food};
        int[] titles = {R.string.str_biography, R.string.str_hobbies, R.string.str_workout_schedule, R.string.str_favourite_food};
        for (int i = 0; i < entries.length; i++) {
            menu.findViewById(entries[i]).performClick();
            // Each click starts one activity and each getNextStartedActivity consumes one, so the
            // queue stays in step with the loop.
            Intent detail = shadowOf(menu).getNextStartedActivity();
            assertEquals(AboutSalmanDetailActivity.class.getName(), detail.getComponent().getClassName());
            assertEquals(key(titles[i]), detail.getStringExtra(key(R.string.intent_about_salman_detail_title)));
        }
        // The films and games entries go to their own screens, not to the shared detail page.
        menu.findViewById(R.id.about_salman_tv_my_films).performClick();
        assertEquals(FilmoGraphyActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        menu.findViewById(R.id.about_salman_tv_sk_games).performClick();
        assertEquals(GamesActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }
}
