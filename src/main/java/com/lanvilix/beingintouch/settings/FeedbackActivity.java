/*
 * Collects free-text feedback and a star rating and posts them to the server. onCreate links the
 * toolbar's back and submit buttons to onClick and sizes the rating bar. submitFeedback validates
 * the text and sends a request with code 53. onResponse uses that code to close the screen, open a
 * logout dialog or show a toast.
 */
package com.lanvilix.beingintouch.settings;

import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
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

/**
 * This class is used for submit user feedback.
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener, ApiCodeResponseListener {

    private EditText feedbackText;
    private Dialog progressDialog;
    private RatingBar ratingBar;

    /**
     * Used to find all views.
     */
    private void bindViews() {
        feedbackText = (EditText) findViewById(R.id.edtFeedback);
        ratingBar = (RatingBar) findViewById(R.id.ratingBarFeedback);

        // A bounds-only decode reads the star image's height in pixels, after density scaling,
        // without loading it. The bar is then made exactly that tall. The cast requires the bar's
        // parent to be a LinearLayout.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.star_fill, options);
        int height = options.outHeight;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ratingBar.getLayoutParams();
        params.height = height;

        ratingBar.setLayoutParams(params);
    }

    /**
     * It is used to submit the feedback to the server.
     */
    private void submitFeedback() {
        String feedback = feedbackText.getText().toString().trim();

        // The text is trimmed first, so input made only of whitespace counts as empty.
        if (feedback.length() == 0) {
            AppUtils.showMessage(this, getString(R.string.msgEnterFeedback));
            feedbackText.requestFocus();
        } else {
            HashMap<String, String> map = new HashMap<>();

            map.put("user_id", PrefsUtils.readString(getString(R.string.pref_user_id), "0"));
            map.put("feedback_text", feedback);
            // The float rating is sent as text, so 3.5 stars gives "3.5" and 4 stars gives "4.0".
            map.put("feedback_rate", ratingBar.getRating() + "");

            // The progress dialog appears only when a request is sent. When offline, only the
            // toast is shown.
            if(AppUtils.isNetworkAvailable(FeedbackActivity.this)) {
                showProgress();
                // Code 53 is the value onResponse switches on.
                ApiClient.create().postWithCodeListener(FeedbackActivity.this, "submitFeedback", map, 53, FeedbackActivity.this);
            } else {
                Toast.makeText(FeedbackActivity.this,getResources().getString(R.string.msg_internet_not_available),Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The isFinishing check keeps a dialog from being shown on a closing activity.
     */
    private void showProgress() {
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

    @Override
    public void onError(VolleyError error) {
        // A failed request only closes the progress dialog.
        hideProgress();
    }

    @Override
    public void onResponse(String response, int code) {

        try {
            hideProgress();

            if (response == null) {
                return;
            }
            switch (code) {
                case 53:

                    JSONObject jobjRoot = new JSONObject(response);
                    final JSONObject jobjResponse = jobjRoot.getJSONObject("response");

                    // Status 1 tracks the event, shows the server message and closes the screen.
                    // -10, -11 and -12 open the logout dialog, and other statuses show the
                    // message.
                    if (jobjResponse.optInt("status", -1) == 1) {

                        app.trackEvent(getString(R.string.categoryGA), getString(R.string.eventSendFeedback), getString(R.string.labelSendFeedback));

                        Toast.makeText(FeedbackActivity.this, jobjResponse.getString("message"), Toast.LENGTH_SHORT).show();
                        finish();


                    } else if (jobjResponse.optInt("status", -1) == -10
                            || jobjResponse.optInt("status", -1) == -11
                            || jobjResponse.optInt("status", -1) == -12) {
                        AppUtils.showLogoutDialog(FeedbackActivity.this, jobjResponse.optString("message"));
                    } else {
                        Toast.makeText(FeedbackActivity.this, jobjResponse.getString("message"), Toast.LENGTH_SHORT).show();
                    }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.action_bar_iv_left:
                finish();
                break;
            case R.id.txtUpdate:
                submitFeedback();
                break;
        }
    }

    /**
     * setting up layout containig UI elements.
     * initializing required objects.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feedback);

        setToolbarTitle((Toolbar) findViewById(R.id.my_toolbar), getString(R.string.feedbackTitle));

        Toolbar toolbar = (Toolbar)findViewById(R.id.my_toolbar);
        //find the back button in the toolbar and set the click to this

        View left = toolbar.findViewById(R.id.action_bar_iv_left);
        left.setOnClickListener(this);


        TextView txtUpdate = (TextView) findViewById(R.id.my_toolbar).findViewById(R.id.txtUpdate);
        txtUpdate.setText(getString(R.string.txtSubmit));
        txtUpdate.setOnClickListener(this);

        // Views are looked up after setContentView has inflated the layout.
        bindViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen view is tracked each time the screen comes to the front.
        app.trackScreen(getString(R.string.screenFeedback));
    }
}
