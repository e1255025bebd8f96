/*
 * Drives the social wall's photo and video screens under Robolectric against the StubServer rule's
 * stub web service, and checks what they show and what they ask the stub for. Each test starts
 * signed in, builds the activities, then clicks, scrolls or pulls to refresh, idling the main
 * looper so posted work runs. It then checks adapter counts, started intents and the parameters
 * the stub recorded for each endpoint call. The helpers share one stub: callsTo reads its recorded
 * calls, and nextPageFails drives a page request that the stub has been told to fail.
 * SocialWallActivityTest.setOnline switches connectivity between steps, and each test expects
 * cached first pages to show while offline.
 */
package com.lanvilix.beingintouch.socialWall;

import static com.lanvilix.beingintouch.socialWall.SocialWallActivityTest.key;
import static com.lanvilix.beingintouch.jobs.JobListActivityTest.pullToRefresh;
import static com.lanvilix.beingintouch.socialWall.SocialWallActivityTest.laidOut;
import static com.lanvilix.beingintouch.socialWall.SocialWallActivityTest.scrollToEnd;
import static com.lanvilix.beingintouch.socialWall.SocialWallActivityTest.setOnline;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.VideoView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.StubServer;
import com.lanvilix.stub.WebServiceStub;

import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocialWallMediaTest {

    /**
     * The tests read this rule's stub calls and state, and change them by adding wall_posts or
     * replacing an endpoint's handler with on(...).
     */
    @Rule
    public StubServer server = new StubServer();

    /**
     * Runs before every test, so each screen is built with user "1" and token "token-1" already
     * stored.
     */
    @Before
    public void signIn() {
        StubServer.signIn("1", "token-1");
    }

    /**
     * The photo and video screens share the socialWall_photo_rv_post id, so this serves both. It
     * waits until an adapter is attached and returns the grid through laidOut before callers ask
     * for view holders by position.
     */
    private static RecyclerView grid(android.app.Activity activity) throws Exception {
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.socialWall_photo_rv_post);
        StubServer.await(() -> grid.getAdapter() != null);
        return laidOut(grid);
    }

    private java.util.List<WebServiceStub.Call> callsTo(String endpoint) {
        // The stub's list is locked while it is streamed, so a call recorded at the same moment
        // can't disturb the filter.
        synchronized (server.stub.calls) {
            // The result is a new list in recorded order, so callsTo(e).get(1) is the second call
            // ever made to e, and later calls don't change it.
            return server.stub.calls.stream().filter(c -> c.endpoint.equals(endpoint)).collect(java.util.stream.Collectors.toList());
        }
    }

    /** The feed's header tab opens the screen. */
    private static <T extends Activity> T fromTheWallsTab(int tab, Class<T> type) throws Exception {
        SocialWallActivity wall = Robolectric.buildActivity(SocialWallActivity.class).setup().get();
        RecyclerView feed = (RecyclerView) wall.findViewById(R.id.socialWall_rv_post);
        // The tab bar sits in the feed's first item, so the feed needs an adapter before that item
        // can be looked up.
        StubServer.await(() -> feed.getAdapter() != null);
        ((TabLayout) laidOut(feed).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        // Selecting the tab only posts work; idling 200 ms lets the activity start so that it
        // shows up as the next started intent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent open = shadowOf(wall).getNextStartedActivity();
        // Fails unless the tab opened the expected screen, e.g. tab 1 gives
        // SocialWallPhotoActivity and tab 2 gives SocialWallVideoActivity in the tests below.
        assertEquals(type.getName(), open.getComponent().getClassName());
        // The screen is built from the very intent the wall started, so it receives whatever
        // extras the tab put in it.
        return Robolectric.buildActivity(type, open).setup().get();
    }

    @Test
    public void photosTabShowsEveryPhotoAndATapOpensThePagerAtThatPhoto() throws Exception {
        SocialWallPhotoActivity photos = fromTheWallsTab(1, SocialWallPhotoActivity.class);
        RecyclerView grid = grid(photos);
        // posts 7, 4 (four photos) and 2, newest first
        assertEquals(6, grid.getAdapter().getItemCount());
        assertEquals("", callsTo("getPostImagesV2").get(0).params.get("timestamp"));
        // Post 7's photo is at 0 and post 4's four are at 1 to 4, so position 2 is a photo of post
        // 4.
        grid.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.imgQueue).performClick();

        Intent open = shadowOf(photos).getNextStartedActivity();
        // The default of -1 makes a missing extra fail rather than pass.
        assertEquals(2, open.getIntExtra(key(R.string.intent_extra_image_position), -1));
        // The photos extra is a string holding the photo list; contains only shows that one of
        // post 4's files is in it.
        assertTrue(open.getStringExtra(key(R.string.intent_extra_photos)).contains("/files/p4b.png"));
        SocialWallDetailActivity detail = Robolectric.buildActivity(SocialWallDetailActivity.class, open).setup().get();
        assertEquals(2, ((ViewPager) detail.findViewById(R.id.pager)).getCurrentItem());
        // The pager gets all 6 photos, not just the tapped post's, and opens on the tapped index.
        assertEquals(6, ((ViewPager) detail.findViewById(R.id.pager)).getAdapter().getCount());

        // the grid's first page is the cache the tab shows offline
        SocialWallActivityTest.setOnline(false);
        // Built with no intent and while offline, so anything it shows comes from what the earlier
        // online run cached.
        photos = Robolectric.buildActivity(SocialWallPhotoActivity.class).setup().get();
        // Runs the posted loading work before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, ((RecyclerView) photos.findViewById(R.id.socialWall_photo_rv_post)).getAdapter().getItemCount());
    }

    @Test
    public void videosTabListsTheVideosAndATapPlaysTheStream() throws Exception {
        SocialWallVideoActivity videos = fromTheWallsTab(2, SocialWallVideoActivity.class);
        RecyclerView grid = grid(videos);
        assertEquals(2, grid.getAdapter().getItemCount());
        // Taps the second of the two videos.
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imgQueue).performClick();

        Intent open = shadowOf(videos).getNextStartedActivity();
        assertTrue(open.getStringExtra(key(R.string.intent_extra_video)).endsWith("/files/v3.mp4"));
        SocialPostVideoActivity player = Robolectric.buildActivity(SocialPostVideoActivity.class, open).setup().get();
        // Before play is tapped, the thumbnail is shown and sharing is hidden.
        assertEquals(View.VISIBLE, player.findViewById(R.id.relThumbView).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.imgShare).getVisibility());
        // Play reveals the VideoView and sets its URI to the same stream the intent carried; the
        // Robolectric shadow records that URI.
        player.findViewById(R.id.imgPlay).performClick();
        VideoView video = (VideoView) player.findViewById(R.id.videoView);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertTrue(shadowOf(video).getVideoURIString().endsWith("/files/v3.mp4"));

        // the list's end asks for the next page after the last video held
        StubServer.await(() -> callsTo("getPostVideos").size() == 2);
        // The first request is page "0", as the stub reply in the last test shows, so the request
        // made when the list's end is reached is "1".
        assertEquals("1", callsTo("getPostVideos").get(1).params.get("page_no"));
        // The timestamp sent is the created_on of the last video the list holds, not the time of
        // the request.
        assertEquals("2026-11-03 09:00:00", callsTo("getPostVideos").get(1).params.get("timestamp"));

        // offline the tab shows the cached first page
        SocialWallActivityTest.setOnline(false);
        // As in the photo test, the cache is read with no network.
        videos = Robolectric.buildActivity(SocialWallVideoActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((RecyclerView) videos.findViewById(R.id.socialWall_photo_rv_post)).getAdapter().getItemCount());
    }

    @Test
    public void aPhotoThatFailsToLoadStopsItsSpinner() throws Exception {
        // Builds a file URL on the stub's own host by swapping the API path for files/missing.png;
        // the test expects this load to fail.
        String missing = server.stub.url().replace("admin/apis/v8/webservice/", "files/missing.png");
        // The photos extra is a JSON array with a single image_url entry, and no position extra is
        // given.
        Intent open = new Intent().putExtra(key(R.string.intent_extra_photos), "[{\"image_url\":\"" + missing + "\"}]");
        SocialWallDetailActivity detail = Robolectric.buildActivity(SocialWallDetailActivity.class, open).setup().get();
        View spinner = detail.findViewById(R.id.image_pb);
        StubServer.await(() -> {
            // Each poll idles the main looper for 250 ms so the image loader's failure callback
            // can run; the test passes once the spinner is GONE.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return spinner.getVisibility() == View.GONE;
        });
    }

    /** Scrolls the grid to its end until a page is asked for, then waits for that n-th call to fail. */
    private void nextPageFails(RecyclerView grid, View footer, String endpoint, int n) throws Exception {
        // Scrolls again on every poll until the load-more footer appears, which marks that a next
        // page was requested.
        StubServer.await(() -> {
            scrollToEnd(grid);
            return footer.getVisibility() == View.VISIBLE;
        });
        // n counts every call to the endpoint, first page included, so n = 2 waits for the first
        // next-page request and n = 3 for its retry; the footer must hide again after the failure.
        StubServer.await(() -> callsTo(endpoint).size() == n && footer.getVisibility() != View.VISIBLE);
    }

    @Test
    public void photosPageOnAfterAnOfflineRefreshOrAFailedPageAndAnEmptyRefreshEmptiesTheGrid() throws Exception {
        // Thirty quoted copies of "p7.png" joined by commas make the photos array of the post
        // added below.
        String photoNames = String.join(",", Collections.nCopies(30, "\"p7.png\""));
        // Adds post 8 with those 30 photos to the stub's wall_posts, so the first page holds 30
        // more tiles than the posts above.
        server.stub.state.getAsJsonArray("wall_posts").add(JsonParser.parseString("{\"post_id\":\"8\",\"created_on\":\"2026-11-08 09:00:00\","
                + "\"post_type\":\"4\",\"post_data\":\"\",\"photos\":[" + photoNames + "],\"likes\":[]}"));
        SocialWallPhotoActivity photos = Robolectric.buildActivity(SocialWallPhotoActivity.class).setup().get();
        RecyclerView grid = (RecyclerView) photos.findViewById(R.id.socialWall_photo_rv_post);
        View footer = photos.findViewById(R.id.load_more_rl);
        StubServer.await(() -> grid.getAdapter() != null);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) photos.findViewById(R.id.social_wall_photo_srl);
        // Going offline before the pull means the refresh can't reach the stub; idling 3 s lets it
        // finish.
        setOnline(false);
        pullToRefresh(refresh);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // the refresh sent nothing: the next page follows the last post held
        setOnline(true);
        // From here every call to getPostImagesV2 throws inside the stub, so each page request
        // fails.
        server.stub.on("getPostImagesV2", call -> {
            throw new IllegalStateException("server down");
        });
        // A count of 2 means the offline refresh added no call.
        nextPageFails(grid, footer, "getPostImagesV2", 2);
        assertEquals("1", callsTo("getPostImagesV2").get(1).params.get("page_no"));
        assertEquals("2026-11-02 09:00:00", callsTo("getPostImagesV2").get(1).params.get("timestamp"));
        // the failed page hid the footer and is asked for again on a scroll
        nextPageFails(grid, footer, "getPostImagesV2", 3);
        // The retry still asks for page "1", so a failed page does not move the page number on.
        assertEquals("1", callsTo("getPostImagesV2").get(2).params.get("page_no"));

        // a refresh that finds no photos empties the grid
        server.stub.on("getPostImagesV2", call -> WebServiceStub.reply(1, "success", new JsonArray()));
        pullToRefresh(refresh);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        StubServer.await(() -> photos.findViewById(R.id.no_photos_tv).getVisibility() == View.VISIBLE);
        // The empty result replaced the grid's items instead of adding to them.
        assertEquals(0, grid.getAdapter().getItemCount());
    }

    @Test
    public void videosPageOnAfterARefreshThatBuiltTheGridOrAFailedPage() throws Exception {
        server.stub.on("getPostVideos", call -> {
            // Only page_no "0" succeeds; a call without page_no gets the default "" and fails as
            // well.
            if (!call.param("page_no", "").equals("0")) throw new IllegalStateException("server down");
            String video = "{\"created_on\":\"2026-11-06 09:00:00\",\"video\":{}}";
            // Thirty identical videos, each with an empty video object and the same created_on.
            return WebServiceStub.reply(1, "success", JsonParser.parseString("[" + String.join(",", Collections.nCopies(30, video)) + "]"));
        });
        // Built offline and then switched online, so the refresh below is the call that fills the
        // grid.
        setOnline(false);
        SocialWallVideoActivity videos = Robolectric.buildActivity(SocialWallVideoActivity.class).setup().get();
        setOnline(true);
        pullToRefresh((SwipeRefreshLayout) videos.findViewById(R.id.social_wall_photo_srl));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        RecyclerView grid = (RecyclerView) videos.findViewById(R.id.socialWall_photo_rv_post);
        View footer = videos.findViewById(R.id.load_more_rl);
        StubServer.await(() -> grid.getAdapter() != null);

        // the grid the refresh built pages on; a failed page hides the footer and is asked for again on a scroll
        nextPageFails(grid, footer, "getPostVideos", 2);
        // The counts 2 and 3 hold only if the refresh was the first call to getPostVideos, so the
        // offline start made none.
        nextPageFails(grid, footer, "getPostVideos", 3);
        // The third call is the retry of the failed page, and it still asks for page "1".
        assertEquals("1", callsTo("getPostVideos").get(2).params.get("page_no"));
    }
}
