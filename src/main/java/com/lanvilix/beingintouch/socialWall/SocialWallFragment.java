/*
 * Shows a paged feed of posts in a RecyclerView, with a profile header row on top, loaded from the
 * server and backed by a local cache for offline use. loadPosts builds the request and sends it
 * through ApiClient. onResponse handles both the feed call and the like call, told apart by
 * request code. For the feed it appends each batch to the shared posts list, records the paging
 * timestamp and caches the first page and the profile. PostAdapter reads that same list plus the
 * fragment's noMorePosts and isOffline flags to decide its rows. Its scroll listener fires the
 * load-more callback, which increments pageNumber and calls loadPosts again. Pull-to-refresh and
 * the new-post banner both reload page 0 with refresh set, so the next successful response
 * replaces the list instead of extending it.
 */
package com.lanvilix.beingintouch.socialWall;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.google.gson.Gson;
import com.lanvilix.beingintouch.BaseActivity;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.SKApp;
import com.lanvilix.beingintouch.custom.MyLinearLayoutManager;
import com.lanvilix.beingintouch.custom.PercentageCropImageView;
import com.lanvilix.beingintouch.database.DatabaseHelper;
import com.lanvilix.beingintouch.model.PostDetailsEnvelope;
import com.lanvilix.beingintouch.model.PostDetailsEnvelope.PostDetailsResponse.PostDetailsItem;
import com.lanvilix.beingintouch.model.PostDetailsEnvelope.PostDetailsResponse.PostUser;
import com.lanvilix.beingintouch.model.PostDetailsEnvelope.PostDetailsResponse.PostDetailsItem.ItemPhoto;
import com.lanvilix.beingintouch.transform.CircleTransformation;
import com.lanvilix.beingintouch.utils.ApiClient;
import com.lanvilix.beingintouch.utils.ApiCodeResponseListener;
import com.lanvilix.beingintouch.utils.AppUtils;
import com.lanvilix.beingintouch.utils.Logger;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the new-post banner and as the response listener for every
 * request it sends, so both flows come back through onClick, onResponse and onError.
 */
public class SocialWallFragment extends Fragment implements View.OnClickListener, ApiCodeResponseListener {

    private RecyclerView postsRecyclerView;
    private PostAdapter adapter;
    private MyLinearLayoutManager layoutManager;
    private TabLayout tabLayout;
    private Dialog progressDialog;
    private SKApp app;
    private DatabaseHelper postCache;
    SocialWallActivity activity;
    private int screenWidth, screenHeight;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView newPostNotification;
    private CardView cardView;
    private TextView noPostText;
    /**
     * Post id targeted by the latest toggleLike; updateLikeCount and the like response both use
     * this field rather than an id taken from the server reply.
     */
    private String likedPostId;

    /**
     * Passed with each request and echoed back to onResponse, which branches on it to tell feed
     * replies from like replies.
     */
    private final int feedRequestCode = 1;
    private final int likeRequestCode = 2;

    /**
     * Zero-based page index. The load-more callback increments it before requesting, onError
     * decrements it after a failed load-more, and a successful refresh resets it to 0.
     */
    private int pageNumber = 0;
    /**
     * The same list instance is handed to PostAdapter, so adding or clearing here followed by
     * notifyDataSetChanged is how the adapter sees new data.
     */
    private ArrayList<PostDetailsItem> posts = new ArrayList<>();
    /**
     * createdOn of the last post in the most recent non-empty batch, sent as "Timestamp" for the
     * next page; a refresh sends an empty value instead.
     */
    private String lastTimestamp = "";
    /**
     * Reference "now" used to compute relative post times; set when the view is created and reset
     * on every formatTimeAgo call.
     */
    private String currentTime = "";
    /**
     * When true the adapter drops its load-more row; each successful feed response sets it back to
     * false.
     */
    private boolean noMorePosts = false;
    /**
     * Written by the scroll listener and the load-more callback from a network check; when true
     * getItemCount leaves out the load-more row.
     */
    private boolean isOffline = false;

    /**
     * Set by loadPosts. A successful feed response uses it to clear the list before adding.
     * onError uses it so a failed refresh does not decrement pageNumber.
     */
    private boolean isRefreshing = false;

    /**
     * Shows the list when there is at least one post and the empty-state text otherwise; call it
     * after the posts list changes.
     */
    private void updateEmptyState() {
        if (posts != null && posts.size() > 0) {
            postsRecyclerView.setVisibility(View.VISIBLE);
            noPostText.setVisibility(View.GONE);
        } else {
            postsRecyclerView.setVisibility(View.GONE);
            noPostText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requests page pageNo of the feed. With refresh true the timestamp is blanked and
     * isRefreshing is set, so onResponse will replace the list. showProgress only takes effect
     * while the fragment is not hidden.
     */
    private void loadPosts(int pageNo, boolean showProgress, boolean refresh) {
        isRefreshing = refresh;

        String timestamp = lastTimestamp;

        if (showProgress && !isHidden()) {
            progressDialog = AppUtils.createLoadingDialog(getActivity());
            progressDialog.show();
        }

        // The server gets an empty timestamp on refresh, and onResponse clears lastTimestamp when
        // isRefreshing is set.
        if (refresh) {
            timestamp = "";
        }

        // Only a first-page load cancels this notification id; paging further does not.
        if (pageNo == 0) {
            app.cancelNotification(435345);
        }

        HashMap<String, String> map = new HashMap<>();

        map.put("page_no", pageNo + "");
        map.put("Timestamp", timestamp);
        // Screen dimensions measured in onCreateView go along with every request; "width" and
        // "full_width" both carry the screen width.
        map.put("width", screenWidth + "");
        map.put("full_width", screenWidth + "");
        map.put("full_height", screenHeight + "");

        map.put("bgcolor", "000000");
        map.put("user_id", SKApp.preferences.getString(getString(R.string.pref_user_id), "0"));

        // Offline, nothing is sent, so neither onResponse nor onError runs. Callers that started a
        // spinner must stop it themselves, as onRefresh does before calling this.
        if (!AppUtils.isNetworkAvailable(getActivity().getApplicationContext())) {
            Toast.makeText(getActivity(), getResources().getString(R.string.msg_internet_not_available), Toast.LENGTH_SHORT).show();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } else {
            ApiClient.create().postWithCodeListener(getActivity(), "GetBeingTouchPostV2", map, feedRequestCode, this);
        }
    }

    /**
     * A null or whitespace-only URL does nothing; otherwise the URL goes out as plain text through
     * the system chooser.
     */
    private void sharePost(String url) {
        if (url != null && url.trim().length() > 0) {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            sharingIntent.putExtra(Intent.EXTRA_TEXT, url);
            startActivity(Intent.createChooser(sharingIntent, "Share via"));
        }
    }

    /**
     * isPostLiked is the post's current flag: 1 means it is liked, so this tap unlikes it, and any
     * other value likes it. The count changes on screen before the request is sent, and nothing
     * changes while offline.
     */
    private void toggleLike(String postId, int isPostLiked) {

        HashMap<String, String> map = new HashMap<>();

        map.put("userId", SKApp.preferences.getString(getString(R.string.pref_user_id), "0"));

        map.put("postId", postId);

        // Stored before the network check so updateLikeCount, which takes no id argument, can find
        // the post.
        this.likedPostId = postId;

        if (!AppUtils.isNetworkAvailable(getActivity().getApplicationContext())) {
            Toast.makeText(getActivity(), getResources().getString(R.string.msg_internet_not_available), Toast.LENGTH_SHORT).show();
        } else {

            Logger.logError("apiLikeCall", "isPostLiked:" + isPostLiked);

            if (isPostLiked == 1) {
                updateLikeCount(false);
            } else {
                updateLikeCount(true);
            }
            ApiClient.create().postWithCodeListener(getActivity(), "LikeUnlikePost", map, likeRequestCode, this);
        }
    }

    /**
     * Scans for the first post whose id matches likedPostId, ignoring case. It sets the flag to 1
     * or -1, moves the count by one and writes both to the cache. Example: liking a post with
     * count "12" stores flag "1" and count "13". The count string must parse as an int or
     * Integer.parseInt throws; the whole adapter is refreshed even if no post matched.
     */
    private void updateLikeCount(boolean isLiked) {
        for (int i = 0; i < posts.size(); i++) {
            if (posts.get(i).postId.equalsIgnoreCase(likedPostId)) {
                if (isLiked) {
                    posts.get(i).setPostLiked(1);
                    String likeCount = String.valueOf(Integer.parseInt(posts.get(i).getLikesCount()) + 1);
                    posts.get(i).setLikesCount(likeCount);
                    postCache.updatePostLike(likedPostId, "1", likeCount);
                } else {
                    posts.get(i).setPostLiked(-1);
                    String likeCount = String.valueOf(Integer.parseInt(posts.get(i).getLikesCount()) - 1);
                    posts.get(i).setLikesCount(likeCount);
                    postCache.updatePostLike(likedPostId, "-1", likeCount);
                }
                break;
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Clears the progress dialog and the swipe spinner. A failed load-more gives its page number
     * back and lets the next scroll to the end ask again.
     */
    @Override
    public void onError(VolleyError error) {

        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            swipeRefreshLayout.setRefreshing(false);
            // Only an in-flight load-more that is not a refresh is rolled back. Example: the
            // callback raised pageNumber from 2 to 3 and the request failed, so it returns to 2
            // and the next scroll to the end asks for page 3 again.
            if (adapter != null && adapter.isLoadingMore && !isRefreshing) {
                pageNumber--;
                adapter.isLoadingMore = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Feed replies update the list and cache; like replies can only adjust a single post's like
     * state. Dialog and spinner are cleared before parsing, so a malformed body still stops them.
     */
    @Override
    public void onResponse(String response, int requestCode) {
        if (requestCode == feedRequestCode) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            swipeRefreshLayout.setRefreshing(false);

            try {

                Gson gson = new Gson();
                // Any parse failure or missing field in the envelope ends in the catch below,
                // which only prints the stack trace and leaves the list unchanged.
                PostDetailsEnvelope postDetailsEnvelope = gson.fromJson(response, PostDetailsEnvelope.class);

                if (postDetailsEnvelope.response.status == 1) {

                    // The cached profile is replaced on every successful page, not only the first.
                    postCache.deleteProfile();
                    postCache.insertProfile(postDetailsEnvelope.response.starDetails);

                    // A successful refresh starts over: page 0, empty list, and a cleared
                    // timestamp that the batch below immediately sets again.
                    if (isRefreshing) {
                        isRefreshing = false;
                        pageNumber = 0;
                        posts.clear();
                        lastTimestamp = "";
                    }

                    // Resetting here brings the load-more row back after an earlier end-of-feed
                    // reply, so scrolling can ask again.
                    noMorePosts = false;
                    // The next page is keyed on the createdOn of the last post in this batch. An
                    // empty data list keeps the timestamp.
                    if (postDetailsEnvelope.response.data.size() > 0) {
                        lastTimestamp = postDetailsEnvelope.response.data.get(postDetailsEnvelope.response.data.size() - 1).createdOn;
                    }

                    posts.addAll(postDetailsEnvelope.response.data);

                    updateEmptyState();

                    // The first successful reply creates the adapter with this reply's profile for
                    // the header. The constructor attaches the scroll listener, and later replies
                    // only notify it.
                    if (adapter == null) {
                        adapter = new PostAdapter(posts, postDetailsEnvelope.response.starDetails);
                        postsRecyclerView.setAdapter(adapter);
                        adapter.isLoadingMore = false;
                        // Offline, it only flags isOffline and redraws so the load-more row
                        // disappears. Online, it advances pageNumber and requests the next page
                        // without a dialog and without refresh. isLoadingMore stays true until a
                        // feed reply or onError clears it.
                        adapter.setLoadMoreListener(new BaseActivity.Callback() {
                            @Override
                            public void onDone() {

                                if (!AppUtils.isNetworkAvailable(getActivity().getApplicationContext())) {

                                    isOffline = true;

                                    adapter.notifyDataSetChanged();
                                } else {

                                    isOffline = false;

                                    adapter.notifyDataSetChanged();

                                    pageNumber++;

                                    loadPosts(pageNumber, false, false);
                                }
                            }
                        });
                        // The cached wall is overwritten with this first batch, so offline
                        // start-up shows these posts.
                        postCache.deletePostWall();
                        postCache.insertPostWall(postDetailsEnvelope);
                    } else {
                        adapter.notifyDataSetChanged();
                        adapter.isLoadingMore = false;
                        // Only page-0 replies overwrite the cache, including the reply to a
                        // refresh, so the cache always holds the newest first page rather than a
                        // later one.
                        if (pageNumber == 0) {
                            postCache.deletePostWall();
                            postCache.insertPostWall(postDetailsEnvelope);
                        }
                    }

                } else if (postDetailsEnvelope.response.status == -10 || postDetailsEnvelope.response.status == -11 || postDetailsEnvelope.response.status == -12) {
                    AppUtils.showLogoutDialog(getActivity(), postDetailsEnvelope.response.message);
                } else if (postDetailsEnvelope.response.status == -1) {
                    // Status -1 leaves posts untouched. On the first page it only refreshes the
                    // empty-state view, so an empty feed shows the no-post text.
                    if (pageNumber == 0) {
                        updateEmptyState();
                    }
                    // getItemCount() is never below 1 (the header row), so this test holds whenever an
                    // adapter exists.
                    if (adapter != null && adapter.getItemCount() > 0) {
                        noMorePosts = true;
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Any other status is treated like the end of the feed: the load-more row is
                    // hidden until a later successful reply resets noMorePosts.
                    if (adapter != null && adapter.getItemCount() > 0) {
                        noMorePosts = true;
                        adapter.notifyDataSetChanged();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (requestCode == likeRequestCode) {

            // Only a reply whose "status" is -1 changes anything; other statuses keep the like
            // state already applied in toggleLike.
            try {
                JSONObject jsonObject = new JSONObject(response);
                JSONObject responseObj = jsonObject.optJSONObject("response");
                if (responseObj.has("status")) {
                    if (responseObj.optInt("status") == -1) {
                        int isPostLiked = responseObj.optInt("isPostLiked");
                        Logger.logError("SOCIAL_WALL_REQUEST_LIKE", "-1:" + isPostLiked);
                        // The server's isPostLiked is applied to the value already shown. Value 1
                        // marks the post liked and adds one; anything else marks it unliked and
                        // subtracts one.
                        if (isPostLiked == 1) {
                            updateLikeCount(true);
                        } else {
                            updateLikeCount(false);
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Shows the banner with a slide-in animation, or clears the animation and hides it. Before
     * onCreateView the views are null; the resulting exception is caught and only printed.
     */
    public void showNewPostNotification(boolean show) {
        try {
            if (show) {
                newPostNotification.setVisibility(View.VISIBLE);

                cardView.setVisibility(View.VISIBLE);
                Animation slide = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_top_new_post);
                cardView.startAnimation(slide);

            } else {
                cardView.clearAnimation();
                cardView.setVisibility(View.GONE);
                newPostNotification.setVisibility(View.GONE);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tapping the banner scrolls to the top, then reloads page 0 with a dialog and refresh set.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.txtNewPostNotification:
                layoutManager.scrollToPositionWithOffset(0, 0);

                // Posting to the RecyclerView's queue defers the reload and hiding the banner
                // until after the scroll request has been handed to the layout manager.
                postsRecyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        loadPosts(0, true, true);
                        showNewPostNotification(false);
                    }
                });

                break;
        }
    }

    /**
     * The adapter field survives view destruction, so when the view is rebuilt the existing
     * adapter and its posts are reattached instead of reloaded. A new scroll listener is added to
     * the new RecyclerView each time.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent; the layout's root layout params are therefore not resolved
        // against the container.
        final View rootView = inflater.inflate(R.layout.fragment_socialwall, null);

        app = (SKApp) getActivity().getApplicationContext();

        postCache = app.getDatabase();

        noPostText = (TextView) rootView.findViewById(R.id.no_post);
        noPostText.setTypeface(app.fontRegular);

        // Pixel size of the default display, sent with each feed request.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;

        activity = (SocialWallActivity) getActivity();

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.social_wall_srl);

        cardView = (CardView) rootView.findViewById(R.id.cardView);

        newPostNotification = (TextView) rootView.findViewById(R.id.txtNewPostNotification);

        newPostNotification.setTypeface(app.fontRegular);

        newPostNotification.setOnClickListener(this);

        // Captures "now" once per view creation; rows bound before any formatTimeAgo call measure
        // post age against this value.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        currentTime = dateFormat.format(date);

        postsRecyclerView = (RecyclerView) rootView.findViewById(R.id.socialWall_rv_post);
        postsRecyclerView.setHasFixedSize(true);
        layoutManager = new MyLinearLayoutManager(getActivity()) {
        };
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        postsRecyclerView.setLayoutManager(layoutManager);

        // Pull-to-refresh checks the network first because loadPosts gives no callback when
        // offline and the spinner would otherwise keep turning.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!AppUtils.isNetworkAvailable(getActivity().getApplicationContext())) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.msg_internet_not_available), Toast.LENGTH_SHORT).show();
                    swipeRefreshLayout.setRefreshing(false);
                } else {
                    showNewPostNotification(false);
                    loadPosts(0, false, true);
                }
            }
        });

        // Online with a kept adapter, only the listeners are rebuilt and no request is made.
        // getItemCount is at least 1 once an adapter exists, so this branch runs whenever one
        // does.
        if (AppUtils.isNetworkAvailable(getActivity().getApplicationContext())) {
            if (adapter != null && adapter.getItemCount() > 0) {
                postsRecyclerView.setAdapter(adapter);
                adapter.attachScrollListener();
                adapter.setLoadMoreListener(new BaseActivity.Callback() {
                    @Override
                    public void onDone() {

                        if (!AppUtils.isNetworkAvailable(getActivity().getApplicationContext())) {

                            isOffline = true;

                            adapter.notifyDataSetChanged();
                        } else {

                            isOffline = false;

                            adapter.notifyDataSetChanged();

                            pageNumber++;

                            loadPosts(pageNumber, false, false);
                        }
                    }
                });
            } else {
                // With no adapter yet, this is the first load; pageNumber is still 0 for a new
                // fragment instance.
                loadPosts(pageNumber, true, false);
            }
        } else {

            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Offline, a new list is filled from the cached first page and the adapter uses the
                // cached profile. An existing adapter keeps its posts and paging, as online.
                if (adapter == null) {
                    posts.clear();
                    posts.addAll(postCache.getPostWalls());
                }

                updateEmptyState();

                // With no cached posts and no network there is nothing to show, so only the
                // offline toast appears and no adapter is created.
                if (posts.size() == 0) {
                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.msg_internet_not_available), Toast.LENGTH_SHORT).show();
                } else {
                    // A kept adapter is reattached as is; only a missing one is built from the
                    // cache. Its load-more callback behaves like the one created online.
                    if (adapter != null && adapter.getItemCount() > 0) {
                        postsRecyclerView.setAdapter(adapter);
                        adapter.attachScrollListener();
                    } else if (adapter == null) {
                        adapter = new PostAdapter(posts, postCache.getProfile());
                        postsRecyclerView.setAdapter(adapter);
                        adapter.isLoadingMore = false;
                        adapter.setLoadMoreListener(new BaseActivity.Callback() {
                            @Override
                            public void onDone() {

                                if (!AppUtils.isNetworkAvailable(getActivity().getApplicationContext())) {

                                    isOffline = true;

                                    adapter.notifyDataSetChanged();
                                } else {

                                    isOffline = false;

                                    adapter.notifyDataSetChanged();

                                    pageNumber++;

                                    loadPosts(pageNumber, false, false);
                                }
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return rootView;
    }

    /**
     * Row 0 is the profile header, rows 1 to n are posts[row - 1], and row n + 1 is the load-more
     * row when present. It reads and writes the fragment's isOffline and reads noMorePosts
     * directly.
     */
    class PostAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * View types: 0 is the header, this value (1) is a post and this value + 1 (2) is the
         * load-more row.
         */
        private final int postViewType = 1;
        private ArrayList<PostDetailsItem> posts;
        /**
         * Both values are refreshed on each scroll event and compared to detect that the last row
         * is on screen.
         */
        private int totalItemCount;
        private int lastVisiblePosition;
        /**
         * Guard so that reaching the end sends one load-more request; the fragment clears it in
         * onResponse or onError.
         */
        private boolean isLoadingMore;
        private BaseActivity.Callback loadMoreListener;
        private PostUser headerData;
        /**
         * Limits the offline toast to one per stretch of offline scrolling; it goes back to 0 once
         * a load-more is sent online.
         */
        private int offlineToastCount = 0;

        /**
         * Keeps the caller's list reference rather than a copy, and starts listening for scrolls
         * at once.
         */
        public PostAdapter(ArrayList<PostDetailsItem> posts, PostUser headerData) {

            this.posts = posts;
            this.headerData = headerData;
            attachScrollListener();
        }

        /**
         * Shortens a count using thousands, millions, billions and trillions. The exponent from
         * log10, rounded down to a multiple of 3, picks the divisor and the letter. Example: 1234
         * gives exponent 3, so 1.234 becomes "1.2" plus 'k' = "1.2k".
         */
        private String formatCount(double count) {

            String suffix = "";

            if (count <= 0) {
                suffix = "0";
            } else {
                // Index 0 is a space, so counts below 1000 get a trailing space; e.g. 999 gives
                // "999 ". Counts of 10^15 or more would index past 't'.
                String initial = " kmbt";
                DecimalFormat format = new DecimalFormat("#,###.#");
                int value = (int) StrictMath.log10(count);
                suffix = format.format(count / Math.pow(10, (value / 3) * 3)) + initial.charAt(value / 3);
                // Results longer than four characters lose their decimals: 12345 gives "12.3k",
                // which becomes "12k". Zero or negative counts return "0".
                if (suffix.length() > 4)
                    suffix = suffix.replaceAll("\\.[0-9]+", "");
            }
            return suffix;
        }

        /**
         * Loads the URL into the view with Picasso, showing the given placeholder until the image
         * arrives.
         */
        private void loadImage(final String imageUrl, final ImageView imageView, final int placeHolder) {
            Picasso.with(getActivity())
                    .load(imageUrl)
                    .placeholder(placeHolder)
                    .into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError() {
                            // A failed download keeps the placeholder; it is not repeated
                        }
                    });
        }

        /**
         * Example with 10 posts: 12 rows while online with more to come (header, posts,
         * load-more), and 11 when offline or at the end. An empty list gives 1 or 2.
         */
        @Override
        public int getItemCount() {
            return (isOffline) ? posts.size() + 1 : (!noMorePosts) ? posts.size() + 2 : posts.size() + 1;
        }

        // Position 0 is the header; a load-more row follows the posts while more may come
        @Override
        public int getItemViewType(int position) {

            // Offline with noMorePosts false, getItemCount() stops at posts.size() + 1, so the load-more
            // position is never asked for.
            return (position == 0) ? 0 : (!noMorePosts) ? (position == posts.size() + 1) ? postViewType + 1 : postViewType : postViewType;
        }

        /**
         * The load-more row's visibility is first set from the network state here, then overridden
         * from noMorePosts each time it is bound.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

            RecyclerView.ViewHolder viewHolder;

            if (viewType == 0) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_socialwall_post_header, viewGroup, false);
                viewHolder = new HeaderViewHolder(view);
            } else if (viewType == postViewType + 1) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_load_more, viewGroup, false);
                viewHolder = new LoadMoreViewHolder(view);
                if (!AppUtils.isNetworkAvailable(getActivity().getApplicationContext())) {
                    ((LoadMoreViewHolder) viewHolder).loadMoreLayout.setVisibility(View.GONE);
                } else {
                    ((LoadMoreViewHolder) viewHolder).loadMoreLayout.setVisibility(View.VISIBLE);
                }
            } else {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_socialwall_post, viewGroup, false);
                viewHolder = new PostViewHolder(view);
            }

            return viewHolder;
        }

        /**
         * Picks the largest non-zero unit: weeks from 7 days up, else days, hours, minutes, then
         * seconds. Examples: 20 days gives "2w", 3 days 5 hours gives "3d", 90 minutes gives "1h".
         */
        public String formatTimeAgo(Date startDate, Date endDate) {
            String result = "";

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date = new Date();
            // Side effect: currentTime moves to the present, so the next bound row measures
            // against a fresher time than this call's endDate.
            currentTime = dateFormat.format(date);

            // Hours and minutes are remainders within the day and hour, so only the largest unit
            // is ever shown.
            long diff = endDate.getTime() - startDate.getTime();
            long diffSeconds = diff / 1000;
            long diffMinutes = diff / (60 * 1000) % 60;
            long diffHours = diff / (60 * 60 * 1000) % 24;
            long diffDays = diff / (60 * 60 * 1000 * 24);

            // Only seconds are clamped. A start after the end, e.g. 90 minutes ahead, gives
            // negative hours and minutes that fail the > 0 tests, so the result is "0s".
            if (diffSeconds < 0) diffSeconds = 0;

            long weeks = 0;
            if (diffDays >= 7) {
                weeks = diffDays / 7;

                result = weeks + "w";

            } else {
                if (diffDays > 0) {
                    result = diffDays + "d";
                } else if (diffHours > 0) {
                    result = diffHours + "h";
                } else if (diffMinutes > 0) {
                    result = diffMinutes + "m";
                } else {
                    result = diffSeconds + "s";

                }
            }
            return result;
        }

        /**
         * Returning false from both callbacks leaves result handling to Glide's normal target
         * behaviour; load exceptions are only printed.
         */
        RequestListener<String, com.bumptech.glide.load.resource.drawable.GlideDrawable> imageLoadListener = new RequestListener<String, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
            @Override
            public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, String model, com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {

                return false;
            }

            @Override
            public boolean onException(Exception e, String model, com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource) {
                if (e != null) {
                    e.printStackTrace();
                }
                return false;
            }

        };

        /**
         * Post rows read posts[position - 1] because the header takes position 0; load-more and
         * header rows are matched by holder type.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {

            if (viewHolder instanceof PostViewHolder) {

                final PostViewHolder holder = (PostViewHolder) viewHolder;
                // The post text is Java-unescaped, then rendered as HTML; an empty result hides
                // the text view.
                final String textContent = org.apache.commons.lang3.StringEscapeUtils.unescapeJava(posts.get(position - 1).postData);

                if (textContent != null && textContent.length() > 0) {
                    holder.contentText.setVisibility(View.VISIBLE);
                    holder.contentText.setText(Html.fromHtml(textContent));
                } else {
                    holder.contentText.setVisibility(View.GONE);
                }

                // Every post shows the header profile's name and circular avatar, not per-post
                // author data.
                holder.userName.setText(headerData.firstName + " " + headerData.lastName);
                Glide
                        .with(getActivity())
                        .load(headerData.profileImage.imageUrl)
                        .placeholder(R.drawable.default_user).transform(new CircleTransformation(getActivity())).into(holder.profileImage);

                // Both the post's createdOn and currentTime must match this pattern; a parse
                // failure is printed and the time text is not set.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date date1;
                Date date2;
                try {
                    date1 = dateFormat.parse(posts.get(position - 1).createdOn);
                    date2 = dateFormat.parse(currentTime);

                    holder.timeText.setText(formatTimeAgo(date1, date2));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                final ImageView imageView1 = (ImageView) holder.threeImagesLayout.findViewById(R.id.socialWall_post_iv_image1);
                final ImageView imageView2 = (ImageView) holder.threeImagesLayout.findViewById(R.id.socialWall_post_iv_image2);
                final ImageView imageView3 = (ImageView) holder.threeImagesLayout.findViewById(R.id.socialWall_post_iv_image3);
                final RelativeLayout imageView1_bg = (RelativeLayout) holder.threeImagesLayout.findViewById(R.id.socialWall_post_iv_image_bg);
                final ImageView imageView1_video = (ImageView) holder.threeImagesLayout.findViewById(R.id.socialWall_post_iv_image1_play_video);
                final RelativeLayout imageView3_bg = (RelativeLayout) holder.threeImagesLayout.findViewById(R.id.socialWall_post_rl_image3);
                final TextView txtMore = (TextView) holder.threeImagesLayout.findViewById(R.id.socialWall_post_tv_more);

                // The stored count string is parsed to an int and shortened with formatCount.
                holder.likeCountText.setText(formatCount(Integer.parseInt(posts.get(position - 1).getLikesCount())));

                // Only flag 1 shows the liked icon; -1, 0 and other values show the unliked one.
                if (posts.get(position - 1).getPostLiked() == 1) {
                    holder.likeIcon.setImageDrawable(
                            android.support.v4.content.ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.like_icon));
                } else {
                    holder.likeIcon.setImageDrawable(
                            android.support.v4.content.ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.unlike_icon));
                }

                // Holders are recycled, so every media view is hidden and share is shown again
                // before the branches below turn on what this post needs.
                imageView1.setVisibility(View.GONE);
                imageView2.setVisibility(View.GONE);
                imageView3.setVisibility(View.GONE);
                imageView3_bg.setVisibility(View.GONE);
                txtMore.setVisibility(View.GONE);
                imageView1_video.setVisibility(View.GONE);
                imageView1_bg.setVisibility(View.GONE);
                holder.shareButton.setVisibility(View.VISIBLE);

                String postType = posts.get(position - 1).postType;

                // Types "2" and "4" use the photo list and need at least one photo; type "3" uses
                // the video thumbnail. A photo type with an empty list shows no media.
                if ((postType.equalsIgnoreCase("2") || postType.equalsIgnoreCase("4")) && (posts.get(position - 1).photo != null && posts.get(position - 1).photo.size() > 0)) {

                    // Three or more photos fill all three slots and the share button becomes
                    // INVISIBLE, keeping its space.
                    if (posts.get(position - 1).photo.size() >= 3) {
                        imageView1.setVisibility(View.VISIBLE);
                        imageView2.setVisibility(View.VISIBLE);
                        imageView3.setVisibility(View.VISIBLE);
                        imageView3_bg.setVisibility(View.VISIBLE);
                        holder.shareButton.setVisibility(View.INVISIBLE);

                        // Photos beyond three are counted on the last slot; e.g. 5 photos shows
                        // "+2".
                        if (posts.get(position - 1).photo.size() > 3) {
                            txtMore.setVisibility(View.VISIBLE);
                            txtMore.setText("+" + (posts.get(position - 1).photo.size() - 3));
                        }

                        loadImage(posts.get(position - 1).photo.get(0).imageUrl, imageView1, R.drawable.default_img);
                        loadImage(posts.get(position - 1).photo.get(1).imageUrl, imageView2, R.drawable.default_photo);
                        loadImage(posts.get(position - 1).photo.get(2).imageUrl, imageView3, R.drawable.default_photo);
                    } else if (posts.get(position - 1).photo.size() == 2) {
                        // Two photos use slots 2 and 3 and leave slot 1 hidden; the click handler
                        // maps these slots back to photos 0 and 1.
                        imageView3_bg.setVisibility(View.VISIBLE);
                        imageView2.setVisibility(View.VISIBLE);
                        imageView3.setVisibility(View.VISIBLE);
                        holder.shareButton.setVisibility(View.INVISIBLE);

                        loadImage(posts.get(position - 1).photo.get(0).imageUrl, imageView2, R.drawable.default_photo);
                        loadImage(posts.get(position - 1).photo.get(1).imageUrl, imageView3, R.drawable.default_photo);
                    } else if (posts.get(position - 1).photo.size() == 1) {
                        // A single photo uses slot 1 with the large placeholder, and share stays
                        // visible.
                        imageView1.setVisibility(View.VISIBLE);

                        loadImage(posts.get(position - 1).photo.get(0).imageUrl, imageView1, R.drawable.default_photo_large);
                    }
                } else if (postType.equalsIgnoreCase("3")) {
                    // Video posts show the thumbnail in slot 1 with the play icon and its
                    // background layout.
                    imageView1.setVisibility(View.VISIBLE);
                    imageView1_video.setVisibility(View.VISIBLE);
                    imageView1_bg.setVisibility(View.VISIBLE);

                    loadImage(posts.get(position - 1).video.videoThumbUrl, imageView1, R.drawable.default_photo_large);
                }

                // The divider appears only on posts that show no media.
                if (imageView1.getVisibility() == View.VISIBLE || imageView2.getVisibility() == View.VISIBLE
                        || imageView3.getVisibility() == View.VISIBLE || imageView3_bg.getVisibility() == View.VISIBLE) {
                    holder.dividerView.setVisibility(View.GONE);
                } else {
                    holder.dividerView.setVisibility(View.VISIBLE);
                }

            } else if (viewHolder instanceof LoadMoreViewHolder) {
                // Hides the loading indicator once the server reports no more posts; otherwise it
                // stays visible while the next page loads.
                if (noMorePosts) {
                    ((LoadMoreViewHolder) viewHolder).loadMoreLayout.setVisibility(View.GONE);
                } else {
                    ((LoadMoreViewHolder) viewHolder).loadMoreLayout.setVisibility(View.VISIBLE);
                }
            } else if (viewHolder instanceof HeaderViewHolder) {

                ((HeaderViewHolder) viewHolder).coverImage.setCropYCenterOffsetPct(0.15f);

                // Both typefaces are created from assets on every header bind.
                Typeface titleFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/GoboldThin.ttf");
                Typeface subtitleFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/ProximaNova-Light.ttf");

                ((HeaderViewHolder) viewHolder).titleText.setTypeface(titleFont);
                ((HeaderViewHolder) viewHolder).subtitleText.setTypeface(subtitleFont);
            }
        }

        /**
         * Replaced whenever the fragment rebuilds its view, so the latest callback is the one the
         * scroll listener calls.
         */
        public void setLoadMoreListener(BaseActivity.Callback listener) {
            loadMoreListener = listener;
        }

        /**
         * Adds another listener to the fragment's current RecyclerView each call; nothing here
         * removes earlier ones.
         */
        public void attachScrollListener() {
            final LinearLayoutManager layoutManager = (LinearLayoutManager) postsRecyclerView.getLayoutManager();
            postsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Load-more fires when the last visible row is the final row. Example: 12 rows
                    // with position 11 visible gives 12 <= 12.
                    totalItemCount = layoutManager.getItemCount();
                    lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

                    if (AppUtils.isNetworkAvailable(getActivity().getApplicationContext())) {

                        isOffline = false;

                    } else {

                        isOffline = true;
                    }

                    // Online, the first scroll to the end sets isLoadingMore before calling back,
                    // so further scroll events do not repeat the request until it is cleared.
                    if (!isOffline && !isLoadingMore && totalItemCount <= lastVisiblePosition + 1) {
                        isLoadingMore = true;
                        if (loadMoreListener != null) {
                            loadMoreListener.onDone();
                            offlineToastCount = 0;
                        }
                    } else if (isOffline && !isLoadingMore && totalItemCount <= lastVisiblePosition + 1 && offlineToastCount == 0) {
                        // Offline at the end, the toast appears only while offlineToastCount is 0,
                        // so repeated scrolling shows it once.
                        offlineToastCount++;
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.msg_internet_not_available), Toast.LENGTH_SHORT).show();

                    }
                }
            });
        }

        /**
         * Handles taps on the like icon, the share button and the media views of one post row;
         * each maps the adapter position back to posts[position - 1].
         */
        class PostViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView contentText;
            TextView userName;
            TextView timeText;
            ImageView profileImage;
            RelativeLayout threeImagesLayout;
            ImageView image1, image2;
            RelativeLayout image3Layout;
            ImageView playVideoIcon;
            TextView shareButton;
            TextView likeCountText;
            ImageView likeIcon;
            View dividerView;

            public PostViewHolder(View view) {
                super(view);
                contentText = (TextView) view.findViewById(R.id.socialWall_post_tv_content);
                userName = (TextView) view.findViewById(R.id.socialWall_post_salman_name);
                profileImage = (ImageView) view.findViewById(R.id.social_post_iv_smallProfile);
                timeText = (TextView) view.findViewById(R.id.socialWall_post_tv_time);
                threeImagesLayout = (RelativeLayout) view.findViewById(R.id.socialWall_post_rl_three_images);
                image1 = (ImageView) view.findViewById(R.id.socialWall_post_iv_image1);
                image2 = (ImageView) view.findViewById(R.id.socialWall_post_iv_image2);
                image3Layout = (RelativeLayout) view.findViewById(R.id.socialWall_post_rl_image3);
                playVideoIcon = (ImageView) view.findViewById(R.id.socialWall_post_iv_image1_play_video);
                shareButton = (TextView) view.findViewById(R.id.social_post_tv_share);
                likeCountText = (TextView) view.findViewById(R.id.social_post_tv_like);
                likeIcon = (ImageView) view.findViewById(R.id.social_post_iv_like);
                dividerView = view.findViewById(R.id.dividerPostWall);
                image1.setOnClickListener(this);
                image2.setOnClickListener(this);
                image3Layout.setOnClickListener(this);
                playVideoIcon.setOnClickListener(this);
                shareButton.setOnClickListener(this);
                likeIcon.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {

                // Passes the post's current flag to toggleLike, which decides like versus unlike
                // from it.
                if (v.getId() == R.id.social_post_iv_like) {
                    int position = getAdapterPosition();
                    Logger.logError("Like", "postId:" + posts.get(position - 1).postId);
                    toggleLike(posts.get(position - 1).postId, posts.get(position - 1).postLiked);
                } else if (v.getId() == R.id.social_post_tv_share) {
                    app.trackEvent(getString(R.string.categoryGA), getString(R.string.eventSharePost), getString(R.string.labelSharePost));
                    int position = getAdapterPosition();
                    String url = posts.get(position - 1).shareUrl;
                    sharePost(url);
                } else {
                    // Any other registered view opens media: a video screen for type "3", or the
                    // photo detail screen for types "2" and "4".
                    int position = getAdapterPosition();

                    // Video opens only when the post has a non-empty video URL; the thumbnail URL
                    // goes along in the intent.
                    if (posts.get(position - 1).postType.equalsIgnoreCase("3")) {

                        String url = posts.get(position - 1).video.videoUrl;

                        if (url != null && url.length() > 0) {
                            app.trackEvent(getString(R.string.categoryGA), getString(R.string.eventShowPostVideoFullScreen), getString(R.string.labelShowPostVideoFullScreen));

                            Intent intent = new Intent(getActivity(), SocialPostVideoActivity.class);
                            intent.putExtra(getString(R.string.comeFrom), getString(R.string.screenSocialwall));
                            intent.putExtra(getString(R.string.intent_extra_video), url);
                            intent.putExtra(getString(R.string.intent_extra_video_thumb), posts.get(position - 1).video.videoThumbUrl);
                            startActivity(intent);
                        }
                    } else if (posts.get(position - 1).postType.equalsIgnoreCase("2") || posts.get(position - 1).postType.equalsIgnoreCase("4")) {

                        app.trackEvent(getString(R.string.categoryGA), getString(R.string.eventShowPostPhotoFullScreen), getString(R.string.labelShowPostPhotoFullScreen));

                        ArrayList<ItemPhoto> data = posts.get(position - 1).photo;

                        int selectedImagePosition = 0;

                        // Matches the bind layout. With 2 photos slot 2 is photo 0 and slot 3 is
                        // photo 1; otherwise slots map to 0, 1 and 2. Example: 4 photos, tapping
                        // slot 3 opens index 2. Other views, such as the play icon, start at 0.
                        if (v.getId() == R.id.socialWall_post_iv_image1) {
                            selectedImagePosition = 0;
                        } else if (v.getId() == R.id.socialWall_post_iv_image2) {
                            selectedImagePosition = (data.size() == 2) ? 0 : 1;
                        } else if (v.getId() == R.id.socialWall_post_rl_image3) {
                            selectedImagePosition = (data.size() == 2) ? 1 : 2;
                        }

                        Intent intent = new Intent(getActivity(), SocialWallDetailActivity.class);
                        Gson gson = new Gson();
                        // The full photo list is passed as JSON along with the starting index.
                        intent.putExtra(getString(R.string.intent_extra_photos), gson.toJson(data));
                        intent.putExtra(getString(R.string.intent_extra_image_position), selectedImagePosition);
                        startActivity(intent);
                    }
                }
            }
        }

        /**
         * Builds the Posts, Photo and Video tabs into the fragment's tabLayout field each time a
         * header holder is created, so onResume works on the latest header.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView titleText;
            TextView subtitleText;
            PercentageCropImageView coverImage;

            public HeaderViewHolder(View view) {
                super(view);
                tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
                tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.post_txt)));
                tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.photo_txt)));
                tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.video_txt)));
                tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

                // Select the first tab by default
                tabLayout.getTabAt(0).select();
                // The first tab is selected before this listener is attached, so the initial
                // selection opens nothing. Selecting tab 0 later also does nothing.
                tabLayout.setOnTabSelectedListener(
                        new TabLayout.OnTabSelectedListener() {
                            @Override
                            public void onTabSelected(TabLayout.Tab tab) {
                                int position = tab.getPosition();

                                if (position == 1) {
                                    app.trackEvent(getString(R.string.categoryGA), getString(R.string.eventPhotoTab), getString(R.string.labelPhotoTab));

                                    // After a 200 ms delay the photo or video screen opens without
                                    // a transition animation.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent intent = new Intent(getActivity(), SocialWallPhotoActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            startActivity(intent);
                                        }
                                    }, 200);

                                } else if (position == 2) {
                                    app.trackEvent(getString(R.string.categoryGA), getString(R.string.eventVideoTab), getString(R.string.labelVideoTab));

                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent intent = new Intent(getActivity(), SocialWallVideoActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            startActivity(intent);
                                        }
                                    }, 200);
                                }
                            }

                            @Override
                            public void onTabUnselected(TabLayout.Tab tab) {
                            }

                            @Override
                            public void onTabReselected(TabLayout.Tab tab) {
                            }
                        }
                );

                coverImage = (PercentageCropImageView) view.findViewById(R.id.fanWall_main_sk_image_iv);
                titleText = (TextView) view.findViewById(R.id.salman_tv);
                subtitleText = (TextView) view.findViewById(R.id.salmankhan_char);
            }

            @Override
            public void onClick(View v) {
            }
        }

        /**
         * Wraps the loading indicator of the load-more row; the adapter toggles its visibility on
         * create and on bind.
         */
        class LoadMoreViewHolder extends RecyclerView.ViewHolder {
            LinearLayout loadMoreLayout;

            public LoadMoreViewHolder(View view) {
                super(view);
                loadMoreLayout = (LinearLayout) view.findViewById(R.id.load_more_rl);
            }
        }
    }

    /**
     * Dismisses any progress dialog still open. The adapter and posts list are kept for when the
     * view is rebuilt.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reselects the Posts tab when returning. That selection goes through the listener with
     * position 0, so nothing is launched, and the photo or video tab is ready to open again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (tabLayout != null) {
            tabLayout.getTabAt(0).select();
        }
    }
}
