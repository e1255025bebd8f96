/*
 * Shows the social wall's photos as a three-column thumbnail grid, paged from the
 * "getPostImagesV2" API and cached in the app database for offline use. onCreate measures the
 * screen and wires the views, then either requests page 0 or, when offline, fills the grid from
 * the stored wall images. loadPage builds the request, and onResponse (request code 1) appends
 * photos, moves the timestamp cursor, creates the adapter on the first success and rewrites the
 * cache for page 0. The adapter's scroll listener fires the load-more callback, which bumps
 * pageNo. The fields refreshing, pageNo, timestamp and adapter.loading keep a refresh and a
 * load-more from overlapping and are rolled back in onError.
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
import com.lanvilix.beingintouch.model.PostsEnvelope.PostsResponse.Post.PostPhoto;
import com.lanvilix.beingintouch.utils.ApiClient;
import com.lanvilix.beingintouch.utils.ApiCodeResponseListener;
import com.lanvilix.beingintouch.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class SocialWallPhotoActivity extends BaseActivity implements View.OnClickListener,
		ApiCodeResponseListener {

	private RecyclerView recyclerView;

	private Dialog progressDialog;

	/**
	 * The createdOn of the last post in the latest non-empty reply, sent as the cursor with every
	 * page after 0.
	 */
	private String timestamp = "";

	private LinearLayout loadMoreLayout;

	/**
	 * Screen size in pixels is sent to the server; the grid width asked for is a third, e.g. 1080
	 * gives 360.
	 */
	private int screenWidth;

	private int screenHeight;

	/**
	 * True between a pull-to-refresh request and its reply; while set, load-more is ignored and
	 * the reply clears the list before appending.
	 */
	private boolean refreshing = false;

	private SwipeRefreshLayout swipeRefreshLayout;

	private TextView noPhotosView;

	private ArrayList<PostPhoto> photos = new ArrayList<PostPhoto>();

	private PhotoGridAdapter adapter;

	private DatabaseHelper photoStore;

	private boolean offline = false;

	/**
	 * The last page asked for: pre-incremented by load-more and stepped back in onError.
	 */
	private int pageNo = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo);

		photoStore = ((SKApp) getApplicationContext()).getDatabase();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;
		TextView title_tv = (TextView) findViewById(R.id.actionbar_title);
		if (title_tv != null)
			title_tv.setText(getString(R.string.photos_title));
		ImageView title_back = (ImageView) findViewById(R.id.action_bar_iv_left);

		if (title_back != null)
			title_back.setOnClickListener(this);
		loadMoreLayout = (LinearLayout) findViewById(R.id.load_more_rl);
		if (loadMoreLayout != null)
			loadMoreLayout.setVisibility(View.GONE);
		noPhotosView = (TextView) findViewById(R.id.no_photos_tv);
		if (noPhotosView != null)
			noPhotosView.setVisibility(View.GONE);
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.social_wall_photo_srl);
		recyclerView = (RecyclerView) findViewById(R.id.socialWall_photo_rv_post);
		if (recyclerView != null)
			recyclerView.setHasFixedSize(true);

		// Three columns, matching the screenWidth / 3 sent to the server and the adapter's
		// itemWidth.
		GridLayoutManager layoutManager = new GridLayoutManager(getApplicationContext(), 3);
		recyclerView.setLayoutManager(layoutManager);

		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Runs 3 s after the pull. The spinner is stopped, then page 0 is asked for; pageNo
				// and timestamp restart only when its reply arrives.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						swipeRefreshLayout.setRefreshing(false);
						loadMoreLayout.setVisibility(View.GONE);
						loadPage(0);
						// Offline loadPage sends nothing, so no reply would replace the list.
						refreshing = AppUtils.isNetworkAvailable(getApplicationContext());
					}
				}, 3000);
			}
		});
		// The dialog is dismissed by the first reply, by onError, or right away in the offline
		// branch.
		if (!this.isFinishing()) {
			progressDialog = AppUtils.createLoadingDialog(this);
			progressDialog.show();
		}
		if (AppUtils.isNetworkAvailable(getApplicationContext())) {
			loadPage(pageNo);
		} else {
			try {
				if (!this.isFinishing())
					if (progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();

				// Offline, the grid starts from the cached wall images, which onResponse stores
				// from page-0 replies.
				photos.addAll(photoStore.getWallImages());
				updateEmptyView();
				// With an empty cache only a toast appears and no adapter is built, so load-more
				// stays off until a later online refresh reply creates it.
				if (photos != null && photos.size() == 0) {
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.msg_internet_not_available),
							Toast.LENGTH_SHORT).show();
				} else {
					if (adapter == null) {
						adapter = new PhotoGridAdapter(photos);
						recyclerView.setAdapter(adapter);
						// Cleared so the first scroll to the end can trigger a load.
						adapter.loading = false;
						adapter.setOnLoadMoreListener(new BaseActivity.Callback() {
							@Override
							public void onDone() {
								if (!refreshing) {
									if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
										offline = true;
										loadMoreLayout.setVisibility(View.GONE);
									} else {
										offline = false;
										// pageNo is raised before the request, e.g. from 0 to 1,
										// so the call sends page 1 with the stored timestamp.
										loadPage(++pageNo);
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
	 * Builds the request map: for a 1080×1920 screen, width is 360, full_width 1080 and
	 * full_height 1920. Offline it only shows a toast and sends nothing, so neither onResponse nor
	 * onError runs.
	 */
	private void loadPage(int page) {
		HashMap<String, String> hmap = new HashMap<String, String>();
		hmap.put("page_no", "" + page);
		hmap.put("width", "" + (screenWidth / 3));
		// Page 0, the first load or a refresh, is the newest page.
		hmap.put("timestamp", page == 0 ? "" : timestamp);
		hmap.put("full_width", "" + (screenWidth));
		hmap.put("full_height", "" + (screenHeight));
		hmap.put("bgcolor", "000000");

		if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.msg_internet_not_available), Toast.LENGTH_SHORT)
					.show();
		} else {
			// Request code 1 is the one onResponse acts on.
			ApiClient.create().postWithCode(this, "getPostImagesV2", hmap, 1);
		}
	}

	/**
	 * Switches between the grid and the no-photos text by whether the list has entries.
	 */
	private void updateEmptyView() {
		if (photos != null && photos.size() > 0) {
			recyclerView.setVisibility(View.VISIBLE);
			noPhotosView.setVisibility(View.GONE);
		} else {
			recyclerView.setVisibility(View.GONE);
			noPhotosView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onError(VolleyError error) {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		// A failed load-more gives its page back and a failed refresh keeps the list, so the
		// next scroll to the end asks again.
		if (adapter != null && !refreshing)
			pageNo--;
		// Cleared so load-more works again after a failed refresh.
		refreshing = false;
		loadMoreLayout.setVisibility(View.GONE);
		if (adapter != null)
			adapter.loading = false;
	}

	@Override
	public void onResponse(String response, int requestCode) {
		if (requestCode == 1) {
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			loadMoreLayout.setVisibility(View.GONE);

			try {

				PostsEnvelope envelope = new Gson().fromJson(response, PostsEnvelope.class);

				if (envelope.response.status == 1) {

					// A refresh reply replaces the list, and putting pageNo back to 0 makes the
					// branch below rewrite the cache.
					if (refreshing) {
						photos.clear();
						pageNo = 0;
						refreshing = false;
					}

					// The next page continues after the last post of this one. An empty data list
					// keeps the timestamp.
					if (envelope.response.data.size() > 0)
						timestamp = envelope.response.data.get(envelope.response.data.size() - 1).createdOn;

					for (int i = 0; i < envelope.response.data.size(); i++) {
						// Each post carries its own photo list; all are flattened into the grid in
						// post order.
						photos.addAll(envelope.response.data.get(i).photo);
					}

					updateEmptyView();

					// First successful reply: the adapter is built over the shared photos list, so
					// later appends only need notifyDataSetChanged.
					if (adapter == null) {

						adapter = new PhotoGridAdapter(photos);
						recyclerView.setAdapter(adapter);
						adapter.loading = false;

						adapter.setOnLoadMoreListener(new BaseActivity.Callback() {
							@Override
							public void onDone() {
								if (!refreshing) {
									if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
										offline = true;
										loadMoreLayout.setVisibility(View.GONE);
									} else {
										offline = false;
										loadPage(++pageNo);
										loadMoreLayout.setVisibility(View.VISIBLE);
									}
								}
							}
						});

						// Delete before insert, so the cache holds only this reply's posts.
						photoStore.deleteWallImages();
						photoStore.insertWallImages(envelope);

					} else {

						refreshing = false;
						adapter.notifyDataSetChanged();
						adapter.loading = false;
						// Only page-0 replies (first load or refresh) are cached; later pages are
						// not stored.
						if (pageNo == 0) {
							photoStore.deleteWallImages();
							photoStore.insertWallImages(envelope);
						}
					}

				} else if (envelope.response.status == -10 || envelope.response.status == -11
						|| envelope.response.status == -12) {
					AppUtils.showLogoutDialog(SocialWallPhotoActivity.this,
							envelope.response.message);

				} else if (envelope.response.status == -1) {

					// Status -1 ends a refresh; on page 0 the empty view is updated from the
					// current list.
					refreshing = false;
					if (pageNo == 0)
						updateEmptyView();
					if (adapter != null && adapter.getItemCount() > 0)
						adapter.notifyDataSetChanged();

				} else {
					refreshing = false;
					if (adapter != null && adapter.getItemCount() > 0) {
						adapter.notifyItemRemoved(adapter.getItemCount() - 1);
						adapter.notifyDataSetChanged();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.action_bar_iv_left: {
			onBackPressed();
			break;
		}
		}
	}

	/**
	 * items is the same list object as the activity's photos. The constructor registers the paging
	 * scroll listener on recyclerView, so the GridLayoutManager must already be set.
	 */
	private class PhotoGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private int totalItemCount;

		private int lastVisiblePosition;

		private ArrayList<PostPhoto> items;

		private int itemWidth;

		private BaseActivity.Callback loadMoreListener;

		/**
		 * Set true when the end is reached and cleared by onResponse or onError, so one scroll
		 * triggers one request.
		 */
		private boolean loading;

		/**
		 * 0 allows the offline toast; raised to 1 after showing it, and reset after an online
		 * load-more.
		 */
		private int offlineToastCount = 0;

		private final int[] screenSize;

		public PhotoGridAdapter(ArrayList<PostPhoto> items) {
			this.items = items;
			screenSize = AppUtils.getScreenSize(SocialWallPhotoActivity.this);
			this.itemWidth = screenSize[0] / 3;
			final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView
					.getLayoutManager();
			recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					super.onScrolled(recyclerView, dx, dy);
					totalItemCount = layoutManager.getItemCount();
					lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

					// Rechecked on every scroll, so paging resumes as soon as the network returns.
					if (AppUtils.isNetworkAvailable(getApplicationContext())) {
						offline = false;
					} else {
						offline = true;
					}

					// Paging Calls goes here
					if (!offline
							&& !loading
							&& (totalItemCount <= (lastVisiblePosition + 1))) {

						loading = true;
						// A grid whose last visible index is 0 does not ask for more.
						if (lastVisiblePosition > 0) {
							if (loadMoreListener != null) {
								loadMoreListener.onDone();
								offlineToastCount = 0;
							}
						}
					} else if (offline
							&& !loading
							&& totalItemCount <= (lastVisiblePosition + 1)
							&& offlineToastCount == 0) {
						// The offline toast is shown once, until an online load-more resets
						// offlineToastCount to 0.
						offlineToastCount++;

						Toast.makeText(
								getApplicationContext(),
								getResources().getString(R.string.msg_internet_not_available),
								Toast.LENGTH_SHORT).show();

					}
				}
			});
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(
					R.layout.social_gallery_item, viewGroup, false);
			return new PhotoViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
			if (viewHolder instanceof PhotoViewHolder) {
				PhotoViewHolder holder = (PhotoViewHolder) viewHolder;
				loadThumbnail(items.get(position).imageThumbUrl, holder.thumbnail);
				holder.thumbnail.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent i = new Intent(SocialWallPhotoActivity.this,
								SocialWallDetailActivity.class);
						Gson gson = new Gson();
						// The detail screen parses this JSON as a list of ItemPhoto, so both
						// classes must agree on JSON field names.
						i.putExtra(getString(R.string.intent_extra_photos),
								gson.toJson(items));
						// The position lets the detail pager open on the tapped photo.
						i.putExtra(getString(R.string.intent_extra_image_position), position);
						startActivity(i);
					}
				});
			}
		}

		private void loadThumbnail(final String url, final ImageView imageView) {
			// default_photo is shown as the placeholder, and stays when the load fails.
			Picasso.with(SocialWallPhotoActivity.this).load(url).placeholder(R.drawable.default_photo).into(imageView, new com.squareup.picasso.Callback() {
				@Override
				public void onSuccess() {
				}

				@Override
				public void onError() {
				}
			});
		}

		public void setOnLoadMoreListener(BaseActivity.Callback loadMoreListener) {
			this.loadMoreListener = loadMoreListener;
		}

		class PhotoViewHolder extends RecyclerView.ViewHolder {
			ImageView thumbnail;

			public PhotoViewHolder(View itemView) {
				super(itemView);
				this.thumbnail = (ImageView) itemView.findViewById(R.id.imgQueue);

				// Setting Layout params
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) thumbnail
						.getLayoutParams();
				layoutParams.width = itemWidth;
				// Cells are 10% taller than wide, e.g. 360 wide gives 396 high.
				layoutParams.height = (int) (itemWidth * 1.1);
				thumbnail.setLayoutParams(layoutParams);
			}
		}
	}
}
