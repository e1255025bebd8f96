/*
 * Shows social wall videos as a three-column grid of thumbnails and opens a tapped one in
 * SocialPostVideoActivity. onCreate either sends the first "getPostVideos" request or, offline,
 * fills the grid from the local database. onResponse parses each reply, appends its videos to the
 * shared list and builds the adapter on the first success. The adapter's scroll listener fires a
 * load-more callback that pre-increments pageIndex, and onError takes that step back. A pull to
 * refresh reloads page 0. The pageIndex, timestamp, isRefreshing and offline fields tie these
 * paths together, and the first page is written back to the cache each time it arrives.
 */
package com.lanvilix.beingintouch.socialWall;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;
import com.google.gson.Gson;
import com.lanvilix.beingintouch.BaseActivity;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.SKApp;
import com.lanvilix.beingintouch.database.DatabaseHelper;
import com.lanvilix.beingintouch.model.PostsEnvelope;
import com.lanvilix.beingintouch.model.PostsEnvelope.PostsResponse.Post.PostVideo;
import com.lanvilix.beingintouch.utils.ApiClient;
import com.lanvilix.beingintouch.utils.ApiCodeResponseListener;
import com.lanvilix.beingintouch.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class SocialWallVideoActivity extends BaseActivity implements View.OnClickListener, ApiCodeResponseListener {

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private Dialog progressDialog;
    private VideoAdapter videoAdapter;

    /**
     * The same list object is handed to VideoAdapter, so clearing or appending here changes what
     * the grid shows once the adapter is notified.
     */
    private ArrayList<PostVideo> videos;
    private DatabaseHelper cache;

    private LinearLayout loadMoreLayout;
    private TextView noPhotosText;

    private final int firstPage = 1;
    private int screenWidth;
    /**
     * Holds the createdOn of the last post in the latest non-empty page, and is sent with every
     * request after page 0.
     */
    private String timestamp = "";
    /**
     * Paging starts at 0 even though firstPage is 1. A refresh's reply sets pageIndex to
     * firstPage - 1 and load-more pre-increments it, so requests carry page_no 0, 1, 2 and so on.
     */
    private int pageIndex = 0;
    /**
     * Set only when a refresh request actually went out. It tells onResponse to replace the list
     * instead of appending, tells onError not to roll pageIndex back, and makes the load-more
     * callback do nothing.
     */
    private boolean isRefreshing = false;
    /**
     * Written by the scroll listener and the load-more callback; the scroll listener recomputes it
     * from the network state before each check.
     */
    private boolean offline = false;

    public SocialWallVideoActivity() {
        videos = new ArrayList<>();
    }

    /**
     * Sends page pageIndex at the current screen width. When there is no network it only shows a
     * toast, and neither onResponse nor onError follows.
     */
    private void loadPage(int pageIndex) {
        HashMap<String, String> values = new HashMap<>();
        values.put("page_no", "" + pageIndex);
        values.put("width", "" + screenWidth);
        // Page 0, the first load or a refresh, is the newest page.
        values.put("timestamp", pageIndex == 0 ? "" : timestamp);
        if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_internet_not_available),
                            Toast.LENGTH_SHORT).show();
        } else {
            // Request code 1 is the only code onResponse acts on.
            ApiClient.create().postWithCode(this, "getPostVideos", values, 1);
        }
    }

    /**
     * Shows the grid when at least one video is held and the "no videos" text otherwise, including
     * when the list is null.
     */
    private void refreshEmptyState() {
        if (videos != null && videos.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            noPhotosText.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            noPhotosText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the loading dialog and the load-more footer. A failed load-more gives its page back
     * and a failed refresh keeps the list, so the next scroll to the end asks again.
     */
    @Override
    public void onError(VolleyError error) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // An adapter exists only after a first success or a cache load, so this undoes the
        // load-more increment. A failed first load leaves pageIndex at 0.
        if (videoAdapter != null && !isRefreshing) {
            pageIndex--;
        }
        isRefreshing = false;
        loadMoreLayout.setVisibility(View.GONE);
        if (videoAdapter != null) {
            // Clears the flag the scroll listener checks, so reaching the end of the list can
            // request again.
            videoAdapter.isLoading = false;
        }
    }

    @Override
    public void onResponse(String response, int code) {
        if (code == 1) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            loadMoreLayout.setVisibility(View.GONE);
            try {
                // Any parse failure or missing field throws here and is printed at the catch
                // below, and the rest of the reply handling is skipped.
                PostsEnvelope envelope = new Gson().fromJson(response, PostsEnvelope.class);
                // Status 1 carries posts: each post contributes its video object to the list.
                if (envelope.response.status == 1) {
                    if (isRefreshing) {
                        videos.clear();
                        pageIndex = firstPage - 1;
                        isRefreshing = false;
                    }
                    // An empty data list keeps the timestamp.
                    if (envelope.response.data.size() > 0) {
                        // Example: a page of three posts stores the third post's createdOn. The
                        // next load-more then sends page_no 1 with that value.
                        timestamp = envelope.response.data.get(envelope.response.data.size() - 1).createdOn;
                    }
                    for (int i = 0; i < envelope.response.data.size(); i++) {
                        videos.add(envelope.response.data.get(i).video);
                    }

                    refreshEmptyState();

                    // The first successful reply builds the adapter, which also attaches the
                    // scroll listener to the RecyclerView.
                    if (videoAdapter == null) {
                        videoAdapter = new VideoAdapter(videos);
                        recyclerView.setAdapter(videoAdapter);
                        videoAdapter.isLoading = false;
                        videoAdapter.setLoadMoreListener(new Callback() {
                            @Override
                            public void onDone() {
                                if (!isRefreshing) {
                                    if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                                        offline = true;
                                        loadMoreLayout.setVisibility(View.GONE);
                                        Toast.makeText(getApplicationContext(),
                                                        getResources().getString(R.string.msg_internet_not_available),
                                                        Toast.LENGTH_SHORT).show();
                                    } else {
                                        offline = false;
                                        // Pre-increment: from pageIndex 0 this requests page 1 and
                                        // leaves pageIndex at 1 for onError to roll back.
                                        loadPage(++pageIndex);
                                        loadMoreLayout.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        });
                        // Only the first page's envelope is kept in the cache, replacing whatever
                        // was stored before.
                        cache.deleteWallVideos();
                        cache.insertWallVideos(envelope);
                    } else {
                        isRefreshing = false;
                        videoAdapter.notifyDataSetChanged();
                        videoAdapter.isLoading = false;
                        // pageIndex is 0 here after a refresh or a first-page reply, so only that
                        // page refreshes the cache.
                        if (pageIndex == 0) {
                            cache.deleteWallVideos();
                            cache.insertWallVideos(envelope);
                        }
                    }
                } else if (envelope.response.status == -10 || envelope.response.status == -11
                                || envelope.response.status == -12) {
                    // These three statuses show the logout dialog with the server's message; the
                    // list is left as it was.
                    AppUtils.showLogoutDialog(this, envelope.response.message);
                } else if (envelope.response.status == -1) {
                    // The -1 branch does not reset isLoading. After a load-more that gets this
                    // reply, scrolling no longer starts new requests.
                    isRefreshing = false;
                    if (pageIndex == 0) {
                        refreshEmptyState();
                    }
                    if (videoAdapter != null && videoAdapter.getItemCount() > 0) {
                        videoAdapter.notifyDataSetChanged();
                    }
                } else {
                    isRefreshing = false;
                    // Other statuses act on the last adapter position, and only when the list is
                    // non-empty, so that position is never -1.
                    if (videoAdapter != null && videoAdapter.getItemCount() > 0) {
                        videoAdapter.notifyItemRemoved(videoAdapter.getItemCount() - 1);
                        videoAdapter.notifyDataSetChanged();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Only the action bar's back image is registered with this listener.
        switch (view.getId()) {
            case R.id.action_bar_iv_left:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the photo screen's layout; the empty-state text is replaced with the video
        // message below.
        setContentView(R.layout.activity_photo);

        // The database comes from the application object, so the cast requires the app class to be
        // SKApp.
        cache = ((SKApp) getApplicationContext()).getDatabase();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The pixel width is sent as "width" with every page request.
        screenWidth = metrics.widthPixels;

        TextView title = (TextView) findViewById(R.id.actionbar_title);
        if (title != null) {
            title.setText(getString(R.string.videos_title));
        }

        ImageView back = (ImageView) findViewById(R.id.action_bar_iv_left);
        if (back != null) {
            back.setOnClickListener(this);
        }

        loadMoreLayout = (LinearLayout) findViewById(R.id.load_more_rl);
        if (loadMoreLayout != null) {
            loadMoreLayout.setVisibility(View.GONE);
        }

        noPhotosText = (TextView) findViewById(R.id.no_photos_tv);
        noPhotosText.setText(getString(R.string.noVideoAvailable));
        noPhotosText.setVisibility(View.GONE);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.social_wall_photo_srl);
        recyclerView = (RecyclerView) findViewById(R.id.socialWall_photo_rv_post);
        if (recyclerView != null) {
            recyclerView.setHasFixedSize(true);
        }

        // Three columns match the adapter's thumbnail width of a third of the screen.
        GridLayoutManager manager = new GridLayoutManager(getApplicationContext(), 3);
        recyclerView.setLayoutManager(manager);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The reload starts 3000 ms after the pull. The spinner stops then, not when the
                // reply arrives; pageIndex and timestamp restart only with that reply.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                        loadMoreLayout.setVisibility(View.GONE);
                        // Page 0 sends an empty timestamp. pageIndex itself is only reset when the
                        // reply arrives.
                        loadPage(firstPage - 1);
                        // Offline loadPage sends nothing, so no reply would replace the list.
                        isRefreshing = AppUtils.isNetworkAvailable(getApplicationContext());
                    }
                }, 3000);
            }
        });

        // The dialog stays up until a reply, an error or the offline branch below dismisses it.
        if (!isFinishing()) {
            progressDialog = AppUtils.createLoadingDialog(this);
            progressDialog.show();
        }
        if (AppUtils.isNetworkAvailable(getApplicationContext())) {
            loadPage(pageIndex);
        } else {
            try {
                if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Offline start: the cached first page stands in for the server reply, and a toast
                // is shown only when the cache is empty too.
                videos.addAll(cache.getWallVideos());
                refreshEmptyState();
                if (videos.size() == 0) {
                    Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.msg_internet_not_available), Toast.LENGTH_SHORT)
                                    .show();
                } else {
                    if (videoAdapter == null) {
                        videoAdapter = new VideoAdapter(videos);
                        recyclerView.setAdapter(videoAdapter);
                        videoAdapter.isLoading = false;
                        // Same load-more callback as the one in onResponse; the two must change
                        // together.
                        videoAdapter.setLoadMoreListener(new Callback() {
                            @Override
                            public void onDone() {
                                if (!isRefreshing) {
                                    if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                                        offline = true;
                                        loadMoreLayout.setVisibility(View.GONE);
                                        Toast.makeText(getApplicationContext(),
                                                        getResources().getString(R.string.msg_internet_not_available),
                                                        Toast.LENGTH_SHORT).show();
                                    } else {
                                        offline = false;
                                        loadPage(++pageIndex);
                                        loadMoreLayout.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        });

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Renders each PostVideo as a fixed-size tile with a video icon over its thumbnail. Its
     * constructor also installs the scroll listener that drives paging.
     */
    private class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<PostVideo> items;
        /**
         * toastShown limits the offline warning to one per stretch offline. It is reset after a
         * load-more request starts.
         */
        private int totalItemCount, lastVisiblePosition, toastShown = 0;
        private boolean isLoading;
        private Callback loadMoreListener;
        private final int thumbSize;
        private int[] screenSize;

        public VideoAdapter(ArrayList<PostVideo> items) {
            this.items = items;
            screenSize = AppUtils.getScreenSize(SocialWallVideoActivity.this);
            // Example: a 1080 px wide screen gives 360 px tiles, 396 px tall with the 1.1 factor
            // in the view holder.
            thumbSize = screenSize[0] / 3;

            final GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView view, int dx, int dy) {
                    super.onScrolled(view, dx, dy);

                    totalItemCount = manager.getItemCount();
                    lastVisiblePosition = manager.findLastVisibleItemPosition();
                    if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                        offline = false;
                    } else {
                        offline = true;
                    }
                    // Near the end of the list: ask for the next page, or warn once while offline.
                    if (!offline && !isLoading && totalItemCount <= lastVisiblePosition + 1) {
                        isLoading = true;
                        // isLoading is set before this check, and the callback runs only when
                        // something past position 0 is visible.
                        if (lastVisiblePosition > 0) {
                            if (loadMoreListener != null) {
                                loadMoreListener.onDone();
                                toastShown = 0;
                            }
                        }
                    } else if (offline && !isLoading && totalItemCount <= lastVisiblePosition + 1 && toastShown == 0) {
                        toastShown++;
                        Toast.makeText(getApplicationContext(),
                                        getResources().getString(R.string.msg_internet_not_available),
                                        Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }

        private void loadImage(final String url, final ImageView thumb) {
            // Picasso shows default_photo until the thumbnail arrives.
            Picasso.with(SocialWallVideoActivity.this).load(url).placeholder(R.drawable.default_photo)
                            .into(thumb, new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {

                                }

                                // A failed load keeps the placeholder; it is not repeated.
                                @Override
                                public void onError() {
                                }
                            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.social_gallery_item, parent, false);
            return new VideoViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // onCreateViewHolder creates only VideoViewHolder, so every bound holder takes this
            // branch.
            if (holder instanceof VideoViewHolder) {
                VideoViewHolder videoHolder = (VideoViewHolder) holder;
                videoHolder.videoIcon.setVisibility(View.VISIBLE);
                loadImage(items.get(position).videoThumbUrl, videoHolder.thumbImage);
                // The tap opens the player screen with a marker naming this screen plus the video
                // and thumbnail URLs of the bound position.
                videoHolder.thumbImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(SocialWallVideoActivity.this, SocialPostVideoActivity.class);
                        intent.putExtra(getString(R.string.comeFrom), getString(R.string.screenSocialWallVideo));
                        intent.putExtra(getString(R.string.intent_extra_video), items.get(position).videoUrl);
                        intent.putExtra(getString(R.string.intent_extra_video_thumb), items.get(position).videoThumbUrl);
                        startActivity(intent);
                    }
                });
            }
        }

        public void setLoadMoreListener(Callback callback) {
            loadMoreListener = callback;
        }

        class VideoViewHolder extends RecyclerView.ViewHolder {
            FrameLayout queueFrame;
            ImageView thumbImage, videoIcon;

            public VideoViewHolder(View v) {
                super(v);
                queueFrame = (FrameLayout) v.findViewById(R.id.frmQueue);
                thumbImage = (ImageView) v.findViewById(R.id.imgQueue);
                videoIcon = (ImageView) v.findViewById(R.id.video_icon);
                // The cast requires queueFrame's parent in social_gallery_item to be a
                // RelativeLayout; any other parent throws ClassCastException.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) queueFrame.getLayoutParams();
                layoutParams.width = thumbSize;
                // Tiles are 10% taller than wide.
                layoutParams.height = (int) (thumbSize * 1.1);
                queueFrame.setLayoutParams(layoutParams);
            }
        }
    }
}
