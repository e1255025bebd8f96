/*
 * Exercises the profile edit screen against the StubServer. It checks that the fetch fills the
 * form and the country spinner, and that a picked photo is shrunk before upload, or sent as picked
 * when it cannot be decoded. It also checks that field checks run in a fixed order before any
 * update call is sent. Each test logs in through SettingsActivityTest and reads the stub's stored
 * user back with user1. Successful saves are also counted through the analytics hits the tracker
 * was handed.
 */
package com.lanvilix.beingintouch.settings;

import static com.lanvilix.beingintouch.authentication.LoginFormTest.dialogMessage;
import static com.lanvilix.beingintouch.settings.SettingsActivityTest.key;
import static com.lanvilix.beingintouch.settings.SettingsActivityTest.user1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.Spinner;

import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.SKApp;
import com.lanvilix.beingintouch.StubServer;
import com.lanvilix.beingintouch.model.country.Country;
import com.lanvilix.beingintouch.utils.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {

    @Rule
    public StubServer server = new StubServer();

    @Before
    public void logIn() {
        SettingsActivityTest.logIn();
        // The camera permission is already granted, so tapping the photo goes straight to the
        // picker.
        shadowOf(SKApp.getInstance()).grantPermissions(Manifest.permission.CAMERA);
    }

    private EditProfile openFilled() throws Exception {
        EditProfile profile = Robolectric.buildActivity(EditProfile.class).setup().get();
        // The email field stays empty until the profile reply is applied, so a non-empty email
        // means the form is filled.
        StubServer.await(() -> text(profile, R.id.edtEmail).length() > 0);
        return profile;
    }

    /** How many profile-update events the analytics tracker was handed. */
    private static long profileUpdateEvents() {
        // Matches each hit's event action (&ea) against the profile-update event name. Load must
        // add none, and one successful save adds exactly one.
        return SKApp.getInstance().getTracker().getHits().stream()
                .filter(hit -> key(R.string.eventProfileUpdate).equals(hit.get("&ea"))).count();
    }

    /**
     * Unlike the TextView helper in JobListActivityTest, this casts to EditText, so the id must
     * name an input field.
     */
    private static String text(Activity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void fetchFillsTheFormAndTheCountryCode() throws Exception {
        EditProfile profile = openFilled();
        assertEquals("Asha", text(profile, R.id.edtFirstName));
        assertEquals("Verma", text(profile, R.id.edtLastName));
        assertEquals("fan@example.com", text(profile, R.id.edtEmail));
        assertEquals("9876543210", text(profile, R.id.edtMobileNo));
        Country country = (Country) ((Spinner) profile.findViewById(R.id.spnCountryCode)).getSelectedItem();
        assertEquals("India", country.getName());
        assertEquals("+91", country.getDialCode());
        assertEquals("no update event on load", 0, profileUpdateEvents());
    }

    @Test
    public void pickedPhotoIsResizedAndSavedWithTheFormThenFetchedAgain() throws Exception {
        EditProfile profile = openFilled();
        profile.findViewById(R.id.imgUserProfile).performClick();
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        // The picker is started for a result with a custom action, asking for an image from screen
        // 1.
        assertEquals("SK_ACTION_PICK", pick.getAction());
        assertEquals("image", pick.getStringExtra("type"));
        assertEquals(1, pick.getIntExtra("fromScreen", -1));

        // the gallery hands back a photo bigger than the screen
        int[] screen = AppUtils.getScreenSize(profile);
        File picked = new File(SKApp.getInstance().getCacheDir(), "picked.png");
        // The bitmap is twice the screen width and the same height. For example, a 480 by 800
        // screen gives 960 by 800.
        Bitmap big = Bitmap.createBitmap(screen[0] * 2, screen[1], Bitmap.Config.ARGB_8888);
        big.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            big.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers the result the picker would send: the chosen file's path in selectedImagePath.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("selectedImagePath", picked.getPath()));

        type(profile, R.id.edtFirstName, "Asha Rani");
        type(profile, R.id.edtLastName, "Singh");
        profile.findViewById(R.id.txtUpdate).performClick();
        // A successful save finishes the screen, so waiting on isFinishing waits for the update
        // reply.
        StubServer.await(profile::isFinishing);
        assertEquals("Your profile has been updated", ShadowToast.getTextOfLatestToast());
        assertEquals(1, profileUpdateEvents());

        byte[] uploaded = server.stub.last("updateProfile").files.get("profile_image").get(0);
        Bitmap sent = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
        // The upload is scaled to the screen width with its aspect kept; the 960 by 800 example
        // arrives as 480 by 400.
        assertEquals(screen[0], sent.getWidth());
        assertEquals(screen[1] / 2, sent.getHeight());
        assertEquals("Singh", user1(server).get("last_name").getAsString());
        // The country is stored as the dial code without its plus sign.
        assertEquals("91", user1(server).get("country_code").getAsString());

        // Reopening fetches the profile again and must show the saved names.
        EditProfile again = openFilled();
        assertEquals("Asha Rani", text(again, R.id.edtFirstName));
        assertEquals("Singh", text(again, R.id.edtLastName));
        assertTrue(server.stub.last("myProfile") != null && user1(server).has("profile_image"));
    }

    /** A device without the memory to decode the picked photo at its reduced size. */
    @Implements(BitmapFactory.class)
    public static class ShadowLowMemory extends ShadowBitmapFactory {
        @Implementation
        protected static Bitmap decodeFile(String path, BitmapFactory.Options options) {
            // A bounds-only decode reports a 4000 by 3000 image, and any real decode throws
            // OutOfMemoryError, which forces the screen's fallback path.
            if (!options.inJustDecodeBounds) throw new OutOfMemoryError();
            options.outWidth = 4000;
            options.outHeight = 3000;
            return null;
        }
    }

    @Test
    @Config(shadows = ShadowLowMemory.class)
    public void photoTooBigForMemoryIsSentAsPicked() throws Exception {
        EditProfile profile = openFilled();
        profile.findViewById(R.id.imgUserProfile).performClick();
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        File picked = new File(SKApp.getInstance().getCacheDir(), "picked.jpg");
        // Three bytes are not a real image; only the length of the upload is checked.
        Files.write(picked.toPath(), new byte[] {1, 2, 3});
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("selectedImagePath", picked.getPath()));

        profile.findViewById(R.id.txtUpdate).performClick();
        StubServer.await(profile::isFinishing);
        // The upload has the picked file's three bytes, so the file was sent unchanged when
        // decoding ran out of memory.
        assertEquals(3, server.stub.last("updateProfile").files.get("profile_image").get(0).length);
    }

    @Test
    public void saveChecksTheFieldsInOrder() throws Exception {
        EditProfile profile = openFilled();
        // Each case breaks one field while the earlier ones stay valid, so the message shows which
        // check runs first. For the mobile number, 8 digits pass, 7 are too short, and a hyphen or
        // 13 digits are rejected.
        String[][] cases = {
                // first name, last name, email, mobile, message
                {"", "Verma", "fan@example.com", "98765432", key(R.string.msgEnterFirstName)},
                {"Asha", "", "fan@example.com", "98765432", key(R.string.msgEnterLastName)},
                {"Asha", "Verma", "", "98765432", key(R.string.msgEnterEmail)},
                {"Asha", "Verma", "fan@", "98765432", key(R.string.msgEmailValidation)},
                {"Asha", "Verma", "fan@example.com", "", key(R.string.msgEnterMobile)},
                {"Asha", "Verma", "fan@example.com", "9876543", key(R.string.msgMobileMinLengthValidation)},
                {"Asha", "Verma", "fan@example.com", "98765-4321", key(R.string.msgMobileValidation)},
                {"Asha", "Verma", "fan@example.com", "9876543210123", key(R.string.msgMobileValidation)},
        };
        for (String[] c : cases) {
            type(profile, R.id.edtFirstName, c[0]);
            type(profile, R.id.edtLastName, c[1]);
            type(profile, R.id.edtEmail, c[2]);
            type(profile, R.id.edtMobileNo, c[3]);
            profile.findViewById(R.id.txtUpdate).performClick();
            assertEquals(c[4], dialogMessage());
            // Dismissing each dialog keeps the next case's message from being read off a dialog
            // that is still open.
            ShadowDialog.getLatestDialog().dismiss();
        }
        // No case reached the server.
        assertEquals(null, server.stub.last("updateProfile"));

        // Twelve digits are accepted, while the thirteen-digit case above was rejected.
        type(profile, R.id.edtMobileNo, "987654321012");
        profile.findViewById(R.id.txtUpdate).performClick();
        StubServer.await(() -> server.stub.last("updateProfile") != null);
        assertEquals("987654321012", server.stub.last("updateProfile").params.get("mobile"));
    }
}
