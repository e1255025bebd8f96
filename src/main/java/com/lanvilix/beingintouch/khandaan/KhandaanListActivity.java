/*
 * Shows a paged, pull-to-refresh list of coupons for the stored user, fetched from the
 * wsListCoupons endpoint under request tag 112. loadCoupons sends each request, and onResponse and
 * onError receive the result. Those methods share the fields refreshing, currentPage and items and
 * the adapter's isLoading flag to decide whether a page is appended, the list is replaced or the
 * page counter steps back. The adapter is built on the first successful response, and its
 * load-more callback asks for the next page. Each successful response also stores the code and
 * expiry of a coupon flagged isCouponShow in preferences.
 */
package com.lanvilix.beingintouch.khandaan;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.lanvilix.beingintouch.BaseActivity;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.adapters.CouponAdapter;
import com.lanvilix.beingintouch.coupons.Coupons;
import com.lanvilix.beingintouch.utils.ApiClient;
import com.lanvilix.beingintouch.utils.ApiCodeResponseListener;
import com.lanvilix.beingintouch.utils.AppUtils;
import com.lanvilix.beingintouch.utils.PrefsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class KhandaanListActivity extends BaseActivity implements View.OnClickListener, ApiCodeResponseListener {

    private Dialog progressDialog;
    /**
     * Backing list handed to the adapter by reference, so appends and clears in onResponse show up
     * after a notify call.
     */
    private ArrayList<Coupons.Coupon> items = new ArrayList<>();
    /**
     * Index of the last page requested by scrolling; onDone increments it before the request,
     * onError steps it back, and a successful refresh resets it to 0.
     */
    private int currentPage = 0;
    private CouponAdapter adapter;
    private int screenWidth;
    /**
     * True while a pull-to-refresh request is pending; it makes the next success replace the list
     * rather than append to it, and it blocks load-more requests.
     */
    private boolean refreshing;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private CardView noItemCard;
    private LinearLayout loadMoreLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_khandan_coupan_list);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Pixel width of the screen, sent to the server in eighths with each request.
        screenWidth = displaymetrics.widthPixels;

        final ImageView backImageView = (ImageView) findViewById(R.id.back_image_view);
        if (backImageView != null) {
            backImageView.setOnClickListener(this);
        }

        noItemCard = (CardView) findViewById(R.id.no_item_card);
        TextView noCouponText = (TextView) findViewById(R.id.no_coupon_tv);
        if (noCouponText != null) {
            noCouponText.setTypeface(app.fontRegular);
        }
        // The empty-state card stays hidden until a load finishes and updateEmptyState decides.
        noItemCard.setVisibility(View.GONE);

        loadMoreLayout = (LinearLayout) findViewById(R.id.load_more_rl);
        if (loadMoreLayout != null) {
            loadMoreLayout.setVisibility(View.GONE);
        }

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.coupon_srl);
        recyclerView = (RecyclerView) findViewById(R.id.coupon_rv);
        if (recyclerView != null) {
            recyclerView.setHasFixedSize(true);
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadMoreLayout.setVisibility(View.GONE);
                // Asks for page 0 without the dialog; the old items stay on screen until the
                // response arrives and clears them.
                loadCoupons(0, false, true);
            }
        });

        // The first load shows the blocking progress dialog instead of the swipe spinner.
        loadCoupons(0, true, false);

    }

    private void loadCoupons(int page, boolean isToshowProgressDialog, boolean isRefreshing) {
        this.refreshing = isRefreshing;
        if (isToshowProgressDialog) {
            // Skipped while the activity is finishing, since a dialog cannot be shown on a window
            // that is going away.
            if (!isFinishing()) {
                progressDialog = AppUtils.createLoadingDialog(KhandaanListActivity.this);
                progressDialog.show();
            }
        }
        if (AppUtils.isNetworkAvailable(getApplicationContext())) {
            Map<String, String> parms = new HashMap<>();
            // Falls back to "0" when no user id has been saved.
            parms.put("userid", PrefsUtils.readString(getString(R.string.pref_user_id), "0"));
            // Integer division, so a 1080-pixel-wide screen sends "135".
            parms.put("width", "" + screenWidth / 8);
            parms.put("page_no", "" + page);
            // The tag 112 is what onResponse checks before treating the body as a coupon page.
            ApiClient.create().postWithCode(this, "wsListCoupons", parms, 112);
        } else {
            Toast.makeText(this, getResources().getString(R.string.msg_internet_not_available), Toast.LENGTH_SHORT).show();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Without a network no callback arrives, so the spinner and dialog are stopped here,
            // and the empty card shows if nothing has loaded yet.
            swipeRefreshLayout.setRefreshing(false);
            updateEmptyState();
        }
    }

    private void updateEmptyState() {
        // Chooses between the list and the empty card by the current item count, so after a failed
        // refresh a previously loaded list stays visible.
        if (items != null && items.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            noItemCard.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            noItemCard.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onError(VolleyError error) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        swipeRefreshLayout.setRefreshing(false);
        loadMoreLayout.setVisibility(View.GONE);
        // A failed page is asked for again on the next scroll to the end, and a failed refresh
        // no longer holds back the pages after it.
        if (adapter != null) {
            if (!refreshing) currentPage--;
            adapter.isLoading = false;
        }
        refreshing = false;
        updateEmptyState();
    }

    @Override
    public void onResponse(String response, int tag) {
        try {
            // The dialog is dismissed first, before any parsing that may throw.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (tag == 112) {
                swipeRefreshLayout.setRefreshing(false);
                loadMoreLayout.setVisibility(View.GONE);

                Coupons coupons = new Gson().fromJson(response, Coupons.class);
                // Status 1 carries a page of coupons. Statuses -10, -11 and -12 end in the logout
                // dialog, -1 only updates the empty state, and any other status just refreshes the
                // adapter.
                if (coupons.response.status == 1) {
                    // A refresh replaces the list: the counter returns to 0 and the old items are
                    // cleared before page 0's data is added.
                    if (refreshing) {
                        refreshing = false;
                        currentPage = 0;
                        items.clear();
                    }

                    for (int i = 0; i < coupons.response.data.size(); i++) {
                        items.add(coupons.response.data.get(i));
                    }

                    updateEmptyState();

                    if (adapter == null) {
                        // Built once, on the first successful page; later pages reuse it and only
                        // notify it.
                        adapter = new CouponAdapter(KhandaanListActivity.this, recyclerView, items);
                        recyclerView.setAdapter(adapter);
                        adapter.isLoading = false;
                        adapter.setLoadMoreListener(new BaseActivity.Callback() {
                            @Override
                            public void onDone() {
                                // Ignored while a refresh is pending, so a page request cannot mix
                                // with the replacement list. The pre-increment makes currentPage
                                // the page being requested, so from 0 the first scroll asks for
                                // page 1.
                                if (!refreshing) {
                                    if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                                        loadMoreLayout.setVisibility(View.VISIBLE);
                                    }
                                    loadCoupons(++currentPage, false, false);
                                }
                            }
                        });
                    } else {
                        refreshing = false;
                        adapter.notifyDataSetChanged();
                        // Cleared after the notify so the adapter can raise the next load-more
                        // once the user reaches the new end.
                        adapter.isLoading = false;
                    }
                } else if (coupons.response.status == -10 || coupons.response.status == -11 || coupons.response.status == -12) {
                    AppUtils.showLogoutDialog(KhandaanListActivity.this, coupons.response.message);
                } else if (coupons.response.status == -1) {
                    updateEmptyState();
                } else {
                    // Drop the trailing item when no further page was returned
                    if (adapter != null && adapter.getItemCount() > 0) {
                        int pos = adapter.getItemCount() - 1;
                        adapter.notifyItemChanged(pos);
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            // Token data carried in the response
            if (response != null) {
                // Parsed a second time as plain JSON, for every tag, separately from the Gson pass
                // above.
                JSONObject jsObjReq = new JSONObject(response);
                JSONObject res = jsObjReq.getJSONObject("response");
                // A missing status reads as -1, so nothing is saved.
                int status = res.optInt("status", -1);
                if (status == 1) {
                    // data is the coupon list; token and expiry come from the coupon whose
                    // isCouponShow is 1. A missing field defaults to -1, so nothing is saved.
                    JSONArray list = res.optJSONArray("data");
                    for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject jsObjData = list.optJSONObject(i);
                    // Every matching entry is saved in turn, so when several are flagged the last
                    // one in the array wins.
                    if (jsObjData != null && jsObjData.optInt("isCouponShow", -1) == 1) {
                        //Save Token Data
                        PrefsUtils.saveString(getString(R.string.pref_being_in_touch_token), jsObjData.optString("couponCode"));
                        PrefsUtils.saveString(getString(R.string.pref_being_in_touch_token_exp), jsObjData.optString("couponExpDate"));
                    }
                    }
                }
            }

        } catch (Exception e) {
            // Any parse failure, from Gson or org.json, is only logged; the dialog and spinner are
            // already stopped, and the list is left as it was.
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back arrow is registered with this listener.
        switch (v.getId()) {
            case R.id.back_image_view:
                onBackPressed();
                break;
        }
    }
}
