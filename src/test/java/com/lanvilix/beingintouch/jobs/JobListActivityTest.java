/*
 * Drives the job list and job detail screens under Robolectric against a StubServer rule that
 * answers web service calls, with user 1 signed in before each test. Each test opens a screen,
 * either from a dashboard tile or directly. It then waits with StubServer.await until asynchronous
 * replies reach the RecyclerView, and checks both the rendered rows and the ListJobs calls the
 * stub recorded, including their paging parameters. The public static helpers at the top are
 * imported by other screen tests, so changing how they behave changes those tests too.
 */
package com.lanvilix.beingintouch.jobs;

import static com.lanvilix.beingintouch.socialWall.SocialWallActivityTest.setOnline;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.SKApp;
import com.lanvilix.beingintouch.StubServer;
import com.lanvilix.beingintouch.authentication.DashboardActivity;
import com.lanvilix.beingintouch.utils.PrefsUtils;
import com.lanvilix.stub.WebServiceStub;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JobListActivityTest {

    /**
     * JUnit makes a new test instance per test, so each test gets its own stub. Tests read and
     * overwrite its state (the jobs array) and its recorded calls, and a handler passed to on
     * replaces the default reply for that endpoint.
     */
    @Rule
    public StubServer server = new StubServer();

    /**
     * Runs before every test, so each screen opens with user 1 and token-1 stored; the
     * stale-session tests overwrite the token after this.
     */
    @Before
    public void signIn() {
        StubServer.signIn("1", "token-1");
    }

    /**
     * Looks up a string resource through the application instance, so preference keys and expected
     * UI text follow the resources rather than literals.
     */
    public static String key(int id) {
        return SKApp.getInstance().getString(id);
    }

    /** Taps a dashboard tile and starts the screen it opens. */
    public static <T extends Activity> T fromDashboard(int tile, Class<T> screen) {
        // setup() takes the dashboard through create, start and resume, so its tile views exist
        // and accept clicks.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Under Robolectric the click only records the start intent; the target screen is not
        // created until started builds it.
        dashboard.findViewById(tile).performClick();
        return started(dashboard, screen);
    }

    /** Starts the screen the activity opened last, with the intent it sent. */
    public static <T extends Activity> T started(Activity from, Class<T> screen) {
        // The shadow hands back the intent recorded by the last start; if nothing was started it
        // is null, and the next line throws instead of failing an assertion.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // Building the screen from the captured intent gives it the same extras the real tap would
        // have passed.
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Searches only inside one row, because every RecyclerView row reuses the same view ids and
     * the activity-wide overload would find the first match.
     */
    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The logout dialog with the stand-in's expired-session message is up. */
    public static boolean loggedOutShown() {
        // The latest dialog may already be dismissed, which is why the check below also needs
        // isShowing; android.R.id.message is the message text view of a platform alert dialog.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message != null && dialog.isShowing() && message.getText().toString().startsWith("Your session has expired");
    }

    public static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        // Reflects into the private mListener field because SwipeRefreshLayout only calls its
        // listener from a drag gesture. setRefreshing(true) first leaves the spinner in the state
        // the gesture would, so tests can wait for the screen to turn it off.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /**
     * Counts recorded calls to one endpoint while holding the lock on stub.calls, so a call
     * recorded at the same moment cannot change the list mid-count. Tests take a count before an
     * action and wait for it to grow.
     */
    private static int calls(WebServiceStub stub, String endpoint) {
        int n = 0;
        synchronized (stub.calls) {
            for (WebServiceStub.Call call : stub.calls) if (call.endpoint.equals(endpoint)) n++;
        }
        return n;
    }

    @Test
    public void listPagesRefreshesAndReloadsOnTheNewJobCard() throws Exception {
        // Opening through the tile also checks that the tile leads to JobListActivity.
        final JobListActivity jobs = fromDashboard(R.id.jobs_text_view, JobListActivity.class);
        final RecyclerView list = (RecyclerView) jobs.findViewById(R.id.jobs_rv_post);
        // The stub's first page holds five jobs; the wait covers both the adapter being set and
        // the reply being bound.
        StubServer.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
        // Scrolling far past the end triggers load-more, and the second page brings the sixth job.
        list.scrollBy(0, 10000);
        StubServer.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6);
        // Load-more asked for the next page after the last job it had.
        WebServiceStub.Call more = server.stub.last("ListJobs");
        // page_no is zero-based: the first load asks for 0, as the new-job reload at the end also
        // shows, so the second page sends "1".
        assertEquals("1", more.params.get("page_no"));
        assertEquals("2026-12-06 10:00:00", more.params.get("timestamp"));

        list.scrollToPosition(0);
        // scrollToPosition only requests a layout, so the test waits until row 0 has a bound view
        // holder before reading it.
        StubServer.await(() -> list.findViewHolderForAdapterPosition(0) != null);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Android developer", text(row, R.id.job_title_tv));
        assertEquals("Lanvilix studios", text(row, R.id.job_company_tv));
        assertEquals("(2-4 years)", text(row, R.id.job_experience_tv));
        // The posted-time column is an age such as a count followed by one unit letter, so the
        // check does not depend on the clock.
        assertTrue(text(row, R.id.job_time_tv).matches("\\d+[wdhms]"));
        assertEquals("Mumbai", text(row, R.id.job_location_tv));
        // The skills text carries a leading space; with blank skills the row shows just that
        // space.
        assertEquals(" Java, kotlin, android", text(row, R.id.job_skill_tv));

        SwipeRefreshLayout refresh = (SwipeRefreshLayout) jobs.findViewById(R.id.jobs_srl);
        // Taking the count first lets the wait tell the refresh's call apart from the earlier page
        // loads.
        final int before = calls(server.stub, "ListJobs");
        pullToRefresh(refresh);
        // Waiting for both the new call and the spinner turning off means the assertion reads the
        // finished refresh.
        StubServer.await(() -> calls(server.stub, "ListJobs") > before && !refresh.isRefreshing());
        // A refresh sends an empty timestamp, unlike a page load, which sends the time of the last
        // job it has.
        assertEquals("", server.stub.last("ListJobs").params.get("timestamp"));

        jobs.sendBroadcast(new Intent("com.skapp.skandroidapp.action.ACTION_NEW_JOB"));
        // Idling the main looper delivers the broadcast to the screen's receiver before the card
        // is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, jobs.findViewById(R.id.cardView).getVisibility());
        final int again = calls(server.stub, "ListJobs");
        // Tapping the notification text reloads from the first page and hides the card again.
        jobs.findViewById(R.id.txtNewJobNotification).performClick();
        StubServer.await(() -> calls(server.stub, "ListJobs") > again);
        assertEquals(View.GONE, jobs.findViewById(R.id.cardView).getVisibility());
        assertEquals("0", server.stub.last("ListJobs").params.get("page_no"));
    }

    @Test
    public void failedOrOfflineRefreshesAndPagesLeavePagingWorking() throws Exception {
        final JobListActivity jobs = Robolectric.buildActivity(JobListActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) jobs.findViewById(R.id.jobs_rv_post);
        final SwipeRefreshLayout refresh = (SwipeRefreshLayout) jobs.findViewById(R.id.jobs_srl);
        StubServer.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
        // setOnline comes from SocialWallActivityTest. Offline, the refresh must drop the spinner
        // at once without sending a call, which is why there is no wait before the assertFalse.
        setOnline(false);
        pullToRefresh(refresh);
        assertFalse(refresh.isRefreshing());
        list.scrollBy(0, 10000);
        setOnline(true);
        // From here every ListJobs call fails until the handler is replaced.
        server.stub.on("ListJobs", call -> { throw new IllegalStateException("down"); });
        // The small upward scroll after coming back online gives the list another scroll event,
        // which sends the page request that fails.
        list.scrollBy(0, -100);
        // Exactly two calls (the first load and the failed page) show that the offline refresh
        // sent nothing; the hidden load_more_rl shows the failure ended the loading footer.
        StubServer.await(() -> calls(server.stub, "ListJobs") == 2 && jobs.findViewById(R.id.load_more_rl).getVisibility() == View.GONE);
        final JsonArray all = server.stub.state.getAsJsonArray("jobs");
        // all.get(5) is the sixth job in the stub state; it is returned alone as the next page.
        server.stub.on("ListJobs", call -> WebServiceStub.reply(1, "success", WebServiceStub.array(all.get(5))));
        list.scrollBy(0, 10000);
        StubServer.await(() -> list.getAdapter().getItemCount() == 6);
        // Page 1 is asked for again, so the failed page did not move the page counter on.
        assertEquals("1", server.stub.last("ListJobs").params.get("page_no"));
    }

    @Test
    public void aRefreshOverAPageStillLoadingStartsTheListOverEvenWhenEmpty() throws Exception {
        final JobListActivity jobs = Robolectric.buildActivity(JobListActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) jobs.findViewById(R.id.jobs_rv_post);
        final SwipeRefreshLayout refresh = (SwipeRefreshLayout) jobs.findViewById(R.id.jobs_srl);
        StubServer.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
        // fresh holds jobs 1 to 5 and drops job 0, so a refreshed list has the same size as the
        // first load but a different top row.
        final JsonArray all = server.stub.state.getAsJsonArray("jobs"), fresh = new JsonArray();
        for (int i = 1; i < 6; i++) fresh.add(all.get(i));
        // asked and answer hold the page request inside its handler until the refresh has started,
        // so the page's reply arrives while or after the list is replaced.
        final CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
        server.stub.on("ListJobs", call -> {
            // The refresh is told apart from the page load by its empty timestamp.
            if (call.params.get("timestamp").isEmpty()) return WebServiceStub.reply(1, "success", fresh);
            asked.countDown();
            // The five-second limit keeps the handler from blocking forever if the test never
            // releases it.
            answer.await(5, TimeUnit.SECONDS);
            return WebServiceStub.reply(1, "success", WebServiceStub.array(all.get(5)));
        });
        list.scrollBy(0, 10000);
        StubServer.await(() -> asked.getCount() == 0);
        pullToRefresh(refresh);
        answer.countDown();
        // Three calls are the first load, the held page and the refresh. A count of 5 means the
        // late page's sixth job was not left on the refreshed list.
        StubServer.await(() -> !refresh.isRefreshing() && calls(server.stub, "ListJobs") == 3 && list.getAdapter().getItemCount() == 5);
        list.scrollToPosition(0);
        StubServer.await(() -> list.findViewHolderForAdapterPosition(0) != null);
        // The top row is now the stub's second job, which shows the refresh replaced the list
        // rather than merging into it.
        assertEquals("Video editor", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.job_title_tv));

        // A refresh that returns no jobs must also clear the list and show no_jobs_tv.
        server.stub.on("ListJobs", call -> WebServiceStub.reply(1, "success", new JsonArray()));
        pullToRefresh(refresh);
        StubServer.await(() -> jobs.findViewById(R.id.no_jobs_tv).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void aRefreshThatFindsNoJobsEmptiesTheList() throws Exception {
        final JobListActivity jobs = Robolectric.buildActivity(JobListActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) jobs.findViewById(R.id.jobs_rv_post);
        StubServer.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
        // Replaces the stub's jobs with an empty array, so the default handler's next reply has no
        // jobs.
        server.stub.state.add("jobs", new JsonArray());
        pullToRefresh((SwipeRefreshLayout) jobs.findViewById(R.id.jobs_srl));
        StubServer.await(() -> jobs.findViewById(R.id.no_jobs_tv).getVisibility() == View.VISIBLE);
        // The old five rows are removed, not kept under the empty message.
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void noJobsShowsTheEmptyStateAndAStaleSessionLogsOut() throws Exception {
        // Emptied before the screen opens, so the very first load finds no jobs.
        server.stub.state.add("jobs", new JsonArray());
        final JobListActivity jobs = Robolectric.buildActivity(JobListActivity.class).setup().get();
        StubServer.await(() -> server.stub.last("ListJobs") != null
                && jobs.findViewById(R.id.no_jobs_tv).getVisibility() == View.VISIBLE);

        // Replacing the saved token with one the stub did not issue makes the next screen's
        // ListJobs call end in the expired-session dialog that loggedOutShown looks for.
        PrefsUtils.saveString(key(R.string.pref_auth_token), "stale");
        Robolectric.buildActivity(JobListActivity.class).setup();
        StubServer.await(JobListActivityTest::loggedOutShown);
    }

    @Test
    public void detailShowsTheJobHidesBlankRowsAndApplies() throws Exception {
        final JobListActivity jobs = Robolectric.buildActivity(JobListActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) jobs.findViewById(R.id.jobs_rv_post);
        StubServer.await(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(1) != null);
        // The tap target is main_rl inside the row, not the row itself; row 1 is the stub's second
        // job.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.main_rl).performClick();
        // started also checks that the tap opens JobDetailActivity.
        JobDetailActivity detail = started(jobs, JobDetailActivity.class);

        assertEquals("Video editor", text(detail, R.id.job_detail_title_tv));
        assertEquals("Reel house", text(detail, R.id.job_detail_company_tv));
        assertEquals("Pune", text(detail, R.id.job_detail_address_tv));
        assertEquals("1-3 Years " + key(R.string.job_detail_experience_text), text(detail, R.id.job_detail_experience_tv));
        assertEquals(key(R.string.job_detail_posted_on_text) + " 12/12/2026", text(detail, R.id.job_detail_date_tv));
        assertEquals("Premiere, after effects", text(detail, R.id.job_detail_skill_tv));
        // Package, function and description are blank for this job, so their rows are hidden;
        // industry has a value and stays visible.
        assertEquals(View.GONE, detail.findViewById(R.id.job_detail_package_ll).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.job_detail_function_rl).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.job_detail_desc_rl).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.job_detail_industry_rl).getVisibility());

        detail.findViewById(R.id.job_detail_apply_tv).performClick();
        // Moves the main looper clock on by 500 ms, so an apply screen started after a delay has
        // been started before the check.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent apply = shadowOf(detail).getNextStartedActivity();
        assertEquals(ApplyJobActivity.class.getName(), apply.getComponent().getClassName());
        // The job travels to the apply screen as JSON in the job_response extra; the check only
        // looks for its job_id.
        assertTrue(apply.getStringExtra(key(R.string.job_response)).contains("\"job_id\":\"102\""));
    }

    @Test
    public void aJobWithBlankFieldsAndOneSalaryBoundStillShows() throws Exception {
        // Edits the first job in the stub state before the screen opens, so the first load already
        // carries the blank fields.
        JsonObject first = server.stub.state.getAsJsonArray("jobs").get(0).getAsJsonObject().getAsJsonObject("job_data");
        first.addProperty("location", "");
        first.addProperty("key_skills", "");
        first.addProperty("salaryTo", "");
        final JobListActivity jobs = Robolectric.buildActivity(JobListActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) jobs.findViewById(R.id.jobs_rv_post);
        StubServer.await(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(0) != null);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("", text(row, R.id.job_location_tv));
        // With blank skills the row keeps only the leading space the adapter adds.
        assertEquals(" ", text(row, R.id.job_skill_tv));
        row.findViewById(R.id.main_rl).performClick();
        JobDetailActivity detail = started(jobs, JobDetailActivity.class);
        assertEquals("", text(detail, R.id.job_detail_address_tv));
        // With salaryTo blank the package shows the single remaining bound, as a double followed
        // by the per-annum label.
        assertEquals("300000.0 " + key(R.string.job_detail_pa), text(detail, R.id.job_detail_package_tv));
    }
}
