/*
 * Shows a paged, pull-to-refresh list of auditions fetched from the WsListAuditions service, once
 * the user has accepted a disclaimer whose answer is kept in preferences. Each request carries a
 * page number and the createdOn of the last loaded item. Replies come back through onResponse or
 * onError, with request code 1 for a normal page and 2 for a refresh. The activity and
 * AuditionAdapter share one ArrayList. They also share the fields pageNo, lastTimestamp and
 * isRefreshing and the adapter's isLoading flag, which together keep page requests to one at a
 * time and drop stale pages during a refresh. Scrolling to the last row calls back into the
 * activity for the next page, and tapping a row opens AuditionDetailActivity with that audition as
 * JSON.
 */
package com.lanvilix.beingintouch.audition;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.lanvilix.beingintouch.BaseActivity;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.model.audition.Audition;
import com.lanvilix.beingintouch.model.audition.AuditionResponse;
import com.lanvilix.beingintouch.settings.TermsActivity;
import com.lanvilix.beingintouch.utils.ApiClient;
import com.lanvilix.beingintouch.utils.ApiCodeResponseListener;
import com.lanvilix.beingintouch.utils.AppUtils;
import com.lanvilix.beingintouch.utils.PrefsUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class AuditionListActivity extends BaseActivity implements OnClickListener, ApiCodeResponseListener {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private AuditionAdapter adapter;
    private boolean isRefreshing;
    private Dialog loadingDialog;
    /**
     * A refresh asks for firstPage - 1, so it requests page 0, the same page the first load uses.
     */
    private final int firstPage = 1;
    private LinearLayout loadMoreLayout;
    /**
     * createdOn of the last appended audition; empty until a non-empty page arrives, and reset by
     * a successful refresh.
     */
    private String lastTimestamp = "";
    /**
     * The page last asked for. It starts at 0, is raised before each load-more request and lowered
     * again by onError when that request fails.
     */
    private int pageNo = 0;
    private TextView noAuditionText;
    /**
     * This same list instance is handed to the adapter, so additions and clears made here show in
     * the RecyclerView once it is notified.
     */
    private ArrayList<Audition> auditions = new ArrayList<Audition>();


    /**
     * Same conversion as the detail screen: yyyy-MM-dd HH:mm:ss becomes dd/MM/yyyy. An unparsable
     * value gives an empty string, because formatting the null date throws and that is caught.
     */
    private String formatDate(String strCurrentDate) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String newDateStr = "";
        Date date = null;
        try {
            date = format.parse(strCurrentDate);
            System.out.println(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat postFormater = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        try {
            newDateStr = postFormater.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return newDateStr;
    }

    /**
     * A refresh sends an empty timestamp, so the server starts over. Otherwise lastTimestamp, the
     * createdOn of the last loaded item, is sent with the page number. isRefreshing is kept in a
     * field so load-more and page replies are held off while a refresh is out.
     */
    private void loadAuditions(int pageNo, boolean showProgress, boolean isRefreshing) {
        this.isRefreshing = isRefreshing;
        String timeStamp = lastTimestamp;
        if (showProgress && !isFinishing()) {
            // Each call with showProgress makes a new dialog and stores it in loadingDialog, which
            // is the one that later replies and errors dismiss.
            loadingDialog = AppUtils.createLoadingDialog(this);
            loadingDialog.show();
        }
        if (isRefreshing) {
            timeStamp = "";
        }
        HashMap<String, String> map = new HashMap<String, String>();
        // Both values go out as strings; page 3 is sent as "3", and a refresh's timestamp as "".
        map.put("page_no", "" + pageNo);
        map.put("timestamp", timeStamp);
        if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
            if (!isFinishing()) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_internet_not_available), Toast.LENGTH_SHORT).show();
            refreshLayout.setRefreshing(false);
            updateEmptyView();
            // Nothing was sent, so the paging state goes back as after a failed request.
            onError(null);
        } else {
            // A refresh goes out with request code 2 and any other load with 1. These are the only
            // codes onResponse handles, so any other value here would drop the reply.
            ApiClient.create().postWithCode(this, "WsListAuditions", map, isRefreshing ? 2 : 1);
        }
    }

    /**
     * Shown only while the agreement preference is unset. Back and outside touches cannot close
     * it, so the user must choose: Agree stores the flag and loads the current page with a
     * progress dialog, and Cancel closes this activity.
     */
    private void showDisclaimerDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_disclaimer);
        dialog.setCancelable(false);
        TextView tv_disclaimer = (TextView) dialog.findViewById(R.id.disclaimer_text_view);
        TextView tv_agree = (TextView) dialog.findViewById(R.id.txt_agree);
        TextView tv_cancel = (TextView) dialog.findViewById(R.id.txt_cancel);

        tv_disclaimer.setText(R.string.audition_terms);

        TextView tv_terms_link = (TextView) dialog.findViewById(R.id.terms_txt);
        tv_terms_link.setVisibility(View.VISIBLE);
        // The link is an HTML string resource rendered through Html.fromHtml; a tap on it opens
        // TermsActivity with an extra saying it came from the auditions screen.
        tv_terms_link.setText(Html.fromHtml(getResources().getString(
                R.string.audition_terms_link)));

        tv_terms_link.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent_ret = new Intent(AuditionListActivity.this, TermsActivity.class);
                intent_ret.putExtra(getString(R.string.comeFrom), getString(R.string.auditions));
                startActivity(intent_ret);

            }
        });
        tv_agree.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Any non-null value counts as agreement, since onCreate only checks the stored
                // value for null.
                PrefsUtils.saveString(getString(R.string.prefAgreeAudition), "Agree");
                dialog.dismiss();
                loadAuditions(pageNo, true, false);

            }
        });
        tv_cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();

            }
        });
        tv_agree.setTypeface(app.fontRegular);
        tv_cancel.setTypeface(app.fontRegular);
        tv_disclaimer.setTypeface(app.fontRegular);
        // Dims the screen behind the popup by 80 percent.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount = 0.80f;
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.show();
    }


    /**
     * Shows the list when at least one audition is held, and the no-auditions text otherwise.
     */
    private void updateEmptyView() {
        if (auditions != null && auditions.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            noAuditionText.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            noAuditionText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onError(VolleyError error) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        refreshLayout.setRefreshing(false);
        // Paging opens again, and a failed page gives its number back so the next load-more asks
        // for it again.
        loadMoreLayout.setVisibility(View.GONE);
        // Before the adapter exists, no load-more request can have been sent, so pageNo is left
        // alone.
        if (adapter != null) {
            if (!isRefreshing) {
                pageNo--;
            }
            adapter.isLoading = false;
        }
        // Clearing the flag lets load-more calls and code-1 replies through again.
        isRefreshing = false;
    }

    @Override
    public void onResponse(String response, int responseCode) {
        // A page asked for before a refresh is dropped, as the refresh starts the list over: it
        // comes back while the refresh is out, or after the refresh set the page number back to 0.
        if (responseCode == 1 && adapter != null && (isRefreshing || pageNo == 0)) {
            return;
        }
        // Dismissed for every reply not dropped above, including codes other than 1 and 2, which
        // do nothing more.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (responseCode == 1 || responseCode == 2) {
            refreshLayout.setRefreshing(false);
            loadMoreLayout.setVisibility(View.GONE);
            try {
                // A parse failure or a missing field throws into the catch below, which only
                // prints it. The refresh flag is still cleared after the catch.
                AuditionResponse auditionres = new Gson().fromJson(response, AuditionResponse.class);
                // Server code 1 is success. Of the other codes, -10, -11 and -12 bring up the
                // logout dialog and -1 is handled as an empty result.
                if (auditionres.response.code.intValue() == 1) {
                    Log.e("isRefreshing:", "" + isRefreshing);
                    // A refresh reply replaces the list: with 5 auditions held and 3 returned, the
                    // list ends with 3 items and pageNo is back at 0.
                    if (responseCode == 2) {
                        pageNo = 0;
                        auditions.clear();
                        lastTimestamp = "";
                    }
                    // An empty list with code 1 keeps the timestamp and appends nothing.
                    if (!auditionres.response.auditions.isEmpty())
                        lastTimestamp = auditionres.response.auditions.get(auditionres.response.auditions.size() - 1).createdOn;
                    // Appended in server order, so the last item added is the one whose createdOn
                    // became lastTimestamp.
                    for (int i = 0; i < auditionres.response.auditions.size(); i++) {
                        auditions.add(auditionres.response.auditions.get(i));
                    }
                    updateEmptyView();
                    // The adapter and its load-more listener are made once, on the first
                    // successful reply. Later replies only notify the adapter and reopen paging
                    // through isLoading.
                    if (adapter == null) {
                        adapter = new AuditionAdapter(auditions);
                        recyclerView.setAdapter(adapter);
                        adapter.isLoading = false;
                        adapter.setOnLoadMoreListener(new Callback() {

                            @Override
                            public void onDone() {
                                // While a refresh is out, reaching the bottom sends nothing;
                                // isLoading stays set until that refresh's reply or failure clears
                                // it.
                                if (!isRefreshing) {
                                    if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                                        loadMoreLayout.setVisibility(View.VISIBLE);
                                    }
                                    // pageNo is raised before the call, for example from 0 to 1,
                                    // and onError lowers it again if the request fails.
                                    loadAuditions(++pageNo, false, false);
                                }

                            }
                        });
                    } else {
                        isRefreshing = false;
                        adapter.notifyDataSetChanged();
                        adapter.isLoading = false;
                    }
                } else if (auditionres.response.code.intValue() == -10 || auditionres.response.code.intValue() == -11
                        || auditionres.response.code.intValue() == -12) {
                    // The dialog shows the server's message; the list is left as it is.
                    AppUtils.showLogoutDialog(this, auditionres.response.message);
                } else if (auditionres.response.code.intValue() == -1) {
                    // On a refresh, -1 empties the list; on a page request, the rows already shown
                    // are kept. After a page request, isLoading stays set here, so scrolling asks
                    // for no further pages.
                    if (adapter != null && isRefreshing) {
                        auditions.clear();
                        adapter.notifyDataSetChanged();
                    }
                    updateEmptyView();
                } else {
                    // Any other code redraws the rows, the last one included, and changes no
                    // paging state.
                    if (adapter != null && adapter.getItemCount() > 0) {
                        int index = adapter.getItemCount() - 1;
                        adapter.notifyItemChanged(index);
                        adapter.notifyDataSetChanged();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared after every handled reply, whether it succeeded or not, so later page
            // replies are no longer dropped.
            if (isRefreshing) {
                isRefreshing = false;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_bar_iv_left:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audition_list);
        Typeface semibold = Typeface.createFromAsset(getAssets(), "fonts/ProximaNova-Semibold.ttf");
        TextView title = (TextView) findViewById(R.id.actionbar_title);
        if (title != null) {
            title.setTypeface(semibold);
            title.setText(getString(R.string.auditions).toUpperCase());
        }

        ImageView imv_back = (ImageView) findViewById(R.id.action_bar_iv_left);
        if (imv_back != null) {
            imv_back.setOnClickListener(this);
        }
        loadMoreLayout = (LinearLayout) findViewById(R.id.load_more_rl);
        if (loadMoreLayout != null) {
            loadMoreLayout.setVisibility(View.GONE);
        }
        noAuditionText = (TextView) findViewById(R.id.no_audition_tv);
        if (noAuditionText != null) {
            noAuditionText.setTypeface(app.fontRegular);
            noAuditionText.setVisibility(View.GONE);
        }

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.audition_srl);
        recyclerView = (RecyclerView) findViewById(R.id.audition_rv_post);
        if (recyclerView != null) {
            recyclerView.setHasFixedSize(true);
        }
        LinearLayoutManager manager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(manager);
        // A pull asks for page 0 as a refresh without a loading dialog, since the swipe layout
        // shows its own indicator.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadMoreLayout.setVisibility(View.GONE);
                loadAuditions(firstPage - 1, false, true);
            }
        });
        // On the first visit the disclaimer is shown, and it loads the list itself on Agree; once
        // agreed, the list loads straight away with a dialog.
        String strAgree = PrefsUtils.readString(getString(R.string.prefAgreeAudition), null);
        if (strAgree == null) {
            showDisclaimerDialog();
        } else {
            loadAuditions(pageNo, true, false);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Binds the shared audition list to rows and starts load-more from scrolling. The activity
     * reads and writes isLoading directly: the scroll listener sets it when the end is reached,
     * and replies or failures clear it.
     */
    private class AuditionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<Audition> auditions;
        private final int itemViewType = 1;
        private boolean isLoading;
        private int totalCount;
        private int lastVisible;
        private Callback loadMoreListener;

        AuditionAdapter(ArrayList<Audition> auditions) {
            super();
            this.auditions = auditions;
            // The scroll listener is added in the constructor, once per adapter, and uses the
            // layout manager that onCreate set on the RecyclerView.
            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            // requests the next page once the last item becomes visible
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    totalCount = layoutManager.getItemCount();

                    lastVisible = layoutManager.findLastVisibleItemPosition();
                    if (!isLoading) {
                        // Fires when the last item is on screen, e.g. 10 items with position 9
                        // visible gives 10 <= 10. isLoading blocks repeat requests until a
                        // response or a failure clears it.
                        if (totalCount <= (lastVisible + 1)) {
                            isLoading = true;
                            // A list whose last visible position is 0 sends no request.
                            if (lastVisible > 0) {
                                if (loadMoreListener != null) {
                                    loadMoreListener.onDone();
                                }
                            }
                        }
                    }

                }

            });
        }

        @Override
        public int getItemCount() {
            return auditions.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_list_audition, viewGroup, false);
            return new AuditionViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            if (viewHolder instanceof AuditionViewHolder) {
                AuditionViewHolder holder = (AuditionViewHolder) viewHolder;
                // auditionRole must be non-empty; its first letter is upper-cased, so "dancer"
                // shows as "Dancer".
                String title = auditions.get(position).auditionRole.substring(0, 1).toUpperCase() + auditions.get(position).auditionRole.substring(1);
                holder.titleText.setText(title);

                String description = auditions.get(position).description;
                // An empty description is shown as it is, since substring(0, 1) would throw on an
                // empty string.
                String desc = description.isEmpty() ? "" : description.substring(0, 1).toUpperCase() + description.substring(1);
                holder.descText.setText(desc.trim());

                holder.postedOnText.setText(formatDate(auditions.get(position).createdOn));
                holder.itemLayout.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent detail = new Intent(AuditionListActivity.this, AuditionDetailActivity.class);
                        Gson gson = new Gson();
                        // position is fixed when the row is bound, and the item is read from the
                        // shared list when the row is tapped.
                        detail.putExtra(getString(R.string.audition_response), gson.toJson(auditions.get(position)));
                        startActivity(detail);

                    }
                });
            }
        }


        /**
         * Set by the activity right after the adapter is made; until then, reaching the end only
         * sets isLoading.
         */
        void setOnLoadMoreListener(Callback mLoadMoreListener) {
            this.loadMoreListener = mLoadMoreListener;
        }

        class AuditionViewHolder extends RecyclerView.ViewHolder {

            RelativeLayout itemLayout;
            TextView titleText, descText, postedOnLabel, postedOnText;

            AuditionViewHolder(View view) {
                super(view);
                itemLayout = (RelativeLayout) view.findViewById(R.id.audition_main_rl);

                titleText = (TextView) view.findViewById(R.id.audition_title_tv);
                descText = (TextView) view.findViewById(R.id.audition_desc_tv);
                postedOnLabel = (TextView) view.findViewById(R.id.audition_postedOn_text_tv);
                postedOnText = (TextView) view.findViewById(R.id.audition_postedOn_tv);

                // Both fonts are loaded from assets again for every new view holder.
                Typeface regular = Typeface.createFromAsset(getAssets(),
                        "fonts/ProximaNova-Regular.ttf");
                Typeface semibold = Typeface.createFromAsset(getAssets(),
                        "fonts/ProximaNova-Semibold.ttf");

                titleText.setTypeface(semibold);
                descText.setTypeface(regular);
                postedOnLabel.setTypeface(semibold);
                postedOnText.setTypeface(regular);
            }
        }
    }
}
