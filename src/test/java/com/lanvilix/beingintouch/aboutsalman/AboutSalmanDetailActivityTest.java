/*
 * Drives the about detail page end to end against the stub web service. open goes from the
 * dashboard through the about menu. The page then fetches its HTML and its first photos and videos
 * with FetchAboutSalmanV2, and scrolling the strip to its end asks FetchSalmanKhanMediaV2 for
 * further pages of the tab shown. The tests cover paging per tab, a late reply landing in its own
 * tab, a failed page being asked for again, empty and failing loads, the photo viewer and video
 * player the page opens, and the offline path where the database cache replaces the server.
 * Requests are counted from the stub's record of calls.
 */
package com.lanvilix.beingintouch.aboutsalman;

import static com.lanvilix.beingintouch.aboutsalman.AboutSalmanActivityTest.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.SKApp;
import com.lanvilix.beingintouch.StubServer;
import com.lanvilix.beingintouch.model.media.MediaWrapper;
import com.lanvilix.beingintouch.socialWall.SocialPostVideoActivity;
import com.lanvilix.stub.WebServiceStub;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutSalmanDetailActivityTest {

    @Rule
    public StubServer server = new StubServer();

    /** Opens the about menu from the dashboard and the detail page its entry starts. */
    private static Activity open(int entry) {
        // Goes through the dashboard so the sign-in and the intents are the ones the app builds
        // itself.
        Intent about = AboutSalmanActivityTest.openFromDashboard(R.id.abt_salaman_text_view);
        Activity menu = Robolectric.buildActivity(AboutSalmanActivity.class, about).setup().get();
        menu.findViewById(entry).performClick();
        // The detail page is built from the exact intent the menu started, so it gets whatever
        // extras the menu put on it.
        return Robolectric.buildActivity(AboutSalmanDetailActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
    }

    private static RecyclerView list(Activity detail) {
        // One RecyclerView serves both tabs, and its adapter object survives tab switches, which
        // is why tests can hold on to one adapter.
        return detail.findViewById(R.id.about_salman_rv_photo_video);
    }

    /** Scrolls the strip to its end and waits for the page request it sends. */
    private WebServiceStub.Call scrollToEnd(Activity detail, int pages) throws Exception {
        RecyclerView list = list(detail);
        // Showing the last position is what triggers the next page request.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // pages is the total of FetchSalmanKhanMediaV2 calls so far across both tabs, not a page
        // number: it runs 1, 2, 3 in the first test.
        StubServer.await(() -> count("FetchSalmanKhanMediaV2") == pages);
        // The newest call is the one this scroll caused, since the count has just reached pages.
        return server.stub.last("FetchSalmanKhanMediaV2");
    }

    private long count(String endpoint) {
        // Counts under the list's own lock so the stream does not read the list while another
        // thread records a call.
        synchronized (server.stub.calls) {
            return server.stub.calls.stream().filter(c -> c.endpoint.equals(endpoint)).count();
        }
    }

    private static void offline() {
        ConnectivityManager cm = (ConnectivityManager) SKApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the app's connectivity check reads as offline, while the stub
        // keeps running, so any request would still show up in the counts.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @Test
    public void biographyShowsTextAndPagesEachTab() throws Exception {
        Activity detail = open(R.id.about_salman_tv_biography);
        // The adapter is set only once the about reply has been handled, so its presence marks the
        // first load as done.
        StubServer.await(() -> list(detail).getAdapter() != null);
        // The biography entry asks for about_id 1, the page the offline test later reads from the
        // cache.
        assertEquals("1", server.stub.last("FetchAboutSalmanV2").params.get("about_id"));
        // The HTML goes into the WebView through loadDataWithBaseURL, and the shadow keeps the
        // last data passed.
        String html = shadowOf((WebView) detail.findViewById(R.id.about_salman_tv_detail)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("began acting in his twenties"));
        RecyclerView.Adapter<?> adapter = list(detail).getAdapter();
        assertEquals("10 photos and the loading cell", 11, adapter.getItemCount());

        // First page request: mediaType 0 is the photo tab, and page_no starts at 1 for the first
        // page after the about reply.
        WebServiceStub.Call page = scrollToEnd(detail, 1);
        assertEquals("0", page.params.get("mediaType"));
        assertEquals("1", page.params.get("page_no"));
        // Each page request sends a timestamp; the second request below sends a different one, so
        // the value is not fixed per tab.
        assertEquals("2026-11-20 14:00:00", page.params.get("timestamp"));
        // The page adds three cells: 11 becomes 14.
        StubServer.await(() -> adapter.getItemCount() == 14);
        page = scrollToEnd(detail, 2);
        assertEquals("2026-11-20 11:00:00", page.params.get("timestamp"));
        // The count falls from 14 to 13, so this reply took a cell away rather than adding photos.
        StubServer.await(() -> adapter.getItemCount() == 13);

        TabLayout tabs = detail.findViewById(R.id.tab_layout);
        // Selecting the video tab refills the same adapter with that tab's own list, so the photo
        // paging state does not carry over.
        tabs.getTabAt(1).select();
        assertEquals("10 videos and the loading cell", 11, adapter.getItemCount());
        // Third call overall but the video tab's first page: mediaType 1, and page_no back at 1.
        page = scrollToEnd(detail, 3);
        assertEquals("1", page.params.get("mediaType"));
        assertEquals("1", page.params.get("page_no"));
        assertEquals("2026-11-21 14:00:00", page.params.get("timestamp"));
        // The video page lands in the shared adapter while the video tab is shown.
        StubServer.await(() -> adapter.getItemCount() == 13);
    }

    @Test
    public void aLatePageJoinsItsOwnTabAndAFailedPageIsAskedForAgain() throws Exception {
        Activity detail = open(R.id.about_salman_tv_biography);
        StubServer.await(() -> list(detail).getAdapter() != null);
        RecyclerView.Adapter<?> adapter = list(detail).getAdapter();
        // Holds every page reply until released, so the photo request is still in flight when the
        // tab switches.
        CountDownLatch held = new CountDownLatch(1);
        server.stub.on("FetchSalmanKhanMediaV2", call -> {
            held.await();
            // Video requests fail on the stub's side, which the app sees as a server error; photo
            // requests get a page of one photo.
            if (call.params.get("mediaType").equals("1")) throw new IllegalStateException("server down");
            return WebServiceStub.reply(1, "success", JsonParser.parseString("{\"details\":[{\"created_on\":\"2026-11-01 00:00:00\"}]}"));
        });
        // Photo page requested on tab 0 and held by the stub.
        scrollToEnd(detail, 1);
        TabLayout tabs = detail.findViewById(R.id.tab_layout);
        // Switch to videos before the photo reply arrives.
        tabs.getTabAt(1).select();
        AtomicBoolean shown = new AtomicBoolean();
        // onChanged fires on a full data-set change; the test waits for the first one after
        // release, which comes once the held reply has been handled.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                shown.set(true);
            }
        });
        held.countDown();
        StubServer.await(shown::get);
        // The late photo reply must not land in the video list, which keeps its 10 videos and the
        // loading cell.
        assertEquals("the videos are as they were", 11, adapter.getItemCount());
        tabs.getTabAt(0).select();
        // Back on photos, 10 photos, the one late photo and the loading cell make 12.
        assertEquals("the photo page asked for before the switch", 12, adapter.getItemCount());

        tabs.getTabAt(1).select();
        // Back to the top, and idle first, so that the following scroll to the end is a new move
        // and reaches the paging check again.
        list(detail).scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Second call overall: the video tab's first page, which the stub now fails since it is no
        // longer held.
        scrollToEnd(detail, 2);
        // The failure shows the server error toast.
        StubServer.await(() -> key(R.string.server_error_msg).equals(ShadowToast.getTextOfLatestToast()));
        list(detail).scrollToPosition(0);
        // Same reset to the top as before, so the next scroll asks again.
        shadowOf(Looper.getMainLooper()).idle();
        // Third call: page_no is still 1, because the failed page did not move the tab's page
        // number on.
        assertEquals("the failed video page is asked for again", "1", scrollToEnd(detail, 3).params.get("page_no"));
    }

    @Test
    public void withNothingLoadedATabOrAnEmptyViewerStaysUp() throws Exception {
        // Every about request fails, so the page never gets a list.
        server.stub.on("FetchAboutSalmanV2", call -> {
            throw new IllegalStateException("server down");
        });
        Activity detail = open(R.id.about_salman_tv_hobbies);
        // A failed first load still shows the server error toast.
        StubServer.await(() -> key(R.string.server_error_msg).equals(ShadowToast.getTextOfLatestToast()));
        ((TabLayout) detail.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // With nothing loaded, the video tab shows its own empty message in txtNoRecords.
        assertEquals(key(R.string.noVideoAvailable), ((TextView) detail.findViewById(R.id.txtNoRecords)).getText().toString());

        // An empty JSON array as the photos extra: the viewer opens with no pager adapter at all.
        Intent none = new Intent(detail, AboutSalmanPhotosActivity.class).putExtra(key(R.string.intent_extra_photos), "[]");
        Activity photos = Robolectric.buildActivity(AboutSalmanPhotosActivity.class, none).setup().get();
        assertNull(((ViewPager) photos.findViewById(R.id.pager)).getAdapter());
    }

    /** Lays the strip out and taps the thumbnail (or the play icon) at a position. */
    private static void tap(Activity detail, int position, int view) {
        RecyclerView list = list(detail);
        // Robolectric lays nothing out by itself. Measuring and laying the list out at 1000x300
        // binds view holders, so findViewHolderForAdapterPosition does not return null for the
        // positions on screen.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 300);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(view).performClick();
    }

    @Test
    public void photoOpensTheViewerWhichPagesAndShares() throws Exception {
        // The favourite food page; the viewer's count of 2 below shows it has two photos.
        Activity detail = open(R.id.about_salman_tv_favourite_food);
        StubServer.await(() -> list(detail).getAdapter() != null);
        // Position 1, the second photo, so the viewer must open on its index rather than on the
        // first.
        tap(detail, 1, R.id.about_salman_row_thumb_iv);
        Intent viewer = shadowOf(detail).getNextStartedActivity();
        assertEquals(AboutSalmanPhotosActivity.class.getName(), viewer.getComponent().getClassName());

        Activity photos = Robolectric.buildActivity(AboutSalmanPhotosActivity.class, viewer).setup().get();
        ViewPager pager = photos.findViewById(R.id.pager);
        // The viewer pages through all of the tab's photos, not only the one tapped.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("opens on the photo tapped", 1, pager.getCurrentItem());
        View share = photos.findViewById(R.id.imgShare);
        // Picasso hands its results on in batches after a delay, so the clock moves on as it waits.
        StubServer.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            // The share button shows only once the photo has loaded.
            return share.getVisibility() == View.VISIBLE;
        });

        // Sharing needs the photo saved first, so the click asks for storage permission and shares
        // nothing yet.
        share.performClick();
        assertEquals("the storage permission is asked first", Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(photos).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric records the permission prompt as an activity start with this action.
        assertEquals("nothing is shared yet", "android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(photos).getNextStartedActivity().getAction());
        shadowOf(photos.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request code 10 with grant result 0, which is PackageManager.PERMISSION_GRANTED, as the
        // system would deliver it; the code must match the one the activity asked with.
        photos.onRequestPermissionsResult(10, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        // The next start is a chooser whose EXTRA_INTENT wraps the ACTION_SEND.
        Intent send = shadowOf(photos).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        // EXTRA_STREAM is a file Uri, so its path can be read straight off the disk.
        Uri saved = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue("the photo is saved before it is shared", new File(saved.getPath()).length() > 0);
    }

    @Test
    public void videoOpensThePlayerWithItsShare() throws Exception {
        Activity detail = open(R.id.about_salman_tv_favourite_food);
        StubServer.await(() -> list(detail).getAdapter() != null);
        ((TabLayout) detail.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // Position 0 on the video tab; the tap goes to the play icon, not to the thumbnail.
        tap(detail, 0, R.id.about_salman_play_video_iv);
        Intent player = shadowOf(detail).getNextStartedActivity();
        assertEquals(SocialPostVideoActivity.class.getName(), player.getComponent().getClassName());
        // The player gets the video url as a string extra.
        String video = player.getStringExtra(key(R.string.intent_extra_video));
        assertTrue(video, video.endsWith("about3-videos-20261113230000.mp4"));

        Activity playing = Robolectric.buildActivity(SocialPostVideoActivity.class, player).setup().get();
        // Sharing a video sends its url as text, not the file.
        playing.findViewById(R.id.imgShare).performClick();
        Intent chooser = shadowOf(playing).getNextStartedActivity();
        // The shared text is the same url the player was given.
        assertEquals(video, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void offlineThePageComesFromTheCache() throws Exception {
        // Two online visits: each fetches the page, and the second write must replace the first in
        // the database.
        for (int visit = 0; visit < 2; visit++) {
            Activity detail = open(R.id.about_salman_tv_biography);
            StubServer.await(() -> list(detail).getAdapter() != null);
        }
        // Reads the cache straight from the database under about id 1.
        MediaWrapper cached = SKApp.getInstance().getDatabase().getAboutDetail("1");
        assertEquals("a second visit replaces the cached page", 10, cached.response.data.media.images.size());
        assertEquals(10, cached.response.data.media.videos.size());

        offline();
        // Offline, the page must come from the cache without any request.
        Activity detail = open(R.id.about_salman_tv_biography);
        // Still only the two online fetches.
        assertEquals("nothing is asked of the server", 2, count("FetchAboutSalmanV2"));
        // No loading cell offline, since no further page can be asked for.
        assertEquals("the cached photos, without the loading cell", 10, list(detail).getAdapter().getItemCount());
        String html = shadowOf((WebView) detail.findViewById(R.id.about_salman_tv_detail)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("began acting in his twenties"));

        // The hobbies page was never visited, so offline it has nothing to show.
        Activity hobbies = open(R.id.about_salman_tv_hobbies);
        assertNull("no cache for this page", list(hobbies).getAdapter());
        assertEquals(key(R.string.msg_internet_not_available), ShadowToast.getTextOfLatestToast());
        // The photo tab's empty message.
        assertEquals(key(R.string.noPhotoAvailable), ((TextView) hobbies.findViewById(R.id.txtNoRecords)).getText().toString());
    }
}
