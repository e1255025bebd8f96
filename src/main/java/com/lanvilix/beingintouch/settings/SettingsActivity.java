/*
 * Settings screen that styles its menu labels, sends taps to other screens, flips the
 * push-notification switch and signs the user out. The switch changes on screen first, and the new
 * state is then posted with request code 51. A refused request, a failed request or a missing
 * network flips it back, while success stores the server's value in preferences. Logout asks for
 * confirmation and posts with request code 56. On success, or on status -10, -11 or -12, it stops
 * the background service, empties the database, keeps only the first-time flag and device token in
 * preferences, and opens login in a fresh task. Both replies arrive through onResponse or onError,
 * which close the loading dialog first.
 */
package com.lanvilix.beingintouch.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.lanvilix.beingintouch.BaseActivity;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.authentication.LoginActivity;
import com.lanvilix.beingintouch.database.DatabaseHelper;
import com.lanvilix.beingintouch.service.BackGroundService;
import com.lanvilix.beingintouch.utils.ApiClient;
import com.lanvilix.beingintouch.utils.ApiCodeResponseListener;
import com.lanvilix.beingintouch.utils.AppConstants;
import com.lanvilix.beingintouch.utils.AppConstants.ToggleState;
import com.lanvilix.beingintouch.utils.AppUtils;
import com.lanvilix.beingintouch.utils.PrefsUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class SettingsActivity extends BaseActivity implements View.OnClickListener,ApiCodeResponseListener{

	private Dialog progressDialog;
	private DatabaseHelper database;
	private ImageButton pushNotificationButton;
	/**
	 * On-screen switch state. It can differ from the stored preference while a request is pending,
	 * and onError uses that difference to decide whether to revert.
	 */
	private AppConstants.ToggleState pushNotificationStatus;
	
	
	/**
	 * Updates the push notification status for the logged in user
	 * 
	 * @param status - notification_on status
	 */
	private void updatePushNotification(int status) {
		
		HashMap<String, String> params = new HashMap<String, String>();
		// A missing user id or device token is sent as "0".
		params.put("user_id", PrefsUtils.readString(getString(R.string.pref_user_id), "0"));
		params.put("ut_id", "2");
		params.put("device_token", PrefsUtils.readString(getString(R.string.pref_token), "0"));
		// status is the ToggleState ordinal the caller has already switched to, sent as text.
		params.put("notification_on", status + "");
		
		if (!AppUtils.isNetworkAvailable(SettingsActivity.this)) {
			// revert the toggle since the request can't be sent
			togglePushNotification();
			Toast.makeText(SettingsActivity.this, getResources().getString(R.string.msg_internet_not_available),
					Toast.LENGTH_SHORT).show();
		} else {
			showProgress();
			// Request code 51 comes back to onResponse and selects the push-notification branch.
			ApiClient.create().postWithCode(SettingsActivity.this, "pushNotificationOnOff", params, 51);
		}
	}
	
	private void initViews() {
		pushNotificationButton = (ImageButton) findViewById(R.id.imgBtnPushNotification);
		TextView txtPushNotification = (TextView) findViewById(R.id.txtPushNotification);
		TextView txtProfile = (TextView) findViewById(R.id.txtProfile);
		TextView txtUpdatePassword = (TextView) findViewById(R.id.txtUpdatePassword);
		TextView txtAboutUs = (TextView) findViewById(R.id.txtAboutUs);
		TextView txtFeedback = (TextView) findViewById(R.id.txtFeedback);
		TextView txtShareApp = (TextView) findViewById(R.id.txtShareApp);
		TextView txtTutorial = (TextView) findViewById(R.id.txtTutorial);
		TextView txtLogout = (TextView) findViewById(R.id.txtLogout);
		TextView txtTerms = (TextView) findViewById(R.id.txtTerms);

		if (txtPushNotification != null)
			txtPushNotification.setTypeface(app.fontRegular);
		if (txtProfile != null)
			txtProfile.setTypeface(app.fontRegular);
		if (txtUpdatePassword != null)
			txtUpdatePassword.setTypeface(app.fontRegular);
		if (txtAboutUs != null)
			txtAboutUs.setTypeface(app.fontRegular);
		if (txtFeedback != null)
			txtFeedback.setTypeface(app.fontRegular);
		if (txtShareApp != null)
			txtShareApp.setTypeface(app.fontRegular);
		if (txtTutorial != null)
			txtTutorial.setTypeface(app.fontRegular);
		if (txtLogout != null)
			txtLogout.setTypeface(app.fontRegular);
		if (txtTerms != null)
			txtTerms.setTypeface(app.fontRegular);
		
		// The stored int is used as a ToggleState ordinal and defaults to 0, so a value outside
		// the enum's range would throw here. The server's notification_on is saved under this key,
		// so both sides share this numbering.
		pushNotificationStatus = ToggleState.values()[PrefsUtils.readInt(getString(R.string.pref_pushNotification_status), 0)];
		if (pushNotificationStatus == ToggleState.ON)
			pushNotificationButton.setImageResource(R.drawable.switch_on);
		else
			pushNotificationButton.setImageResource(R.drawable.switch_off);
	}
	
	/**
	 * Toggle the Push Notification status
	 */
	private void togglePushNotification() {
		// This runs on every flip, including the reverts from updatePushNotification, onError and
		// onResponse, so those reverts are tracked as toggles too.
		app.trackEvent(getString(R.string.categoryGA), getString(R.string.eventPushNotificationToggle), getString(R.string.labelPushNotificationToggle));
		
		if (pushNotificationStatus == ToggleState.ON) {
			pushNotificationStatus = ToggleState.OFF;
			pushNotificationButton.setImageResource(R.drawable.switch_off);
		} else {
			pushNotificationStatus = ToggleState.ON;
			pushNotificationButton.setImageResource(R.drawable.switch_on);
		}
	}
	
	/**
	 * Shares the application by starting an implicit intent
	 */
	private void shareApp() {
		app.trackEvent(getString(R.string.categoryGA), getString(R.string.eventShareApplication), getString(R.string.labelShareApplication));
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");

		// The store address is built from getPackageName(), so it follows the installed package.
		String text = getString(R.string.shareText) + "\nhttps://play.google.com/store/apps/details?id=" + getPackageName();
		// Add data to the intent, the receiving app will decide
		// what to do with it.
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		intent.putExtra(Intent.EXTRA_TEXT, text);

		// The chooser lets the user pick a target app each time instead of using a default.
		startActivity(Intent.createChooser(intent, "Share via"));
	}
	
	/**
	 * logout from the server
	 */
	private void logout() {
		
		// Unlike the push request, a missing token is sent here as an empty string.
		String deviceToken = PrefsUtils.readString(getString(R.string.pref_token), "");

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user_id", PrefsUtils.readString(getString(R.string.pref_user_id), "0"));
		params.put("ut_id", getString(R.string.utId));
		params.put("device_token", deviceToken);

		if (!AppUtils.isNetworkAvailable(SettingsActivity.this)) {
			// No dialog is shown on this path, so this only closes one that is still open from an
			// earlier request.
			hideProgress();
			Toast.makeText(SettingsActivity.this, getResources().getString(R.string.msg_internet_not_available),
					Toast.LENGTH_SHORT).show();
		} else {
			showProgress();
			ApiClient.create().postWithCode(SettingsActivity.this, "logout", params, 56);
		}
	}
	
	private void showProgress() {
		if (!isFinishing()) {
			// Each call builds a new dialog and replaces the reference, so hideProgress can only
			// close the latest one.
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
	
	/**
	 * Shows the confirm logout dialog
	 */
	private void confirmLogout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				SettingsActivity.this);
		builder.setMessage(getString(R.string.msgLogout));

		builder.setPositiveButton(getString(R.string.btnOk), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						logout();
					}
				});

		// Cancel has an empty handler, so it only dismisses the dialog.
		builder.setNegativeButton(getString(R.string.btnCancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.show();
	}
	
	/**
	 * Clear the local session
	 */
	private void clearSessionAndGoToLogin() {

		app.trackEvent(getString(R.string.categoryGA), getString(R.string.eventLogout), getString(R.string.labelLogout));
		// Resets the in-memory pending post counter so the next session starts from zero.
		app.pendingPostCount = 0;

		// stop the service
		Intent service = new Intent(this, BackGroundService.class);
		stopService(service);
		// clear the local db
		database.deleteAll();
		// delete all shared preferences except first time and device token
		ArrayList<String> keys = new ArrayList<String>();
		keys.add(getString(R.string.prefFirstTime));
		keys.add(getString(R.string.pref_token));
		// Keeping prefFirstTime stops TutorialActivity from treating a later visit as a first run,
		// and the device token survives the logout.
		PrefsUtils.removeAllExcept(keys);

		// Go to the login screen
		Intent splash = new Intent(SettingsActivity.this, LoginActivity.class);
		splash.putExtra("showLoginView", true);
		// NEW_TASK combined with CLEAR_TASK removes every activity of the task, so Back cannot
		// return to signed-in screens.
		splash.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(splash);
	}
	
	@Override
	public void onError(VolleyError error) {
		hideProgress();
		// a push switch request that failed leaves the switch on the saved state
		if (pushNotificationStatus.ordinal() != PrefsUtils.readInt(getString(R.string.pref_pushNotification_status), 0))
			togglePushNotification();
	}
	
	@Override
	public void onResponse(String response, int code) {
		try {
			hideProgress();
			if (response != null) {
				switch (code) {
				case 51:
					JSONObject responseObj = new JSONObject(response).getJSONObject("response");
					// optInt falls back to -1, so a reply without a status is handled as a
					// refusal.
					if (responseObj.optInt("status", -1) == 1) {
						JSONObject dataObject = responseObj.optJSONObject("data");
						if (dataObject != null) {
							// The server's value, not the on-screen state, becomes the saved
							// state; optInt yields 0 when the field is missing.
							PrefsUtils.saveInt(getString(R.string.pref_pushNotification_status), dataObject.optInt("notification_on"));
						}
					} else {
						// refused: the switch goes back to the saved state
						togglePushNotification();
						// getString throws if message is absent, and the catch below then only
						// prints it; the switch has already been reverted by then.
						Toast.makeText(SettingsActivity.this, responseObj.getString("message"), Toast.LENGTH_SHORT)
								.show();
					}
					break;
					
				case 56:
					JSONObject logoutObbject = new JSONObject(response).getJSONObject("response");
					if (logoutObbject.optInt("status", -1) == 1) {
						clearSessionAndGoToLogin();
					} else if (logoutObbject.optInt("status", -1) == -10 || logoutObbject.optInt("status", -1) == -11 || logoutObbject.optInt("status", -1) == -12) {
						clearSessionAndGoToLogin();
					} else {
						Toast.makeText(SettingsActivity.this, logoutObbject.getString("message"), Toast.LENGTH_SHORT)
								.show();
					}
					break;

				default:
					break;
				}
			}
		} catch (Exception e) {
			// Parse errors are only printed, such as a reply without a response object; the dialog
			// was already hidden above.
			e.printStackTrace();
		}
	}

	/**
	 * The public single-View signature is the form that a layout's android:onClick attribute
	 * calls.
	 */
	public void clickEvent(View view) {
	    switch (view.getId()) {
	    case R.id.imgClose:
	        finish();
	        break;
	        
	    case R.id.imgBtnPushNotification:
	        // The switch flips first so the request carries the new state, and each failure path
	        // flips it back.
	        togglePushNotification();
	        updatePushNotification(pushNotificationStatus.ordinal());
	        break;
	        
	    case R.id.txtProfile:
	        Intent profile = new Intent(SettingsActivity.this, EditProfile.class);
	        startActivity(profile);
	        break;
	        
	    case R.id.txtUpdatePassword:
	        Intent update = new Intent(SettingsActivity.this, UpdatePasswordActivity.class);
	        startActivity(update);
	        break;
	        
	    case R.id.txtAboutUs:
	        Intent about = new Intent(SettingsActivity.this, AboutUs.class);
	        startActivity(about);
	        break;
	        
	    case R.id.txtFeedback:
	        Intent feedback = new Intent(SettingsActivity.this, FeedbackActivity.class);
	        startActivity(feedback);
	        break;
	        
	    case R.id.txtShareApp:
	        shareApp();
	        break;
	        
	    case R.id.txtTutorial:
	        Intent tutorial = new Intent(SettingsActivity.this, TutorialActivity.class);
	        startActivity(tutorial);
	        break;
	        
	    case R.id.txtTerms:
	        Intent intent = new Intent(SettingsActivity.this, TermsActivity.class);
            startActivity(intent);
	        break;

	    case R.id.txtLogout:
	        confirmLogout();
	        break;
	    }
	}

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.action_bar_iv_left:
                finish();

                break;

        }

    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
	
					// database is used by clearSessionAndGoToLogin, so it must be set before a
					// logout reply can arrive.
					database = app.getDatabase();
					// findViewById
					initViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		app.trackScreen(getString(R.string.screenSettings));
	}
	
}
