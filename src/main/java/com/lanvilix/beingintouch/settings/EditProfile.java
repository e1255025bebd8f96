/*
 * Shows the signed-in user's profile in editable fields, lets the user pick a new photo, and sends
 * the changes to the server. At start, and only once the camera permission is granted, bindViews,
 * loadCountryCodes and fetchProfile run in that order. That order means the spinner already holds
 * the country list when the fetched profile selects a dial code in it. The fetch answer returns
 * through onResponse with request code 54. A photo picked through request code 11 is resized by
 * saveResizedImage, and its path is kept in profileImagePath. Saving validates the fields in
 * submitProfile and posts a multipart body through UpdateProfileTask, whose answer closes the
 * screen, opens a logout dialog or shows a toast.
 */
package com.lanvilix.beingintouch.settings;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanvilix.beingintouch.BaseActivity;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.model.country.Country;
import com.lanvilix.beingintouch.network.HttpSender;
import com.lanvilix.beingintouch.utils.ApiClient;
import com.lanvilix.beingintouch.utils.ApiCodeResponseListener;
import com.lanvilix.beingintouch.utils.AppConstants;
import com.lanvilix.beingintouch.utils.AppUtils;
import com.lanvilix.beingintouch.utils.Logger;
import com.lanvilix.beingintouch.utils.PrefsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

/**
 * This class is used for editing user profile.
 */
public class EditProfile extends BaseActivity implements View.OnClickListener,
        ApiCodeResponseListener {

    private EditText firstNameField;
    private EditText lastNameField;
    private EditText emailField;
    private EditText mobileField;
    private Spinner countryCodeSpinner;
    /**
     * Empty means no new photo has been picked, so submitProfile adds no profile_image part.
     * onActivityResult replaces it with the path of the resized copy.
     */
    private String profileImagePath = "";
    private ImageView profileImageView;

    /**
     * Filled only by loadCountryCodes, with a blank entry at index 0 ahead of the asset's entries.
     * It stays null if the asset cannot be read, and populateProfile then selects no code.
     */
    private ArrayList<Country> countryCodes;
    /**
     * Refers only to the dialog from the most recent showProgress call, which is the one
     * hideProgress dismisses.
     */
    private Dialog progressDialog;

    /**
     * Used to calculate how much the image needs to be scaled.
     */
    private int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Calculate width and heights
        final int inHeight = options.outHeight;
        final int inWidth = options.outWidth;
        int inSampleSize = 1;

        // When the image already fits inside both requested sides, the factor stays 1. Example:
        // 4000x3000 bounds against a 1080x810 target give round(3000/810)=4 and
        // round(4000/1080)=4, so 4 is kept.
        if (inHeight > reqHeight || inWidth > reqWidth) {
            // Calculate ratios
            inSampleSize = Math.round((float) inHeight / (float) reqHeight);
            int inWidthSampleSize = Math.round((float) inWidth / (float) reqWidth);

            //  Choose the smallest ratio as a inSampleSize value.
            if (inSampleSize > inWidthSampleSize) {
                inSampleSize = inWidthSampleSize;
            }
        }

        // This offers some additional logic in case the image has a strange aspect ratio.
        final float totalImageInPixel = inWidth * inHeight;
        // The cap allows twice the requested pixel count, and the loop below raises the factor
        // until the sampled area falls under it. In the 4000x3000 example, 12,000,000/16 = 750,000
        // is under 2*1080*810 = 1,749,600, so the factor stays 4.
        final float totalReqPixelsCap = (reqWidth * reqHeight) * 2;

        while (totalImageInPixel / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }

        // The result is at least 1, and the decoder reduces each side of the image by about this
        // factor.
        return inSampleSize;
    }

    /**
     * It is used to populate the user data.
     */
    private void populateProfile(JSONObject jsonObject) {
        try {
            if (jsonObject != null) {
                // getString throws when a key is missing. The catch below then ends the fill at
                // the first absent field, leaving later fields, the country and the image
                // unchanged.
                firstNameField.setText(jsonObject.getString("first_name"));
                lastNameField.setText(jsonObject.getString("last_name"));
                emailField.setText(jsonObject.getString("email"));
                mobileField.setText(jsonObject.getString("mobile"));

                String countryCode = jsonObject.getString("country_code");
                // Both sides of the comparison get a leading plus, so a stored "91" matches a list
                // entry of either "+91" or "91".
                if (!countryCode.contains("+")) {
                    countryCode = "+" + countryCode;
                }

                if (countryCodes != null && countryCodes.size() > 0) {
                    for (int index = 0; index < countryCodes.size(); index++) {
                        // The blank placeholder at index 0 becomes "+" here, so a profile with an
                        // empty code selects the placeholder.
                        String code = countryCodes.get(index).getDialCode();
                        if (!code.contains("+")) {
                            code = "+" + code;
                        }
                        if (countryCode.equals(code)) {
                            // The loop stops at the first match, so when several countries share a
                            // dial code the earliest one in the list is selected.
                            countryCodeSpinner.setSelection(index);
                            break;
                        }
                    }
                }

                JSONObject jobjProfileImage = jsonObject.optJSONObject("profile_image");
                if (jobjProfileImage != null) {
                    String imageUrl = "";

                    // The thumbnail is preferred over the full image. optString returns an empty
                    // string for a missing key, so the length test decides which URL is used.
                    if (jobjProfileImage.optString("image_thumb_url") != null && jobjProfileImage.optString("image_thumb_url").length() > 0) {
                        imageUrl = jobjProfileImage.optString("image_thumb_url");
                    } else if (jobjProfileImage.optString("image_url") != null && jobjProfileImage.optString("image_url").length() > 0) {
                        imageUrl = jobjProfileImage.optString("image_url");
                    }

                    if (imageUrl != null && imageUrl.length() > 0) {
                        // Picasso loads the image in the background and shows the default avatar
                        // until the download ends.
                        Picasso.with(EditProfile.this)
                                .load(imageUrl)
                                .placeholder(R.drawable.default_user)
                                .into(profileImageView);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks if given mobile number is correct mobile number.
     */
    private boolean isValidMobile(String phone) {
        // Accepts 8 to 12 digits and nothing else, so a leading plus, spaces or dashes fail.
        return phone.matches("^[0-9]{8,12}$");
    }

    /**
     * Scales the image to fit the screen, applies its EXIF rotation and saves it as a JPEG.
     * Returns the path of the saved file, or the picked path when the photo can't be held in
     * memory.
     */
    private String saveResizedImage(String selectedImagePath) {
        Bitmap bitmapImageObj = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile returns null and only fills outWidth and
        // outHeight. This first call measures the photo without loading its pixels.
        options.inJustDecodeBounds = true;

        Bitmap bitmapTemp = BitmapFactory.decodeFile(selectedImagePath, options);

        final int originalHeight = options.outHeight;
        final int originalWidth = options.outWidth;

        // The screen size is the target box, width at index 0 and height at index 1.
        int[] screenSize = AppUtils.getScreenSize(this);

        float reqHeight = screenSize[1];
        float reqWidth = screenSize[0];
        float reqAspectRatio = reqWidth / reqHeight;
        float originalAspectRatio = (float) originalWidth / (float) originalHeight;

        int reqLoadHeight = originalHeight;
        int reqLoadWidth = originalWidth;

        // Example on a 1080x1920 screen (aspect 0.5625): a 4000x3000 photo (aspect 1.333) is
        // wider, so the width is fixed at 1080 and the height becomes 1080/4000*3000 = 810. A
        // photo that already fits keeps its own size.
        if ((originalHeight > reqHeight) || (originalWidth > reqWidth)) {
            // A photo narrower than the screen is fitted by height and a wider one by width.
            // Either way the whole photo fits inside the screen with its proportions kept.
            if (originalAspectRatio < reqAspectRatio) {

                reqLoadHeight = (int) reqHeight;
                reqLoadWidth = (int) ((reqHeight / originalHeight) * originalWidth);

            } else if (originalAspectRatio > reqAspectRatio) {

                reqLoadWidth = (int) reqWidth;
                reqLoadHeight = (int) ((reqWidth / originalWidth) * originalHeight);

            } else {

                reqLoadHeight = (int) reqHeight;
                reqLoadWidth = (int) reqWidth;
            }
        }

        // The factor is computed from the full-size bounds still held in options, and the same
        // options object is then reused for the real decode.
        options.inSampleSize = calculateSampleSize(options, reqLoadWidth, reqLoadHeight);
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[16 * 1024];

        try {
            // After this decode, outWidth and outHeight hold the size of the sampled bitmap, and
            // the scale factors below rely on that. In the example, factor 4 gives 1000x750.
            bitmapTemp = BitmapFactory.decodeFile(selectedImagePath, options);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        try {
            // A blank target of exactly the fitted size. ARGB_8888 takes 4 bytes per pixel, so
            // 1080x810 needs about 3.5 MB.
            bitmapImageObj = Bitmap.createBitmap(reqLoadWidth, reqLoadHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        // Without memory for either bitmap the picked photo is kept as it is, unresized.
        if (bitmapTemp == null || bitmapImageObj == null) {
            return selectedImagePath;
        }

        // Stretch factors from the sampled bitmap to the target. With 1000x750 into 1080x810, both
        // factors are 1.08.
        float scaleX = (float) reqLoadWidth / (float) options.outWidth;
        float scaleY = (float) reqLoadHeight / (float) options.outHeight;
        float pivotPointX = reqLoadWidth / 2.0f;
        float pivotPointY = reqLoadHeight / 2.0f;

        Matrix matrix = new Matrix();
        // The bitmap is drawn centred on the pivot, and this matrix scales around the same pivot,
        // so the scaled image covers the target exactly from corner to corner.
        matrix.setScale(scaleX, scaleY, pivotPointX, pivotPointY);

        Canvas canvas = new Canvas(bitmapImageObj);
        canvas.setMatrix(matrix);

        canvas.drawBitmap(bitmapTemp,
                pivotPointX - (bitmapTemp.getWidth() / 2),
                pivotPointY - (bitmapTemp.getHeight() / 2),
                new Paint(Paint.FILTER_BITMAP_FLAG));

        try {
            ExifInterface exif = new ExifInterface(selectedImagePath);

            int orientation = exif.getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION,
                    android.media.ExifInterface.ORIENTATION_UNDEFINED);

            Matrix matrixRotate = new Matrix();
            // Any EXIF orientation other than these three, including flips and undefined, leaves
            // the matrix at identity, so the copy below is not rotated.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrixRotate.postRotate(90);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrixRotate.postRotate(180);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrixRotate.postRotate(270);
            }

            // For 90 and 270 degrees the copy swaps width and height, so 1080x810 becomes
            // 810x1080. The filter flag smooths the rotated pixels.
            bitmapImageObj = Bitmap.createBitmap(bitmapImageObj, 0, 0, bitmapImageObj.getWidth(), bitmapImageObj.getHeight(), matrixRotate, true); // rotating bitmap

        } catch (IOException | OutOfMemoryError e) {
            // If EXIF cannot be read, or memory runs out while rotating, the scaled image is
            // saved without rotation.
            e.printStackTrace();
        }

        // storing profile image in specific directory
        String profileImagePath = AppUtils.getInstance().createProfileImagePath(this);

        // The file is written as a JPEG at quality 80 to the path from createProfileImagePath. If
        // writing fails, the path is still returned, and the exists check in submitProfile then
        // leaves the photo out of the upload.
        try {
            FileOutputStream out = new FileOutputStream(profileImagePath);
            bitmapImageObj.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return profileImagePath;
    }

    /**
     * Used to find all views.
     */
    private void bindViews() {

        firstNameField = (EditText) findViewById(R.id.edtFirstName);
        lastNameField = (EditText) findViewById(R.id.edtLastName);
        emailField = (EditText) findViewById(R.id.edtEmail);
        mobileField = (EditText) findViewById(R.id.edtMobileNo);
        countryCodeSpinner = (Spinner) findViewById(R.id.spnCountryCode);
        // With the spinner disabled, the dial code comes only from the fetched profile and the
        // user cannot change it here.
        if (countryCodeSpinner != null) {
            countryCodeSpinner.setEnabled(false);
        }

        profileImageView = (ImageView) findViewById(R.id.imgUserProfile);
        if (profileImageView != null) {
            // A tap on the avatar reaches onClick, which opens the image picker.
            profileImageView.setOnClickListener(this);
        }
    }

    /**
     * It is used to load the content of countries.
     */
    private void loadCountryCodes() {

        String jsonCountries = readCountriesJson();
        // If the asset cannot be read, countryCodes stays null and the spinner gets no adapter.
        if (jsonCountries != null && !TextUtils.isEmpty(jsonCountries)) {

            Gson gson = new Gson();
            ArrayList<Country> countries = gson.fromJson(jsonCountries, new TypeToken<ArrayList<Country>>() {
            }.getType());

            countryCodes = new ArrayList<>();

            Country country;

            // Blank placeholder at index 0. Its drop-down row is hidden, and if it stays selected
            // it sends an empty country_code.
            country = new Country();
            country.setCode("");
            country.setName("");
            country.setDialCode("");
            countryCodes.add(country);

            for (Country country1 : countries) {
                countryCodes.add(country1);
            }

            final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Both views inflate a fresh row on each call, reading from countryCodes by position.
            ArrayAdapter<Country> adapter = new ArrayAdapter<Country>(this, R.layout.row_country_code, countryCodes) {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {

                    View view = inflater.inflate(R.layout.row_country_code_dropdown, null);

                    TextView txtCountryCode = (TextView) view.findViewById(R.id.row_country_code);
                    TextView txtCountryName = (TextView) view.findViewById(R.id.row_country_name);

                    // The placeholder row's texts are hidden. Every other row shows its dial code
                    // and country name.
                    if (position == 0) {
                        txtCountryCode.setVisibility(View.GONE);
                        txtCountryName.setVisibility(View.GONE);
                    } else {
                        txtCountryCode.setVisibility(View.VISIBLE);
                        txtCountryName.setVisibility(View.VISIBLE);
                    }
                    txtCountryCode.setText(countryCodes.get(position).getDialCode());
                    txtCountryName.setText(countryCodes.get(position).getName());

                    return view;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                    View view = inflater.inflate(R.layout.row_country_code, null);

                    TextView txtCountryCode = (TextView) view.findViewById(R.id.row_country_code);
                    ImageView imgMobile = (ImageView) view.findViewById(R.id.imgMobile);

                    // The collapsed spinner shows the selected Country's toString text in the
                    // divider colour, with the phone icon hidden.
                    txtCountryCode.setTextColor(android.support.v4.content.ContextCompat.getColor(EditProfile.this, R.color.dividerSettings));
                    imgMobile.setVisibility(View.GONE);
                    txtCountryCode.setText(countryCodes.get(position).toString());

                    return view;
                }
            };

            countryCodeSpinner.setAdapter(adapter);
        }
    }


    /**
     * Reads the whole countries.json asset into one buffer sized by available() and decodes it as
     * UTF-8. Any IO error returns null, which loadCountryCodes treats as having no list.
     */
    private String readCountriesJson() {

        String json = null;
        try {
            InputStream is = getAssets().open("countries.json");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * It is used to fetch user data.
     */
    private void fetchProfile() {
        try {
            // The progress dialog is shown before the network check. The offline branch hides it
            // again, and otherwise onResponse or onError hides it.
            showProgress();

            HashMap<String, String> map = new HashMap<String, String>();

            // The stored user id is used, or "0" if none has been saved.
            map.put("user_id", PrefsUtils.readString(getString(R.string.pref_user_id), "0"));


            if(AppUtils.isNetworkAvailable(EditProfile.this)){
                // Request code 54 is the value onResponse switches on to send the answer to
                // populateProfile.
                ApiClient.create().postWithCodeListener(EditProfile.this, "myProfile", map, 54, EditProfile.this);
            } else {
                hideProgress();
                Toast.makeText(EditProfile.this,getResources().getString(R.string.msg_internet_not_available),Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * It is used to update user data.
     */
    private void submitProfile() {
        try {
            String firstName = firstNameField.getText().toString().trim();
            String lastName = lastNameField.getText().toString().trim();
            String email = emailField.getText().toString().trim();
            String mobile = mobileField.getText().toString().trim();

            // The checks run in order. The first one that fails shows its message and focuses its
            // field, and nothing is sent.
            if (firstName.length() == 0) {
                AppUtils.showMessage(this, getString(R.string.msgEnterFirstName));
                firstNameField.requestFocus();
            } else if (lastName.length() == 0) {
                AppUtils.showMessage(this, getString(R.string.msgEnterLastName));
                lastNameField.requestFocus();
            } else if (email.length() == 0) {
                AppUtils.showMessage(this, getString(R.string.msgEnterEmail));
                emailField.requestFocus();
            } else if (!AppUtils.isValidEmail(email)) {
                AppUtils.showMessage(this, getString(R.string.msgEmailValidation));
                emailField.requestFocus();
            } else if (mobile.length() == 0) {
                AppUtils.showMessage(this, getString(R.string.msgEnterMobile));
                mobileField.requestFocus();
            } else if (mobile.length() < 8) {
                AppUtils.showMessage(this, getString(R.string.msgMobileMinLengthValidation));
                mobileField.requestFocus();
            } else if (!isValidMobile(mobile)) {
                AppUtils.showMessage(this, getString(R.string.msgMobileValidation));
                mobileField.requestFocus();
            } else {

                // A multipart form body, so text fields and the optional JPEG travel in one POST.
                final MultipartEntity requestBody = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

                requestBody.addPart("user_id", new StringBody(PrefsUtils.readString(getString(R.string.pref_user_id), "0")));
                requestBody.addPart("first_name", new StringBody(firstName));
                requestBody.addPart("Last_name", new StringBody(lastName));
                requestBody.addPart("email", new StringBody(email));
                requestBody.addPart("mobile", new StringBody(mobile));

                // The plus is removed from the selected dial code, so "+91" is sent as "91". The
                // placeholder entry sends an empty string.
                Country country = (Country) countryCodeSpinner.getSelectedItem();
                String countryCode = country.getDialCode().replace("+", "");

                Logger.logError("country_code", "" + countryCode);

                requestBody.addPart("country_code", new StringBody(countryCode));

                if (profileImagePath != null && profileImagePath.length() > 0) {

                    File file = new File(profileImagePath);
                    // A missing file leaves the photo out. The upload's file name is built from
                    // the current time in milliseconds.
                    if (file.exists()) {
                        FileBody fileBody = new FileBody(file, System.currentTimeMillis() + ".jpg", "image/jpeg", null);
                        requestBody.addPart("profile_image", fileBody);
                    }
                }

                // The request runs off the main thread. The task's onPreExecute shows the progress
                // dialog.
                new UpdateProfileTask(this, "updateProfile", requestBody).execute(new String[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A raw AsyncTask. onPreExecute runs on the UI thread, and doInBackground calls doRequest on a
     * worker thread. onPostExecute passes the string result to handleResponse back on the UI
     * thread. As an inner class it reaches the activity's dialogs, app and finish.
     */
    public class UpdateProfileTask extends android.os.AsyncTask {
        private String url;
        private Context context;
        MultipartEntity requestBody;
        String response;

        public UpdateProfileTask(Context context, String webService, MultipartEntity entity) {
            this.context = context;
            // The full URL is the base web-service URL followed by the endpoint name.
            this.url = AppConstants.getWebServiceUrl() + webService;
            this.requestBody = entity;
        }

        protected String doRequest(String... args) {
            try {
                HttpSender httpSender = new HttpSender();
                // If sending fails, null is returned. Parsing it in handleResponse then throws,
                // and only the progress dialog is closed.
                response = httpSender.send(EditProfile.this, url, "post", requestBody);
                return response;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        protected void handleResponse(String response) {
            try {
                // Hiding comes before parsing, so the dialog closes even when the body is null or
                // malformed.
                hideProgress();
                JSONObject jobjRoot = new JSONObject(response);
                JSONObject jobjResponse = jobjRoot.getJSONObject("response");

                Log.e("Edit profile response:",""+jobjResponse.toString());

                // Status 1 tracks the update event, shows the server message and closes the
                // screen. -10, -11 and -12 open the logout dialog, and any other status only shows
                // the message.
                if (jobjResponse.optInt("status", -1) == 1) {
                    app.trackEvent(getString(R.string.categoryGA), getString(R.string.eventProfileUpdate), getString(R.string.labelProfileUpdate));
                    Toast.makeText(EditProfile.this, jobjResponse.getString("message"), Toast.LENGTH_SHORT).show();
                    finish();
                } else if (jobjResponse.optInt("status", -1) == -10
                        || jobjResponse.optInt("status", -1) == -11
                        || jobjResponse.optInt("status", -1) == -12) {
                    AppUtils.showLogoutDialog(EditProfile.this, jobjResponse.optString("message"));
                } else {
                    Toast.makeText(EditProfile.this, jobjResponse.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return doRequest((String[]) args);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResponse((String) result);
        }

        @Override
        protected void onPreExecute() {
            // When offline, the toast is shown and no progress dialog appears.
            if(AppUtils.isNetworkAvailable(EditProfile.this)){
                showProgress();
            } else {
                Toast.makeText(EditProfile.this,getResources().getString(R.string.msg_internet_not_available),Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The isFinishing check keeps a dialog from being shown on an activity that is closing. Each
     * call builds a new dialog.
     */
    private void showProgress() {
        if (!isFinishing()) {
            progressDialog = AppUtils.createLoadingDialog(this);
            progressDialog.show();
        }
    }

    /**
     * Dismisses only if the latest dialog is still showing and the activity is not finishing.
     */
    private void hideProgress() {
        if (!isFinishing()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * A failed fetch only closes the progress dialog and shows no message.
     */
    @Override
    public void onError(VolleyError error) {
        try {
            hideProgress();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResponse(String response, int code) {
        try {
            hideProgress();

            // A null answer only closes the progress dialog.
            if (response == null) {
                return;
            }

            switch (code) {
                // Only code 54, the profile fetch, is handled, and other codes are ignored.
                case 54:
                    JSONObject jobjRoot = new JSONObject(response);
                    final JSONObject jobjResponse = jobjRoot.getJSONObject("response");

                    // Status 1 fills the form from "data". -10, -11 and -12 open the logout
                    // dialog, and other statuses toast the server message.
                    if (jobjResponse.optInt("status", -1) == 1) {

                        populateProfile(jobjResponse.optJSONObject("data"));

                    } else if (jobjResponse.optInt("status", -1) == -10
                            || jobjResponse.optInt("status", -1) == -11
                            || jobjResponse.optInt("status", -1) == -12) {
                        AppUtils.showLogoutDialog(EditProfile.this, jobjResponse.optString("message"));
                    } else {
                        Toast.makeText(EditProfile.this, jobjResponse.getString("message"), Toast.LENGTH_SHORT).show();
                    }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Code 11 matches the picker started in onClick, which returns the chosen file in
                // the "selectedImagePath" extra.
                case 11:
                    if (data != null) {
                        Bundle extras = data.getExtras();

                        if (extras != null) {

                            profileImagePath = extras.getString("selectedImagePath");

                            if (profileImagePath != null && profileImagePath.length() > 0) {

                                // The path is replaced by the resized copy, so submitProfile
                                // uploads the resized file, not the picked original (unless
                                // there is no memory to resize it).
                                profileImagePath = saveResizedImage(profileImagePath);

                                File file = new File(profileImagePath);

                                Picasso.with(this)
                                        .load(file)
                                        .placeholder(R.drawable.default_user)
                                        .into(profileImageView);
                            }
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 0 matches the requests made in onCreate. Only a granted first result runs the
            // setup calls, in the same order as onCreate.
            case 0:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    bindViews();
                    loadCountryCodes();
                    fetchProfile();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Intent intent;
        switch (id) {
            case R.id.action_bar_iv_left:
                finish();
                break;
            case R.id.imgUserProfile:
                // Opens the picker by intent action, asking for an image and naming this screen by
                // its enum ordinal. The result arrives in onActivityResult with code 11.
                intent = new Intent("SK_ACTION_PICK");
                intent.putExtra("type", "image");
                intent.putExtra("fromScreen", AppConstants.AppScreen.EDIT_PROFILE.ordinal());
                startActivityForResult(intent, 11);
                // Passing 0 for both animations switches off the transition.
                overridePendingTransition(0, 0);
                break;
            case R.id.txtUpdate:
                submitProfile();
                break;
        }
    }

    /**
     * Sets up the toolbar and, once the camera permission is granted, loads the profile.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_profile);
        setToolbarTitle((Toolbar) findViewById(R.id.my_toolbar), getString(R.string.profileTitle));

        Toolbar toolbar = (Toolbar)findViewById(R.id.my_toolbar);
        //find the back button in the toolbar and set the click to this

        View left = toolbar.findViewById(R.id.action_bar_iv_left);
        left.setOnClickListener(this);

        // The toolbar's action text is labelled as save and sends taps to onClick, which calls
        // submitProfile.
        TextView txtUpdate = (TextView) findViewById(R.id.my_toolbar).findViewById(R.id.txtUpdate);
        txtUpdate.setText(getString(R.string.txtSave));
        txtUpdate.setOnClickListener(this);

        // Below Android 6.0, permissions are granted at install, so setup runs at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            int permissionCameraCheck = checkSelfPermission(Manifest.permission.CAMERA);

            // Without the camera permission, setup waits for onRequestPermissionsResult with
            // request code 0.
            if (permissionCameraCheck != PackageManager.PERMISSION_GRANTED) {
                if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA},
                            0);

                    android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(this).create();
                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        requestPermissions(new String[]{Manifest.permission.CAMERA},
                                                0);
                                    }
                                }
                            });
                } else {
                    requestPermissions(new String[]{Manifest.permission.CAMERA},
                            0);
                }

            } else {
                // The spinner must exist before the list is loaded, and the list before the
                // fetched profile selects a code in it.
                bindViews();
                loadCountryCodes();
                fetchProfile();
            }
        } else {
            bindViews();
            loadCountryCodes();
            fetchProfile();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The screen view is tracked each time the screen comes to the front.
        app.trackScreen(getString(R.string.screenEditProfile));
    }
}
