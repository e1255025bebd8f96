package com.lanvilix.beingintouch.jobs;

import static com.lanvilix.beingintouch.jobs.JobListActivityTest.key;
import static com.lanvilix.beingintouch.jobs.JobListActivityTest.started;
import static com.lanvilix.beingintouch.jobs.JobListActivityTest.text;
import static org.junit.Assert.assertEquals;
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

    @Rule
    public StubServer server = new StubServer();

    private ApplyJobActivity apply;

    @Before
    public void openTheForm() {
        JobListActivityTest.signInAsFan();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.GET_ACCOUNTS);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ApplyJobActivity.class)
                .putExtra(key(R.string.job_response), "{\"job_data\":{\"job_id\":\"101\",\"job_title\":\"android developer\"},"
                        + "\"company_data\":{\"company_name\":\"lanvilix studios\"}}");
        apply = Robolectric.buildActivity(ApplyJobActivity.class, intent).setup().get();
    }

    static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    static String lastMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Hands the finished screen's result back to the screen that started it. */
    static void returnResult(Activity caller, Activity callee) {
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    /** Turns the month-year dialog's wheels as a user would and taps OK. */
    static void pickMonth(EmploymentDetailActivity screen, int field, int year, int month0) throws Exception {
        screen.findViewById(field).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Field listener = NumberPicker.class.getDeclaredField("mOnValueChangeListener");
        listener.setAccessible(true);
        for (Object[] wheel : new Object[][]{{R.id.year, year}, {R.id.month, month0}}) {
            NumberPicker picker = (NumberPicker) dialog.findViewById((Integer) wheel[0]);
            ((NumberPicker.OnValueChangeListener) listener.get(picker)).onValueChange(picker, picker.getValue(), (Integer) wheel[1]);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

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
        StubServer.await(() -> server.stub.state.getAsJsonArray("job_applications").size() == 1
                && ShadowDialog.getLatestDialog() != null && lastMessage().equals(key(R.string.apply_job_success)));
        return server.stub.state.getAsJsonArray("job_applications").get(0).getAsJsonObject();
    }

    @Test
    public void applyWithEntriesAndAResumeFromDropbox() throws Exception {
        fillPersonal();
        apply.findViewById(R.id.edt_apply_time).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.apply_month_tv).performClick();
        addEntry(R.id.apply_education_text_ll, "Mumbai University", "B.Sc", "Physics", new int[]{2015, 5, 2019, 4}, false);
        addEntry(R.id.apply_employment_text_ll, "Editor", "Reel House", "Pune", new int[]{2020, 2, 2023, 7}, true);
        View education = ((LinearLayout) apply.findViewById(R.id.apply_education_ll)).getChildAt(0);
        assertEquals("Physics", text(education, R.id.edu_uni_tv));
        assertEquals("2015 - 2019", text(education, R.id.edu_year_tv));
        assertEquals("Reel House", text(((LinearLayout) apply.findViewById(R.id.apply_employment_ll)).getChildAt(0), R.id.edu_uni_tv));

        apply.findViewById(R.id.apply_add_resume_ll).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.apply_dropBox_tv).performClick();
        final UserActivity dropbox = started(apply, UserActivity.class);
        final ListView files = (ListView) dropbox.findViewById(R.id.dropbox_files_lv);
        StubServer.await(() -> files.getAdapter() != null && files.getAdapter().getCount() == 2);
        files.performItemClick(files.getAdapter().getView(0, null, files), 0, 0);
        StubServer.await(dropbox::isFinishing);
        returnResult(apply, dropbox);
        assertEquals("fan_resume.pdf", text(apply, R.id.apply_resume_name_tv));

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
        assertTrue(server.stub.last("ApplyJob").files.get("resume") != null);
        assertTrue(new String(server.stub.last("ApplyJob").files.get("resume").get(0), "UTF-8").contains("resume of the fan user"));
    }

    @Test
    public void resumeFromDriveGoesThroughTheDriveClient() throws Exception {
        shadowOf(AccountManager.get(apply)).addAccount(new Account("fan@example.com", "com.google"));
        System.setProperty("gms.drive.pick", "drive-cv-1");
        apply.findViewById(R.id.apply_add_resume_ll).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.apply_drive_tv).performClick();
        final DriveActivity drive = started(apply, DriveActivity.class);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent pick = shadowOf(drive).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(OpenFileActivityBuilder.PickerActivity.class, pick).setup().get();
        shadowOf(drive).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        StubServer.await(drive::isFinishing);
        returnResult(apply, drive);

        assertEquals("my_cv", text(apply, R.id.apply_resume_name_tv));
        assertTrue(server.stub.last("drive/v2/files/drive-cv-1").headers.get("authorization").startsWith("Bearer "));
        assertTrue(new String(Files.readAllBytes(new File(AppConstants.selectedEmail).toPath()), "UTF-8").contains("resume kept in drive"));
        System.clearProperty("gms.drive.pick");
    }
}
