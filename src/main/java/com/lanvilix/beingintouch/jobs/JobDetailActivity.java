/*
 * Shows one job search result passed in as JSON and lets the user go on to apply for it. onCreate
 * decodes a JobSearchItem with Gson from the intent extra. initViews then finds the views, sets
 * fonts, and fills each text from jobData and companyData, capitalising the first letter and
 * hiding optional rows that are blank. Tapping apply logs an event, then after 500 ms re-encodes
 * the same item to JSON and starts ApplyJobActivity with it under the same extra key.
 */
package com.lanvilix.beingintouch.jobs;

import android.content.Intent;
import android.graphics.Typeface;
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
import com.lanvilix.beingintouch.jobs2.JobSearch.JobSearchResponse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class JobDetailActivity extends BaseActivity implements View.OnClickListener {

    private TextView titleText, companyText, addressText, experienceText, postedDateText, packageText;
    private TextView skillText, functionText, industryText, specText, qualificationText, keywordText, descriptionText;
    private TextView skillLabel, functionLabel, specLabel, qualificationLabel, keywordLabel, descriptionLabel, industryLabel;
    private TextView applyButton, rupeeText;
    /**
     * Decoded once in onCreate before initViews reads it; the apply click serialises it again for
     * the next screen.
     */
    private JobSearchResponse.JobSearchItem jobResponse;

    /**
     * Turns a "yyyy-MM-dd HH:mm:ss" timestamp into "dd/MM/yyyy", so "2021-03-05 14:20:00" becomes
     * "05/03/2021". If parsing fails, date stays null, the second step throws and is caught, and
     * the result is an empty string.
     */
    private String formatDate(String inputDate) {
        Date date = null;
        String formattedDate = "";

        SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        try {
            date = sdFormat.parse(inputDate);
            System.out.println(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        try {
            SimpleDateFormat sdFormatOut = new SimpleDateFormat("dd/MM/yyyy",Locale.getDefault());
            formattedDate = sdFormatOut.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return formattedDate;
    }

    /**
     * Relies on jobResponse already being set, and on applyFonts running after all the text views
     * are found. Each row is filled or hidden on its own, so one blank optional field does not
     * affect the others.
     */
    private void initViews() {
        LinearLayout packageLL = (LinearLayout) findViewById(R.id.job_detail_package_ll);
        LinearLayout skillLayout = (LinearLayout) findViewById(R.id.job_detail_skill_rl);
        LinearLayout functionLayout = (LinearLayout) findViewById(R.id.job_detail_function_rl);
        LinearLayout industryLayout = (LinearLayout) findViewById(R.id.job_detail_industry_rl);
        LinearLayout specLayout = (LinearLayout) findViewById(R.id.job_detail_spec_rl);
        LinearLayout qualificationLayout = (LinearLayout) findViewById(R.id.job_detail_qualification_rl);
        LinearLayout keywordLayout = (LinearLayout) findViewById(R.id.job_detail_keyword_rl);
        LinearLayout descriptionLayout = (LinearLayout) findViewById(R.id.job_detail_desc_rl);

        rupeeText = (TextView) findViewById(R.id.job_detail_rupee_text);
        titleText = (TextView) findViewById(R.id.job_detail_title_tv);
        companyText = (TextView) findViewById(R.id.job_detail_company_tv);
        addressText = (TextView) findViewById(R.id.job_detail_address_tv);
        experienceText = (TextView) findViewById(R.id.job_detail_experience_tv);
        postedDateText = (TextView) findViewById(R.id.job_detail_date_tv);
        packageText = (TextView) findViewById(R.id.job_detail_package_tv);
        skillText = (TextView) findViewById(R.id.job_detail_skill_tv);
        functionText = (TextView) findViewById(R.id.job_detail_function_tv);
        industryText = (TextView) findViewById(R.id.job_detail_industry_tv);
        specText = (TextView) findViewById(R.id.job_detail_spec_tv);
        qualificationText = (TextView) findViewById(R.id.job_detail_qualification_tv);
        keywordText = (TextView) findViewById(R.id.job_detail_keyword_tv);
        descriptionText = (TextView) findViewById(R.id.job_detail_desc_tv);

        applyButton = (TextView) findViewById(R.id.job_detail_apply_tv);
        if (applyButton != null) {
            applyButton.setOnClickListener(this);
        }

        skillLabel = (TextView) findViewById(R.id.job_detail_skill_text_tv);
        functionLabel = (TextView) findViewById(R.id.job_detail_function_text_tv);
        specLabel = (TextView) findViewById(R.id.job_detail_spec_text_tv);
        qualificationLabel = (TextView) findViewById(R.id.job_detail_qualification_text_tv);
        keywordLabel = (TextView) findViewById(R.id.job_detail_keyword_text_tv);
        descriptionLabel = (TextView) findViewById(R.id.job_detail_desc_text_tv);
        industryLabel = (TextView) findViewById(R.id.job_detail_industry_text_tv);

        applyFonts();

        // Each capitalised field uses substring(0, 1), so title, company name and address must be
        // non-null; an empty one shows as empty. The optional fields below are checked for blanks
        // before this step.
        String jobTitle = jobResponse.jobData.jobTitle.isEmpty() ? "" : jobResponse.jobData.jobTitle.substring(0, 1).toUpperCase() + jobResponse.jobData.jobTitle.substring(1);
        titleText.setText(jobTitle.trim());
        String compName = jobResponse.companyData.companyName.isEmpty() ? "" : jobResponse.companyData.companyName.substring(0, 1).toUpperCase() + jobResponse.companyData.companyName.substring(1);
        companyText.setText(compName.trim());
        String address = jobResponse.jobData.location.isEmpty() ? "" : jobResponse.jobData.location.substring(0, 1).toUpperCase() + jobResponse.jobData.location.substring(1);
        addressText.setText(address.trim());
        // "year" is checked before "month", so "1 year 6 months" becomes "1 Year 6 months" and
        // only the year word is capitalised. Example: "2 years" is shown as "2 Years" followed by
        // the experience suffix.
        if (jobResponse.jobData.experience.trim().contains("year")) {
            String exp = jobResponse.jobData.experience.replace("year", "Year");
            experienceText.setText(exp.trim() + " " + getString(R.string.job_detail_experience_text));
        } else if (jobResponse.jobData.experience.trim().contains("month")) {
            String exp = jobResponse.jobData.experience.replace("month", "Month");
            experienceText.setText(exp.trim() + " " + getString(R.string.job_detail_experience_text));
        } else {
            experienceText.setText(jobResponse.jobData.experience.trim() + " " + getString(R.string.job_detail_experience_text));
        }
        // The posted date comes from modifiedOn and goes through formatDate, so a malformed
        // timestamp leaves only the prefix and a space.
        postedDateText.setText(getString(R.string.job_detail_posted_on_text) + " " + formatDate(jobResponse.jobData.modifiedOn));
        // The row is hidden only when both bounds are blank. A present bound must hold a number;
        // a blank one is left out, so a lone bound shows on its own.
        if (jobResponse.jobData.salaryFrom.trim().equalsIgnoreCase("") && jobResponse.jobData.salaryTo.trim().equalsIgnoreCase("")) {
            if (packageLL != null) {
                packageLL.setVisibility(View.GONE);
            }
        } else {
            // Each present bound goes through Float.parseFloat and back to text, so "250000" and
            // "400000" show as "250000.0 - 400000.0" followed by the per-annum string.
            String min = jobResponse.jobData.salaryFrom.trim().equals("") ? "" : "" + Float.parseFloat(jobResponse.jobData.salaryFrom);
            String max = jobResponse.jobData.salaryTo.trim().equals("") ? "" : "" + Float.parseFloat(jobResponse.jobData.salaryTo);
            packageText.setText(min + (min.isEmpty() || max.isEmpty() ? "" : " - ") + max + " " + getString(R.string.job_detail_pa));
        }
        if (jobResponse.jobData.keySkills.trim().equalsIgnoreCase("")) {
            if (skillLayout != null) {
                skillLayout.setVisibility(View.GONE);
            }
        } else {
            // The capital is taken from the untrimmed value and trimmed afterwards, so "  java"
            // keeps its leading space through substring, has no letter capitalised, and shows as
            // "java".
            String skills = jobResponse.jobData.keySkills.substring(0, 1).toUpperCase() + jobResponse.jobData.keySkills.substring(1);
            skillText.setText(skills.trim());
        }
        if (jobResponse.jobData.functionalArea.trim().equalsIgnoreCase("")) {
            functionLayout.setVisibility(View.GONE);
        } else {
            String function = jobResponse.jobData.functionalArea.substring(0, 1).toUpperCase() + jobResponse.jobData.functionalArea.substring(1);
            // Unlike the other optional values, the functional area is set without a final trim.
            functionText.setText(function);
        }
        if (jobResponse.jobData.industry.trim().equalsIgnoreCase("")) {
            if (industryLayout != null) {
                industryLayout.setVisibility(View.GONE);
            }
        } else {
            String industry = jobResponse.jobData.industry.substring(0, 1).toUpperCase() + jobResponse.jobData.industry.substring(1);
            industryText.setText(industry.trim());
        }
        if (jobResponse.jobData.specialization.trim().equalsIgnoreCase("")) {
            if (specLayout != null) {
                specLayout.setVisibility(View.GONE);
            }
        } else {
            String spec = jobResponse.jobData.specialization.substring(0, 1).toUpperCase() + jobResponse.jobData.specialization.substring(1);
            specText.setText(spec.trim());
        }
        if (jobResponse.jobData.qualification.trim().equalsIgnoreCase("")) {
            if (qualificationLayout != null) {
                qualificationLayout.setVisibility(View.GONE);
            }
        } else {
            String qual = jobResponse.jobData.qualification.substring(0, 1).toUpperCase() + jobResponse.jobData.qualification.substring(1);
            qualificationText.setText(qual.trim());
        }
        if (jobResponse.jobData.keyword.trim().equalsIgnoreCase("")) {
            if (keywordLayout != null) {
                keywordLayout.setVisibility(View.GONE);
            }
        } else {
            String key = jobResponse.jobData.keyword.substring(0, 1).toUpperCase() + jobResponse.jobData.keyword.substring(1);
            keywordText.setText(key.trim());
        }
        if (jobResponse.jobData.jobDesc.trim().equalsIgnoreCase("")) {
            if (descriptionLayout != null) {
                descriptionLayout.setVisibility(View.GONE);
            }
        } else {
            String description = jobResponse.jobData.jobDesc.substring(0, 1).toUpperCase() + jobResponse.jobData.jobDesc.substring(1);
            descriptionText.setText(description.trim());
        }
    }

    /**
     * Headline values and labels are semibold, detail values regular, and the description and
     * rupee sign light.
     */
    private void applyFonts() {
        Typeface regularFont = Typeface.createFromAsset(getAssets(), "fonts/ProximaNova-Regular.ttf");
        Typeface lightFont = Typeface.createFromAsset(getAssets(), "fonts/ProximaNova-Light.ttf");
        Typeface semiBoldFont = Typeface.createFromAsset(getAssets(), "fonts/ProximaNova-Semibold.ttf");
        titleText.setTypeface(semiBoldFont);
        companyText.setTypeface(semiBoldFont);
        addressText.setTypeface(semiBoldFont);
        experienceText.setTypeface(semiBoldFont);
        postedDateText.setTypeface(semiBoldFont);
        packageText.setTypeface(semiBoldFont);
        skillText.setTypeface(regularFont);
        functionText.setTypeface(regularFont);
        industryText.setTypeface(regularFont);
        specText.setTypeface(regularFont);
        qualificationText.setTypeface(regularFont);
        keywordText.setTypeface(regularFont);
        descriptionText.setTypeface(lightFont);
        applyButton.setTypeface(semiBoldFont);

        skillLabel.setTypeface(semiBoldFont);
        functionLabel.setTypeface(semiBoldFont);
        specLabel.setTypeface(semiBoldFont);
        qualificationLabel.setTypeface(semiBoldFont);
        keywordLabel.setTypeface(semiBoldFont);
        descriptionLabel.setTypeface(semiBoldFont);
        industryLabel.setTypeface(semiBoldFont);

        rupeeText.setTypeface(lightFont);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.action_bar_iv_left) {
            onBackPressed();
        } else if (v.getId() == R.id.job_detail_apply_tv) {
            // Track Event
            app.trackEvent(getString(R.string.categoryGA),
                    getString(R.string.eventApplyForJob), getString(R.string.labelApplyForJob));

            // The event is logged at once, and the new screen starts 500 ms later on a Handler
            // created on the UI thread. The item is serialised when the runnable runs, not at the
            // moment of the tap.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(JobDetailActivity.this,ApplyJobActivity.class);
                    Gson gson = new Gson();
                    String jobResponseResult = gson.toJson(jobResponse);
                    intent.putExtra(getString(R.string.job_response),jobResponseResult);
                    startActivity(intent);
                }
            },500);
        }
    }

    /**
     * The action bar title and back arrow are set up before the job is decoded. initViews must
     * follow the Gson decode because every field it fills comes from jobResponse.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_detail);

        Typeface semiBoldFont = Typeface.createFromAsset(getAssets(), "fonts/ProximaNova-Semibold.ttf");

        TextView nameTitle = (TextView) findViewById(R.id.actionbar_title);
        if (nameTitle != null) {
            nameTitle.setTypeface(semiBoldFont);
            nameTitle.setText(getString(R.string.jobs_title));
        }

        ImageView backButton = (ImageView) findViewById(R.id.action_bar_iv_left);
        if (backButton != null) {
            backButton.setOnClickListener(this);
        }

        // The TypeToken gives Gson the nested item type to build from the JSON string stored under
        // the job_response key.
        jobResponse = new Gson().fromJson(getIntent().getStringExtra(getString(R.string.job_response)),
                new TypeToken<JobSearchResponse.JobSearchItem>() {
                }.getType());

        initViews();
    }

    /**
     * Reports the job-detail screen on every resume, including returns from the apply screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        app.trackScreen(getString(R.string.screenJobDetail));
    }
}
