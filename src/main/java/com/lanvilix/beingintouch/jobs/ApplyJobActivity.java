/*
 * Collects a job application and posts it as one multipart request: personal details, experience,
 * education and employment entries, and a resume file. onCreate resets the shared
 * AppConstants.resumeFilePath and reads the job from an intent extra. Once storage read permission
 * is held, bindViews wires up the form. Education and employment entries come back from
 * EmploymentDetailActivity through onActivityResult, are kept in two maps keyed by a running
 * counter and are shown as removable rows; the resume path is set by picker activities and read
 * back from AppConstants. The apply button runs validateForm, which calls submitApplication only
 * when every check passes, and onResult handles the server reply.
 */
package com.lanvilix.beingintouch.jobs;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanvilix.beingintouch.BaseActivity;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.SKApp;
import com.lanvilix.beingintouch.network.ResponseCallback;
import com.lanvilix.beingintouch.network.ProgressRequestTask;
import com.lanvilix.beingintouch.drive.DriveActivity;
import com.lanvilix.beingintouch.dropbox.UserActivity;
import com.lanvilix.beingintouch.jobs2.JobSearch.JobSearchResponse;
import com.lanvilix.beingintouch.utils.AppConstants;
import com.lanvilix.beingintouch.utils.AppUtils;
import com.lanvilix.beingintouch.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

/**
 * Acts as the click listener for its own form controls and as the ResponseCallback handed to the
 * upload task.
 */
public class ApplyJobActivity extends BaseActivity implements OnClickListener, ResponseCallback {

    /**
     * The job being applied for, parsed with Gson in onCreate; only jobData.jobId is sent to the
     * server.
     */
    private JobSearchResponse.JobSearchItem jobResponse;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to tell which
     * child screen returned.
     */
    private final int EDUCATION_REQUEST = 2;
    private final int EMPLOYMENT_REQUEST = 3;
    private final int RESUME_REQUEST_DROPBOX = 4;
    private final int RESUME_REQUEST_DRIVE = 5;

    /**
     * Unit appended after the experience value in the request, giving for example "3 Year" until
     * the unit dialog replaces it with "Years" or "Months".
     */
    private String experienceUnit = "Year";
    private final int INITIAL_INDEX = 0;

    /**
     * Maps an entry key to a list of strings in the order onActivityResult adds them: 0 school, 1
     * degree, 2 field, 3 and 4 display dates, 5 and 6 API dates. Keys removed by confirmDelete
     * leave gaps.
     */
    private HashMap<Integer, ArrayList<String>> educationEntries;
    /**
     * Same layout as educationEntries plus position 7, which holds "true" or "false" for the
     * current-job flag; after a current job is added it sits at key 0.
     */
    private HashMap<Integer, ArrayList<String>> employmentEntries;

    private LinearLayout educationContainer;
    private LinearLayout employmentContainer;

    private EditText experienceUnitField;

    /**
     * Next key for a new entry. These counters are only ever incremented, so a key freed by a
     * delete is never reused, and submitApplication loops up to them and skips the gaps.
     */
    private int educationCount = 0;
    private int employmentCount = 0;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText emailField;
    private EditText mobileField;
    private EditText experienceField;
    private TextView addResumeView;
    private TextView titleView;
    private TextView personalDetailView;
    private TextView educationDetailView;
    private TextView addEducationView;
    private TextView addEmploymentView;
    private TextView employmentDetailView;

    /**
     * Read from preferences in onCreate and sent as user_id.
     */
    private String userId;
    /**
     * Set to this activity in onCreate and handed to ProgressRequestTask with the upload.
     */
    private ResponseCallback callback;

    /**
     * Looks up the form views and registers this activity as their click listener. It runs only
     * after storage read permission is granted, or at once on older platform levels, so until then
     * the apply, add, resume and unit controls have no listener.
     */
    private void bindViews() {

        LinearLayout resumeQueryLayout = (LinearLayout) findViewById(R.id.apply_add_resume_ll);
        if (resumeQueryLayout != null) {
            resumeQueryLayout.setOnClickListener(this);
        }
        TextView applyButton = (TextView) findViewById(R.id.apply_apply_tv);
        if (applyButton != null) {
            applyButton.setOnClickListener(this);
        }

        educationContainer = (LinearLayout) findViewById(R.id.apply_education_ll);
        employmentContainer = (LinearLayout) findViewById(R.id.apply_employment_ll);

        LinearLayout educationLayout = (LinearLayout) findViewById(R.id.apply_education_text_ll);
        if (educationLayout != null) {
            educationLayout.setOnClickListener(this);
        }
        LinearLayout employmentLayout = (LinearLayout) findViewById(R.id.apply_employment_text_ll);
        if (employmentLayout != null) {
            employmentLayout.setOnClickListener(this);
        }
        experienceUnitField = (EditText) findViewById(R.id.edt_apply_time);
        if (experienceUnitField != null) {
            experienceUnitField.setOnClickListener(this);
        }

        firstNameField = (EditText) findViewById(R.id.edt_apply_f_name);
        lastNameField = (EditText) findViewById(R.id.edt_apply_l_name);
        emailField = (EditText) findViewById(R.id.edt_apply_email);
        mobileField = (EditText) findViewById(R.id.edt_apply_m_number);
        experienceField = (EditText) findViewById(R.id.edt_apply_experience);

        addResumeView = (TextView) findViewById(R.id.apply_add_resume_tv);

        titleView = (TextView) findViewById(R.id.apply_title_tv);
        personalDetailView = (TextView) findViewById(R.id.apply_personal_detail_tv);
        educationDetailView = (TextView) findViewById(R.id.apply_education_detail_tv);
        addEducationView = (TextView) findViewById(R.id.apply_add_education_tv);

        employmentDetailView = (TextView) findViewById(R.id.apply_employment_detail_tv);
        addEmploymentView = (TextView) findViewById(R.id.apply_add_employment_tv);
        // applyFonts sets typefaces on the fields found above, so it must run after all the
        // lookups.
        applyFonts();
    }

    /**
     * Loads two typefaces from the assets folder and applies the light one to the editable fields
     * and the semibold one to headings and labels.
     */
    private void applyFonts() {

        Typeface light = Typeface.createFromAsset(getAssets(), "fonts/ProximaNova-Light.ttf");
        Typeface semibold = Typeface.createFromAsset(getAssets(), "fonts/ProximaNova-Semibold.ttf");

        firstNameField.setTypeface(light);
        lastNameField.setTypeface(light);
        emailField.setTypeface(light);
        mobileField.setTypeface(light);
        experienceField.setTypeface(light);

        addResumeView.setTypeface(semibold);
        titleView.setTypeface(semibold);
        personalDetailView.setTypeface(semibold);
        educationDetailView.setTypeface(semibold);
        addEducationView.setTypeface(semibold);
        employmentDetailView.setTypeface(semibold);
        addEmploymentView.setTypeface(semibold);

    }

    /**
     * Inflates one education row that shows the field of study and a "from - to" year range, then
     * adds it to educationContainer. index is the entry's key in educationEntries; the close
     * button keeps it so that a delete removes the matching entry.
     */
    private void addEducationRow(final int index, String field, String from, String to) {
        try {
            final View row = View.inflate(this, R.layout.row_apply_education, null);

            TextView fieldView = (TextView) row.findViewById(R.id.edu_uni_tv);
            TextView dateView = (TextView) row.findViewById(R.id.edu_year_tv);
            TextView closeTextView = (TextView) row.findViewById(R.id.edu_close_tv);
            LinearLayout closeLayout = (LinearLayout) row.findViewById(R.id.edu_close_ll);

            Typeface semibold = Typeface.createFromAsset(getAssets(), "fonts/ProximaNova-Semibold.ttf");
            fieldView.setTypeface(semibold);
            dateView.setTypeface(semibold);
            closeTextView.setTypeface(semibold);

            fieldView.setText(field);
            // Only the part after the first comma is shown, so a date such as "June,2012" displays
            // as "2012"; a date with no comma throws, the catch below absorbs it, and no row is
            // added.
            String fromYear = from.split(",")[1];
            String toYear = to.split(",")[1];
            dateView.setText(fromYear + " - " + toYear);
            // The listener keeps both row and index so that confirmDelete can drop the view and
            // the map entry together.
            closeLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDelete("education", row, index);
                }
            });
            educationContainer.addView(row);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a message that cannot be dismissed by back or outside touch; its OK button closes the
     * dialog and then finishes the activity. It is used after a successful apply and when the
     * reply cannot be read.
     */
    private void showMessageAndFinish(String message) {

        AlertDialog.Builder dialog;
        ContextThemeWrapper context = null;
        // Uses the Holo light dialog theme on Honeycomb and later, and a plain light theme below
        // that.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            context = new ContextThemeWrapper(this,
                    android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        } else {
            context = new ContextThemeWrapper(this,
                    android.R.style.Theme_Light_NoTitleBar);
        }
        dialog = new AlertDialog.Builder(context);
        dialog.setCancelable(false);
        dialog.setMessage(message)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                finish();
                            }
                        });
        AlertDialog dialogConfirmation = dialog.create();
        dialogConfirmation.show();
    }

    /**
     * Asks for confirmation before removing one education or employment row. On OK the entry under
     * index leaves its map and the row leaves its container; the counters are untouched, so the
     * remaining entries keep their keys.
     */
    private void confirmDelete(final String type, final View row, final int index) {
        AlertDialog.Builder dialog;
        ContextThemeWrapper context = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            context = new ContextThemeWrapper(this,
                    android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        } else {
            context = new ContextThemeWrapper(this,
                    android.R.style.Theme_Light_NoTitleBar);
        }
        dialog = new AlertDialog.Builder(context);
        dialog.setCancelable(false);
        dialog.setMessage(R.string.apply_delete_msg)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // Any type other than "education", compared ignoring case, is
                                // treated as employment.
                                if (type.equalsIgnoreCase("education")) {
                                    educationEntries.remove(index);
                                    educationContainer.removeView(row);
                                } else {
                                    employmentEntries.remove(index);
                                    employmentContainer.removeView(row);
                                }

                            }
                        });
        dialog.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog dialogConfirmation = dialog.create();
        dialogConfirmation.show();
    }

    /**
     * Works like addEducationRow but inflates the employment row layout, which uses the same view
     * ids, and shows the company name as its first text.
     */
    private void addEmploymentRow(final int index, String company, String from, String to) {
        try {
            final View row = View.inflate(this, R.layout.row_apply_employment, null);

            TextView fieldView = (TextView) row.findViewById(R.id.edu_uni_tv);
            TextView dateView = (TextView) row.findViewById(R.id.edu_year_tv);
            TextView closeTextView = (TextView) row.findViewById(R.id.edu_close_tv);
            LinearLayout closeLayout = (LinearLayout) row.findViewById(R.id.edu_close_ll);

            Typeface semibold = Typeface.createFromAsset(getAssets(), "fonts/ProximaNova-Semibold.ttf");
            fieldView.setTypeface(semibold);
            dateView.setTypeface(semibold);
            closeTextView.setTypeface(semibold);

            fieldView.setText(company);
            // Same comma split as for education, so "March,2018" shows as "2018".
            String fromYear = from.split(",")[1];
            String toYear = to.split(",")[1];

            dateView.setText(fromYear + " - " + toYear);
            closeLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDelete("employment", row, index);
                }
            });
            employmentContainer.addView(row);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rejects a value made only of letters, then any length outside 8 to 13 characters. For
     * example, "98765432" (8 characters) passes, "abcdefgh" fails the letter test and "1234567"
     * fails on length. The letter test needs the whole string to be letters, so mixed input is
     * judged by length alone.
     */
    private boolean isValidMobileNumber(String phoneNo) {
        if (Pattern.matches("[a-zA-Z]+", phoneNo))
            return false;
        else if (phoneNo.length() < 8 || phoneNo.length() > 13)
            return false;
        return true;
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, showing its message and
     * focusing that field; submitApplication runs only when every check passes. The experience
     * text is first turned into index, the count of digits before the decimal point, which must be
     * 1 or 2.
     */
    private void validateForm() {
        String number = null;
        int index = 0;
        String finalNumber = null;
        // Empty text or a lone "." skips parsing and leaves index at 0; an empty field is then
        // caught by its own check further down.
        if (!experienceField.getText().toString().trim().equalsIgnoreCase("") && !experienceField.getText().toString().trim().equalsIgnoreCase(".")) {
            number = experienceField.getText().toString().trim();
            char lastCharacter = number.charAt(number.length() - 1);
            // A leading or trailing dot, as in ".5" or "5.", marks the value invalid with index
            // -1.
            if (number.charAt(0) == '.' || lastCharacter == '.') {
                index = -1;
            } else {
                // Double.toString always writes a '.', so the index counts the integer digits. "5"
                // becomes "5.0" (index 1), "12.5" stays "12.5" (index 2), and "100" becomes
                // "100.0" (index 3, rejected). Math.abs stops a minus sign from shifting the
                // index. Text that is no number, such as "-" or "1..2", is rejected the same way.
                try {
                    finalNumber = Double.toString(Math.abs(Double.valueOf(experienceField.getText().toString())));
                    index = finalNumber.indexOf('.');
                } catch (NumberFormatException e) {
                    index = -1;
                }
            }
        } else {
            index = 0;
        }
        if (firstNameField.getText().toString().trim().equalsIgnoreCase("")) {
            AppUtils.showMessage(this, getString(R.string.apply_f_name_error));
            firstNameField.requestFocus();
        } else if (lastNameField.getText().toString().trim().equalsIgnoreCase("")) {
            AppUtils.showMessage(this, getString(R.string.apply_l_name_error));
            lastNameField.requestFocus();
        } else if (emailField.getText().toString().trim().equalsIgnoreCase("")) {
            AppUtils.showMessage(this, getString(R.string.apply_email_error));
            emailField.requestFocus();
        } else if (!isValidEmail()) {
            AppUtils.showMessage(this, getString(R.string.apply_invalid_email_error));
            emailField.requestFocus();
        } else if (mobileField.getText().toString().trim().equalsIgnoreCase("")) {
            AppUtils.showMessage(this, getString(R.string.apply_mobile_error));
            mobileField.requestFocus();
        } else if (!isValidMobileNumber(mobileField.getText().toString().trim())) {
            AppUtils.showMessage(this, getString(R.string.apply_valid_mobile_number_error));
            mobileField.requestFocus();
        } else if (experienceField.getText().toString().trim().equalsIgnoreCase("")) {
            AppUtils.showMessage(this, getString(R.string.apply_experience_error));
            experienceField.requestFocus();
        } else if (!(index >= 1 && index <= 2)) {
            AppUtils.showMessage(this, getString(R.string.apply_invalid_experience_error));
            experienceField.requestFocus();
        } else if (educationEntries.size() == 0) {
            AppUtils.showMessage(this, getString(R.string.apply_edu_error));

        } else if (AppConstants.resumeFilePath.equalsIgnoreCase("")) {
            AppUtils.showMessage(this, getString(R.string.apply_resume_error));
        } else {
            submitApplication();
        }

    }

    private boolean isValidEmail() {
        return emailField.getText().toString().trim().matches("[.0-9a-zA-Z_-]+@[0-9a-zA-Z.-]+\\.[a-zA-Z]{2,20}");
    }

    /**
     * Builds and sends the application without validating again, so callers must run validateForm
     * first. Without a network only a toast is shown. Any exception while building, such as an
     * unreadable resume file, is printed and nothing is sent.
     */
    private void submitApplication() {

        if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_internet_not_available), Toast.LENGTH_SHORT).show();
        } else {
            try {

                JSONObject jsonObject = new JSONObject();
                // The personal part; experience is the trimmed value followed by a space and the
                // chosen unit, for example "3 Years".
                jsonObject.put("user_id", userId);
                jsonObject.put("job_id", jobResponse.jobData.jobId);
                jsonObject.put("first_name", firstNameField.getText().toString().trim());
                jsonObject.put("last_name", lastNameField.getText().toString().trim());
                jsonObject.put("email", emailField.getText().toString().trim());
                jsonObject.put("mobile", mobileField.getText().toString().trim());
                jsonObject.put("experience", experienceField.getText().toString().trim() + " " + experienceUnit);

                ArrayList<JSONObject> educationJSONObject = new ArrayList<>();
                // Walks keys 0 to educationCount - 1 and skips deleted ones. Positions 5 and 6 are
                // the API-format dates, not the display dates at 3 and 4.
                for (int i = 0; i < educationCount; i++) {

                    if (educationEntries.get(i) != null) {
                        JSONObject education = new JSONObject();

                        education.put("highest_qualification", educationEntries.get(i).get(1));
                        education.put("specialization", educationEntries.get(i).get(2));
                        education.put("university", educationEntries.get(i).get(0));

                        education.put("scourseStartFrom", educationEntries.get(i).get(5));
                        education.put("scourseStartTo", educationEntries.get(i).get(6));

                        educationJSONObject.add(education);
                    }
                }

                ArrayList<JSONObject> employmentJSONObject = new ArrayList<>();
                if (employmentEntries.size() > 0) {
                    // Same walk over the employment keys. After a current job is added the keys
                    // are renumbered 0 to size - 1, which stays below employmentCount, so the loop
                    // still reaches all of them.
                    for (int j = 0; j < employmentCount; j++) {

                        if (employmentEntries.get(j) != null) {
                            JSONObject employment = new JSONObject();
                            employment.put("company_name", employmentEntries.get(j).get(1));
                            employment.put("designation", employmentEntries.get(j).get(0));
                            employment.put("location", employmentEntries.get(j).get(2));
                            // Position 7 holds String.valueOf of the returned flag, so "true" maps
                            // to "1" and anything else to "0".
                            if (employmentEntries.get(j).get(7).equalsIgnoreCase("true")) {
                                employment.put("is_current", "1");
                            } else {
                                employment.put("is_current", "0");
                            }
                            employment.put("employementStartDate", employmentEntries.get(j).get(5));
                            employment.put("employmentEndDate", employmentEntries.get(j).get(6));

                            employmentJSONObject.add(employment);
                        }
                    }
                }
                String filePath = AppConstants.resumeFilePath;

                // Reads the whole resume into memory in chunks of up to 1 MiB so it can be sent as
                // a byte body.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                File file = new File(filePath);
                FileInputStream fis = new FileInputStream(file);

                byte[] buf = new byte[1024 * 1024];
                for (int readNum; (readNum = fis.read(buf)) != -1; ) {
                    bos.write(buf, 0, readNum);
                }
                byte[] bytes = bos.toByteArray();

                // Adds four parts: the personal JSON, a bracketed list of education objects, the
                // employment list (or an empty string when there are no entries) and the resume
                // bytes.
                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                entity.addPart("personal", new StringBody(jsonObject.toString()));
                entity.addPart("educational", new StringBody(educationJSONObject.toString()));
                if (employmentEntries.size() > 0) {
                    entity.addPart("employment", new StringBody(employmentJSONObject.toString()));
                } else {
                    entity.addPart("employment", new StringBody(""));
                }

                // The type depends on whether "pdf" appears anywhere in the path; every other file
                // is sent as application/msword named resume.doc.
                if (AppConstants.resumeFilePath.contains("pdf")) {
                    entity.addPart("resume", new ByteArrayBody(bytes, "application/pdf", "resume.pdf"));
                } else {
                    entity.addPart("resume", new ByteArrayBody(bytes, "application/msword", "resume.doc"));
                }

                // Posts to the web service base URL plus "ApplyJob"; callback is this activity,
                // whose onResult reads the reply.
                ProgressRequestTask progressRequestTask = new ProgressRequestTask(ApplyJobActivity.this, callback, AppConstants.getWebServiceUrl() + "ApplyJob", entity, "");
                progressRequestTask.execute();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows a source chooser at the bottom of the screen with a transparent background. Each
     * source option closes it and starts its picker activity for a result under its own request
     * code; cancel only closes it.
     */
    private void showResumeDialog() {
        final AlertDialog dialog;
        LayoutInflater mInflater = LayoutInflater.from(this);
        View view = mInflater.inflate(R.layout.resume_upload_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        dialog = builder.create();

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        // Clears the dim flag so the form behind the chooser stays undimmed.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.getWindow().setAttributes(wlp);

        TextView dropbox = (TextView) view.findViewById(R.id.apply_dropBox_tv);
        TextView drive = (TextView) view.findViewById(R.id.apply_drive_tv);
        TextView cancel = (TextView) view.findViewById(R.id.apply_cancel_tv);

        dropbox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                Intent intent = new Intent(ApplyJobActivity.this, UserActivity.class);
                startActivityForResult(intent, RESUME_REQUEST_DROPBOX);
            }
        });

        drive.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                Intent intent = new Intent(ApplyJobActivity.this, DriveActivity.class);
                startActivityForResult(intent, RESUME_REQUEST_DRIVE);
            }
        });

        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        builder.setCancelable(false);
        dialog.show();
    }

    /**
     * Lets the user pick "Years" or "Months"; the choice is stored in experienceUnit for the
     * request and shown in the unit field.
     */
    private void showExperienceUnitDialog() {
        final AlertDialog dialog;
        LayoutInflater mInflater = LayoutInflater.from(this);
        View view = mInflater.inflate(R.layout.date_month_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        dialog = builder.create();

        TextView year = (TextView) view.findViewById(R.id.apply_year_tv);
        TextView month = (TextView) view.findViewById(R.id.apply_month_tv);

        year.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                experienceUnit = "Years";
                experienceUnitField.setText(experienceUnit);
            }
        });

        month.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                experienceUnit = "Months";
                experienceUnitField.setText(experienceUnit);
            }
        });

        builder.setCancelable(false);
        dialog.show();
    }

    /**
     * Handles the apply reply, a JSON object with a "response" object holding "status" and
     * "message". Status "1" records an analytics event and shows the success dialog, which
     * finishes the screen. Statuses "-10", "-11" and "-12" show the logout dialog with the server
     * message. Any other status shows the message and keeps the form. A null result is ignored,
     * and a reply that fails to parse shows the server error dialog and finishes.
     */
    @Override
    public void onResult(String result, String flag) {
        if (result != null) {
            try {
                JSONObject js = new JSONObject(result);
                js = js.getJSONObject("response");

                String status = js.getString("status");

                String message = js.getString("message");

                if (status.equalsIgnoreCase("1")) {
                    app.trackEvent(getString(R.string.categoryGA), getString(R.string.eventApplyForJob), getString(R.string.labelApplyForJob));
                    showMessageAndFinish(getString(R.string.apply_job_success));
                } else if (status.equalsIgnoreCase("-10") ||
                        status.equalsIgnoreCase("-11") ||
                        status.equalsIgnoreCase("-12")) {
                    AppUtils.showLogoutDialog(this, message);
                } else {
                    AppUtils.showMessage(this, message);
                }

            } catch (Exception e) {
                showMessageAndFinish(getString(R.string.server_error_msg));
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives results from the detail and picker screens and tells them apart by requestCode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EDUCATION_REQUEST) {
            // A null intent means nothing came back, for example after back was pressed, so no
            // entry is added.
            if (data != null) {
                // The order of these adds sets the list positions that submitApplication reads
                // back.
                ArrayList<String> entry = new ArrayList<String>();
                entry.add(data.getStringExtra(getString(R.string.emp_school)));
                entry.add(data.getStringExtra(getString(R.string.emp_degree)));
                entry.add(data.getStringExtra(getString(R.string.emp_field)));
                entry.add(data.getStringExtra(getString(R.string.emp_from)));
                entry.add(data.getStringExtra(getString(R.string.emp_to)));
                entry.add(data.getStringExtra(getString(R.string.startDateAPI)));
                entry.add(data.getStringExtra(getString(R.string.endDateAPI)));

                String startdate = data.getStringExtra(getString(R.string.emp_from));
                String endDate = data.getStringExtra(getString(R.string.emp_to));

                // The row and the map entry share the key educationCount, which is then advanced
                // so the next entry gets a new key.
                addEducationRow(educationCount, data.getStringExtra(getString(R.string.emp_field)), startdate, endDate);
                educationEntries.put(educationCount, entry);
                educationCount++;
            }
        } else if (requestCode == EMPLOYMENT_REQUEST) {
            if (data != null) {
                // The employment screen returns the same extra keys; the value under emp_degree is
                // used as the company name and stored at position 1.
                ArrayList<String> entry = new ArrayList<String>();
                entry.add(data.getStringExtra(getString(R.string.emp_school)));
                String company = data.getStringExtra(getString(R.string.emp_degree));
                entry.add(data.getStringExtra(getString(R.string.emp_degree)));
                entry.add(data.getStringExtra(getString(R.string.emp_field)));
                entry.add(data.getStringExtra(getString(R.string.emp_from)));
                entry.add(data.getStringExtra(getString(R.string.emp_to)));


                entry.add(data.getStringExtra(getString(R.string.startDateAPI)));
                entry.add(data.getStringExtra(getString(R.string.endDateAPI)));
                // Stored as "true" or "false" at position 7; the flag defaults to false when the
                // extra is absent.
                Boolean current = data.getBooleanExtra(getString(R.string.emp_work_here), false);
                entry.add(String.valueOf(current));
                String startdate = data.getStringExtra(getString(R.string.emp_from));
                String endDate = data.getStringExtra(getString(R.string.emp_to));
                addEmploymentRow(employmentCount, company, startdate, endDate);
                employmentEntries.put(employmentCount, entry);
                employmentCount++;

                // The current job is moved to the top and the rows are rebuilt in the new order.
                if (current) {
                    // The new entry is already stored under the highest key, so only the first
                    // size - 1 keys are shifted up by one. Example: existing keys 0 and 1, new
                    // current job at key 2, which gives {0: new, 1: old 0, 2: old 1}. Keys freed by
                    // a delete are skipped.
                    HashMap<Integer, ArrayList<String>> to = new HashMap<>();
                    to.put(0, entry);
                    int j = 1;
                    for (int i = 0; i < employmentCount - 1; i++) {
                        if (employmentEntries.get(i) == null) continue;
                        to.put(j, employmentEntries.get(i));
                        j++;

                    }
                    // The rows are rebuilt from scratch so each close button holds its new key,
                    // with the display dates at positions 3 and 4 feeding the year range.
                    // Afterwards employmentCount is higher than the highest key.
                    employmentEntries.clear();
                    employmentEntries.putAll(to);
                    employmentContainer.removeAllViews();
                    for (int i = 0; i < employmentEntries.size(); i++) {
                        addEmploymentRow(i, employmentEntries.get(i).get(1), employmentEntries.get(i).get(3), employmentEntries.get(i).get(4));
                    }
                }
            }
        } else if (requestCode == RESUME_REQUEST_DROPBOX) {
            // This branch runs for any result code and reads the path from
            // AppConstants.resumeFilePath. It shows the full file name.
            app.trackEvent(getString(R.string.categoryGA), getString(R.string.eventAddResume), getString(R.string.labelAddResume));
            Typeface semibold = Typeface.createFromAsset(getAssets(), "fonts/ProximaNova-Semibold.ttf");
            TextView addResumeName = (TextView) findViewById(R.id.apply_resume_name_tv);
            if (addResumeName != null) {
                addResumeName.setTypeface(semibold);
            }

            File file = new File(AppConstants.resumeFilePath);
            Logger.logError("Dropbox path:", ""+AppConstants.resumeFilePath);
            addResumeName.setText(file.getName());
        } else if (requestCode == RESUME_REQUEST_DRIVE) {
            // Works like the other picker branch and also runs for any result code. The shown name
            // drops its last four characters, so "resume.pdf" appears as "resume", while names of
            // four characters or fewer are shown whole.
            app.trackEvent(getString(R.string.categoryGA), getString(R.string.eventAddResume), getString(R.string.labelAddResume));
            Typeface semibold = Typeface.createFromAsset(getAssets(), "fonts/ProximaNova-Semibold.ttf");
            TextView addResumeName = (TextView) findViewById(R.id.apply_resume_name_tv);
            if (addResumeName != null) {
                addResumeName.setTypeface(semibold);
            }

            File file = new File(AppConstants.resumeFilePath);
            if (file.getName().length() > 4) {
                addResumeName.setText(file.getName().substring(0, file.getName().length() - 4));
            } else {
                addResumeName.setText(file.getName());
            }
        }
    }

    /**
     * Dispatches clicks by view id to back, apply (validation, then submit), add education or add
     * employment, the resume chooser and the experience unit dialog. The two add screens are the
     * same EmploymentDetailActivity, told apart by a comeFrom extra naming the section. Other ids
     * are ignored.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.action_bar_iv_left) {
            onBackPressed();
        } else if (v.getId() == R.id.apply_apply_tv) {
            validateForm();
        } else if (v.getId() == R.id.apply_education_text_ll) {
            Intent intent = new Intent(this, EmploymentDetailActivity.class);
            intent.putExtra(getString(R.string.comeFrom), "education");
            startActivityForResult(intent, EDUCATION_REQUEST);
        } else if (v.getId() == R.id.apply_employment_text_ll) {
            Intent intent = new Intent(this, EmploymentDetailActivity.class);
            intent.putExtra(getString(R.string.comeFrom), "employment");
            startActivityForResult(intent, EMPLOYMENT_REQUEST);
        } else if (v.getId() == R.id.apply_add_resume_ll) {
            // The keyboard is hidden before the dialog opens over the form.
            AppUtils.hideKeyboard(this);
            showResumeDialog();
        }else if(v.getId() == R.id.edt_apply_time) {
            AppUtils.hideKeyboard(this);
            showExperienceUnitDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_job);

        callback = this;

        // Cleared on each open, so a path chosen on an earlier visit cannot satisfy validateForm.
        AppConstants.resumeFilePath = "";

        educationEntries = new HashMap<>();
        employmentEntries = new HashMap<>();

        // Falls back to "1" when no user id is stored.
        userId = SKApp.preferences.getString(getString(R.string.pref_user_id), "1");

        // The job arrives as JSON in an intent extra and Gson turns it back into a JobSearchItem.
        jobResponse = new Gson().fromJson(getIntent().getStringExtra(getString(R.string.job_response)), new TypeToken<JobSearchResponse.JobSearchItem>() {
        }.getType());

        Typeface semibold = Typeface.createFromAsset(getAssets(), "fonts/ProximaNova-Semibold.ttf");

        TextView applyText = (TextView) findViewById(R.id.actionbar_title);
        if (applyText != null) {
            applyText.setTypeface(semibold);
            applyText.setText(getString(R.string.job_apply_text));
        }

        ImageView backIcon = (ImageView) findViewById(R.id.action_bar_iv_left);
        if (backIcon != null) {
            backIcon.setOnClickListener(this);
        }

        // On Marshmallow and later the form is wired only once read-external-storage is granted,
        // either here or in onRequestPermissionsResult; older levels grant it at install, so the
        // views are bound at once.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                // Both branches request the permission with code 0, which
                // onRequestPermissionsResult matches.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    requestPermissions(
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            0);
                    android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(ApplyJobActivity.this).create();

                    alertDialog.setButton(
                            Dialog.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                @TargetApi(Build.VERSION_CODES.M)
                                public void onClick(DialogInterface dialog, int which) {
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                        String[] permission = {Manifest.permission.READ_EXTERNAL_STORAGE};
                                        requestPermissions(permission, 0);
                                    }
                                }
                            });

                } else {
                    requestPermissions(
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            0);
                }
            } else {
                bindViews();
            }
        } else {
            bindViews();
        }
    }

    /**
     * Code 0 is the only permission request this screen makes. A grant binds the views, while a
     * denial or an empty result leaves the form without listeners.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 0: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    bindViews();
                }
                return;
            }
        }
    }

    /**
     * Reports the screen view to analytics each time the activity comes to the front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        app.trackScreen(getString(R.string.screenApplyJob));
    }
}
