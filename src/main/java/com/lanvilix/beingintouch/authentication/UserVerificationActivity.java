/*
 * Collects a four-character verification code, typed one character per EditText, and posts it with
 * the sign-up email and mobile from the launching intent to verifyUser; it can also ask resendOTP
 * for a new code. OtpTextWatcher and onKey move focus between the four cells as characters are
 * typed or deleted. Both requests share one callback, so the resendMode flag, set just before each
 * call, decides how the returned status is shown. A successful verification stores a verified
 * flag, shows a dialog leading to DashboardActivity and requests a coupon.
 */
package com.lanvilix.beingintouch.authentication;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.lanvilix.beingintouch.BaseActivity;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.status.StatusResponse;
import com.lanvilix.beingintouch.utils.ApiClient;
import com.lanvilix.beingintouch.utils.ApiCodeResponseListener;
import com.lanvilix.beingintouch.utils.ApiResponseListener;
import com.lanvilix.beingintouch.utils.AppUtils;
import com.lanvilix.beingintouch.utils.PrefsUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserVerificationActivity extends BaseActivity implements
		OnClickListener, OnKeyListener, ApiResponseListener, ApiCodeResponseListener {

	private EditText firstKeyword;
	private EditText secondKeyword;
	private EditText thirdKeyword;
	private EditText fourthKeyword;
	private Button verifyButton, resendButton;
	/**
	 * otp is rebuilt by validateOtp on each verify. email and mobile stay null when the intent
	 * lacks the extras, and are then put into the request maps as null.
	 */
	private String otp, email, mobile;
	/**
	 * Set to true when the last request sent was a resend and false after a verify; onResponse
	 * reads it to choose which status messages to show.
	 */
	private boolean resendMode = false;
	private Map<String, String> requestParams;
	private Dialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.content_user_verification);
		
		if(getIntent() != null && getIntent().getExtras() != null) {
			if(getIntent().getExtras().containsKey("signup_email"))
				email = getIntent().getStringExtra("signup_email");
			if(getIntent().getExtras().containsKey("signup_mobile"))
				mobile = getIntent().getStringExtra("signup_mobile");
		}

		bindViews();
	}

	private void bindViews() {
		firstKeyword = (EditText) findViewById(R.id.edtFirstKeyword);
		firstKeyword.addTextChangedListener(new OtpTextWatcher(firstKeyword));
		firstKeyword.setOnKeyListener(this);

		secondKeyword = (EditText) findViewById(R.id.edtSecondKeyword);
		secondKeyword.addTextChangedListener(new OtpTextWatcher(secondKeyword));
		secondKeyword.setOnKeyListener(this);

		thirdKeyword = (EditText) findViewById(R.id.edtThirdKeyword);
		thirdKeyword.addTextChangedListener(new OtpTextWatcher(thirdKeyword));
		thirdKeyword.setOnKeyListener(this);

		fourthKeyword = (EditText) findViewById(R.id.edtFourthKeyword);
		fourthKeyword.addTextChangedListener(new OtpTextWatcher(fourthKeyword));
		fourthKeyword.setOnKeyListener(this);

		verifyButton = (Button) findViewById(R.id.btn_verification_verify);
		if (verifyButton != null) {
			verifyButton.setOnClickListener(this);
		}
		
		resendButton = (Button) findViewById(R.id.btn_verification_resend);
		if (resendButton != null) {
			resendButton.setOnClickListener(this);
		}

	}

	/**
	 * Moves focus forward when its cell holds one character and back one cell when it holds any
	 * other length, so typing flows left to right without tapping each field.
	 */
	private class OtpTextWatcher implements TextWatcher {

		private View view;

		private OtpTextWatcher(View view) {
			this.view = view;
		}

		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1,
				int i2) {
		}

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1,
				int i2) {

		}

		@Override
		public void afterTextChanged(Editable editable) {
			String text = editable.toString();
			// Any length other than 1 counts as cleared: for example, two characters in the third
			// cell send focus back to the second.
			switch (view.getId()) {

			// The first cell has no previous cell, so clearing it leaves focus where it is.
			case R.id.edtFirstKeyword:
				if (text.length() == 1) {
					secondKeyword.requestFocus();
				}
				break;

			case R.id.edtSecondKeyword:
				if (text.length() == 1) {
					thirdKeyword.requestFocus();
				} else {
					firstKeyword.requestFocus();
				}
				break;

			case R.id.edtThirdKeyword:
				if (text.length() == 1) {
					fourthKeyword.requestFocus();
				} else {
					secondKeyword.requestFocus();
				}
				break;

			case R.id.edtFourthKeyword:
				if (text.length() == 1) {
				} else {
					thirdKeyword.requestFocus();
				}
				break;
			}
		}
	}

	private void showProgress() {
		if(!isFinishing()) {
			progressDialog = AppUtils.createLoadingDialog(this);
			progressDialog.show();
		}
	}	

	private void hideProgress() {
		if(!isFinishing()) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// delete was pressed: move back to the previous cell when this one is
		// empty and put the cursor at the end of the previous cell
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			switch (v.getId()) {

			case R.id.edtSecondKeyword:
				if (secondKeyword.getText().toString().length() == 0) {
					firstKeyword.requestFocus();
				}
				// This cursor move on the previous cell runs even when the current cell still has
				// text, so focus stays put while the earlier cell's cursor goes to its end.
				firstKeyword.setSelection(firstKeyword.length());

				break;

			case R.id.edtThirdKeyword:
				if (thirdKeyword.getText().toString().length() == 0) {
					secondKeyword.requestFocus();
				}
				secondKeyword.setSelection(secondKeyword.length());

				break;

			case R.id.edtFourthKeyword:
				if (fourthKeyword.getText().toString().length() == 0) {
					thirdKeyword.requestFocus();
				}
				thirdKeyword.setSelection(thirdKeyword.length());
				break;
			}
		}
		// Returning false lets the EditText still handle the delete key, so the character is
		// removed as usual.
		return false;
	}

	/**
	 * Returns true when the code is incomplete, not when it is valid. The cells are joined in
	 * order and trimmed: cells holding 1, 2, nothing and 4 give "124", whose length of 3 shows the
	 * enterOTP message and returns true.
	 */
	private boolean validateOtp() {
		boolean error = false;
		otp = firstKeyword.getText().toString()
				+ secondKeyword.getText().toString()
				+ thirdKeyword.getText().toString()
				+ fourthKeyword.getText().toString();

		otp = otp.trim();
		if (otp.length() < 4) {
			error = true;
			AppUtils.showMessage(this, getString(R.string.enterOTP));
		}
		return error;
	}

	private void submitOtp() {
		// A false result from validateOtp means at least four characters were entered, so only
		// then is the network checked and the request sent.
		if (!validateOtp()) {
			if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
				Toast.makeText(
						this,
						getResources().getString(
								R.string.msg_internet_not_available),
						Toast.LENGTH_SHORT).show();
			} else {
				// Cleared before sending so that the shared response callback treats the reply as
				// a verification result.
				resendMode = false;
				requestParams = new HashMap<>();
				requestParams.put("email", email);
				requestParams.put("mobile", mobile);
				requestParams.put("verification_code", otp);
				showProgress();
				ApiClient.create().postForString(this, "verifyUser", requestParams);
			}
		}
	}

	/**
	 * Unlike submitOtp, no code is checked here and only email and mobile are sent. The resend
	 * event is tracked only when a request actually goes out.
	 */
	private void resendOtp() {
		requestParams = new HashMap<>();
		requestParams.put("email", email);
		requestParams.put("mobile", mobile);

		if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
			Toast.makeText(
					this,
					getResources().getString(R.string.msg_internet_not_available),
					Toast.LENGTH_SHORT).show();
		} else {
			app.trackEvent(getString(R.string.categoryGA), getString(R.string.eventResendCode), getString(R.string.labelResendCode));
			resendMode = true;
			showProgress();
			ApiClient.create().postForString(this, "resendOTP", requestParams);
		}
	}

	private void showSuccessDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Because the dialog can't be cancelled, Continue is the only way on. It starts
		// DashboardActivity in a fresh task, which clears this screen and the rest of the back
		// stack.
		builder.setCancelable(false);
		builder.setMessage(getString(R.string.successful_registeration));
		builder.setPositiveButton(getString(R.string.btnContinue),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(UserVerificationActivity.this,
								DashboardActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						finish();
					}

				});
		builder.show();
		// Runs as soon as the dialog appears, without waiting for Continue; its reply arrives in
		// onResponse(String, int).
		fetchCoupon();
	}

	public void fetchCoupon() {
		if (AppUtils.isNetworkAvailable(getApplicationContext())) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("userid", PrefsUtils.readString(getString(R.string.pref_user_id), "0"));

			// 111 is passed as the request code, and the matching onResponse does not check it.
			ApiClient.create().postWithCode(this, "KhnaDanCoupon ", params, 111);
		}
	}

	@Override
	public void onClick(View view) {
		if (view == verifyButton) {
			submitOtp();
		} else if (view == resendButton) {
			resendOtp();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		app.trackScreen(getString(R.string.screenVerifyUser));
	}

	@Override
	public void onResponse(String response, int responseCode) {
		try {
			// Expects a JSON object holding a "response" object. Status 1 with a data object
			// stores couponCode and couponExpDate in preferences; any other status, or a parse
			// error, leaves them unchanged.
			if (response != null) {
				JSONObject jsonObject = new JSONObject(response)
						.getJSONObject("response");

				if (jsonObject.optInt("status", -1) == 1) {

					JSONObject dataObject = jsonObject.optJSONObject("data");
					if (dataObject != null) {
						PrefsUtils.saveString(getString(R.string.pref_being_in_touch_token),
								dataObject.optString("couponCode"));
						PrefsUtils.saveString(getString(R.string.pref_being_in_touch_token_exp),
								dataObject.optString("couponExpDate"));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResponse(String response, String tag) {
		try {
			// Hidden first for every tag, so the loading dialog closes even when the body can't be
			// parsed.
			hideProgress();
			// apiTokenCall is matched but does nothing. Only apiAuthenticateCall replies are
			// parsed, and both comparisons ignore case.
			if (tag.equalsIgnoreCase("apiTokenCall")) {
			} else if (tag.equalsIgnoreCase("apiAuthenticateCall")) {
				
				Gson gson = new Gson();
				StatusResponse statusResponse = gson.fromJson(response, StatusResponse.class);
				
				// For a resend, statuses 1 and -1 both show the server's message, and any other
				// status shows a fixed text.
				if(resendMode) {
					if(statusResponse.getResponse().getStatus() == 1) {
						AppUtils.showMessage(this, statusResponse.getResponse().getMessage());
					} else if(statusResponse.getResponse().getStatus() == -1) {
						AppUtils.showMessage(this, statusResponse.getResponse().getMessage());
					} else {
						AppUtils.showMessage(this, "Something went wrong!");
					}
				} else {
					// For a verify, status 1 tracks the event, marks the user verified and opens
					// the success dialog, while 2 and -1 show the server's message.
					if(statusResponse.getResponse().getStatus() == 1) {
						app.trackEvent(getString(R.string.categoryGA), getString(R.string.eventVerifyUser), getString(R.string.labelVerifyUser));
						PrefsUtils.saveString(getString(R.string.prefUserVerified), "1");
						showSuccessDialog();
					} else if(statusResponse.getResponse().getStatus() == 2) {
						AppUtils.showMessage(this, statusResponse.getResponse().getMessage());
					} else if(statusResponse.getResponse().getStatus() == -1) {
						AppUtils.showMessage(this, statusResponse.getResponse().getMessage());
					} else {
						AppUtils.showMessage(this, "Something went wrong!");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onError(VolleyError volleyError) {
		// Only the loading dialog is closed; no error message reaches the user.
		try {
			hideProgress();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
