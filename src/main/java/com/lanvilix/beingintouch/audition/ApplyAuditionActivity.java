/*
 * Collects an audition application (first and last name, email, mobile number, an optional video
 * link and picked photos) and posts it as a multipart request to the ApplyAudition web service.
 * Photo paths live in photoPaths, which the nested adapter shows as one horizontal row; the string
 * "0" in that list marks the add-photo slot. Picked paths arrive through the shared
 * AppConstants.pickedPaths list: onActivityResult copies it into photoPaths, and photo removal and
 * back navigation also change it. The form fields and the photo strip are bound only in initViews,
 * which runs once read permission on external storage is held. Submission runs validateForm, then
 * submitApplication, which compresses each existing photo before upload, and the server reply
 * comes back in onResult.
 */
package com.lanvilix.beingintouch.audition;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanvilix.beingintouch.BaseActivity;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.SKApp;
import com.lanvilix.beingintouch.model.audition.Audition;
import com.lanvilix.beingintouch.network.ProgressRequestTask;
import com.lanvilix.beingintouch.network.ResponseCallback;
import com.lanvilix.beingintouch.utils.AppConstants;
import com.lanvilix.beingintouch.utils.AppUtils;
import com.lanvilix.beingintouch.utils.Logger;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the back arrow, send button and both info icons, and as the
 * ResponseCallback handed to the upload task.
 */
public class ApplyAuditionActivity extends BaseActivity implements View.OnClickListener, ResponseCallback {

    private EditText mobileField;
    private EditText videoField;
    private PhotoAdapter photoAdapter;
    private RecyclerView photoRecyclerView;
    /**
     * Displayed list of photo paths, possibly headed by "0", so its size counts that slot too.
     * Each PhotoAdapter made here holds this same list object, so the adapter's edits change it
     * directly.
     */
    private ArrayList<String> photoPaths = new ArrayList<>();
    private final int photoCount = 0;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText emailField;
    /**
     * Set to this activity in onCreate and passed to ProgressRequestTask, so the upload result is
     * delivered to onResult.
     */
    private ResponseCallback callback;
    /**
     * Read from preferences in onCreate, with "1" used when no user id is stored; it is sent as
     * the userId part.
     */
    private String userId;
    /**
     * Parsed from the intent extra in onCreate; only its auditionId is used, as a part of the
     * upload.
     */
    private Audition auditionResponse;
    /**
     * Display size in pixels from onCreate; loadImage uses it as the bounding box for large
     * images.
     */
    private int screenWidth, screenHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_audition);
        callback = this;
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;
        userId = SKApp.preferences.getString(getString(R.string.pref_user_id), "1");
        Gson gson = new Gson();
        // The anonymous TypeToken subclass carries the Audition type so Gson can build the object
        // from the JSON extra.
        auditionResponse = gson.fromJson(getIntent().getStringExtra(getString(R.string.audition_response)), new TypeToken<Audition>() {
        }.getType());
        final Typeface tfSemiBold = Typeface.createFromAsset(getAssets(), "fonts/ProximaNova-Semibold.ttf");
        TextView actionbarTitle = (TextView) findViewById(R.id.actionbar_title);
        if (actionbarTitle != null) {
            actionbarTitle.setTypeface(tfSemiBold);
            actionbarTitle.setText(getString(R.string.audition_apply_text).toUpperCase());
        }
        ImageView back_arrow = (ImageView) findViewById(R.id.action_bar_iv_left);
        if (back_arrow != null) {
            back_arrow.setOnClickListener(this);
        }
        // From Android M on, views are built here only if read permission is already held;
        // otherwise permission is requested with code 0 and initViews waits for
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
                    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
                                    }
                                }
                            });
                } else {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
                }
            } else {
                initViews();
            }
        } else {
            initViews();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0: {
                // Only a grant of the first requested permission builds the views; a denial or an
                // empty result leaves the form fields unbound.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initViews();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Shows each entry of the list it is given. A "0" entry in a list of under four draws the
     * camera placeholder; any other entry loads its file and shows the cancel icon.
     */
    class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<String> photoPaths = new ArrayList<>();

        PhotoAdapter(ArrayList<String> photoPaths) {
            this.photoPaths = photoPaths;
        }

        /**
         * Drops every entry of AppConstants.pickedPaths equal to the path, ignoring case. Without
         * this the next onActivityResult would rebuild the list with the removed photo back in it.
         */
        private void removeTempPath(String path) {
            for (int i = 0; i < AppConstants.pickedPaths.size(); i++) {
                if (AppConstants.pickedPaths.get(i).equalsIgnoreCase(path)) {
                    AppConstants.pickedPaths.remove(i);
                }
            }
        }

        /**
         * Sends the detail screen every real path (all but "0") as JSON, plus a position. Whenever
         * a "0" is met the position becomes pos minus one, since the placeholder is not in the
         * sent list; e.g. ["0", a, b] with pos 2 sends [a, b] and position 1.
         */
        private void openDetail(int pos) {
            ArrayList<String> allpath = new ArrayList<>();
            int position = pos;
            for (int i = 0; i < photoPaths.size(); i++) {
                if (!photoPaths.get(i).equalsIgnoreCase("0")) {
                    allpath.add(photoPaths.get(i));
                } else {
                    position = pos - 1;
                }
            }
            Intent intent = new Intent(ApplyAuditionActivity.this, AuditionImageDetailActivity.class);
            Gson gson = new Gson();
            intent.putExtra(getString(R.string.intent_extra_photos), gson.toJson(allpath));
            intent.putExtra(getString(R.string.intent_extra_image_position), position);
            startActivity(intent);
        }

        /**
         * After the removal, a list of under four entries gets "0" put back at its head if it has
         * none, so the add slot reappears; e.g. [a, b, c] with b removed becomes ["0", a, c].
         */
        private void removePhoto(int pos) {
            photoPaths.remove(pos);
            if (photoPaths.size() < 4) {
                ArrayList<String> finalPhotos = new ArrayList<>();
                finalPhotos.addAll(photoPaths);
                photoPaths.clear();
                if (!finalPhotos.contains("0")) {
                    photoPaths.add("0");
                }
                photoPaths.addAll(finalPhotos);
            }
        }

        @Override
        public int getItemCount() {
            // Counts the "0" placeholder as a row, so two photos with the slot give three rows.
            return photoPaths.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Every row uses the same layout; the placeholder is told apart in onBindViewHolder by
            // its "0" value.
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_photo_audition, parent, false);
            return new PhotoViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof PhotoViewHolder) {
                PhotoViewHolder viewHolder = (PhotoViewHolder) holder;
                // The camera icon is used only for the "0" entry while the list holds under four
                // entries; every other case shows the cancel icon and loads the entry as a file
                // path.
                if (photoPaths.get(position).equalsIgnoreCase("0") && photoPaths.size() < 4) {
                    viewHolder.cancelView.setVisibility(View.GONE);
                    viewHolder.thumbView.setImageDrawable(ContextCompat.getDrawable(ApplyAuditionActivity.this, R.drawable.ic_cam_rect));
                } else {
                    viewHolder.cancelView.setVisibility(View.VISIBLE);
                    loadImageWithSize(photoPaths.get(position), viewHolder.thumbView, AppUtils.dpToPx(100, ApplyAuditionActivity.this), AppUtils.dpToPx(100, ApplyAuditionActivity.this));
                }
            }
        }

        /**
         * Holds one row's views and handles taps on its thumbnail and cancel icon, reading the
         * adapter position at tap time.
         */
        class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            final ImageView thumbView;
            final ImageView cancelView;
            CardView cardView;

            PhotoViewHolder(View view) {
                super(view);
                cardView = (CardView) view.findViewById(R.id.card_view);
                thumbView = (ImageView) view.findViewById(R.id.audition_row_thumb_iv);
                cancelView = (ImageView) view.findViewById(R.id.audition_cancel_iv);
                // Raised so the cancel icon is drawn over the thumbnail inside the card.
                cancelView.bringToFront();
                thumbView.setOnClickListener(this);
                cancelView.setOnClickListener(this);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    cardView.setCardElevation(0);
                    cardView.setRadius(0);
                } else {
                    cardView.setCardElevation(10f);
                    cardView.setRadius(8f);
                }
            }

            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();
                if (v.getId() == R.id.audition_cancel_iv) {
                    // The path is read and dropped from pickedPaths before removePhoto runs,
                    // because removePhoto changes what the position points at; otherwise the photo
                    // would return on the next onActivityResult.
                    removeTempPath(photoPaths.get(position));
                    removePhoto(position);
                    // A full refresh is used because removePhoto can both remove a row and insert
                    // "0" at the head.
                    notifyDataSetChanged();
                } else if (v.getId() == R.id.audition_row_thumb_iv) {
                    // Tapping the slot opens the picker with request code 100. The result is read
                    // back through pickedPaths in onActivityResult.
                    if (photoPaths.get(position).equalsIgnoreCase("0") && photoPaths.size() < 4) {
                        // The picker is reached through this custom action string; type asks for
                        // images and fromScreen carries the audition screen's ordinal.
                        Intent i = new Intent("SK_ACTION_PICK").putExtra("type", "image");
                        i.putExtra("fromScreen", AppConstants.AppScreen.AUDITION.ordinal());
                        startActivityForResult(i, 100);
                    } else {
                        // A real photo, or a "0" entry once the list holds four entries, opens the
                        // full-screen detail instead of the picker.
                        openDetail(position);
                    }
                }
            }
        }
    }

    /**
     * Picks a decode divisor from the smaller of the rounded height and width ratios, then raises
     * it until the decoded pixel count is at most twice the requested area. Example: a 4000x3000
     * image for 1000x750 gives ratios 4 and 4; 12,000,000 / 16 = 750,000, within the cap of
     * 1,500,000, so 4 is returned.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            int heightRatio = Math.round((float) height / (float) reqHeight);
            int widthRatio = Math.round((float) width / (float) reqWidth);

            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        final float totalPixels = width * height;

        final float totalReqPixelsCap = reqWidth * reqHeight * 2;

        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }

        return inSampleSize;
    }

    /**
     * Shows the popup as a drop-down under the tapped icon, with the photo text for the photo info
     * icon and the video text for any other anchor. Any exception while inflating or showing is
     * printed and swallowed.
     */
    private PopupWindow showInfoPopup(final View anchor) {
        try {
            LayoutInflater layoutInflater
                    = (LayoutInflater) getApplicationContext()
                    .getSystemService(LAYOUT_INFLATER_SERVICE);
            View popupView = layoutInflater.inflate(R.layout.audition_popup_layout, null);
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.audition_popup);
            popupView.setAnimation(anim);
            final PopupWindow popupWindow = new PopupWindow(
                    popupView);
            TextView popupTv = (TextView) popupView.findViewById(R.id.popup_tv);
            if (anchor.getId() == R.id.audition_photo_info_iv)
                popupTv.setText(getResources().getString(R.string.audition_photos_popup));
            else
                popupTv.setText(getResources().getString(R.string.audition_video_popup));
            popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.showAsDropDown(anchor);
            popupWindow.setOutsideTouchable(false);
            // The Handler is made on the UI thread that handles the click, so the dismissal after
            // 10,000 ms runs there too.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    popupWindow.dismiss();
                }
            }, 10000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Shows a message dialog that cannot be cancelled. Its only button closes it and calls
     * onBackPressed, which also clears pickedPaths, so both the success and the server-error
     * messages end on leaving the screen.
     */
    private void showDialog(String msg) {
        Builder alertDialogBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ContextThemeWrapper cw = new ContextThemeWrapper(this, android.R.style
                    .Theme_Holo_Light_Dialog_NoActionBar);
            alertDialogBuilder = new Builder(cw);
        } else {
            ContextThemeWrapper cw = new ContextThemeWrapper(this, android.R.style
                    .Theme_Light_NoTitleBar);
            alertDialogBuilder = new Builder(cw);
        }

        alertDialogBuilder.setCancelable(false);
        // set dialog message
        alertDialogBuilder
                .setMessage(msg)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        onBackPressed();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }

    /**
     * Images larger than 1280 high or 960 wide are resized to fit the screen width and four fifths
     * of the screen height, keeping their shape, before display; smaller ones load at full size. A
     * failed load is not started again, as it would fail the same way.
     */
    private void loadImage(final String path, final ImageView imageView) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and allocates
        // no pixels.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(new File(path)
                .getAbsolutePath(), options);
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;
        Logger.logError("height:" + imageHeight, "width:" + imageWidth);
        if (imageHeight > 1280 || imageWidth > 960) {
            // centerInside keeps the whole image inside the box while keeping its shape; e.g. a
            // 1080x1920 screen gives a box of 1080 by 1920 * 4 / 5 = 1536.
            Picasso.with(ApplyAuditionActivity.this).load("file://" + path).resize(screenWidth, (screenHeight * 4) / 5).centerInside().into(imageView, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {
                }
            });
        } else {
            Picasso.with(ApplyAuditionActivity.this).load("file://" + path).into(imageView, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError() {
                }
            });
        }
    }

    /**
     * Loading goes through loadImage, which sizes from the file's own bounds and the screen size.
     */
    private void loadImageWithSize(final String path, final ImageView imageView, int width, int height) {
        if (width == 0 && height == 0) {
            loadImage(path, imageView);
        } else {
            loadImage(path, imageView);
        }
    }

    // "0" stands for the add-photo slot at the head of the list
    private void resetPhotoList(boolean addPhotoSlot) {
        if (addPhotoSlot) {
            photoPaths.clear();
            photoPaths.add("0");
        } else {
            photoPaths.clear();
        }
    }

    /**
     * Rejects input made only of ASCII letters and any length outside 8 to 13 characters; e.g.
     * "98765432" passes, "abcdefgh" fails on letters and "12345" fails on length.
     */
    private boolean isValidMobile(String phone) {
        return !Pattern.matches("[a-zA-Z]+", phone) && phone.length() >= 8 && phone.length() <= 13;
    }

    /**
     * Scales the image down to fit the screen with its shape kept, redraws it onto a bitmap of the
     * target size, turns it to match the EXIF orientation tag and writes it as JPEG at quality 80.
     * The path it returns is the one the caller uploads.
     */
    private String compressImage(String imageUri) {
        Bitmap scaledBitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap bmp = BitmapFactory.decodeFile(imageUri, options);
        int actualHeight = options.outHeight;
        int actualWidth = options.outWidth;
        int screenSize[] = AppUtils.getScreenSize(this);
        float maxHeight = screenSize[1];
        float maxWidth = screenSize[0];
        float imgRatio = (float) actualWidth / actualHeight;
        float maxRatio = maxWidth / maxHeight;

        // Example with maxWidth 1080 and maxHeight 1920 (maxRatio 0.5625): a 3000x4000 photo has
        // ratio 0.75, above maxRatio, so the factor is 1080 / 3000 = 0.36 and the target becomes
        // 1080x1440.
        if (actualHeight > maxHeight || actualWidth > maxWidth) {
            if (imgRatio < maxRatio) {
                imgRatio = maxHeight / actualHeight;
                actualWidth = (int) (imgRatio * actualWidth);
                actualHeight = (int) maxHeight;
            } else if (imgRatio > maxRatio) {
                imgRatio = maxWidth / actualWidth;
                actualHeight = (int) (imgRatio * actualHeight);
                actualWidth = (int) maxWidth;
            } else {
                actualHeight = (int) maxHeight;
                actualWidth = (int) maxWidth;
            }
        }

        // Continuing the example: 3000x4000 for 1080x1440 gives both ratios as round(2.78) = 3,
        // and 12,000,000 / 9 stays under the cap of 3,110,400, so the divisor is 3.
        options.inSampleSize = calculateInSampleSize(options, actualWidth, actualHeight);
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[16 * 1024];

        try {
            bmp = BitmapFactory.decodeFile(imageUri, options);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
        }
        try {
            scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
        }

        // After the full decode, options.outWidth and outHeight hold the decoded bitmap's size, so
        // these ratios stretch it, about its centre, onto the target box exactly.
        float ratioX = actualWidth / (float) options.outWidth;
        float ratioY = actualHeight / (float) options.outHeight;
        float middleX = actualWidth / 2.0f;
        float middleY = actualHeight / 2.0f;

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        // The decoded bitmap is placed centred on the target's middle point, which the scale
        // matrix keeps fixed.
        canvas.drawBitmap(bmp, middleX - bmp.getWidth() / 2, middleY - bmp.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));
        ExifInterface exif;
        try {
            exif = new ExifInterface(imageUri);

            // EXIF orientation values 6, 3 and 8 need turns of 90, 180 and 270 degrees to show
            // upright; any other value leaves the matrix as identity, so the copy keeps the pixels
            // in place.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            Matrix matrix = new Matrix();
            if (orientation == 6) {
                matrix.postRotate(90);
            } else if (orientation == 3) {
                matrix.postRotate(180);
            } else if (orientation == 8) {
                matrix.postRotate(270);
            }
            // A 90 or 270 degree turn swaps the width and height of the result, e.g. 1080x1440
            // becomes 1440x1080.
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true); // rotating bitmap
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The compressed image is written to the path from createAuditionImagePath, apart from the
        // source photo, which keeps its original form.
        String filename = AppUtils.getInstance().createAuditionImagePath(this);
        FileOutputStream out;
        try {
            out = new FileOutputStream(filename);
            //write the compressed bitmap at the destination specified by filename.
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return filename;
    }

    /**
     * Rebuilds the photo list from AppConstants.pickedPaths on every return, whatever the request
     * or result code. With three or more pending paths no add-photo slot is added. Otherwise "0"
     * goes first and the paths follow, e.g. two paths give ["0", a, b].
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (AppConstants.pickedPaths.size() >= 3) {
            resetPhotoList(false);
        } else {
            resetPhotoList(true);
        }
        Logger.logError("temp_pic_path:", "" + AppConstants.pickedPaths);
        // The shared paths are appended after any "0" slot, so later removals on this screen must
        // also update pickedPaths through removeTempPath to stay in step.
        photoPaths.addAll(AppConstants.pickedPaths);
        // A new adapter around the same list is set, which redraws every row.
        photoAdapter = new PhotoAdapter(photoPaths);
        photoRecyclerView.setAdapter(photoAdapter);
    }

    /**
     * Binds the form fields, the two info icons and the photo strip, then starts the strip with
     * only the add-photo slot. Runs from onCreate or after the permission grant.
     */
    private void initViews() {
        TextView sendTv = (TextView) findViewById(R.id.audition_apply_tv);
        if (sendTv != null) {
            sendTv.setOnClickListener(this);
        }
        firstNameField = (EditText) findViewById(R.id.edt_audition_apply_f_name);
        lastNameField = (EditText) findViewById(R.id.edt_audition_apply_l_name);
        emailField = (EditText) findViewById(R.id.edt_audition_apply_email);
        mobileField = (EditText) findViewById(R.id.edt_audition_apply_m_number);
        videoField = (EditText) findViewById(R.id.edt_audition_apply_video);
        ImageView infoIv = (ImageView) findViewById(R.id.audition_photo_info_iv);
        if (infoIv != null)
            infoIv.setOnClickListener(this);
        ImageView infoVideoIv = (ImageView) findViewById(R.id.audition_video_info_iv);
        if (infoVideoIv != null)
            infoVideoIv.setOnClickListener(this);
        photoRecyclerView = (RecyclerView) findViewById(R.id.audition_rv_photo);
        if (photoRecyclerView != null) {
            photoRecyclerView.setHasFixedSize(true);
        }
        // One span in horizontal orientation lays the photos out as a single row that scrolls
        // sideways.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getApplicationContext(), 1, GridLayoutManager.HORIZONTAL, false);
        photoRecyclerView.setLayoutManager(gridLayoutManager);
        applyFonts();
        // This replaces whatever photoPaths held with only "0".
        resetPhotoList(true);
        photoAdapter = new PhotoAdapter(photoPaths);
        photoRecyclerView.setAdapter(photoAdapter);
    }

    /**
     * Relies on initViews having found the five fields first, since it sets the typeface on each.
     */
    private void applyFonts() {
        final Typeface tfLight = Typeface.createFromAsset(getAssets(), "fonts/ProximaNova-Light.ttf");
        firstNameField.setTypeface(tfLight);
        lastNameField.setTypeface(tfLight);
        emailField.setTypeface(tfLight);
        mobileField.setTypeface(tfLight);
        videoField.setTypeface(tfLight);
    }

    /**
     * Clearing pickedPaths here means the next opening of this screen starts with no picked photos.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AppConstants.pickedPaths.clear();
    }

    /**
     * Checks the fields in screen order and stops at the first failure, showing its message and
     * focusing a field; only when every check passes is submitApplication called.
     */
    private void validateForm() {
        if (firstNameField.getText().toString().trim().equalsIgnoreCase("")) {
            AppUtils.showMessage(this, getString(R.string.apply_f_name_error));
            firstNameField.requestFocus();
        } else if (lastNameField.getText().toString().trim().equalsIgnoreCase("")) {
            AppUtils.showMessage(this, getString(R.string.apply_l_name_error));
            lastNameField.requestFocus();
        } else if (emailField.getText().toString().trim().equalsIgnoreCase(""))/* check blank email */ {
            AppUtils.showMessage(this, getString(R.string.apply_email_error));
            emailField.requestFocus();
        } else if (!isValidEmail()) {
            AppUtils.showMessage(this, getString(R.string.apply_invalid_email_error));
            emailField.requestFocus();
        } else if (mobileField.getText().toString().trim().equalsIgnoreCase("")) {
            AppUtils.showMessage(this, getString(R.string.apply_mobile_error));
            mobileField.requestFocus();
        } else if (!isValidMobile(mobileField.getText().toString().trim())) {
            AppUtils.showMessage(this, getString(R.string.apply_valid_mobile_number_error));
            mobileField.requestFocus();
        } else if (photoPaths.size() < 2) {
            AppUtils.showMessage(this, getString(R.string.audition_image_error));
            mobileField.requestFocus();
        } else if (!videoField.getText().toString().trim().equalsIgnoreCase("") && (!videoField.getText().toString().toLowerCase().contains("http://") && !videoField.getText().toString().toLowerCase().contains("https://") ||
                !Patterns.WEB_URL.matcher(videoField.getText().toString().toLowerCase()).matches())) {
            AppUtils.showMessage(this, getString(R.string.audition_apply_video_formate_error));
            videoField.requestFocus();
        } else {
            submitApplication();
        }
    }

    private boolean isValidEmail() {
        return emailField.getText().toString().trim().matches("[.0-9a-zA-Z_-]+@[0-9a-zA-Z.-]+\\.[a-zA-Z]{2,20}");
    }

    /**
     * Without a network connection only a toast is shown. Otherwise it builds a multipart body of
     * trimmed text fields plus photos and starts ProgressRequestTask against the ApplyAudition
     * endpoint, and the reply reaches onResult through callback.
     */
    private void submitApplication() {
        if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_internet_not_available), Toast.LENGTH_SHORT).show();
        } else {
            try {
                MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                reqEntity.addPart("userId", new StringBody(userId));
                reqEntity.addPart("auditionId", new StringBody(auditionResponse.auditionId));
                reqEntity.addPart("first_name", new StringBody(firstNameField.getText().toString().trim()));
                reqEntity.addPart("last_name", new StringBody(lastNameField.getText().toString().trim()));
                reqEntity.addPart("email", new StringBody(emailField.getText().toString().trim()));
                reqEntity.addPart("bgcolor", new StringBody("000000"));
                reqEntity.addPart("mobile", new StringBody(mobileField.getText().toString().trim()));
                // Only entries whose file exists are compressed and uploaded. The compressed copies
                // go to their own list, so the picked photos stay as they were for a retry. Each
                // uploaded part gets a millisecond-timestamp file name with a .jpg extension.
                if (photoPaths.size() != 0) {
                    ArrayList<String> compressedPaths = new ArrayList<>();
                    for (int i = 0; i < photoPaths.size(); i++) {
                        try {
                            File photoFile = new File(photoPaths.get(i));
                            if (photoFile.exists()) {
                                String path = compressImage(photoPaths.get(i));
                                Logger.logError("path:", "" + path);
                                compressedPaths.add(path);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (compressedPaths.size() != 0) {
                        for (String mPath : compressedPaths) {
                            File photoFile = new File(mPath);
                            if (photoFile.exists()) {
                                reqEntity.addPart("images[]", new FileBody(photoFile, System.currentTimeMillis() + ".jpg", "image/jpeg", null));
                            }
                        }
                    }
                }
                // The link part is added only when the video field is not empty.
                if (!videoField.getText().toString().trim().equalsIgnoreCase(""))
                    reqEntity.addPart("youtubeChannel", new StringBody(videoField.getText().toString().trim()));
                new ProgressRequestTask(this, callback, AppConstants.getWebServiceUrl() + "ApplyAudition", reqEntity, "").execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResult(String result, String currentRequest) {
        if (result != null) {
            try {
                JSONObject jObj = new JSONObject(result);
                JSONObject jResponse = jObj.getJSONObject("response");
                String status = jResponse.getString("status");
                String message = jResponse.getString("message");
                if (status.equalsIgnoreCase("1")) {
                    showDialog(getString(R.string.apply_audition_success));
                } else if (status.equalsIgnoreCase("-10") || status.equalsIgnoreCase("-11") || status.equalsIgnoreCase("-12")) {
                    AppUtils.showLogoutDialog(this, message);
                } else {
                    AppUtils.showMessage(ApplyAuditionActivity.this, message);
                }
            } catch (Exception e) {
                showDialog(getString(R.string.server_error_msg));
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.action_bar_iv_left) {
            onBackPressed();
        } else if (view.getId() == R.id.audition_apply_tv) {
            validateForm();
        } else if (view.getId() == R.id.audition_photo_info_iv) {
            showInfoPopup(view);
        } else if (view.getId() == R.id.audition_video_info_iv) {
            showInfoPopup(view);
        }
    }
}
