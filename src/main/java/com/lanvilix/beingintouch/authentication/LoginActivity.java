/*
 * Routes the user to the right first screen and runs the login and sign-up form. onCreate wires
 * the views and, when Play Services is available, starts the push-token service. It then shows the
 * form at once, or waits SPLASH_TIME ms before route() picks a screen. A login tap runs
 * validateForm, which also stores the trimmed email and mobile in fields, and send adds the shared
 * device parameters and posts. onResponse hides the dialog that send showed, saves the session
 * prefs that route() reads on the next launch, and opens the next screen.
 */
package com.lanvilix.beingintouch.authentication;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.lanvilix.beingintouch.BaseActivity;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.fcm.RegistrationIntentService;
import com.lanvilix.beingintouch.settings.TutorialActivity;
import com.lanvilix.beingintouch.utils.ApiClient;
import com.lanvilix.beingintouch.utils.ApiCodeResponseListener;
import com.lanvilix.beingintouch.utils.AppConstants;
import com.lanvilix.beingintouch.utils.AppUtils;
import com.lanvilix.beingintouch.utils.PrefsUtils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The launcher. A splash routes to the tutorial on first run, to the dashboard when a verified
 * user is logged in, else to the login form, which also signs up and opens the forgot-password
 * and Twitter screens. The extra "showLoginView" skips the splash. Replies come back under the
 * request codes 61 (login), 62 (register) and 63 (Twitter login).
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener, ApiCodeResponseListener {

    /**
     * Splash delay in milliseconds, passed to postDelayed.
     */
    private static final int SPLASH_TIME = 1500;
    /**
     * Request code for the Twitter web view; onActivityResult acts only on results that carry it.
     */
    private static final int TWITTER_REQUEST = 21;

    private View splashView, loginView;
    private EditText emailEditText, mobileEditText, passwordEditText;
    private Button loginButton, twitterButton;
    private TextView signUpText, forgotPasswordText;
    /**
     * False means the login form. The sign-up text toggles it, and validateForm and submitForm
     * read it to decide whether the mobile is checked and sent, and which endpoint and request
     * code are used.
     */
    private boolean signUpMode = false;
    /**
     * Set by validateForm (mobile only in sign-up mode, else empty) and cleared before a Twitter
     * login. onResponse passes them to the verification screen as fallbacks, so they always
     * reflect the last form sent.
     */
    private String email = "", mobile = "";
    /**
     * Replaced by each showProgress call; hideProgress dismisses only the latest one.
     */
    private Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        splashView = findViewById(R.id.splashView);
        loginView = findViewById(R.id.loginView);
        emailEditText = (EditText) findViewById(R.id.edtLoginEmail);
        mobileEditText = (EditText) findViewById(R.id.edtLoginMobile);
        passwordEditText = (EditText) findViewById(R.id.edtLoginPassword);
        loginButton = (Button) findViewById(R.id.btnLogin);
        twitterButton = (Button) findViewById(R.id.btnTwitterLogin);
        signUpText = (TextView) findViewById(R.id.txtSignUp);
        forgotPasswordText = (TextView) findViewById(R.id.txtForgotPassword);
        loginButton.setOnClickListener(this);
        twitterButton.setOnClickListener(this);
        signUpText.setOnClickListener(this);
        forgotPasswordText.setOnClickListener(this);

        // the push token comes from the registration service
        if (AppUtils.checkPlayServices(this)) {
            startService(new Intent(this, RegistrationIntentService.class));
        }

        if (getIntent().getBooleanExtra("showLoginView", false)) {
            showLoginView();
        } else {
            // The Handler binds to the looper of the thread running onCreate, so route() runs on
            // the UI thread. The posted call is not cancelled when the activity closes.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    route();
                }
            }, SPLASH_TIME);
        }
    }

    /**
     * After the splash: tutorial on first run, dashboard for a verified user, else the form.
     */
    private void route() {
        // The delayed call still fires if the user left during the splash; this check keeps it
        // from opening another screen.
        if (isFinishing()) {
            return;
        }
        // A missing value counts as first run (default true), so a fresh install always sees the
        // tutorial.
        if (PrefsUtils.readBoolean(getString(R.string.prefFirstTime), true)) {
            startActivity(new Intent(this, TutorialActivity.class));
            finish();
        } else if (PrefsUtils.readString(getString(R.string.pref_user_id), "").length() > 0
                && "1".equals(PrefsUtils.readString(getString(R.string.prefUserVerified), ""))) {
            // Both a stored user id and a verified flag of "1" are needed; a stored but unverified
            // user lands on the form.
            startActivity(new Intent(this, DashboardActivity.class));
            finish();
        } else {
            showLoginView();
        }
    }

    private void showLoginView() {
        splashView.setVisibility(View.GONE);
        loginView.setVisibility(View.VISIBLE);
    }

    /**
     * Switches the form between login and sign-up; sign-up also asks for the mobile number.
     */
    private void setSignUpMode(boolean signUp) {
        signUpMode = signUp;
        // GONE makes the mobile field take no space; its text stays, but validateForm ignores it
        // outside sign-up mode.
        mobileEditText.setVisibility(signUp ? View.VISIBLE : View.GONE);
        loginButton.setText(getString(signUp ? R.string.btnSignUp : R.string.btnLogin));
        signUpText.setText(getString(signUp ? R.string.txtHaveAccount : R.string.txtNewUser));
    }

    /**
     * Returns true when the form may be sent, else shows the first failing check's message.
     */
    private boolean validateForm() {
        // The checks below stop at the first failure. For example, a sign-up with mobile "1234567"
        // (7 characters) gets the mobile length message even if the password is empty, because the
        // mobile checks come first.
        email = emailEditText.getText().toString().trim();
        mobile = signUpMode ? mobileEditText.getText().toString().trim() : "";
        String password = passwordEditText.getText().toString().trim();
        // The minimum applies only to sign-up; a login needs only a non-empty password.
        int minLength = getResources().getInteger(R.integer.passwordMinLength);

        if (email.length() == 0) {
            AppUtils.showMessage(this, getString(R.string.msgEnterEmail));
        } else if (!AppUtils.isValidEmail(email)) {
            AppUtils.showMessage(this, getString(R.string.msgEmailValidation));
        } else if (signUpMode && mobile.length() == 0) {
            AppUtils.showMessage(this, getString(R.string.msgEnterMobile));
        } else if (signUpMode && mobile.length() < 8) {
            AppUtils.showMessage(this, getString(R.string.msgMobileMinLengthValidation));
        } else if (password.length() == 0) {
            AppUtils.showMessage(this, getString(R.string.msgEnterPassword));
        } else if (signUpMode && password.length() < minLength) {
            AppUtils.showMessage(this, getString(R.string.msgPasswordMinLengthValidation));
        } else {
            return true;
        }
        return false;
    }

    private void submitForm() {
        if (!validateForm()) {
            return;
        }
        // The password is read again here because validateForm keeps it local; it is trimmed the
        // same way.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("email", email);
        params.put("password", passwordEditText.getText().toString().trim());
        if (signUpMode) {
            params.put("mobile", mobile);
        }
        // A sign-up posts to "register" with code 62 and a login to "login" with 61; onResponse
        // treats both replies alike.
        send(signUpMode ? "register" : "login", params, signUpMode ? 62 : 61);
    }

    private void send(String endPoint, HashMap<String, String> params, int code) {
        // Added for the form and Twitter paths alike. The device token is the empty string until
        // the registration service has stored one.
        params.put("ut_id", getString(R.string.utId));
        params.put("device_token", PrefsUtils.readString(getString(R.string.pref_token), ""));
        // When offline nothing is sent and no dialog is shown, so nothing needs hiding afterwards.
        if (!AppUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, getString(R.string.msg_internet_not_available), Toast.LENGTH_SHORT).show();
        } else {
            showProgress();
            ApiClient.create().postWithCode(this, endPoint, params, code);
        }
    }

    @Override
    public void onClick(View v) {
        // Views are compared by identity, because this activity is the listener for all four.
        if (v == loginButton) {
            submitForm();
        } else if (v == signUpText) {
            // Toggling only changes labels and the mobile field's visibility; typed text is kept.
            setSignUpMode(!signUpMode);
        } else if (v == forgotPasswordText) {
            startActivity(new Intent(this, ResetPasswordActivity.class));
        } else if (v == twitterButton) {
            Intent intent = new Intent(this, TwitterWebView.class);
            // The web view loads the service's twitterSignIn page; onActivityResult expects it to
            // return an oauth_verifier extra with RESULT_OK.
            intent.putExtra(TwitterWebView.EXTRA_URL, AppConstants.getWebServiceUrl() + "twitterSignIn");
            startActivityForResult(intent, TWITTER_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results, other result codes and results without a verifier are all ignored
        // without a message.
        if (requestCode == TWITTER_REQUEST && resultCode == RESULT_OK && data != null
                && data.getStringExtra("oauth_verifier") != null) {
            // Cleared so that values from an earlier form attempt are not passed to the
            // verification screen for a Twitter login.
            email = "";
            mobile = "";
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("oauth_verifier", data.getStringExtra("oauth_verifier"));
            send("twitterLogin", params, 63);
        }
    }

    /**
     * Status 1 saves the session; a verified user goes to the dashboard, anyone else to the code
     * check. Any other status shows the server's message.
     */
    @Override
    public void onResponse(String response, int code) {
        try {
            hideProgress();
            // The reply must wrap everything in a "response" object. Any parse failure falls into
            // the catch after the dialog is already hidden, so the user sees nothing further.
            JSONObject responseObj = new JSONObject(response).getJSONObject("response");
            // A missing status becomes -1 and is treated as a failure.
            if (responseObj.optInt("status", -1) != 1) {
                AppUtils.showMessage(this, responseObj.optString("message"));
                return;
            }
            JSONObject data = responseObj.getJSONObject("data");
            // The user id and verified flag saved here are what route() checks on the next launch.
            PrefsUtils.saveString(getString(R.string.pref_user_id), data.optString("user_id"));
            PrefsUtils.saveString(getString(R.string.pref_auth_token), data.optString("auth_token"));
            // The admin and verified flags default to "0" when the reply omits them.
            PrefsUtils.saveString(getString(R.string.pref_is_being_in_touch_admin), data.optString("is_admin", "0"));
            PrefsUtils.saveString(getString(R.string.prefUserVerified), data.optString("is_verified", "0"));

            Intent intent;
            if ("1".equals(data.optString("is_verified"))) {
                intent = new Intent(this, DashboardActivity.class);
                // Clearing the task means Back from the dashboard does not return to this form.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            } else {
                intent = new Intent(this, UserVerificationActivity.class);
                // The email and mobile from the server are preferred; the typed values are used
                // only when those keys are missing.
                intent.putExtra("signup_email", data.optString("email", email));
                intent.putExtra("signup_mobile", data.optString("mobile", mobile));
            }
            // This activity is not finished here. Back from the verification screen returns to the
            // form, while the dashboard path already cleared the task.
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(VolleyError error) {
        // A network failure only hides the dialog; no message is shown.
        hideProgress();
    }

    private void showProgress() {
        // Skipped while the activity is finishing, because a dialog needs a live window.
        if (!isFinishing()) {
            progressDialog = AppUtils.createLoadingDialog(this);
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (!isFinishing()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }
}
