/*
 * Robolectric tests of the games screen. The first test reaches it the way a user would, from the
 * dashboard through the about menu, building each next activity from the intent the previous one
 * started. The second builds the screen directly at hdpi density to check a padding measured in
 * pixels.
 */
package com.lanvilix.beingintouch.skgames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.StubServer;
import com.lanvilix.beingintouch.aboutsalman.AboutSalmanActivity;
import com.lanvilix.beingintouch.aboutsalman.AboutSalmanActivityTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class GamesActivityTest {

    @Rule
    public StubServer server = new StubServer();

    @Test
    public void theCardOpensItsStoreLink() {
        // openFromDashboard returns the intent the dashboard started for that entry, which is then
        // used to build the menu screen.
        Intent about = AboutSalmanActivityTest.openFromDashboard(R.id.abt_salaman_text_view);
        Activity menu = Robolectric.buildActivity(AboutSalmanActivity.class, about).setup().get();
        menu.findViewById(R.id.about_salman_tv_sk_games).performClick();
        Activity games = Robolectric.buildActivity(GamesActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();

        ViewPager cards = games.findViewById(R.id.viewpagerTop);
        // The pager holds a single card, and clicking it sends an ACTION_VIEW intent for the store
        // listing.
        assertEquals(1, cards.getAdapter().getCount());
        cards.getChildAt(0).findViewById(R.id.relItemFilmography).performClick();
        Intent store = shadowOf(games).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.playizzon.sk3d", store.getDataString());

        // checkActivities(true) makes startActivity fail when no activity resolves the intent. The
        // test passing shows that the click handles this, starts nothing and leaves the screen
        // running.
        shadowOf(games.getApplication()).checkActivities(true);
        cards.getChildAt(0).findViewById(R.id.relItemFilmography).performClick();
        assertNull("with no app for the link, the tap opens nothing and the screen stays", shadowOf(games).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void theInfoTextIsInsetTwentyDpBeyondTheCards() {
        Activity games = Robolectric.buildActivity(GamesActivity.class).setup().get();
        View info = games.findViewById(R.id.LinearLayout);
        // At hdpi one dp is 1.5 pixels, so 20 dp is 30 pixels: the left padding exceeds the right
        // by exactly that.
        assertEquals(30, info.getPaddingLeft() - info.getPaddingRight());
    }
}
