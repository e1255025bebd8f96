/*
 * Shows a swipeable, full-screen gallery of local image files, starting at a position given in the
 * intent. The file paths arrive in another intent extra as a JSON list of strings. onCreate
 * records the screen size first and then sets a PhotoPagerAdapter over photoPaths. Each page the
 * pager creates inflates a zoomable image with a progress bar and passes the path to loadImage.
 * loadImage reads only the file's dimensions and then has Picasso load the file either as it is or
 * scaled down; in both cases the progress bar is hidden when Picasso reports back.
 */
package com.lanvilix.beingintouch.audition;

import android.content.Context;
import android.graphics.BitmapFactory;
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

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanvilix.beingintouch.BaseActivity;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.custom.TouchImageView;
import com.lanvilix.beingintouch.utils.Logger;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class AuditionImageDetailActivity extends BaseActivity {

    /**
     * Display size in pixels, read in onCreate and used only to cap the size at which large images
     * are loaded.
     */
    private int screenWidth, screenHeight;
    /**
     * File paths decoded from the intent; the page count and each page's image come from this
     * list.
     */
    private ArrayList<String> photoPaths;


    /**
     * With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and returns no
     * bitmap, so the size is learned without loading the pixels. An unreadable file leaves both at
     * -1, which falls into the unscaled branch.
     */
    private void loadImage(final String path, final ImageView imageView, final ProgressBar progressBar) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(new File(path).getAbsolutePath(), o);
        int imageHeight = o.outHeight;
        int imageWidth = o.outWidth;
        Logger.logError("height:" + imageHeight, "width:" + imageWidth);
        // large images are resized to the screen before display
        if (imageHeight <= 1280 && imageWidth <= 960) {
            Picasso.with(AuditionImageDetailActivity.this).load("file://" + path).into(imageView,
                    new com.squareup.picasso.Callback() {

                        @Override
                        public void onError() {
                            // A failed load is not started again, as it would fail the same way;
                            // the progress bar is hidden and the page stays empty.
                            progressBar.setVisibility(View.GONE);

                        }

                        @Override
                        public void onSuccess() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
        } else {
            // Fits inside the full screen width and four fifths of the screen height, keeping the
            // photo's shape, e.g. a 1080x1920 screen gives at most 1080x1536.
            Picasso.with(AuditionImageDetailActivity.this).load("file://" + path).resize(screenWidth, screenHeight * 4 / 5).centerInside().into(imageView,
                    new com.squareup.picasso.Callback() {

                        @Override
                        public void onError() {
                            progressBar.setVisibility(View.GONE);

                        }

                        @Override
                        public void onSuccess() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
        }
    }

    /**
     * Closes the gallery when passed the action-bar left view; other views are ignored. It is
     * public, returns void and takes one View, the shape a layout onClick attribute needs.
     */
    public void clickEvent(View v) {
        switch (v.getId()) {
            case R.id.action_bar_iv_left:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Builds one page per path. instantiateItem returns the page view itself as the page's key,
     * which is why isViewFromObject compares by identity and destroyItem removes that object
     * directly.
     */
    class PhotoPagerAdapter extends PagerAdapter {

        Context context;
        LayoutInflater inflater;

        public PhotoPagerAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Reads the activity's photoPaths, which onCreate has checked is non-null and
            // non-empty before this adapter is made.
            return photoPaths.size();

        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast requires the root of row_post_detail_photo to be a RelativeLayout; any
            // other root type would throw here when the pager drops a page.
            container.removeView((RelativeLayout) object);

        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated with attachToRoot false and then added to the container by hand below,
            // since instantiateItem must add the page itself.
            View view = inflater.inflate(R.layout.row_post_detail_photo, container, false);
            TouchImageView imageView = (TouchImageView) view.findViewById(R.id.social_post_iv_fullImage);
            // Limits zoom to twice the fitted size.
            imageView.setMaxZoom(2f);
            final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.image_pb);
            // Shown until loadImage's Picasso callback hides it, on success or on error.
            progressBar.setVisibility(View.VISIBLE);

            loadImage(photoPaths.get(position), imageView, progressBar);
            container.addView(view);

            return view;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_socialwalldetail);

        // The screen size is read before the adapter is set, because pages call loadImage, which
        // uses it, once the pager has its adapter.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        ImageView closeButton = (ImageView) findViewById(R.id.action_bar_iv_left);
        if (closeButton != null) {
            closeButton.setImageResource(R.drawable.ic_close);
        }
        // A missing extra gives null; then no adapter is set and the pager stays empty.
        photoPaths = new Gson().fromJson(getIntent().getStringExtra(getString(R.string.intent_extra_photos)),
                new TypeToken<ArrayList<String>>() {
                }.getType());
        if (photoPaths != null && photoPaths.size() > 0) {
            PhotoPagerAdapter pagerAdapter = new PhotoPagerAdapter(AuditionImageDetailActivity.this);
            ViewPager pager = (ViewPager) findViewById(R.id.pager);
            if (pager != null) {
                pager.setAdapter(pagerAdapter);
                pager.setClipChildren(false);
                // The gap between neighbouring pages is 30 pixels.
                pager.setPageMargin(30);
                // Bundle.getInt returns 0 when the position key is absent, so the gallery then
                // opens on the first photo.
                pager.setCurrentItem(getIntent().getExtras().getInt(getString(R.string.intent_extra_image_position)));
            }
        }
    }

}
