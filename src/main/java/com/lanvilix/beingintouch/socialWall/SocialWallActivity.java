/*
 * Hosts the social wall tabs by swapping the fragment in one container. The three feed tabs each
 * get a new web-view fragment, and the fan wall tab reuses one cached fragment. Each tab can be
 * selected by its row or by its radio button. onClick clears all the radio checks and then checks
 * the chosen one, so exactly one stays checked. The add-post button shows only on the fan wall,
 * and only for admins. The locale is forced to English before the layout is inflated.
 */
package com.lanvilix.beingintouch.socialWall;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.lanvilix.beingintouch.BaseActivity;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.SKApp;
import com.lanvilix.beingintouch.addpost.AddPostActivity;

import java.util.Locale;

/**
 * An activity to display the tabs for Social Wall
 */
public class SocialWallActivity extends BaseActivity implements View.OnClickListener
{

	/**
	 * Created once and reused each time the fan wall tab is shown, unlike the feed fragments,
	 * which are made anew each time.
	 */
	private SocialWallFragment fanWallFragment;
	private LinearLayout fanWallLayout;
	private RadioButton fbRadio, twitterRadio, instagramRadio, fanWallRadio;
	public Fragment currentFragment;
	/**
	 * Static handle to the most recently created screen; onDestroy clears it only if it still
	 * points to this instance, so destroying an older screen cannot clear a newer one.
	 */
	private static SocialWallActivity instance;
	private FloatingActionButton addPostFab;

	/**
	 * This function is used to show corresponding data in web view
	 */
	private void showFeed(String localAction) {
		// Each call builds a fresh web-view fragment with the feed name as its "action" argument
		// and replaces the container with it; the commit is queued, not immediate.
		SocialWebViewFragment socialWebViewFragment = new SocialWebViewFragment();
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		Bundle bundle = new Bundle();
		bundle.putString("action", localAction);
		socialWebViewFragment.setArguments(bundle);
		fragmentTransaction.replace(R.id.container, socialWebViewFragment).commit();
		currentFragment = socialWebViewFragment;
	}

	/**
	 * This function is used to initialize View Objects & set data
	 */
	private void initViews()
	{
		LinearLayout fbWebViewLayout = (LinearLayout) findViewById(R.id.social_wall_ll_fb);
		LinearLayout twitterWebViewLayout = (LinearLayout) findViewById(R.id.social_wall_ll_twitter);
		LinearLayout instagramWebViewLayout = (LinearLayout) findViewById(R.id.social_wall_ll_instagram);
		fanWallLayout = (LinearLayout) findViewById(R.id.social_wall_ll_fanWall);
		fbRadio = (RadioButton) findViewById(R.id.social_wall_rb_fb);
		twitterRadio = (RadioButton) findViewById(R.id.social_wall_rb_twitter);
		instagramRadio = (RadioButton) findViewById(R.id.social_wall_rb_instagram);
		fanWallRadio = (RadioButton) findViewById(R.id.social_wall_rb_fanWall);

		if (fbWebViewLayout != null)
		{
			fbWebViewLayout.setOnClickListener(this);
		}
		if (twitterWebViewLayout != null)
		{
			twitterWebViewLayout.setOnClickListener(this);
		}
		if (instagramWebViewLayout != null)
		{
			instagramWebViewLayout.setOnClickListener(this);
		}

		fanWallLayout.setOnClickListener(this);
		fbRadio.setOnClickListener(this);
		twitterRadio.setOnClickListener(this);
		instagramRadio.setOnClickListener(this);
		fanWallRadio.setOnClickListener(this);

		// The button starts hidden and opens AddPostActivity; only showFanWall can make it
		// visible.
		addPostFab = (FloatingActionButton) findViewById(R.id.activity_social_wall_fab);
		if (addPostFab != null)
		{
			addPostFab.setVisibility(View.GONE);
		}
		addPostFab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				Intent addPostIntent = new Intent(SocialWallActivity.this, AddPostActivity.class);
				startActivity(addPostIntent);
			}
		});
		// Selecting the fan wall tab must come last, after addPostFab is found, because
		// showFanWall sets that button's visibility.
		fanWallLayout.performClick();
	}

	/**
	 * This function is used to reset values of radio buttons
	 */
	private void clearRadioChecks() {
		fbRadio.setChecked(false);
		twitterRadio.setChecked(false);
		instagramRadio.setChecked(false);
		fanWallRadio.setChecked(false);
	}

	/**
	 * This method will show the FanWall fragment
	 */
	private void showFanWall() {
		if (fanWallFragment == null)
		{
			fanWallFragment = new SocialWallFragment();
		}
		getSupportFragmentManager().beginTransaction().replace(R.id.container, fanWallFragment).commit();
		currentFragment = fanWallFragment;

		// The add button shows only when the admin preference is "1"; a missing preference
		// defaults to "0" and keeps it hidden.
		if (SKApp.preferences.getString(getString(R.string.pref_is_being_in_touch_admin), "0").equalsIgnoreCase("1"))
		{
			addPostFab.setVisibility(View.VISIBLE);
		}
		else
		{
			addPostFab.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The locale is switched before setContentView, so the layout and the strings read
		// afterwards use the English resources.
		setAppLocale(this, "en");
		setContentView(R.layout.activity_social_wall);
		instance = this;
		setToolbarTitle((Toolbar) findViewById(R.id.my_toolbar), getString(R.string.socialWall_title));
		Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
		ImageView backBtn = (ImageView) toolbar.findViewById(R.id.action_bar_iv_left);
		backBtn.setOnClickListener(this);
		initViews();
	}

	/**
	 * Sets the JVM default locale and pushes a fresh configuration carrying that locale into the
	 * base context's resources.
	 */
	public void setAppLocale(Activity activity,String languageToLoad){
		Locale locale = new Locale(languageToLoad);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		activity.getBaseContext().getResources().updateConfiguration(config,
				activity.getBaseContext().getResources().getDisplayMetrics());
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// A new intent to a running instance always brings it back to the fan wall tab.
		fanWallLayout.performClick();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		app.trackScreen(getString(R.string.screenSocialWall));
	}

	@Override
	protected void onDestroy()
	{
		// The static reference must not keep a destroyed screen in memory.
		if (instance == this)
		{
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		// Each feed row and its radio button share one branch. Feed tabs hide the add button,
		// since only the fan wall can show it.
		if (v.getId() == R.id.social_wall_ll_fb || v.getId() == R.id.social_wall_rb_fb)
		{
			addPostFab.setVisibility(View.GONE);
			clearRadioChecks();
			fbRadio.setChecked(true);
			showFeed("facebook");
			app.trackEvent(getString(R.string.categoryGA), getString(R.string.eventFacebookPage), getString(R.string.labelFacebookPage));
		}
		else if (v.getId() == R.id.social_wall_ll_twitter || v.getId() == R.id.social_wall_rb_twitter)
		{
			addPostFab.setVisibility(View.GONE);
			clearRadioChecks();
			twitterRadio.setChecked(true);
			showFeed("twitter");
			app.trackEvent(getString(R.string.categoryGA), getString(R.string.eventTwitterPage), getString(R.string.labelTwitterPage));
		}
		else if (v.getId() == R.id.social_wall_ll_instagram || v.getId() == R.id.social_wall_rb_instagram)
		{
			addPostFab.setVisibility(View.GONE);
			clearRadioChecks();
			instagramRadio.setChecked(true);
			showFeed("instagram");
			app.trackEvent(getString(R.string.categoryGA), getString(R.string.eventInstagramPage), getString(R.string.labelInstagramPage));
		}
		else if (v.getId() == R.id.social_wall_ll_fanWall || v.getId() == R.id.social_wall_rb_fanWall)
		{

			clearRadioChecks();
			fanWallRadio.setChecked(true);
			showFanWall();
		}
		else if (v.getId() == R.id.action_bar_iv_left)
		{
			onBackPressed();
		}
	}
}
