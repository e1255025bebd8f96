/*
 * Shows a swipeable full-screen gallery of photos handed in as a JSON list on the launching
 * intent, with a close button and a share button. initViews parses the list, attaches
 * PhotoPagerAdapter and jumps to the requested page. Each page loads its image with Picasso and
 * hides its own tagged progress bar when done. currentPosition is shared state, read by the load
 * callbacks, the page listener and the share click to decide whether the share button shows and
 * which image is shared. Sharing first checks write-storage permission; if the grant arrives
 * later, the permission result handler replays the share click.
 */
package com.lanvilix.beingintouch.aboutsalman;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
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
import com.lanvilix.beingintouch.model.media.ImageItem;
import com.lanvilix.beingintouch.utils.AppUtils;
import com.lanvilix.beingintouch.utils.ArrayUtils;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class AboutSalmanPhotosActivity extends BaseActivity {

    private ViewPager viewPager;
    private ImageView shareButton;
    /**
     * Starts from the intent's position extra and is replaced on every page selection; load
     * callbacks for other pages compare against it.
     */
    private int currentPosition;
    private ArrayList<ImageItem> photos;
    /**
     * Progress bars are tagged with a String such as "pb3" and image views with the Integer 3, so
     * findViewWithTag can find either view of a page without the two tags colliding.
     */
    final private String progressTagPrefix = "pb";
    private final int permissionRequestCode = 10;

    /**
     * Does nothing if permission is missing (a request is made instead) or the drawable is not a
     * BitmapDrawable. Any exception, including one from a null view, is printed and swallowed.
     */
    private void saveAndShareImage(ImageView imageView) {
        try {
            if (checkStoragePermission()) {
                if (imageView.getDrawable() instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
                    // The bitmap is written to a file, and that file's path becomes a file URI for
                    // the share intent.
                    String path = AppUtils.getInstance().saveBitmap(bitmap, getString(R.string.app_name), getString(R.string.dirSharedImages));
                    Uri imageUri = Uri.fromFile(new File(path));
                    shareImageUri(imageUri.toString());
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void shareImageUri(String uri) {
        Uri imageUri = Uri.parse(uri);

        if (imageUri != null) {
            // An analytics event is recorded before the chooser opens, so it counts attempts, not
            // completed shares.
            app.trackEvent(getString(R.string.categoryGA), getString(R.string.eventPhotoShare), getString(R.string.labelPhotoShare));

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            shareIntent.setType("image/*");

            startActivity(Intent.createChooser(shareIntent, "Share Image"));
        }
    }

    /**
     * ViewPager also builds neighbouring pages, so a load may finish for a page that is not on
     * screen; only the current page's success reveals the share button.
     */
    private void loadImage(final String url, final ImageView imageView, final ProgressBar progressBar, final int position) {
        Picasso.with(AboutSalmanPhotosActivity.this).load(url).into(imageView, new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
                progressBar.setVisibility(View.GONE);
                if (position == currentPosition)
                    shareButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError() {
                // retry on failure
                loadImage(url, imageView, progressBar, position);
            }
        });
    }

    private void initViews() {
        ImageView iv_left = (ImageView) findViewById(R.id.action_bar_iv_left);
        shareButton = (ImageView) findViewById(R.id.imgShare);
        if (shareButton != null) {
            shareButton.setVisibility(View.GONE);
        }
        if (iv_left != null) {
            iv_left.setImageResource(R.drawable.ic_close);
        }

        Gson gson = new Gson();
        String json = getIntent().getStringExtra(getString(R.string.intent_extra_photos));
        Type type = new TypeToken<ArrayList<ImageItem>>() {
        }.getType();
        // Gson returns null for a missing extra, which leaves photos null and skips the adapter
        // setup below.
        photos = gson.fromJson(json, type);
        viewPager = (ViewPager) findViewById(R.id.pager);

        if (photos != null && photos.size() > 0) {
            PhotoPagerAdapter mAdapter = new PhotoPagerAdapter(this);
            if (viewPager != null) {
                viewPager.setAdapter(mAdapter);
                viewPager.setClipChildren(false);
                viewPager.setPageMargin(30);
                // getInt falls back to 0 when the position key is absent, opening the first photo.
                currentPosition = getIntent().getExtras().getInt(getString(R.string.intent_extra_image_position));
                viewPager.setCurrentItem(currentPosition);
            }
            // Posting defers the check until the pager has laid out and built the current page. A
            // visible bar means the image is still loading, so share stays hidden. If no tagged
            // bar is found, the button is left as it was.
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    if (viewPager.findViewWithTag(progressTagPrefix + currentPosition) != null)
                        if (viewPager.findViewWithTag(progressTagPrefix + currentPosition).getVisibility() == View.VISIBLE)
                            shareButton.setVisibility(View.GONE);
                        else
                            shareButton.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void setupPageListener() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Updated before the bar lookup so a load finishing afterwards sees the new page
                // as current.
                currentPosition = position;
                if (viewPager.findViewWithTag(progressTagPrefix + position) != null)
                    if (viewPager.findViewWithTag(progressTagPrefix + position).getVisibility() == View.VISIBLE)
                        shareButton.setVisibility(View.GONE);
                    else
                        shareButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Returns true only if the permission is already held; otherwise it starts a request whose
     * answer arrives in onRequestPermissionsResult and returns false.
     */
    private boolean checkStoragePermission() {
        boolean result = true;
        int externalStoragePermission = ActivityCompat.checkSelfPermission(AboutSalmanPhotosActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(externalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            result = false;
            ActivityCompat.requestPermissions(AboutSalmanPhotosActivity.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
        }
        return result;
    }

    public void clickEvent(View view) {

        switch (view.getId()) {
            case R.id.action_bar_iv_left:
                finish();
                break;

            case R.id.imgShare: //Share Button
                if (photos != null && photos.size() > 0) {
                    // Looks up the image by its Integer tag; if that page is not built the lookup
                    // gives null and the share attempt ends in the caught exception.
                    saveAndShareImage((ImageView)viewPager.findViewWithTag(currentPosition));
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_socialwalldetail);
        initViews();
        setupPageListener();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Grant results use PERMISSION_GRANTED, which is 0. When the request code matches and
        // allZero accepts the results, the share click is replayed so the user need not tap again.
        if (requestCode == permissionRequestCode && ArrayUtils.allZero(grantResults)) {
            shareButton.performClick();
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Reads the outer photos list directly, so the page count is its size and it must not be null
     * once the adapter is set.
     */
    class PhotoPagerAdapter extends PagerAdapter {

        final Context context;
        final LayoutInflater inflater;

        public PhotoPagerAdapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without attaching so that layout params come from the container; the view
            // is added explicitly just before returning.
            View sliderView = inflater.inflate(R.layout.row_post_detail_photo, container, false);

            final TouchImageView imgPhoto = (TouchImageView) sliderView.findViewById(R.id.social_post_iv_fullImage);
            // The Integer tag is what clickEvent uses to find the image on the current page to
            // share.
            imgPhoto.setTag(position);
            imgPhoto.setMaxZoom(2.0f);

            final ProgressBar pb = (ProgressBar) sliderView.findViewById(R.id.image_pb);
            pb.setTag(progressTagPrefix + position);

            try {
                loadImage(photos.get(position).media.url, imgPhoto, pb, position);
            } catch (Exception e) {
                e.printStackTrace();
            }

            (container).addView(sliderView);
            return sliderView;
        }

        /**
         * The cast requires the row layout's root to be a RelativeLayout; any other root type
         * would throw ClassCastException here and in isViewFromObject.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            (container).removeView((RelativeLayout) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((RelativeLayout) object);
        }
    }
}
