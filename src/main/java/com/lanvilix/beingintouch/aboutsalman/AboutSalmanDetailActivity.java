/*
 * Shows one about category's detail screen: an HTML description in a WebView above a single
 * horizontal strip of photo or video thumbnails, switched by two tabs. onCreate picks the category
 * from the intent title, then either sends the first details request (request code 1) or, with no
 * network, rebuilds the screen from the copy cached in the database. The first successful reply
 * builds MediaAdapter over the reply's own media object, and that adapter's scroll listener calls
 * a load-more callback that raises the current tab's page counter and calls fetchMedia (request
 * code 2 or 3). onResponse appends each page into the same lists the adapter reads. aboutResponse,
 * the page counters, the timestamps and the exhausted flags are state shared by the network
 * callbacks, the tab listener and the adapter.
 */
package com.lanvilix.beingintouch.aboutsalman;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;
import com.google.gson.Gson;
import com.lanvilix.beingintouch.BaseActivity;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.SKApp;
import com.lanvilix.beingintouch.database.DatabaseHelper;
import com.lanvilix.beingintouch.model.media.ImageItem;
import com.lanvilix.beingintouch.model.media.MediaResponse;
import com.lanvilix.beingintouch.model.media.MediaWrapper;
import com.lanvilix.beingintouch.socialWall.SocialPostVideoActivity;
import com.lanvilix.beingintouch.utils.ApiClient;
import com.lanvilix.beingintouch.utils.ApiCodeResponseListener;
import com.lanvilix.beingintouch.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serves as the click listener for the toolbar back icon and as the response listener for every
 * request it sends, telling replies apart by request code.
 */
public class AboutSalmanDetailActivity extends BaseActivity implements View.OnClickListener, ApiCodeResponseListener {
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private Dialog progressDialog;
    /**
     * Set in initViews from the intent title to 1, 2, 3 or 4, and left at 0 if the title matches
     * none of the four strings; it is sent as about_id and is also the cache key.
     */
    private int categoryId;
    private MediaAdapter mediaAdapter;
    /**
     * Holds the first reply or the cached copy. Its media lists are the objects the adapter reads,
     * so pages appended to them show up after notifyDataSetChanged.
     */
    private MediaWrapper aboutResponse;
    /**
     * createdOn of the last item loaded for each tab, sent with that tab's next page request; each
     * stays empty until a reply brings at least one item of that kind.
     */
    private String photoTimestamp = "", videoTimestamp = "";
    /**
     * Once a tab's flag is set, getItemCount stops adding the trailing loading slot for that tab.
     */
    private boolean photosExhausted = false, videosExhausted = false;
    /**
     * Equals the selected tab's position. It chooses which list the adapter shows, which page
     * counter and timestamp are sent, and the request code 2 + mediaType.
     */
    private int mediaType = 0 /*0->photo; 1->video*/;
    private DatabaseHelper dataStore;
    /**
     * Both start at 0 because the details request asks for page 0. The load-more callback raises
     * one before each page request, and onError lowers it again.
     */
    private int photoPage, videoPage;
    private TextView noRecordsText;
    private SKApp skApp;
    private final int viewTypeItem = 1;
    private final int viewTypeLoading = 2;
    /**
     * Set in onCreate when there is no network and refreshed on every scroll event; getItemCount
     * reads it to leave out the loading slot.
     */
    private boolean offline = false;


    /**
     * Wraps a single media object and shows its images or its videos, depending on mediaType at
     * the time each method runs.
     */
    class MediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final MediaWrapper.MediaResult.MediaDetails.MediaFiles data;
        /**
         * Refreshed from the layout manager on each scroll event and used only for the end-of-list
         * check.
         */
        private int totalItemCount;
        private int lastVisiblePosition;
        /**
         * True while a page request is pending. After a -1 reply it is also left true, so the
         * end-of-list check stops firing.
         */
        private boolean isLoading;
        private BaseActivity.Callback loadMoreListener;
        private final int itemType = 1;
        /**
         * Keeps the offline toast to one showing; it returns to 0 each time a page request starts.
         */
        private int loadToastCount = 0;


        public MediaAdapter(MediaWrapper.MediaResult.MediaDetails.MediaFiles data) {
            this.data = data;

            // The check is registered on the activity's recyclerView, so initViews must have set
            // recyclerView and layoutManager before any adapter is built.
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Example: 12 images plus the loading slot give totalItemCount 13. When the
                    // loading slot at position 12 is the last visible one, 13 <= 12 + 1 holds and
                    // the next page is requested.
                    totalItemCount = layoutManager.getItemCount();
                    lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

                    // Connectivity is checked again on each scroll, so the trigger and the loading
                    // slot follow network changes.
                    if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                        offline = false;
                    } else {
                        offline = true;
                    }

                    if (!offline) {
                        // isLoading is set before the listener runs, so further scroll events
                        // cannot start a second page request while one is pending. Only a response,
                        // an error or a tab change clears it.
                        if (!isLoading && totalItemCount <= lastVisiblePosition + 1) {
                            isLoading = true;
                            if (loadMoreListener != null) {
                                // onDone raises the current tab's page counter and calls
                                // fetchMedia. The listener is attached only after the first
                                // successful reply or a cached load, so scrolling earlier sets
                                // isLoading without sending anything.
                                loadMoreListener.onDone();
                                loadToastCount = 0;
                            }
                        }
                    } else if (offline) {
                        // warn only once while offline at the end of the list
                        if (!isLoading && totalItemCount <= lastVisiblePosition + 1) {
                            if (loadToastCount == 0) {
                                loadToastCount++;
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_internet_not_available), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                }
            });
        }

        /**
         * The item count adds one trailing slot for the loading row, but only while online and
         * while the current tab still has pages to fetch. For example, 12 images with photos not
         * exhausted gives 13, and gives 12 when offline or exhausted. Each branch returns 0 when
         * its own list is null.
         */
        @Override
        public int getItemCount() {
            if (mediaType == 0) {
                if (data.images != null)
                    return offline ? data.images.size() : !photosExhausted ? data.images.size() + 1 : data.images.size();
                else
                    return 0;
            } else {
                if (data.videos != null)
                    return offline ? data.videos.size() : !videosExhausted ? data.videos.size() + 1 : data.videos.size();
                else
                    return 0;
            }

        }

        @Override
        public int getItemViewType(int position) {
            if (mediaType == 0) {
                // Only the slot at index list size, which is the extra one counted by
                // getItemCount, is a loading row, and only while the tab isn't exhausted. With 12
                // images, position 12 is the loading row and positions 0 to 11 are thumbnails.
                return position != data.getImages().size() || photosExhausted ? viewTypeItem : viewTypeLoading;
            } else {
                return position != data.getVideos().size() || videosExhausted ? viewTypeItem : viewTypeLoading;
            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder vh;
            // Two row layouts are used: a spinner row for the loading slot and a thumbnail row
            // with a play icon for media.
            if (viewType == viewTypeLoading) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_load_more_image, parent, false);
                vh = new LoadMoreViewHolder(v);
                ((LoadMoreViewHolder) vh).loadMoreLayout.setVisibility(View.VISIBLE);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_photo_video_about_salman, parent, false);
                vh = new MediaViewHolder(v);
            }
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            if (holder instanceof MediaViewHolder) {
                MediaViewHolder vh = (MediaViewHolder) holder;
                // Rows are recycled across both tabs, so the play icon is reset here and shown
                // again only for videos.
                vh.playIcon.setVisibility(View.GONE);

                try {
                    if (mediaType == 0) {
                        vh.playIcon.setVisibility(View.GONE);
                        // The 100dp size is converted to pixels, but loadImageResized loads the
                        // thumbnail the same way whatever size it gets.
                        loadImageResized(data.getImages().get(position).getMediaUrl().getThumbUrl(),
                                vh.thumbImage, AppUtils.dpToPx(100, AboutSalmanDetailActivity.this), AppUtils.dpToPx(100, AboutSalmanDetailActivity.this));
                    } else {
                        vh.playIcon.setVisibility(View.VISIBLE);
                        loadImageResized(data.getVideos().get(position).getMediaUrl().getThumbUrl(),
                                vh.thumbImage, AppUtils.dpToPx(100, AboutSalmanDetailActivity.this), AppUtils.dpToPx(100, AboutSalmanDetailActivity.this));
                    }
                } catch (Exception e) {
                    // A failure while reading one item's thumbnail URL is caught and printed, so
                    // binding goes on for the other rows.
                    e.printStackTrace();
                }
            } else if (holder instanceof LoadMoreViewHolder) {
                LoadMoreViewHolder vh = (LoadMoreViewHolder) holder;

                if (mediaType == 0) {
                    // The row is hidden once the tab is exhausted, in case a recycled loading
                    // holder is bound after the flag changes.
                    if (photosExhausted) vh.loadMoreLayout.setVisibility(View.GONE);
                    else vh.loadMoreLayout.setVisibility(View.VISIBLE);
                } else {
                    if (videosExhausted) vh.loadMoreLayout.setVisibility(View.GONE);
                    else vh.loadMoreLayout.setVisibility(View.VISIBLE);
                }
            }
        }

        public void setLoadMoreListener(BaseActivity.Callback listener) {
            loadMoreListener = listener;
        }

        /**
         * The thumbnail and the play icon both open the item at this holder's position.
         */
        class MediaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            final ImageView thumbImage, playIcon;

            public MediaViewHolder(View itemView) {
                super(itemView);

                thumbImage = (ImageView) itemView.findViewById(R.id.about_salman_row_thumb_iv);
                playIcon = (ImageView) itemView.findViewById(R.id.about_salman_play_video_iv);

                thumbImage.setOnClickListener(this);
                playIcon.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // The adapter position is read at tap time, so it matches the list even after
                // pages have been appended.
                int position = getAdapterPosition();
                if (mediaType == 0) {
                    // The whole list of photos loaded so far is passed to the photo viewer as
                    // JSON, along with the tapped index, so the viewer can page through all of
                    // them.
                    ArrayList<ImageItem> images = data.getImages();
                    Intent intent = new Intent(AboutSalmanDetailActivity.this, AboutSalmanPhotosActivity.class);
                    Gson gson = new Gson();
                    intent.putExtra(getString(R.string.intent_extra_photos), gson.toJson(images));
                    intent.putExtra(getString(R.string.intent_extra_image_position), position);
                    startActivity(intent);
                } else {
                    // For videos only the tapped item's stream URL and thumbnail URL are passed to
                    // the player screen.
                    Intent intent = new Intent(AboutSalmanDetailActivity.this, SocialPostVideoActivity.class);
                    intent.putExtra(getString(R.string.intent_extra_video), data.getVideos().get(position).getMediaUrl().getUrl());
                    intent.putExtra(getString(R.string.intent_extra_video_thumb), data.getVideos().get(position).getMediaUrl().getThumbUrl());
                    startActivity(intent);
                }

            }
        }

        /**
         * Holder for the trailing spinner row; its layout's visibility follows the current tab's
         * exhausted flag.
         */
        class LoadMoreViewHolder extends RecyclerView.ViewHolder {
            final LinearLayout loadMoreLayout;

            public LoadMoreViewHolder(View itemView) {
                super(itemView);
                loadMoreLayout = (LinearLayout) itemView.findViewById(R.id.load_more_rl);
            }
        }
    }


    /**
     * Loads into imageView with a default placeholder. On failure it calls itself with the same
     * arguments, so it keeps retrying until a load succeeds.
     */
    private void loadImage(final String imageUrl, final ImageView imageView) {
        Picasso.with(this).load(imageUrl).placeholder(R.drawable.default_photo).into(imageView, new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError() {
                loadImage(imageUrl, imageView);
            }
        });
    }

    /**
     * Both branches call loadImage, so width and height do not change what is loaded.
     */
    private void loadImageResized(final String imageUrl, final ImageView imageView, int width, int height) {

        if (width == 0 && height == 0) {
            loadImage(imageUrl, imageView);
        } else {
            loadImage(imageUrl, imageView);
        }
    }

    /**
     * Creates a new dialog on each call and keeps only the latest one in progressDialog; nothing
     * is shown once the activity is finishing.
     */
    private void showProgress() {
        if (!isFinishing()) {
            progressDialog = AppUtils.createLoadingDialog(this);
            progressDialog.show();
        }
    }

    /**
     * Dismisses only the dialog from the most recent showProgress, and only while it is still
     * showing.
     */
    private void hideProgress() {
        if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Sends request code 1 for categoryId: the description plus the first page of media, marked by
     * page_no 0 and an empty timestamp. With no network only a toast is shown.
     */
    private void fetchAboutDetails() {
        AppUtils.getScreenSize(this);
        /**
         * for about deatils & media
         */
        HashMap<String, String> params = new HashMap<>();
        params.put("page_no", "0");
        params.put("about_id", "" + categoryId);
        // The thumbnail width sent is the pixel size of the strip height dimension, because
        // thumbnails fill a strip of that height.
        params.put("width", "" + getResources().getDimensionPixelOffset(R.dimen.recyclerViewHeightAboutSKDetail));
        params.put("timestamp", "");
        params.put("full_width", "" + AppUtils.getScreenWidth(this));
        params.put("full_height", "" + AppUtils.getScreenHeight(this));
        params.put("bgcolor", "000000");

        if (AppUtils.isNetworkAvailable(getApplicationContext())) {
            ApiClient.create().postWithCode(this, "FetchAboutSalmanV2", params, 1);
        } else {
            Toast.makeText(this, getResources().getString(R.string.msg_internet_not_available), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Requests the current tab's next page using that tab's page counter and last createdOn. The
     * request code 2 + mediaType (2 for photos, 3 for videos) lets onResponse append to the right
     * list even if the user switches tabs before the reply arrives.
     */
    private void fetchMedia() {
        /**
         * for media
         */
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("about_id", "" + categoryId);
        params.put("width", "" + AppUtils.getScreenWidth(this));
        params.put("mediaType", "" + mediaType);
        if (mediaType == 0) {
            params.put("page_no", "" + photoPage);
            params.put("timestamp", "" + photoTimestamp);
        } else {
            params.put("page_no", "" + videoPage);
            params.put("timestamp", "" + videoTimestamp);
        }
        params.put("full_width", "" + AppUtils.getScreenWidth(this));
        params.put("full_height", "" + AppUtils.getScreenHeight(this));
        params.put("bgcolor", "000000");
        if (AppUtils.isNetworkAvailable(getApplicationContext())) {
            ApiClient.create().postWithCode(this, "FetchSalmanKhanMediaV2", params, 2 + mediaType);
        } else {
            Toast.makeText(this, getResources().getString(R.string.msg_internet_not_available), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Reads skApp.fontRegular, so onCreate must set skApp first. It also sets categoryId, which
     * onCreate uses straight after.
     */
    private void initViews() {
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        recyclerView = (RecyclerView) findViewById(R.id.about_salman_rv_photo_video);
        ImageView largeImage = (ImageView) findViewById(R.id.about_salman_large_iv);

        noRecordsText = (TextView) findViewById(R.id.txtNoRecords);
        if (noRecordsText != null) {
            noRecordsText.setTypeface(skApp.fontRegular);
        }


        if (tabLayout != null) {
            tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.green_shadow_selected_tab));
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.photo_txt)));
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.video_txt)));
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            // Switching tabs updates the empty message, clears isLoading so the new tab can ask
            // for pages, and redraws the strip from the other list.
            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    mediaType = tab.getPosition();
                    updateEmptyState();
                    if (mediaAdapter != null) {
                        mediaAdapter.isLoading = false;
                        if (mediaType == 1) {
                            // getItemCount already counts the loading slot here. Online, 8 videos
                            // give 9 < 10, so videos are marked exhausted, while 9 videos give 10
                            // and paging stays on. Offline the slot isn't counted, so up to 9
                            // videos mark it.
                            if(mediaAdapter.getItemCount() < 10) {
                                videosExhausted = true;
                            }
                        }
                        mediaAdapter.notifyDataSetChanged();
                    }

                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
        }

        // The title extra must be present; it is compared, ignoring case, against four string
        // resources to choose categoryId.
        if (getIntent().getExtras().getString(getString(R.string.intent_about_salman_detail_title)).equalsIgnoreCase(getString(R.string.str_biography))) {
            categoryId = 1;
        } else if (getIntent().getExtras().getString(getString(R.string.intent_about_salman_detail_title)).equalsIgnoreCase(getString(R.string.str_hobbies))) {
            categoryId = 2;
        } else if (getIntent().getExtras().getString(getString(R.string.intent_about_salman_detail_title)).equalsIgnoreCase(getString(R.string.str_workout_schedule))) {
            categoryId = 4;
        } else if (getIntent().getExtras().getString(getString(R.string.intent_about_salman_detail_title)).equalsIgnoreCase(getString(R.string.str_favourite_food))) {
            categoryId = 3;
        }

        recyclerView.setHasFixedSize(true);
        // One span in a horizontal grid gives a single row of thumbnails that scrolls sideways.
        layoutManager = new GridLayoutManager(getApplicationContext(), 1, GridLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        if (largeImage != null) {
            // The header picture follows categoryId; with 0 nothing is set.
            if(categoryId == 1){
                largeImage.setImageResource(R.drawable.biography);
            }else if(categoryId == 2){
                largeImage.setImageResource(R.drawable.hobbiee);
            }else if(categoryId == 4){
                largeImage.setImageResource(R.drawable.workout);
            }else if(categoryId == 3){
                largeImage.setImageResource(R.drawable.food);
            }
        }
    }

    /**
     * noRecordsText must be non-null here. The message shows when there is no response yet (a tab
     * tapped before the first reply, or after it failed), no media object, or the current tab's
     * list is null or empty.
     */
    private void updateEmptyState(){
        String text;
        boolean showMessage= true;
        // Every link from the reply down to the media object is checked, since the cached copy can
        // lack any of them.
        if(aboutResponse != null && aboutResponse.response != null && aboutResponse.response.data != null && aboutResponse.response.data.media != null) {
            if(mediaType == 0) {
                text = getString(R.string.noPhotoAvailable);
                if(aboutResponse.response.data.media.getImages() != null && aboutResponse.response.data.media.getImages().size() >= 1) {
                    showMessage= false;
                }
            } else {
                text = getString(R.string.noVideoAvailable);
                if(aboutResponse.response.data.media.getVideos() != null && aboutResponse.response.data.media.getVideos().size() >= 1) {
                    showMessage= false;
                }
            }
        } else {
            // With no usable reply the message still matches the selected tab.
            text= mediaType == 0 ? getString(R.string.noPhotoAvailable) : getString(R.string.noVideoAvailable);
        }

        if(showMessage) {
            recyclerView.setVisibility(View.GONE);
            noRecordsText.setVisibility(View.VISIBLE);
            noRecordsText.setText(text);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            noRecordsText.setVisibility(View.GONE);
        }
    }

    /**
     * Closes the loading dialog. A failed media page gives back its page number and clears
     * isLoading, so the next scroll to the end asks for it again.
     */
    @Override
    public void onError(VolleyError error) {
        try {
            hideProgress();
            // Only a pending page request changes state here. Example: photoPage raised from 2 to
            // 3 for a request that fails goes back to 2. A failed details request only closes the
            // dialog.
            if (mediaAdapter != null && mediaAdapter.isLoading) {
                mediaAdapter.isLoading = false;
                if (mediaType == 0) photoPage--;
                else videoPage--;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onResponse(final String response, int requestCode) {
        hideProgress();
        try {
            // Request code 1 is the first details call from fetchAboutDetails. Codes 2 and 3 are a
            // photo and a video page from fetchMedia, for the tab that was current when it was sent.
            if (requestCode == 1) {

                Gson gson = new Gson();
                // Request code 1 replies are parsed into the full wrapper model, which has details
                // text and both media lists.
                MediaWrapper mediaResponse = gson.fromJson(response, MediaWrapper.class);

                if (mediaResponse != null) {
                    if (mediaResponse.response.status == 1) {
                        // Only the first successful reply builds the adapter. A later code-1 reply
                        // goes to the else branch and appends both lists instead.
                        if (mediaAdapter == null) {

                            // The last item's createdOn becomes each tab's cursor for its next
                            // page. Both getImages and getVideos must return lists here, or the
                            // exception is caught below and no adapter is built.
                            if (mediaResponse.response.data.getMedia().getImages().size() > 0) {
                                photoTimestamp = mediaResponse.response.data.getMedia().getImages().get(mediaResponse.response.data.getMedia().getImages().size() - 1).createdOn;
                            }
                            if (mediaResponse.response.data.getMedia().getVideos().size() > 0) {
                                videoTimestamp = mediaResponse.response.data.getMedia().getVideos().get(mediaResponse.response.data.getMedia().getVideos().size() - 1).createdOn;
                            }

                            // aboutResponse is stored before updateEmptyState and before the
                            // adapter wraps its media object, since both read it.
                            aboutResponse = mediaResponse;
                            updateEmptyState();

                            mediaAdapter = new MediaAdapter(aboutResponse.response.data.media);
                            recyclerView.setAdapter(mediaAdapter);
                            mediaAdapter.isLoading = false;

                            final WebView webView = (WebView) findViewById(R.id.about_salman_tv_detail);

                            if (webView != null) {
                                // The background colour is set now and again after each page
                                // finishes loading.
                                webView.setBackgroundColor(ContextCompat.getColor(this, R.color.webViewBackgroundColor));
                            }

                            // JavaScript is turned on for the server-supplied description HTML.
                            webView.getSettings().setJavaScriptEnabled(true);

                            webView.setWebViewClient(new WebViewClient() {
                                @SuppressLint("InlinedApi")
                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    webView.setBackgroundColor(ContextCompat.getColor(AboutSalmanDetailActivity.this, R.color.webViewBackgroundColor));
                                }
                            });

                            // Wraps the server's details HTML in a page whose style loads a font
                            // bundled in the app's assets and sets the line height to 1.3.
                            String strFinal = "<html>\n" +
                                    "<head>\n" +
                                    "<style type=\"text/css\">\n" +
                                    "@font-face {\n" +
                                    "    font-family: MyFont;\n" +
                                    "    src: url(\"file:///android_asset/fonts/ProximaNova-Light.ttf\")\n" +
                                    "}\n" +
                                    "body {\n" +
                                    "    font-family: MyFont;\n" +
                                    "    line-height: 1.3;\n" +
                                    "}\n" +
                                    "</style>\n" +
                                    "</head>\n" +
                                    "<body>\n" +
                                    "" + mediaResponse.response.data.details +
                                    "</body>\n" +
                                    "</html>";

                            // Loaded with an empty base URL and UTF-8, so the text is shown from
                            // this string with no network fetch for the page itself.
                            webView.loadDataWithBaseURL("", strFinal, "text/html", "UTF-8", "");


                            // Each end-of-list trigger raises the current tab's counter by one
                            // before fetching, so the first scroll-triggered request asks for page
                            // 1.
                            mediaAdapter.setLoadMoreListener(new BaseActivity.Callback() {
                                @Override
                                public void onDone() {
                                    if (mediaType == 0) {
                                        photoPage++;
                                        fetchMedia();
                                    } else {
                                        videoPage++;
                                        fetchMedia();
                                    }
                                }
                            });

                            // The cache row for this category is replaced with this first reply,
                            // which the offline branch of onCreate reads back; pages loaded later
                            // are not written here.
                            dataStore.deleteAbout(String.valueOf(categoryId));
                            dataStore.insertAbout(mediaResponse, String.valueOf(categoryId));
                        } else {
                            aboutResponse.response.data.getMedia().getImages().addAll(mediaResponse.response.data.getMedia().getImages());
                            aboutResponse.response.data.getMedia().getVideos().addAll(mediaResponse.response.data.getMedia().getVideos());
                            mediaAdapter.notifyDataSetChanged();
                            mediaAdapter.isLoading = false;
                        }

                    } else if (mediaResponse.response.status == -10 || mediaResponse.response.status == -11 || mediaResponse.response.status == -12) {
                        // Statuses -10, -11 and -12 show the logout dialog with the server's
                        // message.
                        AppUtils.showLogoutDialog(this, mediaResponse.response.message);
                    }
                }
            } else if (requestCode == 2 || requestCode == 3) {
                // Page replies that arrive before the adapter exists are dropped.
                if (mediaAdapter != null) {
                    Gson gson = new Gson();
                    // Page replies use a different model: a photo page's items are in data.details
                    // and a video page's items are in data.media.
                    MediaResponse pageResponse = gson.fromJson(response, MediaResponse.class);

                    // Status 1 appends the page and moves the tab's cursor. Statuses -10, -11 and
                    // -12 show the logout dialog with the server message. Status -1 ends paging
                    // for the page's tab.
                    if (pageResponse.response.status == 1) {
                        mediaAdapter.isLoading = false;
                        if (requestCode == 2) {
                            aboutResponse.response.data.getMedia().getImages().addAll(pageResponse.response.data.details);
                            // The cursor moves to the newest page's last item; an empty page list
                            // would throw, and that is caught below.
                            photoTimestamp = pageResponse.response.data.details.get(pageResponse.response.data.details.size() - 1).createdOn;
                        } else {
                            aboutResponse.response.data.media.videos.addAll(pageResponse.response.data.media);
                            videoTimestamp = pageResponse.response.data.media.get(pageResponse.response.data.media.size() - 1).createdOn;
                        }

                        mediaAdapter.notifyDataSetChanged();
                    } else if (pageResponse.response.status == -10 || pageResponse.response.status == -11 || pageResponse.response.status == -12) {
                        AppUtils.showLogoutDialog(this, pageResponse.response.message);
                    }

                    if (pageResponse.response.status == -1) {
                        // isLoading stays true, so the scroll listener sends no more requests
                        // until a tab change clears it.
                        mediaAdapter.isLoading = true;
                        if (requestCode == 2) {
                            photosExhausted = true;
                        } else {
                            videosExhausted = true;
                        }
                        mediaAdapter.notifyDataSetChanged();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the toolbar's left icon is wired to this listener, and it acts as the back button.
        if (v.getId() == R.id.action_bar_iv_left) {

            onBackPressed();

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // skApp and dataStore are set before initViews and the offline branch, which both use
        // them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_salman_detail);

        skApp = ((SKApp) getApplicationContext());
        dataStore = skApp.getDatabase();

        setToolbarTitle((Toolbar) findViewById(R.id.my_toolbar),getString(R.string.about_salman_title));
        ((TextView) ((Toolbar) findViewById(R.id.my_toolbar)).findViewById(R.id.actionbar_title)).setText(getIntent().getExtras().getString(getString(R.string.intent_about_salman_detail_title)));

        ((Toolbar) findViewById(R.id.my_toolbar)).findViewById(R.id.action_bar_iv_left).setOnClickListener(this);

        // The dialog is shown before the fetch. Online, the reply or the error hides it; offline
        // it is hidden at once.
        showProgress();
        initViews();

        if (AppUtils.isNetworkAvailable(getApplicationContext())) {
            fetchAboutDetails();
        } else {
            try {
                // Marks offline before the adapter exists, so its first getItemCount leaves out
                // the loading slot.
                offline = true;
                hideProgress();

                // The cached entry for this category is read; with none cached, its response is
                // null.
                aboutResponse = dataStore.getAboutDetail(String.valueOf(categoryId));
                // Runs before the null check below, and it handles a missing response by showing
                // the tab's empty message.
                updateEmptyState();
                if (aboutResponse.response != null) {
                    if (aboutResponse != null && mediaAdapter == null) {

                        // Builds the same adapter, WebView page and load-more callback as the
                        // first online reply, but from the cache and with no request sent. The
                        // callback lets paging start if the network returns while scrolling.
                        mediaAdapter = new MediaAdapter(aboutResponse.response.data.media);
                        recyclerView.setAdapter(mediaAdapter);
                        mediaAdapter.isLoading = false;

                        final WebView webView = (WebView) findViewById(R.id.about_salman_tv_detail);
                        webView.setBackgroundColor(ContextCompat.getColor(this, R.color.webViewBackgroundColor));
                        webView.getSettings().setJavaScriptEnabled(true);

                        webView.setWebViewClient(new WebViewClient() {
                            @SuppressLint("InlinedApi")
                            @Override
                            public void onPageFinished(WebView view, String url) {
                                webView.setBackgroundColor(ContextCompat.getColor(AboutSalmanDetailActivity.this, R.color.webViewBackgroundColor));
                            }
                        });

                        String strFinal = "<html>\n" +
                                "<head>\n" +
                                "<style type=\"text/css\">\n" +
                                "@font-face {\n" +
                                "    font-family: MyFont;\n" +
                                "    src: url(\"file:///android_asset/fonts/ProximaNova-Light.ttf\")\n" +
                                "}\n" +
                                "body {\n" +
                                "    font-family: MyFont;\n" +
                                "    line-height: 1.3;\n" +
                                "}\n" +
                                "</style>\n" +
                                "</head>\n" +
                                "<body>\n" +
                                "" + aboutResponse.response.data.details +
                                "</body>\n" +
                                "</html>";
                        // Logs the complete HTML built from the cached description.
                        Log.e("strDesc:","" + strFinal);

                        webView.loadDataWithBaseURL("", strFinal, "text/html", "UTF-8", "");

                        mediaAdapter.setLoadMoreListener(new BaseActivity.Callback() {
                            @Override
                            public void onDone() {
                                if (mediaType == 0) {
                                    photoPage++;
                                    fetchMedia();
                                } else {
                                    videoPage++;
                                    fetchMedia();
                                }
                            }
                        });

                    }
                } else {
                    // With nothing cached for this category, the user is told there is no
                    // internet.
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_internet_not_available), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        // The screen name follows categoryId and stays empty when the title matched none of the
        // four strings.
        String screenName = "";
        if (categoryId == 1) {
            screenName = getString(R.string.screenBiography);
        } else if (categoryId == 2) {
            screenName = getString(R.string.screenHobbies);
        } else if (categoryId == 4) {
            screenName = getString(R.string.screenWorkoutSchedule);
        } else if (categoryId == 3) {
            screenName = getString(R.string.screenFavoriteFood);
        }
        // Reports the screen each time it comes to the foreground, not only when it is first
        // created.
        skApp.trackScreen(screenName);
    }
}
