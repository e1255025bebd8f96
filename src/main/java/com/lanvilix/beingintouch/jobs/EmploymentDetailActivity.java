/*
 * Collects one education or employment entry (three text inputs plus a start and end month and
 * year) and returns it to the calling activity. The string extra read in onCreate picks the
 * layout, labels, fonts, validation messages, analytics names and result code. Tapping a date
 * label opens a DatePickerFragment. Its onDateSet callback stores the picked month and year, shows
 * them as a "Month,year" label and keeps a yyyy-MM-dd copy for the result. submit then checks the
 * inputs in order, checks the date range against today, and finishes with the entered values.
 */
package com.lanvilix.beingintouch.jobs;

import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvilix.beingintouch.BaseActivity;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.utils.AppUtils;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class EmploymentDetailActivity extends BaseActivity implements View.OnClickListener, MonthYearDialog.OnDateSetListener {

    private EditText schoolEdit, degreeEdit, fieldEdit;
    private TextView fromDateText, toDateText, exampleText, timePeriodText;
    private ImageButton workHereButton;
    /**
     * Compared case-insensitively with "education"; any other value selects employment mode.
     * onCreate sets it before any view work reads it.
     */
    private String comeFrom = "";
    /**
     * Midnight of the current day, built in onCreate. submit rejects an end date after it.
     */
    private Date today;
    private Boolean workHere = false;
    /**
     * The four month/year fields default to the current month and year, and the months are 0-based
     * like Calendar.MONTH. onDateSet updates them, and onClick re-reads the year from the label
     * before reopening a picker.
     */
    private int startYear = Calendar.getInstance().get(Calendar.YEAR);
    private int startMonth = Calendar.getInstance().get(Calendar.MONTH);
    private int endYear = Calendar.getInstance().get(Calendar.YEAR);
    private int endMonth = Calendar.getInstance().get(Calendar.MONTH);
    /**
     * The first day of the picked month as yyyy-MM-dd, empty until a date is picked, and passed
     * unchanged in the result intent.
     */
    private String startDateApi = "", endDateApi = "";

    /**
     * Full month name from the default locale's DateFormatSymbols, so index 5 gives June in
     * English. Any index outside 0..11 falls back to "Jan".
     */
    private String getMonthName(int i){
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getMonths();
        if (i >= 0 && i <= 11 ) {
          return   months[i];
        }
        else return "Jan";
    }

    /**
     * Returns null on a parse error after printing the stack trace. Because the fields are
     * separated by slashes, SimpleDateFormat also accepts single-digit day and month such as
     * "1/6/2020", which is how submit builds its dates.
     */
    private Date parseDate(String date) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

        Date parsed = null;
        try {
            parsed = inputFormat.parse(date);
            System.out.println(parsed);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return parsed;
    }

    /**
     * The same string resource is both the fragment's tag argument and its FragmentManager tag.
     * onDateSet compares that tag to tell the start picker from the end picker. The parameters
     * here are (month, year), but newInstance takes (year, month).
     */
    private void showStartDatePicker(int month, int year) {
        FragmentManager fm = getFragmentManager();
        DatePickerFragment datePickerFragment = DatePickerFragment.newInstance(year, month, getString(R.string.apply_start_date_picker));
        datePickerFragment.setOnDateSetListener(this);
        datePickerFragment.show(fm, getString(R.string.apply_start_date_picker));
    }

    /**
     * Uses the end-picker string as its tag, so onDateSet routes the picked value to the end
     * fields.
     */
    private void showEndDatePicker(int month, int year) {
        FragmentManager fm = getFragmentManager();
        DatePickerFragment datePickerFragment = DatePickerFragment.newInstance(year, month, getString(R.string.apply_end_date_picker));
        datePickerFragment.setOnDateSetListener(this);
        datePickerFragment.show(fm, getString(R.string.apply_end_date_picker));
    }

    /**
     * Must run after setContentView, since it looks views up in whichever layout onCreate chose.
     * It wires clicks, sets mode-specific labels, and applies fonts last because applyFonts uses
     * the views found here.
     */
    private void initViews() {
        schoolEdit = (EditText) findViewById(R.id.edt_apply_school);
        degreeEdit = (EditText) findViewById(R.id.edt_apply_degree);
        fieldEdit = (EditText) findViewById(R.id.edt_apply_field);
        fromDateText = (TextView) findViewById(R.id.edt_apply_from);

        TextView saveButton = (TextView) findViewById(R.id.edt_save);
        if (saveButton != null) {
            saveButton.setOnClickListener(this);
        }

        if (fromDateText != null) {
            fromDateText.setOnClickListener(this);
        }

        toDateText = (TextView) findViewById(R.id.edt_apply_to);
        if (toDateText != null) {
            toDateText.setOnClickListener(this);
        }

        exampleText = (TextView) findViewById(R.id.apply_example_tv);
        timePeriodText = (TextView) findViewById(R.id.apply_time_tv);

        if (comeFrom.equalsIgnoreCase("education")) {
            setEducationLabels();
        } else {
            setEmploymentViews();
        }

        applyFonts();
    }

    private void setEducationLabels() {
        exampleText.setText(getString(R.string.apply_example_text));
        timePeriodText.setText(getString(R.string.apply_time_period_text));
    }

    /**
     * The work-here toggle is found and wired only in employment mode, so toggleWorkHere can only
     * be reached from this layout.
     */
    private void setEmploymentViews() {
        workHereButton = (ImageButton) findViewById(R.id.imgBtnWorkHere);
        if (workHereButton != null) {
            workHereButton.setOnClickListener(this);
        }

        TextView workHereLabel = (TextView) findViewById(R.id.apply_work_tv);

        Typeface regularFont = Typeface.createFromAsset(getAssets(), "fonts/ProximaNova-Regular.ttf");
        if (workHereLabel != null) {
            workHereLabel.setTypeface(regularFont);
        }

        timePeriodText.setText(getString(R.string.apply_time_period_text));
    }

    private void applyFonts() {
        Typeface regularFont = Typeface.createFromAsset(getAssets(), "fonts/ProximaNova-Regular.ttf");
        Typeface italicFont = Typeface.createFromAsset(getAssets(), "fonts/ProximaNova-RegularItalic.ttf");
        Typeface semiBoldFont = Typeface.createFromAsset(getAssets(), "fonts/ProximaNova-Semibold.ttf");
        schoolEdit.setTypeface(regularFont);
        degreeEdit.setTypeface(regularFont);
        fieldEdit.setTypeface(regularFont);
        fromDateText.setTypeface(regularFont);
        toDateText.setTypeface(regularFont);
        timePeriodText.setTypeface(semiBoldFont);

        // exampleText gets a typeface only in education mode, matching setEducationLabels, the one
        // place that gives it text.
        if (comeFrom.equalsIgnoreCase("education")) {
            exampleText.setTypeface(italicFont);
        }
    }

    /**
     * Checks the inputs in order and stops at the first blank one, showing a single message and
     * moving focus there. The end date must then be strictly after the start and not after today.
     * For example, June 2020 to June 2020 gives equal dates and is rejected. An end in the current
     * month resolves to its 1st, which is not after today, so it passes; next month is rejected.
     * On success it sets a result intent with the trimmed inputs and labels plus the API date
     * strings, then finishes.
     */
    private void submit() {
        Date from = null, to = null;
        if (comeFrom.equalsIgnoreCase("education")) {
            if (!fromDateText.getText().toString().trim().equalsIgnoreCase("")) {
                // Built from the stored month and year, not the label. The stored month is
                // 0-based, so a start month of 5 (June) gives "1/6/<year>".
                from = parseDate("1" + "/" + (startMonth + 1) + "/" + startYear);
            }
            if (!toDateText.getText().toString().trim().equalsIgnoreCase("")) {
                to = parseDate("1" + "/" + (endMonth + 1) + "/" + endYear);

            }

            if (schoolEdit.getText().toString().trim().equalsIgnoreCase("")) {
                AppUtils.showMessage(this, getResources().getString(R.string.emp_school_error));
                schoolEdit.requestFocus();
            } else if (degreeEdit.getText().toString().trim().equalsIgnoreCase("")) {
                AppUtils.showMessage(this, getString(R.string.emp_degree_error));
                degreeEdit.requestFocus();
            } else if (fieldEdit.getText().toString().trim().equalsIgnoreCase("")) {
                AppUtils.showMessage(this, getString(R.string.emp_field_error));
                fieldEdit.requestFocus();
            } else if (fromDateText.getText().toString().trim().equalsIgnoreCase("")) {
                AppUtils.showMessage(this, getString(R.string.emp_start_date));
                fromDateText.requestFocus();
            } else if (toDateText.getText().toString().trim().equalsIgnoreCase("")) {
                AppUtils.showMessage(this, getString(R.string.emp_end_date));
                toDateText.requestFocus();
            } else {
                // The range check runs only when an end date was parsed; from and today come from
                // the same parseDate path.
                if (to != null && (to.before(from) || to.equals(from) || to.after(today))) {
                    AppUtils.showMessage(this, getString(R.string.emp_date_valid_error));
                } else {
                    // Track Event
                    app.trackEvent(getString(R.string.categoryGA),
                            getString(R.string.eventAddEducation), getString(R.string.labelAddEducation));

                    Intent intent = new Intent();
                    intent.putExtra(getString(R.string.emp_school), schoolEdit.getText().toString().trim());
                    intent.putExtra(getString(R.string.emp_degree), degreeEdit.getText().toString().trim());
                    intent.putExtra(getString(R.string.emp_field), fieldEdit.getText().toString().trim());
                    intent.putExtra(getString(R.string.emp_from), fromDateText.getText().toString().trim());
                    intent.putExtra(getString(R.string.emp_to), toDateText.getText().toString().trim());
                    intent.putExtra(getString(R.string.startDateAPI),startDateApi);
                    intent.putExtra(getString(R.string.endDateAPI),endDateApi);
                    // Result code 2 marks an education entry, while the employment branch uses 3,
                    // so the caller can tell the two apart.
                    setResult(2, intent);
                    finish();
                }

            }
        } else {
            if (!fromDateText.getText().toString().trim().equalsIgnoreCase("")) {
                from = parseDate("1" + "/" + (startMonth + 1) +  "/" + startYear);
            }
            if (!toDateText.getText().toString().trim().equalsIgnoreCase("")) {
                to =  parseDate("1" + "/" + (endMonth + 1) +  "/" + endYear);

            }
            // Employment checks the same three inputs but uses the title, company-name and
            // location messages.
            if (schoolEdit.getText().toString().trim().equalsIgnoreCase("")) {
                AppUtils.showMessage(this, getString(R.string.emp_title_error));
                schoolEdit.requestFocus();
            } else if (degreeEdit.getText().toString().trim().equalsIgnoreCase("")) {
                AppUtils.showMessage(this, getString(R.string.emp_comp_name_error));
                degreeEdit.requestFocus();
            } else if (fieldEdit.getText().toString().trim().equalsIgnoreCase("")) {
                AppUtils.showMessage(this, getString(R.string.emp_location_error));
                fieldEdit.requestFocus();
            } else if (fromDateText.getText().toString().trim().equalsIgnoreCase("")) {
                AppUtils.showMessage(this, getString(R.string.emp_start_date));
                fromDateText.requestFocus();
            } else if (toDateText.getText().toString().trim().equalsIgnoreCase("")) {
                AppUtils.showMessage(this, getString(R.string.emp_end_date));
                toDateText.requestFocus();
            } else {
                // In this branch the end label is known to be non-blank, so to was parsed above
                // before this comparison.
                if (to.before(from) || to.equals(from) || to.after(today)) {
                    AppUtils.showMessage(this, getString(R.string.emp_date_valid_error));
                } else {
                    // Track Event
                    app.trackEvent(getString(R.string.categoryGA),
                            getString(R.string.eventAddEmployment), getString(R.string.labelAddEmployment));

                    Intent intent = new Intent();
                    intent.putExtra(getString(R.string.emp_school), schoolEdit.getText().toString().trim());
                    intent.putExtra(getString(R.string.emp_degree), degreeEdit.getText().toString().trim());
                    intent.putExtra(getString(R.string.emp_field), fieldEdit.getText().toString().trim());
                    intent.putExtra(getString(R.string.emp_from), fromDateText.getText().toString().trim());
                    intent.putExtra(getString(R.string.emp_to), toDateText.getText().toString().trim());
                    // The work-here flag is sent only for employment entries and stays false
                    // unless the toggle was tapped.
                    intent.putExtra(getString(R.string.emp_work_here), workHere);
                    intent.putExtra(getString(R.string.startDateAPI),startDateApi);
                    intent.putExtra(getString(R.string.endDateAPI),endDateApi);
                    setResult(3, intent);
                    finish();
                }
            }
        }
    }

    /**
     * Flips the flag and swaps the switch drawable, so each tap keeps the image in step with the
     * flag.
     */
    private void toggleWorkHere() {
        if (workHere) {
            // make it false
            workHere = false;
            workHereButton.setImageResource(R.drawable.switch_off);
        } else {
            // make it true
            workHere = true;
            workHereButton.setImageResource(R.drawable.switch_on);
        }
    }

    /**
     * Starts from now and forces the day to 1. Without that, on the 31st a pick of February would
     * roll over into March. Example: month 5 and year 2021 give the label "June,2021" and the API
     * string "2021-06-01". Any tag other than the start-picker string updates the end fields.
     */
    @Override
    public void onDateSet(int year, int month, String tag) {
        SimpleDateFormat apiFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DATE, 1);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.YEAR, year);
        if (tag.equalsIgnoreCase(getString(R.string.apply_start_date_picker))) {
            startMonth = month;
            startYear = year;
            fromDateText.setText(getMonthName(month) + "," + year);
            startDateApi = apiFormat.format(cal.getTime());
        } else {
            endMonth = month;
            endYear = year;
            toDateText.setText(getMonthName(month) + "," + year);
            endDateApi = apiFormat.format(cal.getTime());
        }
    }

    @Override
    public void onClick(View v) {
        // The back arrow is wired in onCreate and the save label in initViews; both route here.
        if (v.getId() == R.id.action_bar_iv_left) {
            onBackPressed();
        } else if (v.getId() == R.id.edt_save) {
            submit();
        } else if (v.getId() == R.id.edt_apply_from) {
            if (!fromDateText.getText().toString().equalsIgnoreCase("")) {
                // Takes the year from the label's text after the comma, so "June,2021" gives 2021.
                // The month keeps its stored value, which onDateSet wrote together with that
                // label.
                startYear = Integer.parseInt(fromDateText.getText().toString().trim().split(",")[1]);
                showStartDatePicker(startMonth,startYear);
            }
            else {
                showStartDatePicker(startMonth,startYear);
            }
        } else if (v.getId() == R.id.edt_apply_to) {
            if (!toDateText.getText().toString().equalsIgnoreCase("")) {
                endYear = Integer.parseInt(toDateText.getText().toString().trim().split(",")[1]);
                showEndDatePicker(endMonth,endYear);
            }
            else {
                showEndDatePicker(endMonth,endYear);
            }
        } else if (v.getId() == R.id.imgBtnWorkHere) {
            toggleWorkHere();
        }
    }

    /**
     * comeFrom must be read before setContentView because the layout depends on it. today is built
     * by formatting now as dd/MM/yyyy and parsing it back, which drops the time of day so the
     * range check compares whole dates. The action bar's save item is hidden because the layout's
     * own save label is used instead.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        comeFrom = getIntent().getStringExtra(getString(R.string.comeFrom));

        if (comeFrom.equalsIgnoreCase("education")) {
            setContentView(R.layout.activity_education_detail);
        } else {
            setContentView(R.layout.activity_employment_detail);
        }

        Calendar cal = Calendar.getInstance();
        SimpleDateFormat inputFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        today = parseDate(inputFormat.format(cal.getTime()));

        Typeface semiBoldFont = Typeface.createFromAsset(getAssets(), "fonts/ProximaNova-Semibold.ttf");

        TextView nameTitle = (TextView) findViewById(R.id.actionbar_title);
        if (nameTitle != null) {
            nameTitle.setTypeface(semiBoldFont);
        }
        if (comeFrom.equalsIgnoreCase("education")) {
            if (nameTitle != null) {
                nameTitle.setText(R.string.apply_education_header);
            }
        } else {
            if (nameTitle != null) {
                nameTitle.setText(R.string.apply_emp_detail);
            }
        }

        ImageView backButton = (ImageView) findViewById(R.id.action_bar_iv_left);
        if (backButton != null) {
            backButton.setOnClickListener(this);
        }

        TextView saveAction = (TextView) findViewById(R.id.actionbar_save);
        if (saveAction != null) {
            saveAction.setVisibility(View.GONE);
        }

        initViews();
    }

    /**
     * Reports the mode-specific screen name on every resume, not only on first creation.
     */
    @Override
    protected void onResume() {
        super.onResume();
        String screenName;
        if (comeFrom.equalsIgnoreCase("education")) {
            screenName = getString(R.string.screenAddEducation);
        }else {
            screenName = getString(R.string.screenAddEmployment);
        }
        app.trackScreen(screenName);
    }
}
