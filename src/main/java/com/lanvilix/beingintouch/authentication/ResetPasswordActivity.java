/*
 * Lets a user ask for a password reset link by email. A tap on submit checks that the field is
 * non-empty and matches an email pattern, then, when online, posts the address under the name
 * "getForgetPasswordLink" while a progress dialog is shown. The reply is parsed into a
 * StatusResponse. Status 1 shows a message dialog that closes the screen, -1 and -2 show the
 * server's message, and anything else shows a generic error.
 */
package com.lanvilix.beingintouch.authentication;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.lanvilix.beingintouch.BaseActivity;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.custom.PercentageCropImageView;
import com.lanvilix.beingintouch.status.StatusResponse;
import com.lanvilix.beingintouch.utils.ApiClient;
import com.lanvilix.beingintouch.utils.ApiResponseListener;
import com.lanvilix.beingintouch.utils.AppUtils;

import java.util.HashMap;
import java.util.Map;

public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener, ApiResponseListener {

    private EditText emailEditText;
    private Button submitButton;
    ApiResponseListener callback;
    private ProgressDialog progressDialog;

    /**
     * The only path that closes the screen after a request; OK dismisses the dialog and finishes
     * the activity.
     */
    private void showMessageDialog(final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                        finish();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Trims before testing, so an input made only of spaces counts as empty.
     */
    private boolean isFieldEmpty(EditText editText) {
        if (TextUtils.isEmpty(editText.getText().toString().trim()) || editText.getText().toString().trim().length() == 0) {
            return true;

        }
        return false;
    }

    private boolean isValidEmail() {
        String email = emailEditText.getText().toString().trim();
        String checkStr = "[.0-9a-zA-Z_-]+@[0-9a-zA-Z.-]+\\.[a-zA-Z]{2,20}";
        return email.matches(checkStr);
    }


    /**
     * Creates a new dialog on each call and keeps it in the field, so hideProgress dismisses the
     * most recent one.
     */
    private void showProgress() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please Wait");
        progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Returns true when the input is rejected, after showing a message and focusing the field. It
     * returns false only when the email is non-empty and well formed.
     */
    private boolean validateInput() {
        boolean validation = true;
        if (isFieldEmpty(emailEditText)) {
            AppUtils.showMessage(this, "Please enter email address.");
            emailEditText.requestFocus();
        } else if (!isValidEmail()) {
            AppUtils.showMessage(this, "Please enter valid email.");
            emailEditText.requestFocus();
        } else {
            validation = false;
        }
        return validation;
    }

    /**
     * The parameter map is built before validation but is only sent when validateInput returns
     * false, meaning the input is valid, and the network is available.
     */
    private void requestPasswordReset() {
        Map<String, String> params = new HashMap<>();
        params.put("email", emailEditText.getText().toString().trim());

        if (!validateInput()) {
            if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                Toast.makeText(this, getResources().getString(R.string.msg_internet_not_available), Toast.LENGTH_SHORT).show();
            } else {
                showProgress();
                ApiClient.create().postForString(this, "getForgetPasswordLink", params);
            }
        }

    }

    /**
     * Any request failure hides the progress dialog and shows one generic message; the user stays
     * on the screen.
     */
    @Override
    public void onError(VolleyError error) {
        try {
            hideProgress();
            AppUtils.showMessage(this, "Something went wrong!");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The progress dialog is hidden for every reply, but a reply is handled only when its tag
     * equals "apiAuthenticateCall". A body that fails to parse, or has no response object, throws;
     * the catch prints it and no message is shown.
     */
    @Override
    public void onResponse(String response, String tag) {
        try {
            hideProgress();
            if (tag.equalsIgnoreCase("apiAuthenticateCall")) {
                StatusResponse result;
                Gson gn = new Gson();
                result = gn.fromJson(response, StatusResponse.class);
                // Success is also recorded as an analytics event before the closing dialog
                // appears.
                if (result.getResponse().getStatus() == 1) {
                    app.trackEvent(getString(R.string.categoryGA), getString(R.string.eventForgotPassword), getString(R.string.labelForgotPassword));
                    showMessageDialog(result.getResponse().getMessage());
                } else if (result.getResponse().getStatus() == -1) {
                    AppUtils.showMessage(this, result.getResponse().getMessage());
                } else if (result.getResponse().getStatus() == -2) {
                    AppUtils.showMessage(this, result.getResponse().getMessage());
                } else {
                    AppUtils.showMessage(this, "Something went wrong!");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == submitButton) {
            requestPasswordReset();
        }
    }

    /**
     * Wires the toolbar back arrow to finish, connects the submit button to onClick, and applies
     * the app fonts. Optional views are null-checked before use.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_reset_password);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setToolbarTitle(myToolbar, getString(R.string.reset_password_title));

        ImageView action_bar_iv_left = (ImageView) findViewById(R.id.action_bar_iv_left);
        if (action_bar_iv_left != null) {
            action_bar_iv_left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        callback = this;
        emailEditText = (EditText) findViewById(R.id.edt_reset_email);
        submitButton = (Button) findViewById(R.id.btn_rest_submit);
        TextInputLayout res_til_email = (TextInputLayout) findViewById(R.id.wrapper_login_email);
        PercentageCropImageView login_iv_salman = (PercentageCropImageView) findViewById(R.id.reset_password_iv_salman);
        if (login_iv_salman != null) {
            login_iv_salman.setCropYCenterOffsetPct(0.15f);
        }
        submitButton.setOnClickListener(this);

        if (res_til_email != null) {
            res_til_email.setTypeface(app.fontRegular);
        }
        submitButton.setTypeface(app.fontBold);
    }

    /**
     * Records a screen view each time the screen returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        app.trackScreen(getString(R.string.screenForgotPassword));

    }
}
