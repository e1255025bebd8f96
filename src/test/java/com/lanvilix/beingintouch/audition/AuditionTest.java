/*
 * Robolectric tests drive the audition screens against a stub web service: the list behind its
 * disclaimer, refreshing and paging, the detail screen, the apply form with its photo picker and
 * checks, and the full-size photo viewer. A JUnit rule holds the stub server. Its state JSON
 * (auditions, audition_applications) seeds replies and records what was posted, and tests swap its
 * handler for a service name with server.stub.on. Each test starts signed in with storage and
 * camera permissions granted. The static AppConstants.pickedPaths list is emptied after each test,
 * because the form and the picker exchange picked photo paths through it. Helpers from the jobs
 * and social wall tests handle typing, waiting, pulling to refresh and toggling the network.
 */
package com.lanvilix.beingintouch.audition;

import static com.lanvilix.beingintouch.jobs.ApplyJobActivityTest.lastMessage;
import static com.lanvilix.beingintouch.jobs.ApplyJobActivityTest.type;
import static com.lanvilix.beingintouch.jobs.JobListActivityTest.fromDashboard;
import static com.lanvilix.beingintouch.jobs.JobListActivityTest.key;
import static com.lanvilix.beingintouch.jobs.JobListActivityTest.pullToRefresh;
import static com.lanvilix.beingintouch.jobs.JobListActivityTest.started;
import static com.lanvilix.beingintouch.jobs.JobListActivityTest.text;
import static com.lanvilix.beingintouch.socialWall.SocialWallActivityTest.setOnline;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.StubServer;
import com.lanvilix.beingintouch.jobs.JobListActivityTest;
import com.lanvilix.beingintouch.settings.TermsActivity;
import com.lanvilix.beingintouch.utils.AppConstants;
import com.lanvilix.beingintouch.utils.PrefsUtils;
import com.lanvilix.stub.WebServiceStub;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AuditionTest {

    /**
     * Audition JSON passed to the apply form as its audition_response extra; the application test
     * expects its id, 201, back as auditionId in the posted application.
     */
    private static final String LEAD_DANCER = "{\"audition_id\":\"201\",\"audition_role\":\"lead dancer\","
            + "\"description\":\"a lead dancer for a stage show.\",\"created_on\":\"2026-12-12 09:30:00\"}";

    /**
     * The rule gives each test a stub server whose state the tests seed and read, whose recorded
     * calls they inspect, and whose per-service handlers they replace.
     */
    @Rule
    public StubServer server = new StubServer();

    @Before
    public void signIn() {
        // User id 1 stored here is what the application test later expects as userId in the posted
        // application.
        StubServer.signIn("1", "token-1");
        // Granted up front so that tapping the photo tile leads straight to the gallery pick that
        // pick() looks for as the next started activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
    }

    @After
    public void clearPicked() {
        // pickedPaths is static, so a test that leaves photos in it would feed them into the next
        // test's form.
        AppConstants.pickedPaths.clear();
    }

    /**
     * Writes a blank RGB JPEG of the given size to a temp file and returns its path; 2000 by 1500
     * gives the viewer test its 4:3 shape, and the small sizes keep the other files tiny.
     */
    private static String photo(int width, int height) throws Exception {
        File file = File.createTempFile("photo", ".jpg");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file.getPath();
    }

    /**
     * Opens the apply form directly for LEAD_DANCER, skipping the list and detail screens; setup()
     * runs the activity through create, start and resume.
     */
    private static ApplyAuditionActivity applyForm() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ApplyAuditionActivity.class)
                .putExtra(key(R.string.audition_response), LEAD_DANCER);
        return Robolectric.buildActivity(ApplyAuditionActivity.class, intent).setup().get();
    }

    /** Taps the camera tile and hands back what the gallery picked. */
    private static void pick(ApplyAuditionActivity form, String... paths) {
        RecyclerView photos = (RecyclerView) form.findViewById(R.id.audition_rv_photo);
        // With no photos picked yet, adapter position 0 is the camera tile; the tests show that
        // picked photos come after it.
        photos.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.audition_row_thumb_iv).performClick();
        Intent gallery = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals("SK_ACTION_PICK", gallery.getAction());
        assertEquals(AppConstants.AppScreen.AUDITION.ordinal(), gallery.getIntExtra("fromScreen", -1));
        // The picked paths travel through the shared static list, not through the result intent,
        // so the list is refilled before the result is delivered with null data.
        AppConstants.pickedPaths.clear();
        for (String path : paths) AppConstants.pickedPaths.add(path);
        shadowOf(form).receiveResult(gallery, android.app.Activity.RESULT_OK, null);
        // Runs main-thread work queued by the result so that the adapter reflects the new photos
        // before callers assert on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void disclaimerThenListRefreshAndDetailWithApply() throws Exception {
        // No agreement is stored yet, so opening the list from the dashboard shows the disclaimer
        // dialog first.
        final AuditionListActivity auditions = fromDashboard(R.id.audition_text_view, AuditionListActivity.class);
        android.app.Dialog disclaimer = ShadowDialog.getLatestDialog();
        // The terms link opens TermsActivity with the auditions key as comeFrom and leaves the
        // dialog up, so Agree can still be tapped afterwards.
        disclaimer.findViewById(R.id.terms_txt).performClick();
        Intent terms = shadowOf(auditions).getNextStartedActivity();
        assertEquals(TermsActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals(key(R.string.auditions), terms.getStringExtra(key(R.string.comeFrom)));
        // Agreeing stores "Agree" under prefAgreeAudition; longList seeds this same value to skip
        // the dialog, and cancellingTheDisclaimerLeaves checks that a cancel leaves it unset.
        disclaimer.findViewById(R.id.txt_agree).performClick();
        assertEquals("Agree", PrefsUtils.readString(key(R.string.prefAgreeAudition), null));

        final RecyclerView list = (RecyclerView) auditions.findViewById(R.id.audition_rv_post);
        // The first page arrives asynchronously, so the test waits until the adapter exists and
        // row 0 is bound; three rows are the stub's default seed.
        StubServer.await(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(0) != null);
        assertEquals(3, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // Rows show the role and description with a capital first letter, and the created_on
        // timestamp is reduced to a slashed date without the time.
        assertEquals("Lead dancer", text(row, R.id.audition_title_tv));
        assertEquals("A lead dancer for a stage show.", text(row, R.id.audition_desc_tv));
        assertEquals("12/12/2026", text(row, R.id.audition_postedOn_tv));

        final SwipeRefreshLayout refresh = (SwipeRefreshLayout) auditions.findViewById(R.id.audition_srl);
        // Clearing the recorded calls first means the wait below can only match a request sent by
        // this refresh.
        server.stub.calls.clear();
        pullToRefresh(refresh);
        // The refresh starts over: page 0 with no timestamp.
        StubServer.await(() -> {
            // The test locks the calls list while streaming over it, so a call recorded during the
            // check cannot disturb the iteration.
            synchronized (server.stub.calls) {
                return !refresh.isRefreshing() && list.getAdapter().getItemCount() == 3 && server.stub.calls.stream().anyMatch(call ->
                        call.params.get("timestamp").isEmpty() && call.params.get("page_no").equals("0"));
            }
        });
        assertEquals(3, list.getAdapter().getItemCount());

        // Tapping the row's main layout opens the detail screen for that same audition.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.audition_main_rl).performClick();
        AuditionDetailActivity detail = started(auditions, AuditionDetailActivity.class);
        assertEquals("Lead dancer", text(detail, R.id.audition_detail_title_tv));
        // The date line reuses the jobs "posted on" label, followed by a space and the same date
        // the row shows.
        assertEquals(key(R.string.job_detail_posted_on_text) + " 12/12/2026", text(detail, R.id.audition_detail_date_tv));
        assertEquals("A lead dancer for a stage show.", text(detail, R.id.audition_detail_desc_tv));
        detail.findViewById(R.id.audition_detail_apply_tv).performClick();
        // Advancing the main looper 500 ms lets any delayed start of the apply form run before the
        // test looks for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent apply = shadowOf(detail).getNextStartedActivity();
        assertEquals(ApplyAuditionActivity.class.getName(), apply.getComponent().getClassName());
        // The detail screen passes the audition on as JSON under audition_response, and the id
        // must survive so the form can post it.
        assertTrue(apply.getStringExtra(key(R.string.audition_response)).contains("\"audition_id\":\"201\""));
    }

    /** Opens the list past the disclaimer with five more auditions seeded, eight in all. */
    private AuditionListActivity longList() throws Exception {
        // Each copy of the first seeded audition gets ids 300 to 304 and a created_on one day
        // earlier than the copy before it, giving eight auditions in all.
        JsonArray seeded = server.stub.state.getAsJsonArray("auditions");
        for (int i = 0; i < 5; i++) {
            JsonObject more = seeded.get(0).getAsJsonObject().deepCopy();
            more.addProperty("audition_id", "30" + i);
            more.addProperty("created_on", "2026-12-0" + (7 - i) + " 09:30:00");
            seeded.add(more);
        }
        // Seeding the agreement skips the disclaimer dialog, so the list requests its first page
        // as soon as it is set up.
        PrefsUtils.saveString(key(R.string.prefAgreeAudition), "Agree");
        final AuditionListActivity auditions = Robolectric.buildActivity(AuditionListActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) auditions.findViewById(R.id.audition_rv_post);
        // Only five of the eight appear at first, so a page holds five and the remaining three
        // come only as a later page when the list is scrolled to its end.
        StubServer.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
        return auditions;
    }

    @Test
    public void failedOrOfflineRefreshesAndPagesLeaveAuditionPagingWorking() throws Exception {
        final AuditionListActivity auditions = longList();
        final RecyclerView list = (RecyclerView) auditions.findViewById(R.id.audition_rv_post);
        final SwipeRefreshLayout refresh = (SwipeRefreshLayout) auditions.findViewById(R.id.audition_srl);
        // While offline, a pull ends at once: isRefreshing is already false right after the pull,
        // before any waiting.
        setOnline(false);
        pullToRefresh(refresh);
        assertFalse(refresh.isRefreshing());
        list.scrollBy(0, 10000);
        setOnline(true);
        // Every list request now throws inside the stub, so the next page load fails.
        server.stub.on("WsListAuditions", call -> { throw new IllegalStateException("down"); });
        list.scrollBy(0, -100);
        // Two calls means the first page plus one failed page request; the load-more footer must
        // be hidden again after the failure, or paging would stay stuck.
        StubServer.await(() -> server.stub.calls.size() == 2 && auditions.findViewById(R.id.load_more_rl).getVisibility() == View.GONE);
        final JsonArray all = server.stub.state.getAsJsonArray("auditions");
        // The handler now answers with only the sixth seeded audition; scrolling to the end loads
        // it as row six, and page_no 1 shows that the failed attempts did not advance the page
        // counter.
        server.stub.on("WsListAuditions", call -> WebServiceStub.reply(1, "success", WebServiceStub.array(all.get(5))));
        list.scrollBy(0, 10000);
        StubServer.await(() -> list.getAdapter().getItemCount() == 6);
        assertEquals("1", server.stub.last("WsListAuditions").params.get("page_no"));
    }

    @Test
    public void aRefreshOverAPageStillLoadingStartsTheAuditionsOverEvenWhenEmpty() throws Exception {
        final AuditionListActivity auditions = longList();
        final RecyclerView list = (RecyclerView) auditions.findViewById(R.id.audition_rv_post);
        final SwipeRefreshLayout refresh = (SwipeRefreshLayout) auditions.findViewById(R.id.audition_srl);
        // fresh holds seeded auditions 1 to 5, so a refresh yields five rows that begin with the
        // second seeded audition instead of the first.
        final JsonArray all = server.stub.state.getAsJsonArray("auditions"), fresh = new JsonArray();
        for (int i = 1; i < 6; i++) fresh.add(all.get(i));
        // asked signals that the page request has reached the stub; answer holds that reply back
        // until the refresh has been started.
        final CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
        server.stub.on("WsListAuditions", call -> {
            // Only a refresh sends an empty timestamp, so it gets fresh immediately, while a page
            // request blocks and later returns audition 6.
            if (call.params.get("timestamp").isEmpty()) return WebServiceStub.reply(1, "success", fresh);
            asked.countDown();
            answer.await(5, TimeUnit.SECONDS);
            return WebServiceStub.reply(1, "success", WebServiceStub.array(all.get(6)));
        });
        list.scrollBy(0, 10000);
        StubServer.await(() -> asked.getCount() == 0);
        pullToRefresh(refresh);
        answer.countDown();
        // Three calls are the first page, the held page and the refresh; five rows show that the
        // late page reply was not appended to the refreshed list.
        StubServer.await(() -> !refresh.isRefreshing() && server.stub.calls.size() == 3 && list.getAdapter().getItemCount() == 5);
        list.scrollToPosition(0);
        StubServer.await(() -> list.findViewHolderForAdapterPosition(0) != null);
        assertEquals("Supporting actor", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.audition_title_tv));

        // An empty refresh must empty the list and show the no-auditions text rather than keep the
        // old rows.
        server.stub.on("WsListAuditions", call -> WebServiceStub.reply(1, "success", new JsonArray()));
        pullToRefresh(refresh);
        StubServer.await(() -> auditions.findViewById(R.id.no_audition_tv).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void cancellingTheDisclaimerLeaves() {
        AuditionListActivity auditions = Robolectric.buildActivity(AuditionListActivity.class).setup().get();
        // Cancel finishes the screen without storing agreement and without any list request ever
        // being made.
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_cancel).performClick();
        assertTrue(auditions.isFinishing());
        assertEquals(null, PrefsUtils.readString(key(R.string.prefAgreeAudition), null));
        assertEquals(null, server.stub.last("WsListAuditions"));
    }

    @Test
    public void applyWithPhotosViewsOneAndPostsThemAll() throws Exception {
        ApplyAuditionActivity form = applyForm();
        type(form, R.id.edt_audition_apply_f_name, "Asha");
        type(form, R.id.edt_audition_apply_l_name, "Rao");
        type(form, R.id.edt_audition_apply_email, "fan@example.com");
        type(form, R.id.edt_audition_apply_m_number, "9876543210");
        // A full https link passes the video format check that the last test shows failing for
        // other shapes.
        type(form, R.id.edt_audition_apply_video, "https://www.video.example/asha");
        // One large and one small photo; the adapter then shows three items, which are the camera
        // tile and two thumbnails.
        String first = photo(2000, 1500);
        String second = photo(300, 200);
        pick(form, first, second);

        RecyclerView photos = (RecyclerView) form.findViewById(R.id.audition_rv_photo);
        assertEquals(3, photos.getAdapter().getItemCount());
        // The thumbnail at adapter position 2 opens the viewer on page 1 of 2, so the viewer index
        // is the adapter position minus one for the camera tile.
        photos.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.audition_row_thumb_iv).performClick();
        AuditionImageDetailActivity viewer = started(form, AuditionImageDetailActivity.class);
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(2, ((ViewPager) viewer.findViewById(R.id.pager)).getAdapter().getCount());

        form.findViewById(R.id.audition_apply_tv).performClick();
        // The upload and its reply are asynchronous, so the test waits for the stored application,
        // a dialog and the success message together.
        StubServer.await(() -> server.stub.state.getAsJsonArray("audition_applications").size() == 1
                && ShadowDialog.getLatestDialog() != null && key(R.string.apply_audition_success).equals(lastMessage()));
        JsonObject sent = server.stub.state.getAsJsonArray("audition_applications").get(0).getAsJsonObject();
        assertEquals("201", sent.get("auditionId").getAsString());
        assertEquals("1", sent.get("userId").getAsString());
        assertEquals("https://www.video.example/asha", sent.get("youtubeChannel").getAsString());
        // Both picked photos are listed in the application, and their bytes go out as images[]
        // files in the ApplyAudition call.
        assertEquals(2, sent.getAsJsonArray("photos").size());
        // Each photo was compressed into a new JPEG once before it was sent.
        for (byte[] image : server.stub.last("ApplyAudition").files.get("images[]")) {
            assertTrue(image.length > 0);
        }
    }

    @Test
    public void theViewerKeepsAPhotosShapeAndStopsOnOneThatWillNotLoad() throws Exception {
        // The viewer reads a JSON array of paths; the second path does not exist, so its page must
        // end its spinner without an image.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuditionImageDetailActivity.class)
                .putExtra(key(R.string.intent_extra_photos), new Gson().toJson(new String[]{photo(2000, 1500), "/no/such/photo.jpg"}));
        final ViewPager pager = (ViewPager) Robolectric.buildActivity(AuditionImageDetailActivity.class, intent).setup().get().findViewById(R.id.pager);
        // Picasso hands its results on in batches after a delay, so the clock moves on as it waits.
        StubServer.await(() -> {
            // Each poll advances the main looper by 250 ms, so the delayed deliveries can arrive
            // while the test waits.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return pager.getChildCount() == 2 && ((ImageView) pager.getChildAt(0).findViewById(R.id.social_post_iv_fullImage)).getDrawable() != null
                    && pager.getChildAt(1).findViewById(R.id.image_pb).getVisibility() == View.GONE;
        });
        Bitmap shown = ((BitmapDrawable) ((ImageView) pager.getChildAt(0).findViewById(R.id.social_post_iv_fullImage)).getDrawable()).getBitmap();
        // 2000 by 1500 gives 1.333; the 0.02 tolerance allows for scaling and rounding but fails a
        // squared or stretched bitmap.
        assertEquals(4 / 3f, shown.getWidth() / (float) shown.getHeight(), 0.02f);
    }

    @Test
    public void aRefusedApplyLeavesThePickedPhotosAsTheyWere() throws Exception {
        // A status of -1 with the message "Try again" refuses every application.
        server.stub.on("ApplyAudition", call -> WebServiceStub.reply(-1, "Try again", null));
        ApplyAuditionActivity form = applyForm();
        type(form, R.id.edt_audition_apply_f_name, "Asha");
        type(form, R.id.edt_audition_apply_l_name, "Rao");
        type(form, R.id.edt_audition_apply_email, "fan@example.com");
        type(form, R.id.edt_audition_apply_m_number, "9876543210");
        String first = photo(40, 30), second = photo(40, 30);
        pick(form, first, second);
        form.findViewById(R.id.audition_apply_tv).performClick();
        StubServer.await(() -> server.stub.last("ApplyAudition") != null && "Try again".equals(lastMessage()));
        RecyclerView photos = (RecyclerView) form.findViewById(R.id.audition_rv_photo);
        // Position 1 is the first photo behind the camera tile; after removing it only the second
        // path remains, so the refused apply neither cleared nor changed the picked list.
        photos.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.audition_cancel_iv).performClick();
        assertEquals(java.util.Arrays.asList(second), AppConstants.pickedPaths);
    }

    @Test
    public void formChecksInOrderAndRemovedPhotosStayRemoved() throws Exception {
        ApplyAuditionActivity form = applyForm();
        // Each row gives the field to type into (null for none), the text, and the error expected
        // after tapping apply; one error per tap shows the order: first name, last name, email
        // present, email format, mobile present, mobile length, then photos.
        Object[][] steps = {
                {null, null, key(R.string.apply_f_name_error)},
                {R.id.edt_audition_apply_f_name, "Asha", key(R.string.apply_l_name_error)},
                {R.id.edt_audition_apply_l_name, "Rao", key(R.string.apply_email_error)},
                {R.id.edt_audition_apply_email, "fan@", key(R.string.apply_invalid_email_error)},
                {R.id.edt_audition_apply_email, "fan@example.com", key(R.string.apply_mobile_error)},
                {R.id.edt_audition_apply_m_number, "12345", key(R.string.apply_valid_mobile_number_error)},
                {R.id.edt_audition_apply_m_number, "9876543210", key(R.string.audition_image_error)},
        };
        for (Object[] step : steps) {
            if (step[0] != null) type(form, (Integer) step[0], (String) step[1]);
            form.findViewById(R.id.audition_apply_tv).performClick();
            // String.valueOf(step[1]) labels a failing step by the text typed, or "null" for the
            // first row.
            assertEquals(String.valueOf(step[1]), step[2], lastMessage());
        }
        String a = photo(40, 30), b = photo(40, 30), c = photo(40, 30);
        pick(form, a, b, c);
        RecyclerView photos = (RecyclerView) form.findViewById(R.id.audition_rv_photo);
        // Three photos also give three items, and removing position 1 drops b, so no camera tile
        // stands in front once three are picked; after the removal, two photos plus the tile make
        // three again.
        assertEquals(3, photos.getAdapter().getItemCount());
        photos.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.audition_cancel_iv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, photos.getAdapter().getItemCount());
        assertEquals(java.util.Arrays.asList(a, c), AppConstants.pickedPaths);
        // Neither a link without a scheme nor one with a space passes the video format check, and
        // across all these failures no ApplyAudition request is ever sent.
        for (String video : new String[]{"www.video.example/asha", "https://not a link"}) {
            type(form, R.id.edt_audition_apply_video, video);
            form.findViewById(R.id.audition_apply_tv).performClick();
            assertEquals(video, key(R.string.audition_apply_video_formate_error), lastMessage());
        }
        assertEquals(null, server.stub.last("ApplyAudition"));
    }
}
