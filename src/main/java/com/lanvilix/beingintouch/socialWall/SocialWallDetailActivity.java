/*
 * Shows a swipeable full-screen gallery of photos that arrive as a JSON string in the launching
 * Intent. onCreate parses that string with Gson into the photos field. Only when the list is
 * non-empty does it attach the inner pager adapter to the ViewPager and jump to the position
 * passed as an extra. The adapter reads photos for its count and URLs, and each page hands its
 * zoomable image and spinner to loadImage, which hides the spinner when Picasso finishes.
 * clickEvent closes the screen from the action bar's left icon.
 */
package com.lanvilix.beingintouch.socialWall;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanvilix.beingintouch.BaseActivity;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.custom.TouchImageView;
import com.lanvilix.beingintouch.model.PostDetailsEnvelope.PostDetailsResponse.PostDetailsItem.ItemPhoto;

import java.util.ArrayList;

public class SocialWallDetailActivity extends BaseActivity {

	private ArrayList<ItemPhoto> photos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_socialwalldetail);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		ImageView title_back = (ImageView) findViewById(R.id.action_bar_iv_left);
		if (title_back != null)
			title_back.setImageResource(R.drawable.ic_close);
		Gson gson = new Gson();
		// The extra holds a JSON list written by the grid screen; Gson returns null for a missing
		// extra, which leaves the pager without an adapter.
		photos = gson.fromJson(
				getIntent().getStringExtra(getString(R.string.intent_extra_photos)),
				new TypeToken<ArrayList<ItemPhoto>>() {
				}.getType());

		// An empty or missing list leaves the pager with no adapter, so nothing is shown.
		if (photos != null && photos.size() > 0) {
			PhotoPagerAdapter pagerAdapter = new PhotoPagerAdapter(
					this);
			final ViewPager pager = (ViewPager) findViewById(R.id.pager);
			if (pager != null) {
				pager.setAdapter(pagerAdapter);
				pager.setClipChildren(false);
				// The margin is in pixels and separates neighbouring pages while swiping.
				pager.setPageMargin(30);
				// The position is an index into photos, the thumbnail the user tapped on the grid.
				pager.setCurrentItem(getIntent().getExtras().getInt(
						getString(R.string.intent_extra_image_position)));
			}
		}
	}

	/**
	 * An inner class, so getCount and instantiateItem read the activity's photos list directly; it
	 * is only built after that list was checked to be non-empty.
	 */
	class PhotoPagerAdapter extends PagerAdapter {
		Context context;

		LayoutInflater inflater;

		public PhotoPagerAdapter(Context aContext) {
			context = aContext;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			View itemView = inflater.inflate(R.layout.row_post_detail_photo, container,
					false);

			TouchImageView photoFullImage = (TouchImageView) itemView
					.findViewById(R.id.social_post_iv_fullImage);
			photoFullImage.setMaxZoom(2);
			final ProgressBar imagePb = (ProgressBar) itemView.findViewById(R.id.image_pb);

			// The spinner stays visible until the load callback hides it.
			imagePb.setVisibility(View.VISIBLE);
			String url = photos.get(position).imageUrl;
			loadImage(url, photoFullImage, imagePb);
			// The inflated page itself is added and returned as the key, which is why
			// isViewFromObject can compare by identity.
			container.addView(itemView);
			return itemView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((RelativeLayout) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * The spinner is hidden once the load ends, loaded or failed.
	 */
	private void loadImage(final String url, final ImageView imageView,
			final ProgressBar progressBar) {
		Picasso.with(this).load(url).into(imageView, new com.squareup.picasso.Callback() {
			@Override
			public void onSuccess() {
				progressBar.setVisibility(View.GONE);
			}

			// A failed load, e.g. a broken link or no network, is not repeated
			@Override
			public void onError() {
				progressBar.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Only the left action-bar icon is handled; any other view id does nothing.
	 */
	public void clickEvent(View view) {
		switch (view.getId()) {
		case R.id.action_bar_iv_left: {
			finish();
			break;
		}

		}
	}

}
