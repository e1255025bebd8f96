/*
 * Robolectric tests for the screens reached from settings: feedback, change password, about us,
 * terms and the tutorial. Each test logs in through SettingsActivityTest.logIn, builds one screen,
 * fills its fields with type and clicks its submit view. It then checks the dialog text from
 * LoginFormTest.dialogMessage, the latest toast, the started intents and the StubServer state.
 * Input refused by local checks must show a dialog and make no server call. Accepted input reaches
 * the stub and is checked in its state. The password test goes on into a real login, to show the
 * new password is what the server keeps.
 */
package com.lanvilix.beingintouch.settings;

import static com.lanvilix.beingintouch.authentication.LoginFormTest.dialogMessage;
import static com.lanvilix.beingintouch.settings.SettingsActivityTest.key;
import static com.lanvilix.beingintouch.settings.SettingsActivityTest.user1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.SKApp;
import com.lanvilix.beingintouch.StubServer;
import com.lanvilix.beingintouch.authentication.DashboardActivity;
import com.lanvilix.beingintouch.authentication.LoginActivity;
import com.lanvilix.beingintouch.utils.PrefsUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Feedback, change password, about us, terms and the tutorial.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @Rule
    public StubServer server = new StubServer();

    @Before
    public void logIn() {
        // Runs before every test, so each screen sees a logged-in session. The tutorial test
        // overwrites prefFirstTime afterwards to reach its first-run path.
        SettingsActivityTest.logIn();
    }

    /**
     * Replaces the field's whole text in one step, so repeated calls never leave text from an
     * earlier case behind.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void feedbackIsPostedWithItsRatingAndEmptyTextIsRefused() throws Exception {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // Whitespace-only text counts as empty: it is refused with the msgEnterFeedback dialog and
        // nothing is sent.
        type(feedback, R.id.edtFeedback, "   ");
        feedback.findViewById(R.id.txtUpdate).performClick();
        assertEquals(key(R.string.msgEnterFeedback), dialogMessage());
        assertTrue(server.stub.calls.isEmpty());

        type(feedback, R.id.edtFeedback, "Great app");
        ((RatingBar) feedback.findViewById(R.id.ratingBarFeedback)).setRating(3.5f);
        feedback.findViewById(R.id.txtUpdate).performClick();
        // The screen finishes only after the post succeeds, so waiting on isFinishing waits for
        // the whole round trip.
        StubServer.await(feedback::isFinishing);
        assertEquals("Thank you for your feedback", ShadowToast.getTextOfLatestToast());
        assertEquals("Great app", server.stub.state.getAsJsonArray("feedback").get(0).getAsJsonObject().get("text").getAsString());
        assertEquals("3.5", server.stub.last("submitFeedback").params.get("feedback_rate"));
    }

    @Test
    public void expiredSessionShowsTheLogoutDialogWhoseOkReturnsToTheLoginForm() throws Exception {
        // An auth token that does not match the seeded user makes the stub refuse the call as an
        // expired session, so nothing is stored in feedback.
        PrefsUtils.saveString(key(R.string.pref_auth_token), "expired");
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        type(feedback, R.id.edtFeedback, "Hello");
        feedback.findViewById(R.id.txtUpdate).performClick();
        StubServer.await(() -> "Your session has expired. Please log in again.".equals(dialogMessage()));
        assertEquals(0, server.stub.state.getAsJsonArray("feedback").size());

        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the logout work posted by the button run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        SettingsActivityTest.assertLoggedOutTo(shadowOf(feedback).getNextStartedActivity());
    }

    /**
     * Fills the current, new and confirm fields and then submits.
     */
    private void changePassword(UpdatePasswordActivity screen, String current, String newOne, String confirm) {
        type(screen, R.id.edtCurrentPassword, current);
        type(screen, R.id.edtNewPassword, newOne);
        type(screen, R.id.edtConfirmPassword, confirm);
        screen.findViewById(R.id.txtUpdate).performClick();
    }

    @Test
    public void passwordChecksRunInOrder() {
        UpdatePasswordActivity screen = Robolectric.buildActivity(UpdatePasswordActivity.class).setup().get();
        // Each row is current, new, confirm and the expected message, in the order the checks run.
        // An empty current password is reported before anything else. The current password is
        // length-checked too ("short" has five characters) before the new one is looked at. So
        // "new1" fails on length even though it matches its confirmation.
        String[][] cases = {
                {"", "newpass1", "newpass1", key(R.string.msgEnterCurrentPassword)},
                {"short", "newpass1", "newpass1", key(R.string.msgPasswordMinLengthValidation)},
                {"secret123", "", "newpass1", key(R.string.msgEnterNewPassword)},
                {"secret123", "new1", "new1", key(R.string.msgPasswordMinLengthValidation)},
                {"secret123", "newpass1", "", key(R.string.msgEnterConfirmPassword)},
                {"secret123", "newpass1", "newpass2", key(R.string.msgPasswordNotMatch)},
        };
        for (String[] c : cases) {
            changePassword(screen, c[0], c[1], c[2]);
            assertEquals(c[3], dialogMessage());
            // Each dialog is dismissed before the next case, so only one dialog is showing when
            // the next message is read.
            ShadowDialog.getLatestDialog().dismiss();
        }
        // None of the six refused inputs reached the server.
        assertTrue(server.stub.calls.isEmpty());
    }

    @Test
    public void changedPasswordWorksForTheNextLoginAndAWrongCurrentOneIsRefused() throws Exception {
        UpdatePasswordActivity screen = Robolectric.buildActivity(UpdatePasswordActivity.class).setup().get();
        // A current password that passes the local checks but is not the stored one is refused by
        // the server with a toast. The screen stays open for another try.
        changePassword(screen, "notmine1", "newpass1", "newpass1");
        StubServer.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Your current password is not correct", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        // With the seeded user's real current password the change goes through and the screen
        // finishes.
        changePassword(screen, "secret123", "newpass1", "newpass1");
        StubServer.await(screen::isFinishing);
        assertEquals("Your password has been changed", ShadowToast.getTextOfLatestToast());

        // showLoginView opens the login form directly. Reaching the dashboard with the new
        // password shows the change took effect, and user1's stored password confirms it.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(SKApp.getInstance(), LoginActivity.class).putExtra("showLoginView", true)).setup().get();
        type(login, R.id.edtLoginEmail, "fan@example.com");
        type(login, R.id.edtLoginPassword, "newpass1");
        login.findViewById(R.id.btnLogin).performClick();
        StubServer.await(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(DashboardActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("newpass1", user1(server).get("password").getAsString());
    }

    @Test
    public void aboutUsShowsTheServersHtml() throws Exception {
        AboutUs about = Robolectric.buildActivity(AboutUs.class).setup().get();
        WebView webView = (WebView) about.findViewById(R.id.webViewAboutUs);
        // The HTML comes from the server after setup, so the test waits for loadDataWithBaseURL.
        // The data must equal the stub's about_us string exactly and be loaded as text/html.
        StubServer.await(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        assertEquals(server.stub.state.get("about_us").getAsString(), shadowOf(webView).getLastLoadDataWithBaseURL().data);
        assertEquals("text/html", shadowOf(webView).getLastLoadDataWithBaseURL().mimeType);
    }

    /**
     * Builds a fresh TermsActivity for each intent and returns the URL its WebView loaded during
     * setup, so no waiting is needed.
     */
    private String termsPage(Intent intent) {
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, intent).setup().get();
        return shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void termsPageIsChosenByComeFrom() {
        // With no comeFrom extra the general terms page loads, while "auditions" and
        // "dashboard_khandaan" each pick their own page. The Intent copy constructor keeps extras
        // from leaking between calls.
        Intent intent = new Intent(SKApp.getInstance(), TermsActivity.class);
        assertEquals("http://www.app-host.example/admin/site/termandcondition", termsPage(intent));
        assertEquals("http://www.app-host.example/admin/index.php/site/auditionTerms",
                termsPage(new Intent(intent).putExtra(key(R.string.comeFrom), "auditions")));
        assertEquals("http://www.app-host.example/admin/site/CouponTerms",
                termsPage(new Intent(intent).putExtra(key(R.string.comeFrom), "dashboard_khandaan")));
    }

    @Test
    public void tutorialOnFirstRunShowsItsPagesAndSkipOpensTheLoginForm() {
        // The first-run flag, set after logIn, makes the tutorial end at the login form instead of
        // just closing.
        PrefsUtils.saveBoolean(key(R.string.prefFirstTime), true);
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        // The pager and the row of indicator dots both hold one entry per name in
        // tutorialScreenNames.
        int pages = SKApp.getInstance().getResources().getStringArray(R.array.tutorialScreenNames).length;
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.viewpager);
        TextView skip = (TextView) tutorial.findViewById(R.id.txtSkip);
        assertEquals(pages, pager.getAdapter().getCount());
        assertEquals(pages, ((LinearLayout) tutorial.findViewById(R.id.linIndicator)).getChildCount());
        assertEquals(key(R.string.btnSkip), skip.getText().toString());

        // On the last page the label switches to btnGetStarted, and only that page's dot uses the
        // filled drawable while the first one is back to normal.
        pager.setCurrentItem(pages - 1);
        assertEquals(key(R.string.btnGetStarted), skip.getText().toString());
        LinearLayout indicators = (LinearLayout) tutorial.findViewById(R.id.linIndicator);
        assertEquals(R.drawable.circle_indicator_fill, shadowOf(((ImageView) indicators.getChildAt(pages - 1)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.circle_indicator_normal, shadowOf(((ImageView) indicators.getChildAt(0)).getDrawable()).getCreatedFromResId());
        // Clicking on the last page clears the first-run flag, opens the login form with
        // showLoginView and finishes the tutorial.
        skip.performClick();
        assertFalse(PrefsUtils.readBoolean(key(R.string.prefFirstTime), true));
        Intent next = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("showLoginView", false));
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void tutorialFromSettingsJustCloses() {
        // With prefFirstTime false from logIn, the tutorial behaves as opened from settings. The
        // button reads btnClose, and clicking it starts nothing and only finishes the screen.
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        TextView close = (TextView) tutorial.findViewById(R.id.txtSkip);
        assertEquals(key(R.string.btnClose), close.getText().toString());
        close.performClick();
        assertNull(shadowOf(tutorial).getNextStartedActivity());
        assertTrue(tutorial.isFinishing());
    }
}
