/*
 * Checks the reset-password screen against StubServer. A blank or malformed email is rejected
 * locally with a dialog and no request. An unknown email shows the server's message and leaves the
 * screen open. A registered email is recorded by the server, and the screen closes once the
 * dialog's OK is clicked. The latest visible dialog is read with LoginFormTest.dialogMessage.
 */
package com.lanvilix.beingintouch.authentication;

import static com.lanvilix.beingintouch.authentication.LoginFormTest.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordActivityTest {

    @Rule
    public StubServer server = new StubServer();

    private ResetPasswordActivity screen;

    @Before
    public void open() {
        screen = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
    }

    /**
     * Fills the email field and clicks submit. Server answers arrive later, so callers poll with
     * StubServer.await when a request is expected.
     */
    private void submit(String email) {
        ((EditText) screen.findViewById(R.id.edt_reset_email)).setText(email);
        screen.findViewById(R.id.btn_rest_submit).performClick();
    }

    @Test
    public void registeredEmailGetsTheLinkAndOkClosesTheScreen() throws Exception {
        submit("fan@example.com");
        // Matches only the start of the message, so the rest of its wording is free to change.
        StubServer.await(() -> dialogMessage() != null && dialogMessage().startsWith("A link"));
        // The server records each address it sent a link to in reset_links_sent.
        assertEquals("fan@example.com", server.stub.state.getAsJsonArray("reset_links_sent").get(0).getAsString());

        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the OK button's handler, which finishes the screen.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void emailIsCheckedBeforeSendingAndAnUnknownOneShowsTheServersMessage() throws Exception {
        // Input made only of spaces counts as no address at all.
        submit("  ");
        assertEquals("Please enter email address.", dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        // An address without a dot after the domain part fails the format check.
        submit("fan@example");
        assertEquals("Please enter valid email.", dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        // Both rejections happened before any request was sent.
        assertTrue(server.stub.calls.isEmpty());

        submit("nobody@example.com");
        StubServer.await(() -> "This email is not registered with us".equals(dialogMessage()));
        // An unknown address leaves the screen open.
        assertFalse(screen.isFinishing());
    }
}
