/*
 * Shows a paged list of job cards fetched from the server, with pull-to-refresh, paging at the end
 * of the scroll and a card that starts a fresh reload. loadJobs builds each request and hands it
 * to ApiClient. The reply comes back to onResponse or onError, which append to the shared jobs
 * list, update the empty state and create the adapter on the first success. The adapter reads that
 * same list, so the activity's list and the adapter's rows change together. Its scroll listener
 * calls back into loadJobs with the next page number. currentPage, timestamp and refreshing are
 * the state that ties each reply to the request that caused it.
 */
package com.lanvilix.beingintouch.jobs;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.lanvilix.beingintouch.BaseActivity;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.jobs2.JobSearch;
import com.lanvilix.beingintouch.utils.ApiClient;
import com.lanvilix.beingintouch.utils.ApiCodeResponseListener;
import com.lanvilix.beingintouch.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Shows job pages from the "ListJobs" call. A refresh uses request code 2 and every other request
 * code 1, and results come back through onResponse or onError.
 */
public class JobListActivity extends BaseActivity implements View.OnClickListener, ApiCodeResponseListener
{
    private JobListAdapter adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private final int pageStart = 1;
    private LinearLayout loadMoreLayout;
    private TextView noJobsText;
    /**
     * Cursor sent with each page request. It holds the modifiedOn of the last job received, and is
     * empty on the first load and after a successful refresh.
     */
    private String timestamp = "";
    /**
     * Set by every loadJobs call. While true, load-more is held off and a page reply is dropped;
     * the refresh's own reply replaces the list instead of appending to it.
     */
    private boolean refreshing;
    /**
     * Number of the last page asked for. Load-more raises it before sending, a failed non-refresh
     * request lowers it again, and a successful refresh sets it back to 0.
     */
    private int currentPage = 0;
    private CardView newJobCard;
    /**
     * Replaced each time loadJobs shows a loader, so a reply dismisses only the most recent
     * dialog.
     */
    private Dialog progressDialog;
    /**
     * The one list the adapter shows. JobListAdapter keeps this same reference, so clearing or
     * appending here changes its rows once it is notified.
     */
    private ArrayList<JobSearch.JobSearchResponse.JobSearchItem> jobs = new ArrayList<>();
    /**
     * Reference time, as text, that row ages are measured against. onCreate sets it first, and
     * every formatElapsed call moves it to now.
     */
    private String currentTime = "";

    /**
     * Turns d2 minus d1 into one short unit, the largest that is non-zero: whole weeks from 7 days
     * up, else days, hours, minutes or seconds. For example, 2h 30m 15s gives "2h" and 13 days
     * gives "1w" (13/7 = 1).
     */
    private String formatElapsed(final Date d1, final Date d2)
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date currentDate = new Date();
        currentTime = dateFormat.format(currentDate);

        long duration = d2.getTime() - d1.getTime();
        // TimeUnit truncates toward zero and % keeps the sign. So when d1 is later than d2, every
        // part is zero or negative and the result falls through to the seconds branch.
        long seconds = TimeUnit.MILLISECONDS.toSeconds(duration)%60;
        long minutes = TimeUnit.MILLISECONDS.toMinutes(duration)%60;
        long hours = TimeUnit.MILLISECONDS.toHours(duration)%24;
        long days = TimeUnit.MILLISECONDS.toDays(duration);

        if(days >= 7)
        {
            long weeks = days/7;
            return weeks + "w";
        }
        else if(days > 0)
        {
            return days + "d";
        }
        else if(hours > 0)
        {
            return hours + "h";
        }
        else if(minutes > 0)
        {
            return minutes + "m";
        }
        else
        {
            // Example: d1 30 s after d2 gives seconds = -30, which is shown as "0s".
            if(seconds < 0)
                seconds = 0;
            return seconds + "s";
        }
    }


    /**
     * page 0 starts from the top. isRefresh marks a refresh, and showLoader shows the blocking dialog.
     */
    private void loadJobs(int page, boolean showLoader, boolean isRefresh)
    {
        refreshing = isRefresh;
        // Local copy, so a refresh can send an empty cursor without clearing the field. The field
        // itself is reset only when the refresh reply succeeds, so a failed refresh keeps the old
        // cursor.
        String timestamp = this.timestamp;
        if(showLoader && !JobListActivity.this.isFinishing())
        {
            progressDialog = AppUtils.createLoadingDialog(this);
            progressDialog.show();
        }
        if(isRefresh)
        {
            timestamp = "";
        }
        // Only loads of page 0 (the first load or any refresh) call app.cancelNotification with
        // this fixed id.
        if(page==0)
        {
            app.cancelNotification(435346);
        }
        HashMap<String, String> map = new HashMap<>();
        // Both values are sent as strings. On the first load the timestamp field is still empty.
        map.put("page_no", page + "");
        map.put("timestamp", timestamp);
        // When offline, no request is sent. The loader and the swipe spinner are stopped, and the
        // empty state reflects whatever is already loaded.
        if(!AppUtils.isNetworkAvailable(this.getApplicationContext()))
        {
            if(!JobListActivity.this.isFinishing())
            {
                if(progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            }
            swipeRefreshLayout.setRefreshing(false);
            Toast.makeText(this.getApplicationContext(), getResources().getString(R.string.msg_internet_not_available), Toast.LENGTH_SHORT).show();
            updateEmptyState();
            // Nothing was sent, so the paging state goes back as after a failed request.
            onError(null);
        }
        else
        {
            ApiClient.create().postWithCode(this, "ListJobs", map, isRefresh ? 2 : 1);
        }
    }

    /**
     * Shows the list when jobs has at least one entry. Otherwise, including when jobs is null, it
     * shows the no-jobs text.
     */
    private void updateEmptyState()
    {
        if(jobs!=null && jobs.size() > 0)
        {
            recyclerView.setVisibility(View.VISIBLE);
            noJobsText.setVisibility(View.GONE);
        }
        else
        {
            recyclerView.setVisibility(View.GONE);
            noJobsText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds each job in items to a row_list_job card. Through a scroll listener added in its
     * constructor, it asks for the next page once the last row comes into view.
     */
    private class JobListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private ArrayList<JobSearch.JobSearchResponse.JobSearchItem> items;
        private int lastVisibleItem, totalItemCount;
        /**
         * Set when a load-more is triggered. A successful onResponse or a failure resets it, and
         * until then no further trigger fires.
         */
        private boolean isLoadingMore;
        private Callback loadMoreListener;
        private final int viewType = 1;

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        /**
         * Looks up the card's views once and sets their fonts: semibold for title, company, time,
         * skill detail and apply, regular for experience, location and skills.
         */
        class JobViewHolder extends RecyclerView.ViewHolder
        {
            TextView titleText, companyText, experienceText, locationText, timeText, skillText, skillDetailText, applyButton;
            RelativeLayout mainLayout;
            public JobViewHolder(View v)
            {
                super(v);
                mainLayout = (RelativeLayout)v.findViewById(R.id.main_rl);
                titleText = (TextView)v.findViewById(R.id.job_title_tv);
                companyText = (TextView)v.findViewById(R.id.job_company_tv);
                experienceText = (TextView)v.findViewById(R.id.job_experience_tv);
                timeText = (TextView)v.findViewById(R.id.job_time_tv);
                locationText = (TextView)v.findViewById(R.id.job_location_tv);
                skillText = (TextView)v.findViewById(R.id.job_skill_tv);
                skillDetailText = (TextView)v.findViewById(R.id.job_skill_text_tv);
                applyButton = (TextView)v.findViewById(R.id.job_apply_tv);

                // Both typefaces are loaded from assets again for every holder created.
                Typeface regular = Typeface.createFromAsset(JobListActivity.this.getAssets(), "fonts/ProximaNova-Regular.ttf");
                Typeface semibold = Typeface.createFromAsset(JobListActivity.this.getAssets(), "fonts/ProximaNova-Semibold.ttf");

                titleText.setTypeface(semibold);
                companyText.setTypeface(semibold);
                experienceText.setTypeface(regular);
                timeText.setTypeface(semibold);
                locationText.setTypeface(regular);
                skillText.setTypeface(regular);
                skillDetailText.setTypeface(semibold);
                applyButton.setTypeface(semibold);
            }
        }

        public JobListAdapter(ArrayList<JobSearch.JobSearchResponse.JobSearchItem> jobList)
        {
            this.items = jobList;
            // The cast relies on onCreate having installed a LinearLayoutManager before any reply
            // builds this adapter.
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
            // Added once per adapter. The activity builds only one adapter, guarded by the null
            // check in onResponse.
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
            {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy)
                {
                    super.onScrolled(recyclerView, dx, dy);
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // Fires at most once per reset. isLoadingMore is set before the
                    // lastVisibleItem check, and the listener runs only when lastVisibleItem is
                    // above 0.
                    if ((!isLoadingMore) && (totalItemCount <= (lastVisibleItem + 1)))
                    {
                        // For instance, 10 items with position 9 last visible gives 10 <= 10, so
                        // the last row is in view and a load-more starts.
                        isLoadingMore = true;
                        if(lastVisibleItem > 0)
                        {
                            if(loadMoreListener != null)
                                loadMoreListener.onDone();
                        }
                    }
                }
            });
        }

        public void setLoadMoreListener(Callback listener)
        {
            this.loadMoreListener = listener;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_list_job, parent, false);
            return new JobViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
        {
            if(holder instanceof JobViewHolder)
            {
                JobViewHolder jobViewHolder = (JobViewHolder)holder;
                // Uppercases just the first character. Each of these fields must be non-null; an
                // empty one shows as empty.
                String title = items.get(position).jobData.jobTitle.isEmpty() ? "" : items.get(position).jobData.jobTitle.substring(0, 1).toUpperCase() + items.get(position).jobData.jobTitle.substring(1);
                jobViewHolder.titleText.setText(title);

                String company = items.get(position).companyData.companyName.isEmpty() ? "" : items.get(position).companyData.companyName.substring(0, 1).toUpperCase() + items.get(position).companyData.companyName.substring(1);
                jobViewHolder.companyText.setText(company);

                String exp = items.get(position).jobData.experience.isEmpty() ? "" : items.get(position).jobData.experience.substring(0, 1).toUpperCase() + items.get(position).jobData.experience.substring(1);
                // Experience is shown in parentheses, e.g. "2-4 years" becomes "(2-4 years)".
                jobViewHolder.experienceText.setText("(" + exp + ")");

                // Ages run from each job's modifiedOn to currentTime, both read with the same
                // pattern and default locale. A value that doesn't parse only logs a stack trace
                // and leaves timeText as it was.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                try
                {
                    Date date = dateFormat.parse(items.get(position).jobData.modifiedOn);
                    Date currentDate = dateFormat.parse(currentTime);

                    String difference = formatElapsed(date, currentDate);
                    jobViewHolder.timeText.setText(difference);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

                String location = items.get(position).jobData.location.isEmpty() ? "" : items.get(position).jobData.location.substring(0, 1).toUpperCase() + items.get(position).jobData.location.substring(1);
                jobViewHolder.locationText.setText(location);

                String skill = items.get(position).jobData.keySkills.isEmpty() ? "" : items.get(position).jobData.keySkills.substring(0, 1).toUpperCase() + items.get(position).jobData.keySkills.substring(1);
                jobViewHolder.skillText.setText(" " + skill);
                jobViewHolder.applyButton.setText(getString(R.string.job_apply_text));

                // Both click targets send the whole job item, serialized to JSON with Gson, under
                // the job_response key. The apply button opens ApplyJobActivity and the card opens
                // JobDetailActivity.
                jobViewHolder.applyButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent intent = new Intent(JobListActivity.this, ApplyJobActivity.class);
                        Gson gson = new Gson();
                        intent.putExtra(getString(R.string.job_response), gson.toJson(items.get(position)));
                        startActivity(intent);
                    }
                });

                jobViewHolder.mainLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Only the card click records an analytics event before opening the
                        // details.
                        app.trackEvent(getString(R.string.categoryGA), getString(R.string.eventSeeJobDetail), getString(R.string.labelSeeJobDetail));
                        Intent intent = new Intent(JobListActivity.this, JobDetailActivity.class);
                        Gson gson = new Gson();
                        intent.putExtra(getString(R.string.job_response), gson.toJson(items.get(position)));
                        startActivity(intent);
                    }
                });
            }
        }
    }


    /**
     * The loader, the swipe spinner and the load-more footer are stopped, and paging is opened
     * again. A failed page gives its number back, so the next load-more asks for it again.
     */
    @Override
    public void onError(VolleyError error)
    {
        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        swipeRefreshLayout.setRefreshing(false);
        loadMoreLayout.setVisibility(View.GONE);
        if(adapter != null)
        {
            // Example: a load-more raised currentPage to 3 and failed, so it drops to 2 and the
            // next trigger's ++ asks for 3 again. A refresh never moved currentPage, so there is
            // nothing to undo.
            if(!refreshing)
                currentPage--;
            // Reopens the scroll trigger, so scrolling to the end again retries.
            adapter.isLoadingMore = false;
        }
        // Cleared last, after the page check above has read it.
        refreshing = false;
    }

    @Override
    public void onResponse(String response, int requestCode)
    {
        // A page asked for before a refresh is dropped, as the refresh starts the list over: it
        // comes back while the refresh is out, or after the refresh set the page count back to 0.
        if(requestCode==1 && adapter != null && (refreshing || currentPage == 0))
            return;
        // Runs after the drop check, so a dropped page reply leaves the refresh's loader showing.
        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        if(requestCode==1 || requestCode==2)
        {
            // Every response stops the swipe spinner and hides the footer, whatever its status.
            swipeRefreshLayout.setRefreshing(false);
            loadMoreLayout.setVisibility(View.GONE);
            try
            {
                // A malformed body, or a reply without response or data, throws here or below and
                // lands in the catch. The spinner and footer have already been reset by then.
                Gson gson = new Gson();
                JobSearch js = gson.fromJson(response, JobSearch.class);
                if (js.response.status == 1)
                {
                    // A successful refresh starts paging over: page count 0, list emptied, cursor
                    // cleared, then refilled from this reply's items.
                    if (requestCode == 2)
                    {
                        refreshing = false;
                        currentPage = 0;
                        jobs.clear();
                        timestamp = "";
                    }
                    // The last item's timestamp becomes the next request's timestamp. An empty
                    // data list keeps the timestamp and appends nothing.
                    if (!js.response.data.isEmpty())
                        timestamp = js.response.data.get(js.response.data.size() - 1).jobData.modifiedOn;
                    for (int i = 0; i < js.response.data.size(); i++)
                    {
                        jobs.add(js.response.data.get(i));
                    }
                    updateEmptyState();
                    // The first successful reply creates the adapter over jobs and wires
                    // load-more. Later replies only notify it.
                    if (adapter == null)
                    {
                        adapter = new JobListAdapter(jobs);
                        recyclerView.setAdapter(adapter);
                        adapter.isLoadingMore = false;
                        adapter.setLoadMoreListener(new Callback()
                        {
                            @Override
                            public void onDone()
                            {
                                if (!refreshing)
                                {
                                    if (AppUtils.isNetworkAvailable(JobListActivity.this.getApplicationContext()))
                                    {
                                        loadMoreLayout.setVisibility(View.VISIBLE);
                                    }
                                    // Pre-increment, so from 0 the first load-more asks for page
                                    // 1. The footer shows only when online, but the call is made
                                    // either way; offline, loadJobs undoes the step through
                                    // onError.
                                    loadJobs(++currentPage, false, false);
                                }
                            }
                        });
                    }
                    else
                    {
                        refreshing = false;
                        // Redraws from the shared jobs list, then reopens the scroll trigger for
                        // the next page.
                        adapter.notifyDataSetChanged();
                        adapter.isLoadingMore = false;
                    }
                }
                else if (js.response.status == -10 || js.response.status == -11 || js.response.status == -12)
                {
                    // These three status codes pass the server's message to
                    // AppUtils.showLogoutDialog and leave the list unchanged.
                    AppUtils.showLogoutDialog(this, js.response.message);
                }
                else
                {
                    if (js.response.status == -1)
                    {
                        // A refresh that finds no jobs empties the list.
                        if (requestCode == 2 && adapter != null)
                        {
                            refreshing = false;
                            jobs.clear();
                            adapter.notifyDataSetChanged();
                        }
                        // For -1 the empty state is checked again against whatever jobs still
                        // holds.
                        updateEmptyState();
                    }
                    else
                    {
                        // Any other status only redraws the current rows; nothing is appended.
                        if (adapter != null && adapter.getItemCount() > 0)
                        {
                            adapter.notifyItemChanged(adapter.getItemCount() - 1);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows or hides newJobCard. Both the swipe refresh and a tap on the card hide it.
     */
    public void setNewJobCardVisible(boolean b)
    {
        if(b)
        {
            newJobCard.setVisibility(View.VISIBLE);
        }
        else
        {
            newJobCard.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.action_bar_iv_left:
                this.onBackPressed();
                break;
            case R.id.txtNewJobNotification:
                // A tap on the new-jobs text scrolls to the top, then posts the refresh to a later
                // pass of the UI thread. Unlike a swipe, this refresh shows the blocking loader.
                LinearLayoutManager mLayoutManager =(LinearLayoutManager) recyclerView.getLayoutManager();
                mLayoutManager.scrollToPositionWithOffset(0, 0);
                recyclerView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        loadJobs(0, true, true);
                        setNewJobCardVisible(false);
                    }
                });
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_job_list);

        Typeface typefaceBold = Typeface.createFromAsset(this.getAssets(), "fonts/ProximaNova-Semibold.ttf");
        TextView mTextView = (TextView)this.findViewById(R.id.actionbar_title);

        if(mTextView != null)
        {
            mTextView.setTypeface(typefaceBold);
            mTextView.setText(this.getString(R.string.jobs_title));
        }

        ImageView leftArrow = (ImageView)this.findViewById(R.id.action_bar_iv_left);
        if(leftArrow != null)
        {
            leftArrow.setOnClickListener(this);
        }

        newJobCard = (CardView)this.findViewById(R.id.cardView);
        TextView newJobNotification = (TextView)this.findViewById(R.id.txtNewJobNotification);
        if(newJobNotification != null)
        {
            newJobNotification.setTypeface(app.fontRegular);
            newJobNotification.setOnClickListener(this);
        }

        loadMoreLayout = (LinearLayout)this.findViewById(R.id.load_more_rl);
        if(loadMoreLayout!=null)
        {
            loadMoreLayout.setVisibility(View.GONE);
        }

        noJobsText = (TextView)this.findViewById(R.id.no_jobs_tv);
        if(noJobsText!=null)
        {
            noJobsText.setTypeface(app.fontRegular);
            noJobsText.setVisibility(View.GONE);
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date currentDate = new Date();
        // Until the first formatElapsed call moves it, rows are measured against this creation
        // time.
        currentTime = dateFormat.format(currentDate);

        swipeRefreshLayout = (SwipeRefreshLayout)this.findViewById(R.id.jobs_srl);
        recyclerView = (RecyclerView)this.findViewById(R.id.jobs_rv_post);
        if(recyclerView!=null)
        {
            recyclerView.setHasFixedSize(true);
        }
        // Set before the first load, because the adapter built by a later reply reads this layout
        // manager in its constructor.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.getApplicationContext());
        recyclerView.setLayoutManager(linearLayoutManager);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // A swipe refresh hides the footer and the new-jobs card, then reloads page 0
                // without the blocking loader.
                loadMoreLayout.setVisibility(View.GONE);
                setNewJobCardVisible(false);
                loadJobs(0, false, true);
            }
        });

        // The first load asks for page 0 as request code 1. No adapter exists yet, so onResponse's
        // drop check can't discard it.
        loadJobs(currentPage, true, false);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Reports the screen view on every resume, not only on first creation.
        app.trackScreen(getString(R.string.screenJobList));
    }
}
