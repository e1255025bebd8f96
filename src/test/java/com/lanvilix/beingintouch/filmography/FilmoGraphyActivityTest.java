/*
 * Tests FilmoGraphyActivity, reached through the About menu opened from the dashboard. Films
 * arrive page by page from GetFilmographyV2 and fill two ViewPagers, the carousel and the
 * background, which must always hold the same count. The info panel follows whichever film is
 * selected. Selecting the last loaded film asks for the next page until the server has no more.
 * Cards with a link open WebViewActivity, and an empty list leaves the carousel without an adapter
 * and shows the server's message as a toast.
 */
package com.lanvilix.beingintouch.filmography;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.StubServer;
import com.lanvilix.beingintouch.aboutsalman.AboutSalmanActivity;
import com.lanvilix.beingintouch.aboutsalman.AboutSalmanActivityTest;
import com.lanvilix.beingintouch.film.Film;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FilmoGraphyActivityTest {

    /**
     * Serves the filmography pages and records each call, which pagesAsked and the page parameter
     * assertions read.
     */
    @Rule
    public StubServer server = new StubServer();

    /** Opens My films from the dashboard's About menu. */
    private static Activity open() {
        Intent about = AboutSalmanActivityTest.openFromDashboard(R.id.abt_salaman_text_view);
        Activity menu = Robolectric.buildActivity(AboutSalmanActivity.class, about).setup().get();
        menu.findViewById(R.id.about_salman_tv_my_films).performClick();
        // The intent the menu started is reused so that FilmoGraphyActivity receives exactly the
        // extras the menu put on it.
        return Robolectric.buildActivity(FilmoGraphyActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private long pagesAsked() {
        // The list is locked while it is streamed, so a call recorded during the count cannot
        // disturb the iteration.
        synchronized (server.stub.calls) {
            return server.stub.calls.stream().filter(c -> c.endpoint.equals("GetFilmographyV2")).count();
        }
    }

    /** Selects a film in the carousel and lets its info panel change. */
    private static void select(ViewPager carousel, int position) {
        carousel.setCurrentItem(position, false);
        // Advances the main looper clock by half a second so that delayed updates to the info
        // panel have run before the caller reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The carousel card showing the named film. */
    private static View card(ViewPager carousel, String name) {
        // Only the carousel's attached children are searched, so the named film must currently
        // have a card; otherwise an AssertionError is thrown.
        for (int i = 0; i < carousel.getChildCount(); i++) {
            View card = carousel.getChildAt(i).findViewById(R.id.relItemFilmography);
            // Each card carries its Film as the view tag, and that tag is how a card is matched by
            // name.
            if (name.equals(((Film) card.getTag()).getName())) return card;
        }
        throw new AssertionError("no card for " + name);
    }

    @Test
    public void filmsPageIntoTheCarouselAndTheInfoFollowsTheSelection() throws Exception {
        Activity films = open();
        ViewPager carousel = films.findViewById(R.id.viewpagerTop);
        ViewPager background = films.findViewById(R.id.viewPagerBackground);
        // The adapter appears only once the first page has arrived, so the counts below are read
        // after that point.
        StubServer.await(() -> carousel.getAdapter() != null);
        assertEquals(5, carousel.getAdapter().getCount());
        assertEquals(5, background.getAdapter().getCount());
        assertEquals("River of Lights", text(films, R.id.movie_name_text_view));
        assertEquals("(2019)", text(films, R.id.year__text_view));
        assertEquals("A. Rao", text(films, R.id.txtDirectorValue));

        // Index 4 is the last of the five loaded films, which is what triggers the request for the
        // next page.
        select(carousel, 4);
        assertEquals("Night Train", text(films, R.id.movie_name_text_view));
        // The next-page request carries page_no "1", so the first page was page 0; the request
        // also sends the timestamp asserted on the next line.
        assertEquals("the last film asks for the next page", "1", server.stub.last("GetFilmographyV2").params.get("page_no"));
        assertEquals("2026-10-03 10:00:00", server.stub.last("GetFilmographyV2").params.get("timestamp"));
        // The second page adds two films, giving 5 + 2 = 7 in both pagers.
        StubServer.await(() -> carousel.getAdapter().getCount() == 7);
        assertEquals(7, background.getAdapter().getCount());

        // Index 6 is again the last loaded film, so this third request is expected; the page it
        // returns brings no further films.
        select(carousel, 6);
        StubServer.await(() -> pagesAsked() == 3);
        // Moving away and back to the last film sends no fourth request once the final page has
        // been reached.
        select(carousel, 5);
        select(carousel, 6);
        assertEquals("after the last page nothing more is asked", 3, pagesAsked());
        assertEquals("The Kite", text(films, R.id.movie_name_text_view));
    }

    @Test
    public void aFilmWithALinkOpensItsPage() throws Exception {
        Activity films = open();
        ViewPager carousel = films.findViewById(R.id.viewpagerTop);
        StubServer.await(() -> carousel.getAdapter() != null);
        // Moves to index 3 so that the cards for both films tapped below are attached to the
        // carousel.
        select(carousel, 3);

        card(carousel, "Night Train").performClick();
        assertNull("a film without a link opens nothing", shadowOf(films).getNextStartedActivity());
        card(carousel, "Monsoon").performClick();
        Intent page = shadowOf(films).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());

        Activity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        // The intent started by the card carries this address, and WebViewActivity loads it into
        // its WebView.
        assertEquals("https://www.film-database.example/title/4/",
                shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void noFilmsShowsTheServersMessage() throws Exception {
        // The filmography state is emptied before the screen opens, so the very first page comes
        // back with no films.
        server.stub.state.add("filmography", new JsonArray());
        Activity films = open();
        StubServer.await(() -> "No more films".equals(ShadowToast.getTextOfLatestToast()));
        // With no films the carousel never receives an adapter.
        assertNull(((ViewPager) films.findViewById(R.id.viewpagerTop)).getAdapter());
    }
}
