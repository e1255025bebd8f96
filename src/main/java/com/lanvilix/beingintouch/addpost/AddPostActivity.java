/*
 * Lets the user compose a wall post from text plus either up to ten images or a single video, then
 * hands it on for upload. onCreate prepares the media directory, reads the user id and the
 * comeFrom extra, and reaches initViews either directly or through onRequestPermissionsResult once
 * camera permission is granted. initViews rebuilds one tile per path through addImageToContainer
 * from the static AppConstants lists, which carry the draft across the picker round trip. Tapping
 * the post button runs submitPost: media posts are written to the database queue and announced by
 * broadcast, while text-only posts go through ApiClient, whose reply comes back in onResponse or
 * onError.
 */
package com.lanvilix.beingintouch.addpost;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.lanvilix.beingintouch.BaseActivity;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.SKApp;
import com.lanvilix.beingintouch.filter.JobFilter;
import com.lanvilix.beingintouch.database.DatabaseHelper;
import com.lanvilix.beingintouch.profile.Profile;
import com.lanvilix.beingintouch.service.BackGroundService;
import com.lanvilix.beingintouch.socialWall.SocialPostVideoActivity;
import com.lanvilix.beingintouch.utils.ApiClient;
import com.lanvilix.beingintouch.utils.ApiCodeResponseListener;
import com.lanvilix.beingintouch.utils.AppConstants;
import com.lanvilix.beingintouch.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Screen for composing a wall post with text, up to ten images, or a single video. The chosen
 * media paths live in the static AppConstants.pendingList and pickedPaths, and the draft text lives
 * in AppConstants.draftPostText. The picker buttons finish this activity, so these shared fields
 * carry the state into the next instance. Sending a post or pressing back clears them.
 */
public class AddPostActivity extends BaseActivity implements OnClickListener, ApiCodeResponseListener {
    /**
     * Static handle assigned in onCreate to the instance being created, so it refers to the most
     * recently created screen.
     */
    public static AddPostActivity instance;
    private SKApp skApp;
    private DatabaseHelper databaseHelper;
    private Context context;
    private ScrollView scrollView;
    private EditText postEditText;
    private ImageView backButton, cameraButton, videoButton;
    private TextView titleText, postText;
    private LinearLayout imageContainer;
    /**
     * Read from preferences in onCreate and sent with every post; it stays empty when no id is
     * stored under pref_user_id.
     */
    private String userId = "";
    /**
     * True while the draft holds a video. It is set when the video picker is opened or the "video"
     * action arrives, and cleared when the video tile is closed. While true, the camera button is
     * refused and submitPost queues a video job.
     */
    private boolean isVideoSelected = false;
    /**
     * Marks an image post. submitPost sets it when pendingList is non-empty outside video mode,
     * and removing the last image tile clears it again.
     */
    private boolean hasPendingImages = false;
    /**
     * Display size in pixels, read in onCreate and used by addImageToContainer to cap Glide's
     * decode size for large images.
     */
    private int screenWidth, screenHeight;
    /**
     * Value of the comeFrom extra, empty when absent; "camera" makes initViews rebuild image tiles
     * from pickedPaths.
     */
    private String comeFrom = "";
    /**
     * One Profile per tile, with the tile's path stored as its token; the close button's tag is
     * the same object, which is how a click finds the path to drop.
     */
    private ArrayList<Profile> selectedMedia;
    /**
     * Decides whether a denial in onRequestPermissionsResult offers the settings dialog: false
     * after the rationale dialog was shown, true after a direct request.
     */
    private boolean permissionRequested;

    /**
     * Sets up the shared handles, makes sure the background service is running and reads the
     * display size before any view work. On API 23 and later, initViews waits for camera
     * permission, because requestCameraPermission returns false while a request is still pending.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.add_post_activity);
        instance = this;
        context = this;
        selectedMedia = new ArrayList<Profile>();
        skApp = ((SKApp) getApplicationContext());
        databaseHelper = skApp.getDatabase();
        // The service is started only when it is not found among the running services, so
        // reopening the screen does not issue another start.
        if (!isServiceRunning(BackGroundService.class)) {
            startService(new Intent(AddPostActivity.this, BackGroundService.class));
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        // Builds the path external storage / app_name / dirVideoImages; mkdirs also creates the
        // app folder when neither exists yet.
        File appDir = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name));
        File mediaDir = new File(appDir + File.separator + context.getString(R.string.dirVideoImages));
        if (!mediaDir.exists()) {
            mediaDir.mkdirs();
        }
        userId = SKApp.preferences.getString(getString(R.string.pref_user_id), "");
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The null check keeps comeFrom at its empty default when the extra is missing, so the
            // later equalsIgnoreCase call never runs on null.
            if (extras.getString("comeFrom") != null)
                comeFrom = extras.getString("comeFrom");
        }
        // Below API 23 permissions are granted at install time, so the views are built at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (requestCameraPermission())
                initViews();
        } else
            initViews();
    }

    /**
     * Builds the tile for pendingList entry i and appends it to imageContainer. i must be a valid
     * index; an out-of-range index throws inside the try, is only logged, and no tile is added.
     */
    private void addImageToContainer(final int i) {
        try {
            final View view = View.inflate(context, R.layout.row_image_post, null);
            final ImageView imageView = (ImageView) view.findViewById(R.id.image);
            final ImageView videoIcon = (ImageView) view.findViewById(R.id.video_icon);
            final RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.video_rl);
            final ImageView closeButton = (ImageView) view.findViewById(R.id.close);
            Profile profile = new Profile();
            profile.setToken(AppConstants.pendingList.get(i));
            // The video overlay starts hidden and is shown only by the Glide callback, once the
            // bitmap has loaded in video mode.
            videoIcon.setVisibility(View.GONE);
            relativeLayout.setVisibility(View.GONE);

            selectedMedia.add(profile);
            closeButton.setTag(profile);
            // Closing a tile undoes its effect on the shared lists and on the button states, then
            // removes the tile from the container.
            closeButton.setOnClickListener(new OnClickListener() {
                @SuppressWarnings("deprecation")
                public void onClick(View v) {
                    // A video post has a single tile, so closing it empties both lists and unlocks
                    // both picker buttons. The post button turns grey only when no text remains.
                    if (isVideoSelected) {
                        isVideoSelected = false;
                        videoButton.setImageResource(R.drawable.video_icon1);
                        cameraButton.setImageResource(R.drawable.camera_icon1);
                        cameraButton.setClickable(true);
                        videoButton.setClickable(true);
                        if (postEditText.getText().toString().trim().equals("")) {
                            postText.setTextColor(getResources().getColor(R.color.disable_btn_color));
                        }
                        AppConstants.pickedPaths.clear();
                        AppConstants.pendingList.clear();
                    } else {
                        // Removal goes by path string through List.remove(Object), which drops the
                        // first equal entry from each list.
                        AppConstants.pendingList.remove(((Profile) v.getTag()).getToken());
                        AppConstants.pickedPaths.remove(((Profile) v.getTag()).getToken());
                        // With 1 to 9 images left, the camera regains its enabled icon so more can
                        // be added; for example, removing one of 10 leaves 9. At 0 the video
                        // button is unlocked as well, and the post button turns grey or orange
                        // depending on whether any trimmed text remains.
                        if (AppConstants.pendingList.size() < 10 && AppConstants.pendingList.size() > 0) {
                            cameraButton.setImageResource(R.drawable.camera_icon1);
                        } else if (AppConstants.pendingList.size() == 0 && postEditText.getText().toString().trim().equals("")) {
                            hasPendingImages = false;
                            videoButton.setClickable(true);
                            videoButton.setImageResource(R.drawable.video_icon1);
                            cameraButton.setImageResource(R.drawable.camera_icon1);
                            postText.setTextColor(getResources().getColor(R.color.disable_btn_color));
                        } else if (AppConstants.pendingList.size() == 0) {
                            hasPendingImages = false;
                            videoButton.setClickable(true);
                            videoButton.setImageResource(R.drawable.video_icon1);
                            cameraButton.setImageResource(R.drawable.camera_icon1);
                            postText.setTextColor(getResources().getColor(R.color.post_orange_color));
                        }
                    }
                    // Runs in every branch, after the shared state has been updated.
                    imageContainer.removeView(view);
                }
            });

            // Tapping a tile checks entry 0 of pendingList rather than this tile's own path; in
            // video mode that entry is the only one. A path containing "mp4" opens the video
            // screen, and this activity finishes while the shared lists keep the draft.
            imageView.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    if (AppConstants.pendingList.get(0).contains("mp4")) {
                        Intent intent = new Intent(AddPostActivity.this, SocialPostVideoActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.putExtra(getString(R.string.comeFrom), "AddPost");
                        startActivity(intent);
                        AddPostActivity.this.finish();
                        overridePendingTransition(0, 0);
                    }
                }
            });
            // inJustDecodeBounds reads only the header to get the size without loading pixels.
            // When the file cannot be decoded, outWidth and outHeight are -1, which selects the
            // first branch.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(new File(AppConstants.pendingList.get(i)).getAbsolutePath(), options);
            int outHeight = options.outHeight;
            int outWidth = options.outWidth;
            // Up to 960 wide and 1280 tall, the image loads at its natural size. Larger images
            // with height not above width are capped at screen width by 3/7 of screen height, and
            // taller ones at 4/5. On a 1080x1920 screen, a 4000x3000 photo takes the second branch
            // with override 1080x822, and a 3000x4000 photo takes the third with 1080x1536.
            if (outHeight <= 1280 && outWidth <= 960) {
                // RotateTransformation with 0 degrees maps to ORIENTATION_NORMAL, so the bitmap is
                // passed through as decoded.
                Glide.with(this)
                        .load("file://" + AppConstants.pendingList.get(i))
                        .bitmapTransform(new RotateTransformation(this, 0))
                        .listener(new RequestListener<String, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
                            @Override
                            public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, String model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource, boolean isFromMemoryCache) {
                                // In both modes the video button shows its locked icon once a tile
                                // has loaded; the play overlay and its layout are shown only for a
                                // video.
                                if (isVideoSelected) {
                                    videoIcon.setVisibility(View.VISIBLE);
                                    relativeLayout.setVisibility(View.VISIBLE);
                                    videoButton.setImageResource(R.drawable.video_icon2);
                                } else {
                                    videoIcon.setVisibility(View.GONE);
                                    relativeLayout.setVisibility(View.GONE);
                                    videoButton.setImageResource(R.drawable.video_icon2);
                                }
                                // The scroll is posted so it runs after layout has measured the
                                // new tile, which keeps the end of the list in view.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.fullScroll(View.FOCUS_DOWN);
                                    }
                                });
                                // Returning false leaves Glide to set the loaded drawable into the
                                // ImageView itself.
                                return false;
                            }

                            @Override
                            public boolean onException(Exception e, String model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource) {
                                // Returning false leaves failure handling to Glide; the tile stays
                                // in the container, but the scroll and icon updates are skipped.
                                return false;
                            }
                        })
                        .into(imageView);
            } else if (outHeight <= outWidth) {
                // Landscape or square image above the size limit: decoded no larger than the full
                // screen width by three sevenths of the screen height.
                Glide.with(this)
                        .load("file://" + AppConstants.pendingList.get(i))
                        .override(screenWidth, (screenHeight * 3) / 7)
                        .bitmapTransform(new RotateTransformation(this, 0))
                        .listener(new RequestListener<String, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
                            @Override
                            public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, String model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource, boolean isFromMemoryCache) {
                                if (isVideoSelected) {
                                    videoIcon.setVisibility(View.VISIBLE);
                                    relativeLayout.setVisibility(View.VISIBLE);
                                    videoButton.setImageResource(R.drawable.video_icon2);
                                } else {
                                    videoIcon.setVisibility(View.GONE);
                                    relativeLayout.setVisibility(View.GONE);
                                    videoButton.setImageResource(R.drawable.video_icon2);
                                }
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.fullScroll(View.FOCUS_DOWN);
                                    }
                                });
                                return false;
                            }

                            @Override
                            public boolean onException(Exception e, String model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .into(imageView);
            } else {
                // Portrait image above the size limit: decoded no larger than the full screen
                // width by four fifths of the screen height.
                Glide.with(this)
                        .load("file://" + AppConstants.pendingList.get(i))
                        .override(screenWidth, (screenHeight * 4) / 5)
                        .bitmapTransform(new RotateTransformation(this, 0))
                        .listener(new RequestListener<String, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
                            @Override
                            public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, String model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource, boolean isFromMemoryCache) {
                                if (isVideoSelected) {
                                    videoIcon.setVisibility(View.VISIBLE);
                                    relativeLayout.setVisibility(View.VISIBLE);
                                    videoButton.setImageResource(R.drawable.video_icon2);
                                } else {
                                    videoIcon.setVisibility(View.GONE);
                                    relativeLayout.setVisibility(View.GONE);
                                    videoButton.setImageResource(R.drawable.video_icon2);
                                }
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.fullScroll(View.FOCUS_DOWN);
                                    }
                                });
                                return false;
                            }

                            @Override
                            public boolean onException(Exception e, String model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .into(imageView);
            }

            // The Glide load is asynchronous, so the ready callback usually runs after the tile is
            // already in the container.
            imageContainer.addView(view);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * The positive button runs okListener; the negative button has a null listener and only
     * dismisses the dialog.
     */
    private void showAlert(String message, String ok, String cancel,
                           DialogInterface.OnClickListener okListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(AddPostActivity.this);
        builder.setMessage(message)
                .setPositiveButton(ok, okListener)
                .setNegativeButton(cancel, null);
        builder.create().show();
    }

    /**
     * Matches by fully qualified class name against the running-service list; Integer.MAX_VALUE
     * asks for as many entries as the system will return.
     */
    private boolean isServiceRunning(Class serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Binds the views, restores the draft text, and sets button states from pendingList. It then
     * rebuilds the tiles: the "action" extra equal to "video" means returning with a video, and
     * comeFrom equal to "camera" means returning with images in pickedPaths. Runs from onCreate or
     * after the camera permission is granted.
     */
    private void initViews() {
        // These fields must be bound before the branches below, because addImageToContainer and
        // the button rules read them.
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        imageContainer = (LinearLayout) findViewById(R.id.image_container);
        backButton = (ImageView) findViewById(R.id.img_back);
        if (backButton != null)
            backButton.setOnClickListener(this);

        titleText = (TextView) findViewById(R.id.title_tv);
        titleText.setText(getResources().getString(R.string.add_post_title));
        postText = (TextView) findViewById(R.id.edit_tv);
        if (postText != null)
            postText.setOnClickListener(this);
        postText.setText(getResources().getString(R.string.post));
        // The post button starts grey; later branches and the text watcher turn it orange when
        // text or media is present.
        postText.setTextColor(getResources().getColor(R.color.disable_btn_color));
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/ProximaNova-Semibold.ttf");
        titleText.setTypeface(typeface);
        postText.setTypeface(typeface);
        cameraButton = (ImageView) findViewById(R.id.camera_iv);
        if (cameraButton != null)
            cameraButton.setOnClickListener(this);
        videoButton = (ImageView) findViewById(R.id.video_iv);
        if (videoButton != null)
            videoButton.setOnClickListener(this);
        // Button looks follow the pendingList left by the previous instance: any images lock the
        // video button. At 10 or more, neither branch runs and the icons are not changed here.
        if (AppConstants.pendingList.size() == 0) {
            cameraButton.setImageDrawable(getResources().getDrawable(R.drawable.camera_icon1));
            videoButton.setImageDrawable(getResources().getDrawable(R.drawable.video_icon1));
        } else if (AppConstants.pendingList.size() < 10) {
            cameraButton.setImageDrawable(getResources().getDrawable(R.drawable.camera_icon1));
            videoButton.setImageDrawable(getResources().getDrawable(R.drawable.video_icon2));
            videoButton.setClickable(false);
        }
        postEditText = (EditText) findViewById(R.id.post_data_me);
        if (postEditText != null) {
            // Restores the text saved in draftPostText before the picker was opened.
            postEditText.setText(AppConstants.draftPostText);

        }
        // Any text turns the post button orange. Empty text turns it grey only when no media is
        // pending, so a media-only post stays sendable.
        postEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (postEditText.getText().toString().equalsIgnoreCase("")) {
                    if (AppConstants.pendingList.size() == 0) {
                        postText.setTextColor(getResources().getColor(R.color.disable_btn_color));
                    }
                } else {
                    postText.setTextColor(getResources().getColor(R.color.post_orange_color));
                    postText.setClickable(true);
                }
            }
        });

        // An empty list leaves no video to keep, so video mode starts off.
        if (AppConstants.pendingList.size() == 0) {
            isVideoSelected = false;
        }
        // Whenever the "action" extra is present, the comeFrom branch is skipped, even when the
        // action is something other than "video".
        if (getIntent().getExtras() != null && getIntent().getExtras().getString("action") != null) {
            // The video path arrives in selectedVideoPath and replaces whatever pendingList held. Both
            // buttons are locked because a post carries one video only.
            if (getIntent().getExtras().getString("action") != null && getIntent().getExtras().getString("action").equalsIgnoreCase("video")) {
                AppConstants.pendingList.clear();
                AppConstants.pendingList.add(AppConstants.selectedVideoPath);
                isVideoSelected = true;
                hasPendingImages = false;
                cameraButton.setImageDrawable(getResources().getDrawable(R.drawable.camera_icon2));
                cameraButton.setClickable(false);

                videoButton.setImageDrawable(getResources().getDrawable(R.drawable.video_icon2));
                videoButton.setClickable(false);
                postEditText.setText(AppConstants.draftPostText);
                postText.setTextColor(getResources().getColor(R.color.post_orange_color));
                // Index 0 is the video path that was just added.
                addImageToContainer(0);
            }
        } else {
            if (comeFrom.equalsIgnoreCase("camera")) {
                try {
                    // pickedPaths holds the paths returned by the picker. They are copied into
                    // pendingList, which the tiles, removal and submission all read.
                    AppConstants.pendingList.clear();
                    AppConstants.pendingList.addAll(AppConstants.pickedPaths);
                    // The same button rules as above, applied to the copied list, and at 10 or
                    // more the camera shows its locked icon. For example, 3 picked images give an
                    // enabled camera icon, a locked video button and an orange, clickable post
                    // button.
                    if (AppConstants.pendingList.size() == 0) {
                        cameraButton.setImageDrawable(getResources().getDrawable(R.drawable.camera_icon1));
                    } else if (AppConstants.pendingList.size() < 10) {
                        cameraButton.setImageDrawable(getResources().getDrawable(R.drawable.camera_icon1));
                        videoButton.setImageDrawable(getResources().getDrawable(R.drawable.video_icon2));
                        videoButton.setClickable(false);
                    } else if (AppConstants.pendingList.size() >= 10) {
                        cameraButton.setImageDrawable(getResources().getDrawable(R.drawable.camera_icon2));
                    }
                    if (AppConstants.pendingList.size() > 0) {
                        postText.setTextColor(getResources().getColor(R.color.post_orange_color));
                        postText.setClickable(true);
                    } else {
                        postText.setTextColor(getResources().getColor(R.color.disable_btn_color));
                        postText.setClickable(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // One tile per path in list order, so the tiles follow the order in which the
                // picker returned them.
                for (int i = 0; i < AppConstants.pendingList.size(); i++) {
                    addImageToContainer(i);
                }
            }
        }
    }

    /**
     * Needs non-empty text or at least one pending path. Media posts are written to the database
     * queue as a JobFilter: the user id, the trimmed text as post data, the video path or the
     * image paths, a queue id of its own (the posting time, as a sent post is removed with every
     * row of its id), and the post type "video" or "image". Text-only
     * posts are sent straight to the "addPost" call instead.
     */
    private void submitPost() {
        if (!postEditText.getText().toString().equalsIgnoreCase("") || AppConstants.pendingList.size() != 0) {
            AppUtils.hideKeyboard(this);
            // Without a network connection nothing is queued or sent, and the draft stays on
            // screen.
            if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                // Any pending paths outside video mode mark this as an image post, even if the
                // picker was opened by an earlier instance.
                if (AppConstants.pendingList.size() > 0 && !isVideoSelected) {
                    hasPendingImages = true;
                }
                // Media posts go to the database queue; only text posts call the API directly.
                if (hasPendingImages || isVideoSelected) {
                    try {
                        // A single path in video mode is queued as a video; every other media case
                        // is queued as images.
                        if (AppConstants.pendingList.size() == 1 && isVideoSelected) {
                            // With the queue empty before insertion, the post is also broadcast on
                            // UPLOAD_VIDEO for immediate upload and the stored count is set to 1.
                            // When rows are already queued, the post is only queued, the stored
                            // count goes up by one, and an update_notification broadcast follows.
                            if (databaseHelper.getQueueCount() == 0) {
                                String edit = postEditText.getText().toString().trim();
                                Intent intent = new Intent("UPLOAD_VIDEO");
                                JobFilter jobFilter = new JobFilter();
                                jobFilter.setUserId(userId);
                                jobFilter.setVideoPath(AppConstants.pendingList.get(0));
                                jobFilter.setPostData(edit);
                                jobFilter.setQueueId(System.currentTimeMillis() + "");
                                jobFilter.setPostType("video");
                                databaseHelper.insertQueue(jobFilter);
                                // pendingPostCount ends at 1 here, because it is zeroed and then
                                // incremented.
                                skApp.pendingPostCount = 0;
                                skApp.pendingPostCount = skApp.pendingPostCount + 1;
                                SharedPreferences.Editor editor = SKApp.preferences.edit();
                                editor.putInt(getString(R.string.pref_post_count), 1);
                                editor.apply();
                                // The broadcast carries the video path under "flag" and the
                                // trimmed text under "postData", the same values written to the
                                // queued row.
                                intent.putExtra("flag", AppConstants.pendingList.get(0));
                                intent.putExtra("user_id", userId);
                                intent.putExtra("type", "Wall");
                                intent.putExtra("postData", edit);
                                intent.putExtra("user_type", "");
                                intent.putExtra("comeFromtype", "video");
                                sendBroadcast(intent);
                                // The shared draft state is cleared only after the row and the
                                // broadcast have been built, since both read pendingList.
                                AppConstants.draftPostText = "";
                                AppConstants.pickedPaths.clear();
                                AppConstants.pendingList.clear();
                                Toast.makeText(this, R.string.upload_msg, Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                String edit = postEditText.getText().toString().trim();
                                JobFilter jobFilter = new JobFilter();
                                jobFilter.setUserId(userId);
                                jobFilter.setVideoPath(AppConstants.pendingList.get(0));
                                jobFilter.setPostData(edit);
                                jobFilter.setQueueId(System.currentTimeMillis() + "");
                                jobFilter.setPostType("video");
                                databaseHelper.insertQueue(jobFilter);
                                skApp.pendingPostCount = skApp.pendingPostCount + 1;
                                SharedPreferences.Editor editor = SKApp.preferences.edit();
                                // Reads the stored count with a default of 1, so a missing value
                                // becomes 2, and a stored 3 becomes 4.
                                editor.putInt(getString(R.string.pref_post_count), SKApp.preferences.getInt(getString(R.string.pref_post_count), 1) + 1);

                                editor.apply();
                                sendBroadcast(new Intent(getString(R.string.update_notification)));
                                AppConstants.draftPostText = "";
                                AppConstants.pickedPaths.clear();
                                AppConstants.pendingList.clear();
                                Toast.makeText(this, R.string.upload_msg, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        } else {
                            // Image path: same split as the video path. An empty queue also sends
                            // the image_upload_broadcast_msg broadcast with the paths under
                            // "image_array", while a busy queue only gains the row.
                            if (databaseHelper.getQueueCount() == 0) {
                                String edit = postEditText.getText().toString().trim();
                                JobFilter jobFilter = new JobFilter();
                                jobFilter.setUserId(userId);
                                jobFilter.setImagePaths(AppConstants.pendingList);
                                jobFilter.setPostData(edit);
                                jobFilter.setQueueId(System.currentTimeMillis() + "");
                                jobFilter.setPostType("image");
                                databaseHelper.insertQueue(jobFilter);
                                skApp.pendingPostCount = skApp.pendingPostCount + 1;
                                SharedPreferences.Editor editor = SKApp.preferences.edit();
                                editor.putInt(getString(R.string.pref_post_count), 1);
                                editor.apply();
                                Intent intent = new Intent(getString(R.string.image_upload_broadcast_msg));
                                intent.putStringArrayListExtra("image_array", AppConstants.pendingList);
                                intent.putExtra("user_id", userId);
                                intent.putExtra("type", "Wall");
                                intent.putExtra("postData", edit);
                                intent.putExtra("user_type", "");
                                intent.putExtra("comeFromtype", "image");
                                sendBroadcast(intent);
                                AppConstants.draftPostText = "";
                                AppConstants.pickedPaths.clear();
                                AppConstants.pendingList.clear();
                                Toast.makeText(this, R.string.upload_msg, Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                // The paths are copied into a new list before they are handed to
                                // the job.
                                ArrayList<String> imagePathList = new ArrayList<String>();
                                imagePathList.addAll(AppConstants.pendingList);
                                String edit = postEditText.getText().toString().trim();
                                JobFilter jobFilter = new JobFilter();
                                jobFilter.setUserId(userId);
                                jobFilter.setImagePaths(imagePathList);
                                jobFilter.setPostData(edit);
                                jobFilter.setQueueId(System.currentTimeMillis() + "");
                                jobFilter.setPostType("image");
                                databaseHelper.insertQueue(jobFilter);
                                skApp.pendingPostCount = skApp.pendingPostCount + 1;
                                SharedPreferences.Editor editor = SKApp.preferences.edit();
                                editor.putInt(getString(R.string.pref_post_count), SKApp.preferences.getInt(getString(R.string.pref_post_count), 1) + 1);
                                editor.apply();
                                sendBroadcast(new Intent(getString(R.string.update_notification)));
                                AppConstants.draftPostText = "";
                                AppConstants.pickedPaths.clear();
                                AppConstants.pendingList.clear();
                                Toast.makeText(this, R.string.upload_msg, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        }
                    } catch (Exception ex) {
                        AppUtils.showMessage(this, getResources().getString(R.string.server_error_msg));
                        ex.printStackTrace();
                    }
                } else {
                    try {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("user_id", userId);
                        // The text is trimmed and then escaped by commons-lang3 escapeJava, so
                        // quotes, backslashes, line breaks and non-ASCII characters travel as Java
                        // escape sequences; a typed newline, for example, is sent as a backslash
                        // followed by n.
                        map.put("post_data", org.apache.commons.lang3.StringEscapeUtils.escapeJava(postEditText.getText().toString().trim()));
                        // Request code 121 is handed back with the reply to onResponse or onError
                        // on this activity.
                        ApiClient.create().postWithCode(this, "addPost", map, 121);
                        // Counted as pending before any reply arrives; onResponse takes it off on
                        // success and onError on failure.
                        app.pendingPostCount = app.pendingPostCount + 1;
                        SharedPreferences.Editor editor = SKApp.preferences.edit();
                        // The stored count is reset to 1 when the queue is empty and otherwise
                        // becomes one more than the stored value, which defaults to 1.
                        if (databaseHelper.getQueueCount() == 0) {
                            editor.putInt(getString(R.string.pref_post_count), 1);
                        } else {
                            editor.putInt(getString(R.string.pref_post_count), SKApp.preferences.getInt(getString(R.string.pref_post_count), 1) + 1);
                        }
                        editor.apply();
                        Toast.makeText(this, R.string.upload_msg, Toast.LENGTH_SHORT).show();
                        sendBroadcast(new Intent(getString(R.string.update_notification)));
                        // onBackPressed clears the shared lists and draft text and finishes. If
                        // the call later fails, onError writes the text back as the draft.
                        onBackPressed();
                    } catch (Exception e) {
                        AppUtils.showMessage(this, getResources().getString(R.string.server_error_msg));
                        e.printStackTrace();
                    }
                }
            } else {
                // Only the toast is shown; no state changes.
                Toast.makeText(this, getString(R.string.msg_internet_not_available), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns true only when camera permission is already granted. Otherwise it starts a request
     * with code 111, after a rationale dialog when shouldShowRequestPermissionRationale reports true, and returns false.
     * onRequestPermissionsResult then calls initViews once the permission is granted.
     */
    private boolean requestCameraPermission() {
        boolean result = false;
        // Starts true and is lowered only on the rationale path, so the settings dialog is offered
        // only after a direct request has been denied.
        permissionRequested = true;
        int cameraPermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        List<String> permissionList = new ArrayList<>();
        if (cameraPermissionCheck != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.CAMERA);
        } else {
            result = true;
        }
        if (!permissionList.isEmpty()) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(AddPostActivity.this, Manifest.permission.CAMERA)) {
                permissionRequested = false;
                showAlert("App requires permission to access device camera.", "Ok", "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(AddPostActivity.this, new String[]{Manifest.permission.CAMERA}, 111);
                    }
                });
            } else {
                permissionRequested = true;
                ActivityCompat.requestPermissions(AddPostActivity.this, new String[]{Manifest.permission.CAMERA}, 111);
            }
        } else
            result = true;
        return result;
    }

    /**
     * A text post that failed: the user is told, the count taken for it is given back and the
     * text is kept as the draft for the next opening. Sends the service_start_thread broadcast
     * only when app.uploading is false.
     */
    @Override
    public void onError(VolleyError error) {
        Toast.makeText(this, R.string.server_error_msg, Toast.LENGTH_SHORT).show();
        app.pendingPostCount = app.pendingPostCount - 1;
        // Saved untrimmed, exactly as typed, so initViews restores it unchanged the next time the
        // screen opens.
        AppConstants.draftPostText = postEditText.getText().toString();
        sendBroadcast(new Intent(getString(R.string.update_notification)));
        if (!app.uploading) {
            Intent i = new Intent(context.getString(R.string.service_start_thread));
            context.sendBroadcast(i);
        }
    }

    /**
     * Expects a body of the form {"response":{"status":...,"message":...}}. Status "1" records the
     * event, decrements pendingPostCount, and broadcasts the new-post and update_notification actions.
     * Statuses -10, -11 and -12 show the logout dialog with the server message. Other statuses are
     * ignored, and parse errors are only logged. requestCode is not checked.
     */
    @Override
    public void onResponse(String response, int requestCode) {
        if (response != null) {
            try {
                JSONObject responseObject = new JSONObject(response);
                // getJSONObject throws when "response" is missing or is not an object; the catch
                // below only logs it, so pendingPostCount stays raised.
                JSONObject dataJson = responseObject.getJSONObject("response");
                String status = dataJson.getString("status");
                // getString also converts a numeric status to text, so both 1 and "1" in the JSON
                // match.
                if (status.equalsIgnoreCase("1")) {
                    app.trackEvent(getString(R.string.categoryGA), getString(R.string.eventSubmitPost), getString(R.string.labelSubmitPost));
                    app.pendingPostCount = app.pendingPostCount - 1;
                    Intent broadCastIntent = new Intent("com.skapp.skandroidapp.action.ACTION_NEW_POST");
                    sendBroadcast(broadCastIntent);
                    sendBroadcast(new Intent(getString(R.string.update_notification)));
                } else if (status.equalsIgnoreCase("-10") || status.equalsIgnoreCase("-11") || status.equalsIgnoreCase("-12")) {
                    AppUtils.showLogoutDialog(this, dataJson.getString("message"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Used by the back button and, after a text post, by submitPost. Clearing the shared lists and
     * draft text makes the next opening start empty, and the exit animation is suppressed.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AppConstants.pickedPaths.clear();
        AppConstants.pendingList.clear();
        AppConstants.draftPostText="";
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * A single handler for the four buttons, each matched by reference against the bound views.
     */
    @Override
    public void onClick(View v) {
        if (v == postText) {
            // The text is trimmed, so spaces alone with no media pending do nothing.
            if (!postEditText.getText().toString().trim().equalsIgnoreCase("") || AppConstants.pendingList.size() != 0) {
                submitPost();
            }
        } else if (v == backButton) {
            onBackPressed();
        } else if (v == cameraButton) {
            titleText.setText(R.string.add_post_title);
            // Images are refused in video mode and capped at 10. The text is saved to draftPostText
            // because this activity finishes and a new instance restores the draft.
            if (!isVideoSelected) {
                if (AppConstants.pendingList.size() < 10) {
                    app.trackEvent(getString(R.string.categoryGA), getString(R.string.eventOpenPhotoGallery), getString(R.string.labelOpenPhotoGallery));
                    cameraButton.setImageDrawable(getResources().getDrawable(R.drawable.camera_icon1));
                    videoButton.setImageDrawable(getResources().getDrawable(R.drawable.video_icon2));
                    videoButton.setClickable(false);
                    AppConstants.draftPostText = postEditText.getText().toString();
                    // Request code 100 is set, but finish is called at once and this class defines
                    // no onActivityResult; the draft text and the shared lists carry the state to
                    // the next instance.
                    startActivityForResult(new Intent("SK_ACTION_PICK").putExtra("type", "image"), 100);
                    finish();
                    overridePendingTransition(0, 0);
                } else {
                    cameraButton.setImageDrawable(getResources().getDrawable(R.drawable.camera_icon2));
                    AppUtils.showMessage(this, getString(R.string.image_max_length_msg));
                }
            } else {
                AppUtils.showMessage(this, getString(R.string.image_validation));
            }
        } else if (v == videoButton) {
            titleText.setText(R.string.add_post_title);
            // Taken together, the two tests pass only when pendingList is empty. With 2 images and
            // isVideoSelected false, the outer test passes but the inner one fails; with a video
            // pending, the outer test fails.
            if (AppConstants.pendingList.size() <= 0 || !isVideoSelected) {
                if (AppConstants.pendingList.size() <= 0 || isVideoSelected) {
                    app.trackEvent(getString(R.string.categoryGA), getString(R.string.eventOpenVideoGallery), getString(R.string.labelOpenVideoGallery));
                    // Video mode is set on this instance just before it finishes; the next
                    // instance sets it again when it receives the "video" action.
                    isVideoSelected = true;
                    hasPendingImages = false;
                    AppConstants.draftPostText = postEditText.getText().toString();
                    startActivityForResult(new Intent("SK_ACTION_PICK").putExtra("type", "video"), 100);
                    finish();
                    overridePendingTransition(0, 0);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * A CAMERA entry preset to granted is overwritten by the delivered results. With empty result
     * arrays, as when the request is interrupted, the preset decides and initViews runs.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 111: {
                Map<String, Integer> perms = new HashMap<>();
                perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }
                if (perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    initViews();
                } else {
                    // The settings dialog is offered only when permissionRequested is true. After
                    // the rationale path it is false, so a denial shows nothing further.
                    if (permissionRequested)
                        showAlert("App requires permission to access camera and storage to get photos and media files.", "Go to settings", "Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the system app-details page for this package, where the
                                // permission can be granted by hand.
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivityForResult(intent, 112);
                            }
                        });
                }
            }
            break;
            default:
                break;

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the screen view on every resume, including the return from a permission dialog.
        app.trackScreen(getString(R.string.screenAddPost));
    }

    /**
     * Applies the EXIF orientation that matches rotationDegrees to each loaded bitmap through TransformationUtils.rotateImageExif.
     */
    public class RotateTransformation extends BitmapTransformation {

        /**
         * Fixed when the transformation is built; addImageToContainer always passes 0.
         */
        private final int rotationDegrees;

        public RotateTransformation(Context context, int rotationDegrees) {
            super(context);
            this.rotationDegrees = rotationDegrees;
        }

        // Maps a rotation in degrees to the matching EXIF orientation value.
        private int rotationToOrientation(int rotation) {
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            // Any value other than 90, 180 or 270, such as 0 or -90, stays ORIENTATION_NORMAL.
            switch (rotation) {
                case 90:
                    orientation = ExifInterface.ORIENTATION_ROTATE_90;
                    break;

                case 180:
                    orientation = ExifInterface.ORIENTATION_ROTATE_180;
                    break;

                case 270:
                    orientation = ExifInterface.ORIENTATION_ROTATE_270;
                    break;
            }

            return orientation;
        }

        @Override
        protected Bitmap transform(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            int orientationRequired = rotationToOrientation(rotationDegrees);
            // rotateImageExif returns the input bitmap unchanged for ORIENTATION_NORMAL, so the 0
            // degrees used by this screen leaves every bitmap as decoded.
            return TransformationUtils.rotateImageExif(toTransform, pool, orientationRequired);
        }

        @Override
        public String getId() {
            return "";
        }
    }
}
