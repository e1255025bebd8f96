/*
 * Exercises the login screen opened straight to its form, with a StubServer rule answering the
 * web-service calls and recording each one with its parameters. Tests type into fields and click,
 * then poll with StubServer.await until the call is recorded and the screen has reacted. The
 * result is read from the next started intent, the latest dialog's message, or saved preferences.
 * Sign-up carries on into UserVerificationActivity, built from the intent the form started, and
 * Twitter sign-in carries on through TwitterWebView's result. key and dialogMessage are public
 * static because other test classes reuse them.
 */
package com.lanvilix.beingintouch.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.SKApp;
import com.lanvilix.beingintouch.StubServer;
import com.lanvilix.beingintouch.fcm.RegistrationIntentService;
import com.lanvilix.beingintouch.utils.PrefsUtils;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The login form of the launcher: log in, sign up with the code check, Twitter sign-in and the
 * device token, against the web-service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFormTest {

    /**
     * JUnit requires rule fields to be public; server.stub exposes both the recorded calls and the
     * server's mutable state.
     */
    @Rule
    public StubServer server = new StubServer();

    /**
     * openForm rebuilds this before every test, so each test starts with a fresh form.
     */
    private LoginActivity login;

    public static String key(int id) {
        return SKApp.getInstance().getString(id);
    }

    /**
     * Returns null when there is no dialog, when the latest one is no longer showing, or when it
     * has no standard message view. Polling loops rely on that null to mean "no answer yet".
     */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    @Before
    public void openForm() {
        // Marking the first run as done keeps the launcher from routing to the tutorial.
        PrefsUtils.saveBoolean(key(R.string.prefFirstTime), false);
        // The showLoginView extra makes the form visible at once, so tests need not wait out the
        // splash.
        login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(SKApp.getInstance(), LoginActivity.class).putExtra("showLoginView", true)).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    /**
     * Waits until the endpoint was hit and the screen reacted, either by starting an activity or
     * by showing a dialog. Checking only the recorded call would race the response handling.
     * Returns null when the answer was an error dialog.
     */
    private Intent submitAndAwait(final String endpoint) throws Exception {
        login.findViewById(R.id.btnLogin).performClick();
        StubServer.await(() -> server.stub.last(endpoint) != null
                && (shadowOf(login).peekNextStartedActivity() != null || dialogMessage() != null));
        // getNextStartedActivity consumes the intent, so a later call in the same test sees only
        // activities started after this point.
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void logInSavesTheSessionAndOpensTheDashboard() throws Exception {
        type(R.id.edtLoginEmail, "admin@example.com");
        type(R.id.edtLoginPassword, "admin123");
        Intent next = submitAndAwait("login");

        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2", PrefsUtils.readString(key(R.string.pref_user_id), ""));
        // The expected token is read from the server's own user record at index 1 instead of being
        // written into the test.
        assertEquals(server.stub.state.getAsJsonArray("users").get(1).getAsJsonObject().get("auth_token").getAsString(),
                PrefsUtils.readString(key(R.string.pref_auth_token), ""));
        assertEquals("1", PrefsUtils.readString(key(R.string.pref_is_being_in_touch_admin), ""));
        assertEquals("1", PrefsUtils.readString(key(R.string.prefUserVerified), ""));
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndUnverifiedAccountGoesToTheCodeCheck() throws Exception {
        type(R.id.edtLoginEmail, "fan@example.com");
        type(R.id.edtLoginPassword, "wrong-password");
        // A rejected login starts nothing and saves no user id.
        assertNull(submitAndAwait("login"));
        assertEquals("Invalid email or password", dialogMessage());
        assertEquals("", PrefsUtils.readString(key(R.string.pref_user_id), ""));

        // The error dialog must be dismissed first; otherwise dialogMessage keeps returning its
        // text and would satisfy the next await too early.
        ShadowDialog.getLatestDialog().dismiss();
        type(R.id.edtLoginEmail, "new@example.com");
        type(R.id.edtLoginPassword, "newbie123");
        // This account exists but is unverified, so login routes to code entry and passes the
        // email and mobile as extras.
        Intent next = submitAndAwait("login");
        assertEquals(UserVerificationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("new@example.com", next.getStringExtra("signup_email"));
        assertEquals("9876511111", next.getStringExtra("signup_mobile"));
        assertEquals("0", PrefsUtils.readString(key(R.string.prefUserVerified), ""));
    }

    @Test
    public void formChecksRunInOrderAndSendNothing() {
        // showLoginView: the form at once, no splash
        assertEquals(android.view.View.VISIBLE, login.findViewById(R.id.loginView).getVisibility());
        // Each row gets one field wrong and the fields checked before it right, so the message
        // shown proves the order of checks. The order is email present, email format, mobile
        // present, mobile length (seven digits fails), password present, and password length (five
        // characters fails).
        String[][] cases = {
                // email, mobile (sign-up), password, message
                {"", "98765432", "secret1", key(R.string.msgEnterEmail)},
                {"not-an-email", "98765432", "secret1", key(R.string.msgEmailValidation)},
                {"a@example.com", "", "secret1", key(R.string.msgEnterMobile)},
                {"a@example.com", "1234567", "secret1", key(R.string.msgMobileMinLengthValidation)},
                {"a@example.com", "98765432", "", key(R.string.msgEnterPassword)},
                {"a@example.com", "98765432", "12345", key(R.string.msgPasswordMinLengthValidation)},
        };
        // Switches the form to sign-up so the mobile checks take part.
        login.findViewById(R.id.txtSignUp).performClick();
        for (String[] c : cases) {
            type(R.id.edtLoginEmail, c[0]);
            type(R.id.edtLoginMobile, c[1]);
            type(R.id.edtLoginPassword, c[2]);
            login.findViewById(R.id.btnLogin).performClick();
            assertEquals(c[3], dialogMessage());
            // Dismissing before the next row makes each assertion read its own dialog.
            ShadowDialog.getLatestDialog().dismiss();
        }
        // An empty call log shows that every validation failure stopped before sending a request.
        assertTrue(server.stub.calls.isEmpty());
    }

    @Test
    public void signUpVerifiesTheCodeFetchesTheCouponAndOpensTheDashboard() throws Exception {
        login.findViewById(R.id.txtSignUp).performClick();
        type(R.id.edtLoginEmail, "newfan@example.com");
        type(R.id.edtLoginMobile, "9123456789");
        type(R.id.edtLoginPassword, "mypass99");
        Intent next = submitAndAwait("register");
        assertEquals(UserVerificationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("newfan@example.com", next.getStringExtra("signup_email"));
        assertEquals("9123456789", next.getStringExtra("signup_mobile"));

        UserVerificationActivity verify = Robolectric.buildActivity(UserVerificationActivity.class, next).setup().get();
        // The newly registered user is the fourth entry in the server state; its otp field holds
        // the code the server issued.
        JsonObject user = server.stub.state.getAsJsonArray("users").get(3).getAsJsonObject();
        String code = user.get("otp").getAsString();

        // a wrong code: the server's message, nothing saved
        enterCode(verify, code.equals("0000") ? "1111" : "0000");
        verify.findViewById(R.id.btn_verification_verify).performClick();
        StubServer.await(() -> "The verification code is not valid".equals(dialogMessage()));
        ShadowDialog.getLatestDialog().dismiss();

        // resend makes a new code
        verify.findViewById(R.id.btn_verification_resend).performClick();
        StubServer.await(() -> "A new verification code has been sent".equals(dialogMessage()));
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals("newfan@example.com", server.stub.last("resendOTP").params.get("email"));

        // The code is read again from the user record because the resend issued a new one, so the
        // earlier value is no longer current.
        enterCode(verify, user.get("otp").getAsString());
        verify.findViewById(R.id.btn_verification_verify).performClick();
        // Waits for both the success dialog and the saved token, since the two may appear at
        // different times.
        StubServer.await(() -> key(R.string.successful_registeration).equals(dialogMessage())
                && PrefsUtils.readString(key(R.string.pref_being_in_touch_token), "").length() > 0);
        assertEquals("1", user.get("verified").getAsString());
        assertEquals("1", PrefsUtils.readString(key(R.string.prefUserVerified), ""));
        assertTrue(PrefsUtils.readString(key(R.string.pref_being_in_touch_token), "").startsWith("BIT4"));

        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(verify).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shortCodeIsNotSent() {
        // Built directly with the extras code entry expects, without going through sign-up.
        UserVerificationActivity verify = Robolectric.buildActivity(UserVerificationActivity.class,
                new Intent().putExtra("signup_email", "new@example.com").putExtra("signup_mobile", "9876511111")).setup().get();
        // Only three of the four cells get a digit, because enterCode blanks the fourth.
        enterCode(verify, "123");
        verify.findViewById(R.id.btn_verification_verify).performClick();
        assertEquals(key(R.string.enterOTP), dialogMessage());
        assertTrue(server.stub.calls.isEmpty());
    }

    /**
     * Puts one character of the code in each of the four cells and blanks any cell past the code's
     * length. For example, "123" fills three cells and empties the fourth.
     */
    private static void enterCode(Activity verify, String code) {
        int[] cells = {R.id.edtFirstKeyword, R.id.edtSecondKeyword, R.id.edtThirdKeyword, R.id.edtFourthKeyword};
        for (int i = 0; i < cells.length; i++) {
            ((EditText) verify.findViewById(cells[i])).setText(i < code.length() ? code.substring(i, i + 1) : "");
        }
    }

    @Test
    public void twitterSignInReturnsTheVerifierAndLogsIn() throws Exception {
        login.findViewById(R.id.btnTwitterLogin).performClick();
        // The button starts the web view for a result, and Robolectric also queues that start as a
        // plain started activity. The next line pops that copy so later getNextStartedActivity
        // checks see only new starts.
        Intent started = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).getNextStartedActivity();
        assertEquals(TwitterWebView.class.getName(), started.getComponent().getClassName());

        TwitterWebView twitter = Robolectric.buildActivity(TwitterWebView.class, started).setup().get();
        WebView webView = (WebView) twitter.findViewById(R.id.webView);
        String page = started.getStringExtra(TwitterWebView.EXTRA_URL);
        // The web view must load exactly the URL passed in EXTRA_URL.
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        // the WebView loads nothing here: fetch the stand-in page and follow its link as a tap would
        String html;
        try (InputStream in = new URL(page).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The first href in the fetched page is taken as the link a user would tap.
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
        assertTrue(link.find());
        // A true return means the client handled the redirect itself; the next assertions check
        // that the screen then finishes with RESULT_OK.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link.group(1)));
        assertTrue(twitter.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(twitter).getResultCode());

        // Hands the web view's result intent back to the login activity as if the system had
        // delivered it, which starts the login request.
        shadowOf(login).receiveResult(started, Activity.RESULT_OK, shadowOf(twitter).getResultIntent());
        StubServer.await(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(DashboardActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1", PrefsUtils.readString(key(R.string.pref_user_id), ""));
        // An emptied verifier list shows the server consumed the verifier.
        assertFalse("a verifier is used once", server.stub.state.getAsJsonArray("twitter_verifiers").size() > 0);
    }

    @Test
    public void deviceTokenFromTheRegistrationServiceIsSentWithTheLogin() throws Exception {
        // Creating the form also started RegistrationIntentService. Running handleIntent
        // synchronously stores the device token in preferences.
        Intent service = shadowOf(login).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationIntentService.class, service).create().handleIntent();
        String token = PrefsUtils.readString(key(R.string.pref_token), "");
        assertTrue(token.length() > 0);

        type(R.id.edtLoginEmail, "fan@example.com");
        type(R.id.edtLoginPassword, "secret123");
        submitAndAwait("login");
        // The login request must carry that stored token along with a ut_id of "2".
        assertEquals(token, server.stub.last("login").params.get("device_token"));
        assertEquals("2", server.stub.last("login").params.get("ut_id"));
    }

    @Test
    public void forgotPasswordOpensItsScreen() {
        login.findViewById(R.id.txtForgotPassword).performClick();
        assertEquals(ResetPasswordActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
