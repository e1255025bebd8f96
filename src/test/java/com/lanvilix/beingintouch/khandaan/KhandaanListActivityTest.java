/*
 * Checks the coupon list screen against the StubServer. It covers what the request sends, the
 * token and expiry the screen stores, how a member coupon and a store coupon render and react to
 * taps, and paging. It also covers retrying after a failed refresh or page, and the empty and
 * expired-session states. The helpers come from JobListActivityTest, and user 1 is signed in
 * before each test.
 */
package com.lanvilix.beingintouch.khandaan;

import static com.lanvilix.beingintouch.jobs.JobListActivityTest.fromDashboard;
import static com.lanvilix.beingintouch.jobs.JobListActivityTest.key;
import static com.lanvilix.beingintouch.jobs.JobListActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonArray;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.StubServer;
import com.lanvilix.beingintouch.jobs.JobListActivityTest;
import com.lanvilix.beingintouch.settings.TermsActivity;
import com.lanvilix.beingintouch.utils.PrefsUtils;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KhandaanListActivityTest {

    @Rule
    public StubServer server = new StubServer();

    @Before
    public void signIn() {
        StubServer.signIn("1", "token-1");
    }

    @Test
    public void couponsPageWithDecodedCodesLinksTermsAndTheStoredToken() throws Exception {
        final KhandaanListActivity coupons = fromDashboard(R.id.khan_dan_text_view, KhandaanListActivity.class);
        final RecyclerView list = (RecyclerView) coupons.findViewById(R.id.coupon_rv);
        StubServer.await(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(1) != null);
        // The request carries the signed-in user id and a numeric width.
        assertEquals("1", server.stub.last("wsListCoupons").params.get("userid"));
        assertTrue(server.stub.last("wsListCoupons").params.get("width").matches("\\d+"));
        // The token and its expiry from the reply are stored in preferences exactly as checked
        // here.
        assertEquals("QklULUtIQU5EQUFOLTIwMjc=", PrefsUtils.readString(key(R.string.pref_being_in_touch_token), ""));
        assertEquals("2027-06-30", PrefsUtils.readString(key(R.string.pref_being_in_touch_token_exp), ""));

        // Row 0 is the member coupon. It hides click_tv, and its body has no click handler, so
        // performClick returns false.
        View member = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("BIT-KHANDAAN-2027", text(member, R.id.code_txt));
        // The validity date is shown after the valid_upto prefix as day, full month name and year.
        assertEquals(key(R.string.valid_upto) + "30 June, 2027", text(member, R.id.txt_valid));
        assertEquals(View.GONE, member.findViewById(R.id.click_tv).getVisibility());
        assertFalse(member.findViewById(R.id.coupon_main_rl).performClick());
        // Only the bottom text opens the terms screen, and it names the khandaan dashboard label
        // as where it came from.
        member.findViewById(R.id.bottom_txt).performClick();
        Intent terms = shadowOf(coupons).getNextStartedActivity();
        assertEquals(TermsActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals(key(R.string.dashboard_khandaan), terms.getStringExtra(key(R.string.comeFrom)));

        // Row 1 is a store coupon: tapping its body opens its link with ACTION_VIEW.
        View store = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("FAN10", text(store, R.id.code_txt));
        assertEquals("tap to redeem online", text(store, R.id.bottom_txt));
        store.findViewById(R.id.coupon_main_rl).performClick();
        Intent link = shadowOf(coupons).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.shop.example/coupon/1", link.getDataString());

        // Scrolling to the end loads a second page, seven coupons in all, requested as page_no 1
        // because pages count from 0.
        list.scrollBy(0, 10000);
        StubServer.await(() -> list.getAdapter().getItemCount() == 7);
        assertEquals("1", server.stub.last("wsListCoupons").params.get("page_no"));
    }

    /**
     * Counts wsListCoupons calls while holding the lock on stub.calls, for the same reason as the
     * counting helper in JobListActivityTest.
     */
    private long sent() {
        synchronized (server.stub.calls) {
            return server.stub.calls.stream().filter(c -> c.endpoint.equals("wsListCoupons")).count();
        }
    }

    @Test
    public void aFailedRefreshOrPageIsTakenAgainAndAFailedFirstLoadShowsTheEmptyCard() throws Exception {
        final KhandaanListActivity coupons = fromDashboard(R.id.khan_dan_text_view, KhandaanListActivity.class);
        final RecyclerView list = (RecyclerView) coupons.findViewById(R.id.coupon_rv);
        StubServer.await(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(1) != null);
        // From here every coupon request fails.
        server.stub.on("wsListCoupons", call -> {
            throw new IllegalStateException("server down");
        });
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) coupons.findViewById(R.id.coupon_srl);
        // Reflection is needed because only a drag gesture calls the refresh listener; this
        // repeats what pullToRefresh does.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // Two calls are the first load and the failed refresh; the spinner must still turn off.
        StubServer.await(() -> sent() == 2 && !refresh.isRefreshing());

        list.scrollBy(0, 10000);
        StubServer.await(() -> sent() == 3);
        // A failed page hides the load_more_rl footer instead of leaving it spinning.
        StubServer.await(() -> coupons.findViewById(R.id.load_more_rl).getVisibility() == View.GONE);
        // Scrolling away and back gives the list a fresh scroll-to-end, which must try the page
        // again.
        list.scrollBy(0, -100);
        list.scrollBy(0, 10000);
        StubServer.await(() -> sent() == 4);
        assertEquals("the failed page is asked for again", "1", server.stub.last("wsListCoupons").params.get("page_no"));

        // A new screen whose first load also fails shows no_item_card instead of an empty list.
        final KhandaanListActivity none = Robolectric.buildActivity(KhandaanListActivity.class).setup().get();
        StubServer.await(() -> none.findViewById(R.id.no_item_card).getVisibility() == View.VISIBLE);
    }

    @Test
    public void noCouponsShowTheEmptyCardAndAStaleSessionLogsOut() throws Exception {
        // With no coupons in the stub state, the first load returns nothing.
        server.stub.state.add("coupons", new JsonArray());
        final KhandaanListActivity coupons = Robolectric.buildActivity(KhandaanListActivity.class).setup().get();
        StubServer.await(() -> server.stub.last("wsListCoupons") != null
                && coupons.findViewById(R.id.no_item_card).getVisibility() == View.VISIBLE);

        // A token the stub did not issue makes the next screen's request end in the
        // expired-session dialog.
        PrefsUtils.saveString(key(R.string.pref_auth_token), "stale");
        Robolectric.buildActivity(KhandaanListActivity.class).setup();
        StubServer.await(JobListActivityTest::loggedOutShown);
    }
}
