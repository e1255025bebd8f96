/*
 * Tests the job application form ApplyJobActivity and its entry screen EmploymentDetailActivity.
 * Before each test it signs in, grants the storage and accounts permissions, and opens the form
 * with a job description passed as a JSON extra. Helpers type into fields, read the latest
 * dialog's message, turn the month-year picker, and add education or employment entries through
 * the entry screen. Others hand a finished screen's result back to the form and pick a resume
 * through Dropbox or Drive. Submitting sends ApplyJob, and the tests read the personal,
 * educational and employment sections back from the server's job_applications state.
 */
package com.lanvilix.beingintouch.jobs;

import static com.lanvilix.beingintouch.jobs.JobListActivityTest.key;
import static com.lanvilix.beingintouch.jobs.JobListActivityTest.started;
import static com.lanvilix.beingintouch.jobs.JobListActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.StubServer;
import com.google.android.gms.drive.OpenFileActivityBuilder;
import com.lanvilix.beingintouch.drive.DriveActivity;
import com.lanvilix.beingintouch.dropbox.UserActivity;
import com.lanvilix.beingintouch.utils.AppConstants;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ApplyJobActivityTest {

    /**
     * Records the ApplyJob and Drive calls and keeps submitted applications under
     * job_applications.
     */
    @Rule
    public StubServer server = new StubServer();

    /**
     * A fresh form is opened for every test by openTheForm.
     */
    private ApplyJobActivity apply;

    @Before
    public void openTheForm() {
        StubServer.signIn("1", "token-1");
        // Granted up front so the resume pickers and the Drive account lookup can run without a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.GET_ACCOUNTS);
        // The job_id 101 given here is expected back in the personal section of the application
        // that is sent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ApplyJobActivity.class)
                .putExtra(key(R.string.job_response), "{\"job_data\":{\"job_id\":\"101\",\"job_title\":\"android developer\"},"
                        + "\"company_data\":{\"company_name\":\"lanvilix studios\"}}");
        apply = Robolectric.buildActivity(ApplyJobActivity.class, intent).setup().get();
    }

    public static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /**
     * Reads the message text of the most recent dialog; validation errors and the success notice
     * are all shown this way, so a dialog must have been shown.
     */
    public static String lastMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Hands the finished screen's result back to the screen that started it. */
    public static void returnResult(Activity caller, Activity callee) {
        // Robolectric does not carry a result from one activity back to another, so the callee's
        // own intent, result code and result intent are delivered to the caller by hand.
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    /** Turns the month-year dialog's wheels as a user would and taps OK. */
    public static void pickMonth(EmploymentDetailActivity screen, int field, int year, int month0) throws Exception {
        screen.findViewById(field).performClick();
        // Lets the click's queued work run so that the month-year dialog exists before it is
        // fetched.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // NumberPicker.setValue does not notify the change listener, so the private listener is
        // read by reflection and called with the old and new values, as a real turn of the wheel
        // would be.
        Field listener = NumberPicker.class.getDeclaredField("mOnValueChangeListener");
        listener.setAccessible(true);
        // the month first: a wheel that wraps (December to January) moves the year with it
        for (Object[] wheel : new Object[][]{{R.id.month, month0}, {R.id.year, year}}) {
            // Each pair holds the wheel's view id and the value to turn it to.
            NumberPicker picker = (NumberPicker) dialog.findViewById((Integer) wheel[0]);
            ((NumberPicker.OnValueChangeListener) listener.get(picker)).onValueChange(picker, picker.getValue(), (Integer) wheel[1]);
        }
        // OK is tapped only after both wheels are set; the idle afterwards lets the chosen month
        // reach the field.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * a, b and c fill the school, degree and field inputs in that order; fromTo holds the start
     * year, start month index, end year and end month index, where month index 0 is January.
     */
    private EmploymentDetailActivity addEntry(int link, String a, String b, String c, int[] fromTo, boolean workHere) throws Exception {
        apply.findViewById(link).performClick();
        EmploymentDetailActivity entry = started(apply, EmploymentDetailActivity.class);
        type(entry, R.id.edt_apply_school, a);
        type(entry, R.id.edt_apply_degree, b);
        type(entry, R.id.edt_apply_field, c);
        pickMonth(entry, R.id.edt_apply_from, fromTo[0], fromTo[1]);
        pickMonth(entry, R.id.edt_apply_to, fromTo[2], fromTo[3]);
        if (workHere) entry.findViewById(R.id.imgBtnWorkHere).performClick();
        entry.findViewById(R.id.edt_save).performClick();
        // The result is handed back only if saving finished the screen; when a check fails the
        // entry screen stays open and is returned so the caller can inspect it.
        if (entry.isFinishing()) returnResult(apply, entry);
        return entry;
    }

    private void fillPersonal() {
        type(apply, R.id.edt_apply_f_name, "Asha");
        type(apply, R.id.edt_apply_l_name, "Rao");
        type(apply, R.id.edt_apply_email, "fan@example.com");
        type(apply, R.id.edt_apply_m_number, "9876543210");
        type(apply, R.id.edt_apply_experience, "3");
    }

    private JsonObject submitted() throws Exception {
        apply.findViewById(R.id.apply_apply_tv).performClick();
        // Waits until exactly one application is stored and the success dialog is showing, so the
        // returned object is the one this click sent.
        StubServer.await(() -> server.stub.state.getAsJsonArray("job_applications").size() == 1
                && ShadowDialog.getLatestDialog() != null && lastMessage().equals(key(R.string.apply_job_success)));
        return server.stub.state.getAsJsonArray("job_applications").get(0).getAsJsonObject();
    }

    @Test
    public void applyWithEntriesAndAResumeFromDropbox() throws Exception {
        fillPersonal();
        apply.findViewById(R.id.edt_apply_time).performClick();
        // Choosing months as the unit turns the typed experience "3" into "3 Months" in what is
        // sent.
        ShadowDialog.getLatestDialog().findViewById(R.id.apply_month_tv).performClick();
        // The month indices 5 and 4 come out as months 06 and 05 with day 01, because the wheel's
        // index counts from 0 and the day is always the first.
        addEntry(R.id.apply_education_text_ll, "Mumbai University", "B.Sc", "Physics", new int[]{2015, 5, 2019, 4}, false);
        // With the work-here button tapped the job is sent with is_current "1", and end month
        // index 7 is sent as month 08.
        addEntry(R.id.apply_employment_text_ll, "Editor", "Reel House", "Pune", new int[]{2020, 2, 2023, 7}, true);
        View education = ((LinearLayout) apply.findViewById(R.id.apply_education_ll)).getChildAt(0);
        assertEquals("Physics", text(education, R.id.edu_uni_tv));
        assertEquals("2015 - 2019", text(education, R.id.edu_year_tv));
        assertEquals("Reel House", text(((LinearLayout) apply.findViewById(R.id.apply_employment_ll)).getChildAt(0), R.id.edu_uni_tv));

        apply.findViewById(R.id.apply_add_resume_ll).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.apply_dropBox_tv).performClick();
        final UserActivity dropbox = started(apply, UserActivity.class);
        final ListView files = (ListView) dropbox.findViewById(R.id.dropbox_files_lv);
        // Two files are expected in the Dropbox list; the wait covers the time the listing takes
        // to load.
        StubServer.await(() -> files.getAdapter() != null && files.getAdapter().getCount() == 2);
        // Row 0 is clicked with a view taken from the adapter, because the list view has not been
        // laid out.
        files.performItemClick(files.getAdapter().getView(0, null, files), 0, 0);
        StubServer.await(dropbox::isFinishing);
        returnResult(apply, dropbox);
        assertEquals("fan_resume.pdf", text(apply, R.id.apply_resume_name_tv));

        // By now the resume file is chosen and both entries are in the form.
        JsonObject sent = submitted();
        JsonObject personal = sent.getAsJsonObject("personal");
        assertEquals("101", personal.get("job_id").getAsString());
        assertEquals("1", personal.get("user_id").getAsString());
        assertEquals("3 Months", personal.get("experience").getAsString());
        JsonObject degree = sent.getAsJsonArray("educational").get(0).getAsJsonObject();
        assertEquals("B.Sc", degree.get("highest_qualification").getAsString());
        assertEquals("Mumbai University", degree.get("university").getAsString());
        assertEquals("2015-06-01", degree.get("scourseStartFrom").getAsString());
        assertEquals("2019-05-01", degree.get("scourseStartTo").getAsString());
        JsonObject job = sent.getAsJsonArray("employment").get(0).getAsJsonObject();
        assertEquals("Reel House", job.get("company_name").getAsString());
        assertEquals("Editor", job.get("designation").getAsString());
        assertEquals("1", job.get("is_current").getAsString());
        assertEquals("2023-08-01", job.get("employmentEndDate").getAsString());
        // The resume travels as a file part named resume, and its bytes are the content of the
        // chosen Dropbox file.
        assertTrue(server.stub.last("ApplyJob").files.get("resume") != null);
        assertTrue(new String(server.stub.last("ApplyJob").files.get("resume").get(0), "UTF-8").contains("resume of the fan user"));
    }

    /** Opens the Drive screen from the form and hands it the picker's answer for this file. */
    private DriveActivity pickFromDrive(String id) {
        // Adds an account to the device's AccountManager so the Drive flow has an account to use.
        shadowOf(AccountManager.get(apply)).addAccount(new Account("fan@example.com", "com.google"));
        // The property picks the file id for the picker activity built below, and it is cleared
        // afterwards so that later tests do not see it.
        System.setProperty("gms.drive.pick", id);
        apply.findViewById(R.id.apply_add_resume_ll).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.apply_drive_tv).performClick();
        final DriveActivity drive = started(apply, DriveActivity.class);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // DriveActivity launches the picker for a result; that intent is used to build the picker,
        // and the picker's result is then handed back to DriveActivity.
        Intent pick = shadowOf(drive).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(OpenFileActivityBuilder.PickerActivity.class, pick).setup().get();
        shadowOf(drive).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        System.clearProperty("gms.drive.pick");
        return drive;
    }

    @Test
    public void resumeFromDriveGoesThroughTheDriveClient() throws Exception {
        final DriveActivity drive = pickFromDrive("drive-cv-1");
        StubServer.await(drive::isFinishing);
        returnResult(apply, drive);

        assertEquals("my_cv", text(apply, R.id.apply_resume_name_tv));
        // The file is fetched with a bearer token in its authorization header.
        assertTrue(server.stub.last("drive/v2/files/drive-cv-1").headers.get("authorization").startsWith("Bearer "));
        // The fetched content is written to the path kept in AppConstants.resumeFilePath.
        assertTrue(new String(Files.readAllBytes(new File(AppConstants.resumeFilePath).toPath()), "UTF-8").contains("resume kept in drive"));
    }

    @Test
    public void aDriveFileThatCannotBeFetchedOrSavedIsNotTaken() throws Exception {
        // Describes a native Drive document type, and the first step below expects the read of
        // that file to fail.
        server.stub.on("drive/v2/files/drive-doc-3", call -> {
            JsonObject doc = new JsonObject();
            doc.addProperty("title", "cv");
            doc.addProperty("mimeType", "application/vnd.google-apps.document");
            return doc;
        });
        // A directory with the target file's name is created in Downloads, so saving the second
        // pick fails.
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "my_cv.pdf").mkdirs();
        for (String[] step : new String[][]{{"drive-doc-3", "Not able to read the file!"}, {"drive-cv-1", "Not able to save the file!"}}) {
            final DriveActivity drive = pickFromDrive(step[0]);
            StubServer.await(() -> ShadowDialog.getLatestDialog().isShowing() && step[1].equals(lastMessage()));
            assertFalse(drive.isFinishing());
            // In both failing cases the Drive screen stays open and no resume path is recorded.
            assertEquals("", AppConstants.resumeFilePath);
        }
    }

    /** Taps an add link and hands back what the entry screen returns for these values. */
    private void returnEntry(int link, int code, String name, String from, String to, boolean workHere) {
        apply.findViewById(link).performClick();
        Intent sent = shadowOf(apply).getNextStartedActivityForResult().intent;
        // Builds the entry screen's result directly, without opening that screen; result code 2
        // adds an education row and 3 adds an employment row.
        Intent entry = new Intent().putExtra(key(R.string.emp_school), "S " + name).putExtra(key(R.string.emp_degree), name)
                .putExtra(key(R.string.emp_field), name).putExtra(key(R.string.emp_from), from).putExtra(key(R.string.emp_to), to)
                .putExtra(key(R.string.startDateAPI), from).putExtra(key(R.string.endDateAPI), to)
                .putExtra(key(R.string.emp_work_here), workHere);
        shadowOf(apply).receiveResult(sent, code, entry);
    }

    private void delete(int container, int row) {
        ((LinearLayout) apply.findViewById(container)).getChildAt(row).findViewById(R.id.edu_close_ll).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void formChecksRunInOrderAndSendNothingUntilTheyPass() {
        // Each step names a field id as a string (or null to change nothing), the value to type,
        // and the error expected next; typed values stay in place, so every click fails at the
        // following check. For example, "1234567" fails the mobile check, while "+919876543210"
        // passes it and the next failure is the missing experience.
        String[][] steps = {
                {null, null, key(R.string.apply_f_name_error)},
                {"" + R.id.edt_apply_f_name, "Asha", key(R.string.apply_l_name_error)},
                {"" + R.id.edt_apply_l_name, "Rao", key(R.string.apply_email_error)},
                {"" + R.id.edt_apply_email, "fan@example", key(R.string.apply_invalid_email_error)},
                {"" + R.id.edt_apply_email, "fan@example.com", key(R.string.apply_mobile_error)},
                {"" + R.id.edt_apply_m_number, "abcdefghij", key(R.string.apply_valid_mobile_number_error)},
                {"" + R.id.edt_apply_m_number, "1234567", key(R.string.apply_valid_mobile_number_error)},
                {"" + R.id.edt_apply_m_number, "+919876543210", key(R.string.apply_experience_error)},
                {"" + R.id.edt_apply_experience, "100", key(R.string.apply_invalid_experience_error)},
                {"" + R.id.edt_apply_experience, "-", key(R.string.apply_invalid_experience_error)},
                {"" + R.id.edt_apply_experience, "5.", key(R.string.apply_invalid_experience_error)},
                {"" + R.id.edt_apply_experience, "12.5", key(R.string.apply_edu_error)},
        };
        for (String[] step : steps) {
            if (step[0] != null) type(apply, Integer.parseInt(step[0]), step[1]);
            apply.findViewById(R.id.apply_apply_tv).performClick();
            // The typed value doubles as the assertion message, which shows which step failed.
            assertEquals(step[1], step[2], lastMessage());
        }
        // With an education entry added, the only remaining gap is the resume, and still no
        // ApplyJob request has been sent.
        returnEntry(R.id.apply_education_text_ll, 2, "Physics", "June,2015", "May,2019", false);
        apply.findViewById(R.id.apply_apply_tv).performClick();
        assertEquals(key(R.string.apply_resume_error), lastMessage());
        assertEquals(null, server.stub.last("ApplyJob"));
    }

    @Test
    public void deletedEntriesAreNotSentAndTheCurrentJobLeads() throws Exception {
        returnEntry(R.id.apply_education_text_ll, 2, "Physics", "June,2012", "May,2015", false);
        returnEntry(R.id.apply_education_text_ll, 2, "Chemistry", "June,2015", "May,2017", false);
        // Deleting row 0 removes the first education entry, leaving only the second.
        delete(R.id.apply_education_ll, 0);
        returnEntry(R.id.apply_employment_text_ll, 3, "Alpha", "March,2017", "May,2019", false);
        returnEntry(R.id.apply_employment_text_ll, 3, "Beta", "June,2019", "May,2023", true);
        LinearLayout jobs = (LinearLayout) apply.findViewById(R.id.apply_employment_ll);
        // The current job is listed first even though it was added last.
        assertEquals("Beta", text(jobs.getChildAt(0), R.id.edu_uni_tv));
        assertEquals("Alpha", text(jobs.getChildAt(1), R.id.edu_uni_tv));
        // Row 1 now holds the job that is not current, so that is the one deleted.
        delete(R.id.apply_employment_ll, 1);
        assertEquals(1, ((LinearLayout) apply.findViewById(R.id.apply_education_ll)).getChildCount());
        assertEquals(1, jobs.getChildCount());

        fillPersonal();
        File resume = File.createTempFile("resume", ".doc");
        Files.write(resume.toPath(), "my cv".getBytes("UTF-8"));
        // The resume path is set directly, which lets the form submit without going through a
        // picker.
        AppConstants.resumeFilePath = resume.getPath();
        JsonObject sent = submitted();
        assertEquals(1, sent.getAsJsonArray("educational").size());
        assertEquals("Chemistry", sent.getAsJsonArray("educational").get(0).getAsJsonObject().get("specialization").getAsString());
        assertEquals(1, sent.getAsJsonArray("employment").size());
        assertEquals("Beta", sent.getAsJsonArray("employment").get(0).getAsJsonObject().get("company_name").getAsString());
    }

    @Test
    public void entryChecksFieldsThenDates() throws Exception {
        apply.findViewById(R.id.apply_education_text_ll).performClick();
        EmploymentDetailActivity entry = started(apply, EmploymentDetailActivity.class);
        // The current year is used to build a date in the future.
        int thisYear = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
        // An Integer step types "x" into that field; an int[] step picks a month for the field,
        // year and month index it holds. An end date before the start, equal to it, or in the next
        // year is always rejected with the same error.
        Object[][] steps = {
                {null, key(R.string.emp_school_error)},
                {R.id.edt_apply_school, key(R.string.emp_degree_error)},
                {R.id.edt_apply_degree, key(R.string.emp_field_error)},
                {R.id.edt_apply_field, key(R.string.emp_start_date)},
                {new int[]{R.id.edt_apply_from, 2015, 5}, key(R.string.emp_end_date)},
                {new int[]{R.id.edt_apply_to, 2014, 5}, key(R.string.emp_date_valid_error)},
                {new int[]{R.id.edt_apply_to, 2015, 5}, key(R.string.emp_date_valid_error)},
                {new int[]{R.id.edt_apply_to, thisYear + 1, 5}, key(R.string.emp_date_valid_error)},
        };
        for (Object[] step : steps) {
            if (step[0] instanceof Integer) type(entry, (Integer) step[0], "x");
            if (step[0] instanceof int[]) pickMonth(entry, ((int[]) step[0])[0], ((int[]) step[0])[1], ((int[]) step[0])[2]);
            entry.findViewById(R.id.edt_save).performClick();
            assertEquals(step[1], lastMessage());
        }
        // Month index 4 is shown as May, and that text is returned under emp_to.
        pickMonth(entry, R.id.edt_apply_to, 2019, 4);
        entry.findViewById(R.id.edt_save).performClick();
        assertTrue(entry.isFinishing());
        // Result code 2 is what an education entry returns.
        assertEquals(2, shadowOf(entry).getResultCode());
        assertEquals("May,2019", shadowOf(entry).getResultIntent().getStringExtra(key(R.string.emp_to)));
    }

    @Test
    public void twoMonthDialogsOpenAtOnceEachSetTheirOwnField() throws Exception {
        apply.findViewById(R.id.apply_education_text_ll).performClick();
        EmploymentDetailActivity entry = started(apply, EmploymentDetailActivity.class);
        entry.findViewById(R.id.edt_apply_from).performClick();
        entry.findViewById(R.id.edt_apply_to).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        ((AlertDialog) shown.get(shown.size() - 2)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("", text(entry, R.id.edt_apply_to));
        // Neither wheel was turned, so the start field takes the current year.
        assertTrue(text(entry, R.id.edt_apply_from).endsWith("," + Calendar.getInstance().get(Calendar.YEAR)));
    }

    @Test
    public void entryEndMayBeThisMonthButNotAFutureOne() throws Exception {
        // next is one month ahead; in December its year rolls over, which is why the end year is
        // read from next and not from now.
        Calendar now = Calendar.getInstance(), next = Calendar.getInstance();
        next.add(Calendar.MONTH, 1);
        for (int link : new int[]{R.id.apply_education_text_ll, R.id.apply_employment_text_ll}) {
            EmploymentDetailActivity entry = addEntry(link, "x", "y", "z",
                    new int[]{now.get(Calendar.YEAR) - 1, 0, next.get(Calendar.YEAR), next.get(Calendar.MONTH)}, false);
            assertFalse(entry.isFinishing());
            assertEquals(key(R.string.emp_date_valid_error), lastMessage());
            // Moving the end back to the current month lets the same entry save and finish the
            // screen.
            pickMonth(entry, R.id.edt_apply_to, now.get(Calendar.YEAR), now.get(Calendar.MONTH));
            entry.findViewById(R.id.edt_save).performClick();
            assertTrue(entry.isFinishing());
        }
    }
}
