/*
 * Shows one audition, passed in as JSON through the intent extra named by
 * R.string.audition_response, and lets the user go on to apply for it. onCreate decodes the
 * audition and wires the back arrow. On Android M and later it also checks for the camera
 * permission. bindViews fills the views only once that permission is held: at once if it is
 * already granted, or later when onRequestPermissionsResult reports a grant. The apply button
 * waits half a second, then hands the same audition, encoded again as JSON under the same extra
 * key, to ApplyAuditionActivity.
 */
package com.lanvilix.beingintouch.audition;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanvilix.beingintouch.BaseActivity;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.model.audition.Audition;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AuditionDetailActivity extends BaseActivity implements
        View.OnClickListener {
    /**
     * Request code used by every camera permission request here and matched again in
     * onRequestPermissionsResult; being a final int set to a constant, it can serve as a switch
     * case label.
     */
    private final int permissionRequestCode = 23;
    /**
     * Set once in onCreate from the intent extra and read by bindViews and the apply click, so it
     * must be non-null before bindViews runs.
     */
    private Audition audition;
    private TextView titleText, descLabel, descText, dateText, applyButton;

    /**
     * Turns a server timestamp in yyyy-MM-dd HH:mm:ss form into dd/MM/yyyy. If parsing fails, date
     * stays null and the second format call throws. That exception is caught too, so callers get
     * either the short date or an empty string, never an exception.
     */
    private String formatDate(String strCurrentDate) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String newDateStr = "";
        Date date = null;
        try {
            date = format.parse(strCurrentDate);
            System.out.println(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat postFormater = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        try {
            newDateStr = postFormater.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return newDateStr;
    }

    /**
     * Looks up the detail views, sets their fonts and fills title, posted-on date and description
     * from audition. auditionRole and description must be non-null, and auditionRole must be
     * non-empty, because substring(0, 1) is taken on it without a check.
     */
    private void bindViews() {
        LinearLayout rl_desc = (LinearLayout) findViewById(R.id.audition_detail_desc_rl);
        titleText = (TextView) findViewById(R.id.audition_detail_title_tv);

        descLabel = (TextView) findViewById(R.id.audition_detail_desc_text_tv);
        descText = (TextView) findViewById(R.id.audition_detail_desc_tv);

        dateText = (TextView) findViewById(R.id.audition_detail_date_tv);
        applyButton = (TextView) findViewById(R.id.audition_detail_apply_tv);
        if (applyButton != null) {
            applyButton.setOnClickListener(this);
        }

        // applyFonts uses every TextView field found above, so it has to run after these lookups.
        applyFonts();
        String title = audition.auditionRole.substring(0, 1).toUpperCase() + audition.auditionRole.substring(1);
        titleText.setText(title.trim());
        String date = formatDate(audition.createdOn);

        // The text is the posted-on label, a space, then the dd/MM/yyyy date, or just the label
        // and a space when createdOn did not parse.
        dateText.setText(getString(R.string.job_detail_posted_on_text) + " " + date);

        // A blank description hides the whole description block rather than showing an empty
        // label; a non-blank one gets its first letter upper-cased.
        if (audition.description.trim().equalsIgnoreCase("")) {
            if (rl_desc != null) {
                rl_desc.setVisibility(View.GONE);
            }
        } else {
            String desc = audition.description.substring(0, 1).toUpperCase() + audition.description.substring(1);
            descText.setText(desc.trim());
        }
    }

    /**
     * Both faces are loaded from the app's assets on each call. All five TextView fields are used
     * without a null check here, so the layout must contain each of them.
     */
    private void applyFonts() {
        final Typeface semibold = Typeface.createFromAsset(getAssets(),
                "fonts/ProximaNova-Semibold.ttf");
        final Typeface regular = Typeface.createFromAsset(getAssets(),
                "fonts/ProximaNova-Regular.ttf");

        titleText.setTypeface(semibold);
        descLabel.setTypeface(semibold);
        descText.setTypeface(regular);
        dateText.setTypeface(semibold);
        applyButton.setTypeface(semibold);
    }

    /**
     * Handles the action-bar back arrow and the apply button; any other view id does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.action_bar_iv_left) {
            onBackPressed();
        } else if (v.getId() == R.id.audition_detail_apply_tv) {
            // The apply screen opens 500 ms after the tap, posted through a Handler bound to the
            // looper of the thread that handles the click.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    Intent applyAudition = new Intent(AuditionDetailActivity.this, ApplyAuditionActivity.class);
                    Gson gson = new Gson();
                    applyAudition.putExtra(getString(R.string.audition_response), gson.toJson(audition));
                    startActivity(applyAudition);
                }
            }, 500);

        }
    }

    /**
     * Order matters: the layout is set before any lookup, and audition is decoded before bindViews
     * can run in either branch below.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audition_detail);
        Typeface semibold = Typeface.createFromAsset(getAssets(), "fonts/ProximaNova-Semibold.ttf");
        TextView title = (TextView) findViewById(R.id.actionbar_title);
        if (title != null) {
            title.setTypeface(semibold);
            title.setText(getString(R.string.auditions).toUpperCase());
        }

        ImageView imv_back = (ImageView) findViewById(R.id.action_bar_iv_left);
        if (imv_back != null) {
            imv_back.setOnClickListener(this);
        }
        Gson gson = new Gson();
        // The TypeToken gives Gson the Audition type; a missing extra yields null here.
        audition = gson.fromJson(
                getIntent().getStringExtra(
                        getString(R.string.audition_response)),
                new TypeToken<Audition>() {
                }.getType());

        // Below Android M, permissions are granted at install time, so the views are bound
        // straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // Both branches end in a permission request; the views stay unbound until
                // onRequestPermissionsResult reports a grant.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, permissionRequestCode);

                    AlertDialog alertDialog = new AlertDialog.Builder(AuditionDetailActivity.this).create();
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermissions(new String[]{Manifest.permission.CAMERA}, permissionRequestCode);
                            }
                        }
                    });
                } else {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, permissionRequestCode);
                }
            } else {
                bindViews();
            }
        } else {
            bindViews();
        }

    }

    /**
     * Binds the views only when the first result for request code 23 is a grant. A denial, or an
     * empty grantResults as when the request is interrupted, leaves the screen with its layout
     * defaults.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case permissionRequestCode: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    bindViews();
                }
                return;
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
