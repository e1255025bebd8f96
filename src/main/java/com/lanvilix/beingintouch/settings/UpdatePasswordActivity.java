/*
 * Lets a signed-in user change the password. The toolbar's update action validates three fields
 * and posts the current and new passwords with request code 52, and onResponse handles the reply.
 * Validation stops at the first failing check, shows its message and moves focus to that field.
 * Success tracks the event, shows the server message and closes the screen. Status -10, -11 or -12
 * shows the app's logout dialog, and any other status shows the server message.
 */
package com.lanvilix.beingintouch.settings;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.lanvilix.beingintouch.BaseActivity;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.utils.ApiClient;
import com.lanvilix.beingintouch.utils.ApiCodeResponseListener;
import com.lanvilix.beingintouch.utils.AppUtils;
import com.lanvilix.beingintouch.utils.PrefsUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class UpdatePasswordActivity extends BaseActivity implements View.OnClickListener, ApiCodeResponseListener {

	private EditText currentPassword;
	private EditText newPassword;
	private EditText confirmPassword;
	private Dialog progressDialog;

	/**
	 * Initialize the views
	 */
	private void initViews() {
		currentPassword = (EditText) findViewById(R.id.edtCurrentPassword);
		newPassword = (EditText) findViewById(R.id.edtNewPassword);
		confirmPassword = (EditText) findViewById(R.id.edtConfirmPassword);
	}

	/**
	 * Submit if all the validation is OK!
	 */
	private void submitPasswordChange() {

		// The minimum length comes from resources and applies to both the current and the new
		// password.
		final int MIN_LENGTH = getResources().getInteger(R.integer.passwordMinLength);
		// Values are trimmed, so leading and trailing spaces are never sent, and a field of only
		// spaces counts as empty.
		String currentPasswordStr = currentPassword.getText().toString().trim();
		String newPasswordStr = newPassword.getText().toString().trim();
		String confirmPasswordStr = confirmPassword.getText().toString().trim();
		
		if (currentPasswordStr.length() == 0) {
			AppUtils.showMessage(UpdatePasswordActivity.this, getString(R.string.msgEnterCurrentPassword));
			currentPassword.requestFocus();
		} else if (currentPasswordStr.length() < MIN_LENGTH) {
			AppUtils.showMessage(UpdatePasswordActivity.this, getString(R.string.msgPasswordMinLengthValidation));
			currentPassword.requestFocus();
		} else if (newPasswordStr.length() == 0) {
			AppUtils.showMessage(UpdatePasswordActivity.this, getString(R.string.msgEnterNewPassword));
			newPassword.requestFocus();
		} else if (newPasswordStr.length() < MIN_LENGTH) {
			AppUtils.showMessage(UpdatePasswordActivity.this, getString(R.string.msgPasswordMinLengthValidation));
			newPassword.requestFocus();
		} else if (confirmPasswordStr.length() == 0) {
			AppUtils.showMessage(UpdatePasswordActivity.this, getString(R.string.msgEnterConfirmPassword));
			confirmPassword.requestFocus();
		} else if (!newPasswordStr.equals(confirmPasswordStr)) {
			AppUtils.showMessage(UpdatePasswordActivity.this, getString(R.string.msgPasswordNotMatch));
			confirmPassword.requestFocus();
		} else {

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("user_id", PrefsUtils.readString(getString(R.string.pref_user_id), "0"));
			params.put("current_password", currentPasswordStr);
			params.put("new_password", newPasswordStr);

			// When offline, only a toast is shown, and the fields keep their text so the user can
			// retry.
			if (!AppUtils.isNetworkAvailable(UpdatePasswordActivity.this)) {
				Toast.makeText(UpdatePasswordActivity.this, getResources().getString(R.string.msg_internet_not_available), Toast.LENGTH_SHORT)
						.show();
			} else {
				showProgress();
				// onResponse matches request code 52, and any other code falls to the default
				// branch and is ignored.
				ApiClient.create().postWithCode(UpdatePasswordActivity.this, "changePassword", params,
						52);
			}
		}
	}

	private void showProgress() {
		if (!isFinishing()) {
			progressDialog = AppUtils.createLoadingDialog(this);
			progressDialog.show();
		}
	}

	private void hideProgress() {
		if (!isFinishing()) {
			if (progressDialog != null && progressDialog.isShowing() == true)
				progressDialog.dismiss();
		}
	}
	
	@Override
	public void onError(VolleyError error) {
		// A network or server error only closes the dialog; no message is shown and the fields
		// stay as they were.
		hideProgress();
	}

	@Override
	public void onResponse(String response, int code) {
		try {
			hideProgress();
			if (response != null) {
				switch (code) {
				case 52:
					JSONObject responseObj = new JSONObject(response).getJSONObject("response");
					// A reply without a status reads as -1 and falls through to the message toast.
					if (responseObj.optInt("status", -1) == 1) {
						app.trackEvent(getString(R.string.categoryGA), getString(R.string.eventUpdatePassword), getString(R.string.labelUpdatePassword));
						
						Toast.makeText(UpdatePasswordActivity.this, responseObj.getString("message"), Toast.LENGTH_SHORT)
								.show();
						// finish comes after the toast, and a Toast is not tied to the activity,
						// so the message stays visible after the screen closes.
						finish();
					} else if (responseObj.optInt("status", -1) == -10
							|| responseObj.optInt("status", -1) == -11
							|| responseObj.optInt("status", -1) == -12) {
						AppUtils.showLogoutDialog(UpdatePasswordActivity.this, responseObj.getString("message"));
					} else {
						Toast.makeText(UpdatePasswordActivity.this, responseObj.getString("message"), Toast.LENGTH_SHORT)
								.show();
					}
					break;

				default:
					break;
				}
			}
		} catch (Exception e) {
			// JSON errors, including a missing message, are only printed, after the dialog has
			// already been closed.
			e.printStackTrace();
		}
	}

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.action_bar_iv_left:
                finish();

                break;
            case R.id.txtUpdate:
            	submitPasswordChange();
                break;           

        }

    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_password);
		
		// The back arrow and the update text sit inside the toolbar, so they are looked up through
		// it and wired to onClick.
		setToolbarTitle((Toolbar)findViewById(R.id.my_toolbar), getString(R.string.updatePasswordTitle));
		  ((Toolbar) findViewById(R.id.my_toolbar)).findViewById(R.id.action_bar_iv_left).setOnClickListener(this);
		  ((Toolbar) findViewById(R.id.my_toolbar)).findViewById(R.id.txtUpdate).setOnClickListener(this);
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		app.trackScreen(getString(R.string.screenUpdatePassword));
	}
}
