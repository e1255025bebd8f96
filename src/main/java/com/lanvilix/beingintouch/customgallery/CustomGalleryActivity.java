/*
 * Lets the user pick images or videos from MediaStore in a grid, or take a new one with the
 * camera, and hands the result to the screen that opened it. onCreate reads the media type and the
 * calling screen from the intent extras, and those set the single-select flag and the pick limit.
 * Once storage permission is granted, initViews wires the views and runs loadImages or loadVideos.
 * Each of those puts a blank camera row in front of the query cursor and sets a GridView click
 * handler. Results travel through the static fields in AppConstants, through setResult, or by
 * starting AddPostActivity or SocialPostVideoActivity. GalleryCursorAdapter reads selectedPaths
 * through the static instance field.
 */
package com.lanvilix.beingintouch.customgallery;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvilix.beingintouch.BaseActivity;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.SKApp;
import com.lanvilix.beingintouch.addpost.AddPostActivity;
import com.lanvilix.beingintouch.socialWall.SocialPostVideoActivity;
import com.lanvilix.beingintouch.utils.AppConstants;
import com.lanvilix.beingintouch.utils.AppUtils;
import com.lanvilix.beingintouch.utils.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Grid picker for gallery images or videos. The mode comes from AppConstants.galleryMediaType:
 * "video" (any case) picks videos, and anything else picks images. Picks build up in selectedPaths
 * and are copied into AppConstants.pickedPaths only on confirm or after a camera capture.
 */
public class CustomGalleryActivity extends BaseActivity implements View.OnClickListener
{

    /**
     * Set in onCreate so GalleryCursorAdapter can read selectedPaths to draw the tick marks. It
     * keeps the most recently created activity.
     */
    public static CustomGalleryActivity instance;
    /**
     * When true, tapping an image returns it at once through setResult and the confirm button
     * stays hidden. onCreate sets it only for EDIT_PROFILE.
     */
    private boolean singleSelect = false;
    private TextView confirmButton;

    private ImageView noMediaView;
    /**
     * Camera output targets. onActivityResult reads them back from preferences rather than relying
     * on these fields.
     */
    private Uri videoUri, imageUri;
    /**
     * Upper bound on selectedPaths in multi-select. It is 10 by default and for ADD_POST, and 3
     * for AUDITION.
     */
    private int maxSelection = 10;
    /**
     * Absolute file paths of the current picks, in tap order. It is package-visible so the adapter
     * can test membership.
     */
    ArrayList<String> selectedPaths = new ArrayList<>();
    private ImageView backButton;
    /**
     * Screen that opened the gallery. It decides where confirm, back and a camera capture lead,
     * and it defaults to ADD_POST when no extras arrive.
     */
    private AppConstants.AppScreen origin = AppConstants.AppScreen.ADD_POST;

    private Uri createMediaUri(Context context, int type)
    {
        return Uri.fromFile(createMediaFile(context, type));
    }

    // type 1 creates an image file, type 2 a video file
    private static File createMediaFile(Context context, int type)
    {
        // External sdcard location
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), File.separator + context.getString(R.string.app_name));
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            // mkdir creates only the last path segment, so the directory must sit directly under
            // the external storage root. On failure the method ends up returning null.
            if (!mediaStorageDir.mkdir()) {
                mediaStorageDir = null;
            }
        }
        File mediaFile = null;
        if (mediaStorageDir != null) {
            // The timestamp has one-second resolution, so two captures of the same type within one
            // second get the same file name.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            if (type == 1) {
                mediaFile = new File(mediaStorageDir.getPath() + File.separator
                        + "IMG_" + timeStamp + ".jpg");
            }
            else if (type == 2) {
                mediaFile = new File(mediaStorageDir.getPath() + File.separator
                        + "VID_" + timeStamp + ".mp4");
            }
            else {
                // Any type other than 1 or 2 returns null at once and skips the log line.
                return mediaFile;
            }
        }
        Logger.logError("mediaFile:", "" + mediaFile);
        return mediaFile;
    }

    /**
     * Puts a blank row in front of the media rows, for the camera tile the adapter draws at 0.
     */
    private Cursor withCameraRow(Cursor mediaCursor, String[] projection)
    {
        MatrixCursor cameraRow = new MatrixCursor(projection);
        // An Object array of length projection.length holds only nulls, so every column of the
        // camera row is null. The MergeCursor serves it as position 0 and the media rows from
        // position 1 onward.
        cameraRow.addRow(new Object[projection.length]);
        return new MergeCursor(new Cursor[]{cameraRow, mediaCursor});
    }

    /**
     * Must run only after storage access is granted, because it queries MediaStore. onCreate or
     * onRequestPermissionsResult calls it.
     */
    private void initViews()
    {
        // Seeds the picks with what was confirmed earlier, so reopening the gallery shows those
        // images already ticked and counts them against maxSelection.
        selectedPaths.addAll(AppConstants.pickedPaths);
        noMediaView = (ImageView) findViewById(R.id.imgNoMedia);
        backButton = (ImageView) findViewById(R.id.img_back);
        if (backButton != null) backButton.setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.title_tv);

        if (AppConstants.galleryMediaType.equalsIgnoreCase("video")) {
            if (title != null) title.setText(R.string.video_txt);
        } else {
            if (title != null) title.setText(R.string.photo_txt);
        }

        confirmButton = (TextView) findViewById(R.id.edit_tv);

        if (confirmButton != null) confirmButton.setOnClickListener(this);

        if (confirmButton != null) confirmButton.setText(R.string.use);

        // The font is loaded from assets on every call and shared by the title and the confirm
        // button.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/ProximaNova-Semibold.ttf");
        if (title != null) {
            title.setTypeface(typeface);
        }
        confirmButton.setTypeface(typeface);


        // When the library is empty the grid, and with it the camera tile, is hidden, so this
        // placeholder image becomes the way to reach the camera.
        noMediaView.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                launchCamera();
            }
        });

        if (AppConstants.galleryMediaType.equalsIgnoreCase("video")) {
            loadVideos();
        } else {
            loadImages();
        }
        // Brings the confirm button's enabled state and colour in line with the seeded picks.
        updateDoneButton();
    }

    /**
     * Newest images come first, because the query sorts by DATE_MODIFIED descending.
     */
    private void loadImages() {
        final GridView gridGallery = (GridView) findViewById(R.id.gridGallery);
        final String pathProjection = MediaStore.Images.Media.DATA;
        String[] projection = {pathProjection, MediaStore.Images.Media._ID};

        // managedQuery ties the cursor to this activity's lifecycle, so it is not closed here.
        Cursor imageCursor = managedQuery(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null,
                null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");

        // The camera row is added only when at least one image exists. An empty library gets no
        // grid at all.
        if (imageCursor != null && imageCursor.getCount() > 0) {
            if (gridGallery != null) gridGallery.setVisibility(View.VISIBLE);

            if(singleSelect){
                confirmButton.setVisibility(View.INVISIBLE);
            }else{
                confirmButton.setVisibility(View.VISIBLE);
            }
            noMediaView.setVisibility(View.GONE);
            if (gridGallery != null) {
                // Because of the camera row, grid position N maps to merged-cursor position N, and
                // image rows start at 1.
                gridGallery.setAdapter(new GalleryCursorAdapter(CustomGalleryActivity.this, withCameraRow(imageCursor, projection), singleSelect));
            }
        } else {
            if (gridGallery != null) gridGallery.setVisibility(View.GONE);
            confirmButton.setVisibility(View.INVISIBLE);
            noMediaView.setVisibility(View.VISIBLE);
        }

        if (gridGallery != null) {
            gridGallery.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> a, View v, int position,
                                        long id)
                {
                    // Position 0 is the blank camera row, so it has no path to read.
                    if (position == 0) {
                        launchCamera();
                    } else {
                        Cursor cursor = (Cursor) a.getItemAtPosition(position);
                        String absoluteFilePath = cursor.getString(cursor
                                .getColumnIndex(pathProjection));
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // With inJustDecodeBounds set, only the header is parsed and no bitmap is
                        // allocated. BitmapFactory sets outWidth and outHeight to -1 when the file
                        // cannot be decoded.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(new File(absoluteFilePath).getAbsolutePath(), options);
                        int imageHeight = options.outHeight;
                        int imageWidth = options.outWidth;

                        ImageView selectedImageView = (ImageView) v.findViewById(R.id.imgQueueMultiSelected);

                        // A file whose header fails to decode reports -1 for both sizes and is
                        // refused with a message.
                        if(imageWidth <1 || imageHeight <1 ){
                            AppUtils.showMessage(CustomGalleryActivity.this,getResources().getString(R.string.file_not_supported));
                        }else {
                            // Single-select returns the path under the extra "selectedImagePath"
                            // and closes the picker without touching selectedPaths.
                            if (singleSelect) {
                                Intent intent = new Intent();
                                intent.putExtra("selectedImagePath", absoluteFilePath);
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                // A second tap on a picked image unpicks it and hides the tick on
                                // the tapped cell directly, without rebinding the grid.
                                if (selectedPaths.contains(absoluteFilePath)) {
                                    selectedImageView.setVisibility(View.GONE);
                                    selectedPaths.remove(absoluteFilePath);
                                } else if (selectedPaths.size() < maxSelection) {
                                    // For example, with maxSelection 3 and three picks, size() is
                                    // 3, so a fourth tap falls through to the message below.
                                    selectedImageView.setVisibility(View.VISIBLE);
                                    selectedPaths.add(absoluteFilePath);
                                    confirmButton.setTextColor(ContextCompat.getColor(CustomGalleryActivity.this, R.color.post_orange_color));
                                } else {
                                    AppUtils.showMessage(CustomGalleryActivity.this, "You can only upload " + maxSelection + " images!");
                                }
                            }
                            // Runs after every accepted tap, so removing the last pick greys out
                            // confirm again.
                            updateDoneButton();
                        }
                    }
                }

            });
        }
    }

    /**
     * Stores the output Uri in SKApp.preferences under R.string.uri before starting the capture,
     * and onActivityResult reads it back from there. Request code 1 is a photo and 2 is a video.
     */
    private void launchCamera()
    {
        if (AppConstants.galleryMediaType.equalsIgnoreCase("video")) {

            Intent i = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            videoUri = createMediaUri(CustomGalleryActivity.this, 2);
            SharedPreferences.Editor editor = SKApp.preferences.edit();
            editor.putString(getString(R.string.uri), videoUri.toString());
            editor.apply();
            // EXTRA_VIDEO_QUALITY 1 asks for high quality, and EXTRA_DURATION_LIMIT is in seconds,
            // so 180 matches the 3-minute limit applied to gallery videos.
            i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            i.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
            i.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 180);
            startActivityForResult(i, 2);
            // AddPostActivity is closed whenever the camera is launched. The flow later opens a
            // fresh one, or opens SocialPostVideoActivity for videos.
            if(AddPostActivity.instance!=null)AddPostActivity.instance.finish();
        } else {
            // Below API 19 the camera also writes to a new file whose Uri is stored for
            // onActivityResult.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                imageUri = createMediaUri(CustomGalleryActivity.this, 1);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                SKApp.preferences.edit().putString(getString(R.string.uri), imageUri.toString()).apply();
                startActivityForResult(cameraIntent, 1);
            } else {

                Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                imageUri = createMediaUri(CustomGalleryActivity.this, 1);
                i.putExtra(MediaStore.EXTRA_OUTPUT,
                        imageUri);
                SharedPreferences.Editor editor = SKApp.preferences.edit();
                editor.putString(getString(R.string.uri), imageUri.toString());
                editor.apply();

                // Only this branch catches a missing camera app. The other launches let
                // ActivityNotFoundException propagate.
                try {
                    i.putExtra("return-data", true);
                    startActivityForResult(i, 1);
                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                }

            }
            if(AddPostActivity.instance!=null) AddPostActivity.instance.finish();
        }
    }

    /**
     * Confirm is usable only while at least one path is picked. Otherwise it is disabled and drawn
     * in the disabled colour.
     */
    private void updateDoneButton() {
        if (selectedPaths != null && selectedPaths.size() > 0) {
            confirmButton.setEnabled(true);
            confirmButton.setClickable(true);
            confirmButton.setTextColor(ContextCompat.getColor(CustomGalleryActivity.this, R.color.post_orange_color));
        } else {
            confirmButton.setEnabled(false);
            confirmButton.setClickable(false);
            confirmButton.setTextColor(ContextCompat.getColor(CustomGalleryActivity.this, R.color.disable_btn_color));
        }
    }

    /**
     * Video mode has no multi-select. A tap on a video goes straight to SocialPostVideoActivity,
     * so confirm is hidden whether or not any videos exist.
     */
    private void loadVideos() {
        final GridView gridGallery = (GridView) findViewById(R.id.gridGallery);

        final String pathProjection = MediaStore.Video.Media.DATA;
        String[] videoprojection = { pathProjection, MediaStore.Video.Media._ID, MediaStore.Video.Media.DURATION };

        // Videos are ordered by _ID ascending, unlike the images, which are sorted by date.
        Cursor videoCursor = managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoprojection, null, null,
                MediaStore.Video.Media._ID);
        confirmButton.setVisibility(View.INVISIBLE);
        if (videoCursor != null && videoCursor.getCount() > 0) {


            if (gridGallery != null) gridGallery.setVisibility(View.VISIBLE);
            noMediaView.setVisibility(View.GONE);
            if (gridGallery != null) {
                gridGallery.setAdapter(new GalleryCursorAdapter(CustomGalleryActivity.this, withCameraRow(videoCursor, videoprojection),singleSelect));
            }
        } else {
            if (gridGallery != null) gridGallery.setVisibility(View.GONE);
            noMediaView.setVisibility(View.VISIBLE);
        }

        if (gridGallery != null) {
            gridGallery.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> a, View v, int position,
                                        long id)
                {
                    if (position == 0) {
                        launchCamera();
                    } else {
                        Cursor cursor = (Cursor) a.getItemAtPosition(position);
                        String absoluteFilePath = cursor.getString(cursor
                                .getColumnIndex(pathProjection));
                        try {
                            // Reading the duration is inside the try, so a missing column or an
                            // unreadable value reports the file as unsupported instead of
                            // crashing.
                            int indexDuration = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
                            long videoDuration = cursor.getLong(indexDuration);
                            if(videoDuration > 0) {
                                // For example, 181000 ms gives minutes 3 and seconds 1, which is
                                // refused. 180500 ms gives minutes 3 and seconds 0, which is
                                // allowed, because leftover milliseconds are ignored.
                                long remainderMillis = videoDuration % 60000;
                                long seconds = remainderMillis / 1000;
                                long minutes = videoDuration / 60000;

                                // Refuses anything that runs past exactly 3:00, counted in whole
                                // seconds.
                                if (minutes >= 3 && (minutes != 3 || seconds != 0)) {

                                    AppUtils.showMessage(CustomGalleryActivity.this, "You can not add video more than 3 minutes!");

                                } else {

                                    // The path reaches SocialPostVideoActivity through
                                    // AppConstants.selectedVideoPath, not the intent.
                                    AppConstants.selectedVideoPath = absoluteFilePath;
                                    Intent i = new Intent(CustomGalleryActivity.this, SocialPostVideoActivity.class);
                                    i.putExtra(getString(R.string.comeFrom), "AddPost");
                                    i.putExtra(getString(R.string.calling_activity), "AddPost");
                                    startActivity(i);
                                }
                            }else {
                                // A duration of zero, or a missing duration, is treated as an
                                // unsupported file.
                                AppUtils.showMessage(CustomGalleryActivity.this,getString(R.string.file_not_supported));
                            }
                        }catch (Exception e){
                            AppUtils.showMessage(CustomGalleryActivity.this,getString(R.string.file_not_supported));
                        }

                    }
                }

            });
        }
    }

    /**
     * Any exception thrown while handling the result is caught and printed, so a failed camera
     * return leaves the picker as it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try {
            if (resultCode == RESULT_OK) {
                if (requestCode == 1) {
                    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        // If no Uri was stored, this parses an empty string, and getPath below
                        // yields an empty or null path.
                        imageUri = Uri.parse(SKApp.preferences.getString(getString(R.string.uri), ""));
                    } else {
                        imageUri = Uri.parse(SKApp.preferences.getString(getString(R.string.uri), ""));
                        // On KitKat and above, the media scanner is asked to index the new photo
                        // so MediaStore queries list it later.
                        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri);

                        sendBroadcast(scanIntent);
                    }
                    // Single-select returns the captured file's path under the same extra that a
                    // grid tap uses.
                    if (singleSelect){
                        Intent intent = new Intent();
                        intent.putExtra("selectedImagePath", imageUri.getPath());
                        setResult(RESULT_OK, intent);
                    } else {
                        // The capture goes into both lists, so AddPostActivity sees it in
                        // pickedPaths without pressing confirm.
                        selectedPaths.add(imageUri.getPath());
                        AppConstants.pickedPaths.add(imageUri.getPath());
                        // AUDITION gets an empty OK result and reads pickedPaths. Every other
                        // origin reopens AddPostActivity, which launchCamera had closed.
                        if (origin == AppConstants.AppScreen.AUDITION) {
                            Intent intent = new Intent();

                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            Intent i = new Intent(this, AddPostActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            i.putExtra("comeFrom", "camera");
                            startActivity(i);
                        }
                    }
                    // Runs on every successful photo path, including single-select, so the picker
                    // always closes after a capture.
                    finish();
                    overridePendingTransition(0, 0);
                } else if (requestCode == 2) {
                    // Reads the video Uri back from preferences, then hands its path over the same
                    // way as a gallery pick. Unlike a photo capture, this leaves the picker open.
                    videoUri = Uri.parse(SKApp.preferences.getString(getString(R.string.uri), ""));
                    Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, videoUri);

                    sendBroadcast(scanIntent);
                    AppConstants.selectedVideoPath = videoUri.getPath();
                    Intent i = new Intent(CustomGalleryActivity.this, SocialPostVideoActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    i.putExtra(getString(R.string.comeFrom), "AddPost");
                    i.putExtra(getString(R.string.calling_activity), "AddPost");
                    startActivity(i);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * From ADD_POST, back reopens AddPostActivity with no animation, because launchCamera may have
     * finished it. Other origins just close.
     */
    @Override
    public void onBackPressed()
    {
        if (origin == AppConstants.AppScreen.ADD_POST) {
            Intent i = new Intent(this, AddPostActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            i.putExtra("comeFrom", "camera");
            startActivity(i);
            finish();
            overridePendingTransition(0, 0);
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        // pickedPaths is replaced wholesale, so deselected paths drop out. AUDITION gets an empty
        // result and reads pickedPaths itself.
        if (view == confirmButton) {
            AppConstants.pickedPaths.clear();
            AppConstants.pickedPaths.addAll(selectedPaths);
            if (origin == AppConstants.AppScreen.AUDITION) {
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();

            } else {
                Intent i = new Intent(this, AddPostActivity.class);
                i.putExtra("comeFrom", "camera");
                startActivity(i);
                finish();
            }
        }
        // Checked separately from confirm, so a click on any other view does nothing here.
        if (view == backButton)
            onBackPressed();
    }

    /**
     * Extras configure the mode before any views are touched. Views are initialised only once
     * READ_EXTERNAL_STORAGE is held.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_grid);
        instance = this;

        // finish() only schedules the close. The rest of onCreate still runs when the intent has
        // no action.
        String action = getIntent().getAction();
        Bundle b = this.getIntent().getExtras();
        if (b != null) {
            // Each launch overwrites the shared static media type that the activity and the
            // adapter both read.
            AppConstants.galleryMediaType = b.getString("type");
            // fromScreen is an ordinal of AppScreen. A value outside the enum's range makes
            // values()[...] throw ArrayIndexOutOfBoundsException.
            origin = AppConstants.AppScreen.values()[b.getInt("fromScreen", AppConstants.AppScreen.ADD_POST.ordinal())];
            if (origin == AppConstants.AppScreen.ADD_POST) {
                singleSelect = false;
                maxSelection = 10;
            } else if (origin == AppConstants.AppScreen.EDIT_PROFILE) {
                // maxSelection keeps its default, but single-select ends the activity on the first
                // valid pick.
                singleSelect = true;
            } else if (origin == AppConstants.AppScreen.AUDITION) {
                singleSelect = false;
                // AUDITION allows at most 3 images.
                maxSelection = 3;
            }
        }

        if (action == null) {
            finish();
        }
        // Before Marshmallow the permission is granted at install time, so views load at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                if (shouldShowRequestPermissionRationale(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    // Both branches send the same request with code 0. onRequestPermissionsResult
                    // then calls initViews if access was granted.
                    requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                            0);
                } else {
                    requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                            0);
                    AlertDialog dlg = new AlertDialog.Builder(this).create();

                        dlg.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                                                0);
                                    }
                                }
                            });
                }
            } else {
                initViews();
            }
        } else {
            initViews();
        }


    }

    /**
     * Only request code 0 is handled. A denial leaves the screen without any grid or views wired.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 0: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // initViews runs only when the first entry is granted. An empty array means
                    // the request was cancelled.
                    initViews();

                }
                return;
            }
        }
    }

}
