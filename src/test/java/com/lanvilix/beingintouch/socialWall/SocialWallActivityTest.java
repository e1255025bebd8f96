/*
 * Robolectric tests of the social wall screen: the paged fan-wall feed in a RecyclerView, likes,
 * sharing, the new-post banner, offline caching, the admin add-post button and the brand web tabs.
 * Each test signs in through StubServer.signIn, builds the activity and waits for the feed's
 * adapter before reading rows. Helpers lay the list out on a tall surface so rows are bound,
 * scroll it to its end to trigger paging, switch connectivity through the shadow
 * ConnectivityManager, and count stub calls per endpoint. setOnline, laidOut and scrollToEnd are
 * public static so other tests can reuse them.
 */
package com.lanvilix.beingintouch.socialWall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.SKApp;
import com.lanvilix.beingintouch.StubServer;
import com.lanvilix.beingintouch.addpost.AddPostActivity;
import com.lanvilix.beingintouch.jobs.JobListActivityTest;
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
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class SocialWallActivityTest {

    @Rule
    public StubServer server = new StubServer();

    private SocialWallActivity activity;

    public static String key(int id) {
        return SKApp.getInstance().getString(id);
    }

    /** Signs in as a seeded user the way the login leaves the prefs. */
    public static void setOnline(boolean online) {
        // Clearing both the network list and the active network info first leaves the manager
        // reporting no connection when offline. Online then adds one connected wifi network and
        // makes it active, so both active-network and per-network lookups see it.
        ConnectivityManager cm = (ConnectivityManager) SKApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).setActiveNetworkInfo(null);
        if (online) {
            NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            shadowOf(cm).addNetwork(ShadowNetwork.newInstance(1), wifi);
            shadowOf(cm).setActiveNetworkInfo(wifi);
        }
    }

    /** Lays the list out on a tall screen so that every row is bound (and the scroll listener runs). */
    public static RecyclerView laidOut(RecyclerView list) {
        for (int i = 0; i < 2; i++) {
            list.requestLayout();
            // An exact 1080 by 20000 pixel size is tall enough for all the rows these tests reach,
            // so findViewHolderForAdapterPosition finds them without scrolling.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 20000);
        }
        return list;
    }

    /** Lays the list out anew in its window and scrolls it to its end, a step back first: its scroll listener runs there. */
    public static void scrollToEnd(RecyclerView list) {
        // The fresh layout pass and idle settle the list in its window. The one-pixel step back
        // before the large forward scroll means the list always moves, even when it already sits
        // at its end, so the scroll listener runs on every call.
        list.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        list.scrollBy(0, -1);
        list.scrollBy(0, 100000);
    }

    private RecyclerView feed() {
        // Every access lays the list out again, so rows added by later pages are bound too.
        return laidOut((RecyclerView) activity.findViewById(R.id.socialWall_rv_post));
    }

    private View row(int position) {
        // The adapter holds one row ahead of the posts (1 + 5 items for five posts), so the first
        // post is at position 1. A position that is not bound makes this throw.
        return feed().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString().trim();
    }

    private int calls(String endpoint) {
        int n = 0;
        // The stub's calls list is locked while counting because requests may still be appending
        // to it while the test polls.
        synchronized (server.stub.calls) {
            for (WebServiceStub.Call call : server.stub.calls) if (call.endpoint.equals(endpoint)) n++;
        }
        return n;
    }

    private String likes(String postId) {
        // Returns the post's likes as JSON text, for example ["1"] after user 1 likes it, or null
        // when no post has that id.
        for (com.google.gson.JsonElement post : server.stub.state.getAsJsonArray("wall_posts")) {
            if (post.getAsJsonObject().get("post_id").getAsString().equals(postId)) return post.getAsJsonObject().get("likes").toString();
        }
        return null;
    }

    private void openWall() throws Exception {
        activity = Robolectric.buildActivity(SocialWallActivity.class).setup().get();
        // Row lookups only work once the adapter is set, so every test that reads rows opens the
        // wall through this wait.
        StubServer.await(() -> feed().getAdapter() != null);
    }

    /** Leaves the fan wall for another tab and comes back to it offline. */
    private void reopenFanWallOffline() {
        // Switching to another tab and back shows the fan wall again, and going offline in between
        // makes that return happen without a network.
        activity.findViewById(R.id.social_wall_ll_twitter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        setOnline(false);
        activity.findViewById(R.id.social_wall_ll_fanWall).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void signInAsFan() {
        // Signs in as user 1 with the token the stub accepts. expiredSessionShowsTheLogoutDialog
        // overwrites the token afterwards.
        StubServer.signIn("1", "token-1");
    }

    @Test
    public void feedShowsTheStarsPostsAndLoadsTheNextPageOnScroll() throws Exception {
        openWall();
        WebServiceStub.Call first = server.stub.calls.get(0);
        // The first request asks for page 0 with an empty Timestamp.
        assertEquals("0", first.params.get("page_no"));
        assertEquals("", first.params.get("Timestamp"));
        View newest = row(1);
        assertEquals("Good morning", text(newest, R.id.socialWall_post_tv_content));
        assertEquals("Star Example", text(newest, R.id.socialWall_post_salman_name));
        // The relative time is digits followed by one unit letter, w, d, h, m or s, so the check
        // does not depend on the clock.
        assertTrue(text(newest, R.id.socialWall_post_tv_time).matches("\\d+[wdhms]"));
        assertEquals(View.VISIBLE, newest.findViewById(R.id.socialWall_post_iv_image1).getVisibility());
        assertEquals("Thank you \u2764 for 10 million fans", text(row(3), R.id.socialWall_post_tv_content));
        assertEquals("1", text(row(3), R.id.social_post_tv_like));
        assertEquals("+1", text(row(4), R.id.socialWall_post_tv_more));
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.socialWall_post_iv_image1_play_video).getVisibility());

        // the list reached its end: the next page is asked for after the last post held,
        // and the one after it is empty (-1), so paging stops and the load-more row goes
        StubServer.await(() -> feed().getAdapter().getItemCount() == 1 + 7 && calls("GetBeingTouchPostV2") == 3);
        assertEquals("1", server.stub.calls.get(1).params.get("page_no"));
        assertEquals("2026-11-03 09:00:00", server.stub.calls.get(1).params.get("Timestamp"));
        assertEquals("2", server.stub.calls.get(2).params.get("page_no"));
        assertEquals("2026-11-01 09:00:00", server.stub.calls.get(2).params.get("Timestamp"));
        assertEquals("Welcome to the fan wall!", text(row(7), R.id.socialWall_post_tv_content));
        // Advancing the clock by a second without a fourth call shows that paging really stopped
        // after the empty page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, calls("GetBeingTouchPostV2"));
    }

    @Test
    public void likeAndUnlikeAreKeptPerUserAndInTheCache() throws Exception {
        openWall();
        // The row's like count changes at once, before the server answers. The stub's likes for
        // post 7 then hold user 1, and the locally cached first post has count 1.
        row(1).findViewById(R.id.social_post_iv_like).performClick();
        assertEquals("1", text(row(1), R.id.social_post_tv_like));
        StubServer.await(() -> server.stub.last("LikeUnlikePost") != null);
        assertEquals("7", server.stub.last("LikeUnlikePost").params.get("postId"));
        assertEquals("[\"1\"]", likes("7"));
        assertEquals("1", SKApp.getInstance().getDatabase().getPostWalls().get(0).likesCount);

        // A second click unlikes: the stub's list empties and the row's count goes back to 0.
        row(1).findViewById(R.id.social_post_iv_like).performClick();
        StubServer.await(() -> calls("LikeUnlikePost") == 2 && "[]".equals(likes("7")));
        assertEquals("0", text(row(1), R.id.social_post_tv_like));
    }

    @Test
    public void offlineTheWallShowsTheCachedFirstPage() throws Exception {
        openWall();
        // The rebuilt activity finds no network, so it must make no feed call and show only the
        // cached first page, five posts plus the leading row.
        activity.finish();
        setOnline(false);
        int online = calls("GetBeingTouchPostV2");
        activity = Robolectric.buildActivity(SocialWallActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(online, calls("GetBeingTouchPostV2"));
        assertEquals(1 + 5, feed().getAdapter().getItemCount());
        assertEquals("Good morning", text(row(1), R.id.socialWall_post_tv_content));
        assertEquals("Star Example", text(row(1), R.id.socialWall_post_salman_name));
    }

    @Test
    public void shareSendsThePostsLink() throws Exception {
        openWall();
        row(1).findViewById(R.id.social_post_tv_share).performClick();
        // The share click starts a chooser whose wrapped SEND intent carries the post's link. Only
        // the path ending for post 7 is checked.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/files/post7.html"));
    }

    @Test
    public void newPostBannerRefreshesTheFirstPage() throws Exception {
        openWall();
        // The broadcast action must match the one the activity listens for. Idling delivers it,
        // which shows the banner.
        activity.sendBroadcast(new Intent("com.skapp.skandroidapp.action.ACTION_NEW_POST"));
        shadowOf(Looper.getMainLooper()).idle();
        View banner = activity.findViewById(R.id.txtNewPostNotification);
        assertEquals(View.VISIBLE, banner.getVisibility());
        int before = calls("GetBeingTouchPostV2");
        banner.performClick();
        StubServer.await(() -> calls("GetBeingTouchPostV2") > before);
        // Clicking the banner reloads from page 0 with an empty timestamp, as on first open, and
        // hides the banner.
        assertEquals("", server.stub.last("GetBeingTouchPostV2").params.get("Timestamp"));
        assertEquals("0", server.stub.last("GetBeingTouchPostV2").params.get("page_no"));
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void expiredSessionShowsTheLogoutDialog() throws Exception {
        // With a token the stub rejects, the first feed request ends in the logout AlertDialog and
        // the feed adapter is never set.
        PrefsUtils.saveString(key(R.string.pref_auth_token), "stale");
        activity = Robolectric.buildActivity(SocialWallActivity.class).setup().get();
        StubServer.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(null, ((RecyclerView) activity.findViewById(R.id.socialWall_rv_post)).getAdapter());
    }

    @Test
    public void addPostButtonOnlyForTheAdminAndOnlyOnTheFanWall() throws Exception {
        openWall();
        // Ordinary users get no add-post button. The admin flag is read when the activity is
        // created, which is why a new activity is built after saving it.
        assertEquals(View.GONE, activity.findViewById(R.id.activity_social_wall_fab).getVisibility());
        PrefsUtils.saveString(key(R.string.pref_is_being_in_touch_admin), "1");
        activity = Robolectric.buildActivity(SocialWallActivity.class).setup().get();
        View fab = activity.findViewById(R.id.activity_social_wall_fab);
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        assertEquals(AddPostActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Switching to the twitter tab hides the button again, since it belongs only to the fan
        // wall.
        activity.findViewById(R.id.social_wall_ll_twitter).performClick();
        assertEquals(View.GONE, fab.getVisibility());
    }

    @Test
    public void brandTabsLoadTheirPagesAndBackWalksTheHistory() throws Exception {
        openWall();
        // Each brand tab loads its own fixed page in the web view fragment. The view is looked up
        // again after each switch rather than reused.
        activity.findViewById(R.id.social_wall_ll_instagram).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = (WebView) activity.findViewById(R.id.fragment_web_view_web_view);
        assertEquals("https://www.instagram.com/examplebrand/", shadowOf(web).getLastLoadedUrl());
        activity.findViewById(R.id.social_wall_ll_fb).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        web = (WebView) activity.findViewById(R.id.fragment_web_view_web_view);
        assertEquals("https://www.facebook.com/ExampleBrand?lang=en", web.getUrl());
        // Two history entries are pushed so back has a page to return to. The back icon goes back
        // inside the web view instead of leaving the tab, and currentFragment stays set.
        shadowOf(web).pushEntryToHistory("https://www.facebook.com/ExampleBrand?lang=en");
        shadowOf(web).pushEntryToHistory("https://www.facebook.com/ExampleBrand/photos");
        activity.findViewById(R.id.fragment_web_view_back_iv).performClick();
        assertEquals("https://www.facebook.com/ExampleBrand?lang=en", web.getUrl());
        assertNotNull(activity.currentFragment);
    }

    @Test
    public void aServerErrorStopsTheRefreshSpinnerAndTheFailedPageIsAskedAgain() throws Exception {
        activity = Robolectric.buildActivity(SocialWallActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.socialWall_rv_post);
        StubServer.await(() -> list.getAdapter() != null);
        // From here on every feed call fails with an exception inside the stub handler. The
        // pull-to-refresh asks for page 0 again, and the failure must still stop the spinner.
        server.stub.on("GetBeingTouchPostV2", call -> {
            throw new IllegalStateException("server down");
        });
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.findViewById(R.id.social_wall_srl);
        JobListActivityTest.pullToRefresh(refresh);
        StubServer.await(() -> !refresh.isRefreshing());

        // Scrolling is repeated inside the wait because an attempt may come before the list has
        // settled. Four calls are the first load, the failed refresh and two requests for page 1,
        // showing that the failed page is asked for again rather than skipped.
        StubServer.await(() -> {
            scrollToEnd(list);
            return calls("GetBeingTouchPostV2") == 4;
        });
        assertEquals("1", server.stub.calls.get(2).params.get("page_no"));
        assertEquals("1", server.stub.calls.get(3).params.get("page_no"));
    }

    @Test
    public void theFanWallReopenedOfflineKeepsItsPostsAndPagesOnOnceOnline() throws Exception {
        activity = Robolectric.buildActivity(SocialWallActivity.class).setup().get();
        StubServer.await(() -> ((RecyclerView) activity.findViewById(R.id.socialWall_rv_post)).getAdapter() != null);
        // The wall is reopened offline before any paging, so it shows the cached first page.
        reopenFanWallOffline();
        setOnline(true);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.socialWall_rv_post);
        // Back online, scrolling to the end asks for page 1 after the newest cached post's
        // timestamp, just as if the first page had been loaded online.
        StubServer.await(() -> {
            scrollToEnd(list);
            return calls("GetBeingTouchPostV2") == 2;
        });
        assertEquals("1", server.stub.calls.get(1).params.get("page_no"));
        assertEquals("2026-11-03 09:00:00", server.stub.calls.get(1).params.get("Timestamp"));

        // The wait ends once page 1's posts are added beyond the five cached ones, the leading row
        // and one more row. Reopening offline again must keep all of them, so row 7 still shows a
        // page 1 post.
        StubServer.await(() -> feed().getAdapter().getItemCount() > 1 + 5 + 1);
        reopenFanWallOffline();
        assertEquals("Welcome to the fan wall!", text(row(7), R.id.socialWall_post_tv_content));
    }
}
