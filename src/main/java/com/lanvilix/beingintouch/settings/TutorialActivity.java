/*
 * Pages through tutorial screens built from three parallel resource arrays for titles,
 * descriptions and images. A row of dot indicators follows the current page, and one button
 * changes its label depending on whether this is a first run. onCreate enters full screen and
 * calls initViews, which reads the first-run flag, fills the pager and builds the dots. Only then
 * is the page listener added, because it updates views that initViews looks up. On a first run the
 * button records that the tutorial was seen and opens login; otherwise it only closes the screen.
 */
package com.lanvilix.beingintouch.settings;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvilix.beingintouch.BaseActivity;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.authentication.LoginActivity;
import com.lanvilix.beingintouch.utils.PrefsUtils;

public class TutorialActivity extends BaseActivity {

	private ViewPager viewPager;
	private LinearLayout indicatorLayout;
	private TextView skipText;
	/**
	 * Read from prefFirstTime, which defaults to true. It decides the button label and whether
	 * leaving opens login.
	 */
	private boolean firstTime = false;
	private String [] screenNames;
	private String [] screenDescriptions;
	
	/**
	 * Update the indicator views
	 * 
	 * @param selectedPos - current selected position of viewpager
	 */
	private void updateIndicators(int selectedPos) {
		// The loop fills the dot whose index equals selectedPos and clears the rest, so a position
		// equal to the child count fills none.
		if (indicatorLayout.getChildCount() >= selectedPos) {
			for (int pos = 0; pos < indicatorLayout.getChildCount(); pos++) {
				ImageView iView = (ImageView) indicatorLayout.getChildAt(pos);
				if (pos == selectedPos)
					iView.setImageResource(R.drawable.circle_indicator_fill);
				else
					iView.setImageResource(R.drawable.circle_indicator_normal);
			}
		}

		if (firstTime) {
			// With 4 screens, positions 0 to 2 show Skip and position 3 shows Get Started.
			if (selectedPos == screenNames.length - 1)
				skipText.setText(getString(R.string.btnGetStarted));
			else
				skipText.setText(getString(R.string.btnSkip));
		} else {
			skipText.setText(getString(R.string.btnClose));
		}
	}
	

	/**
	 * Create the layout indicator views
	 * 
	 * @param size - number of indicators to create
	 */
	private void createIndicators(int size) {
		// Removing the old dots first stops repeated calls from adding a second row.
		indicatorLayout.removeAllViews();
		for (int pos = 0; pos < size; pos++) {
			ImageView iView = new ImageView(TutorialActivity.this);
			iView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			int paddingLeft = getResources().getDimensionPixelSize(R.dimen.margin10dp);
			int paddingTop = 0;
			int paddingRight = paddingLeft;
			int paddingBottom = 0;
			// Equal left and right margins of margin10dp space the dots apart. Their images are
			// set later by updateIndicators.
			params.setMargins(paddingLeft, paddingTop, paddingRight, paddingBottom);

			iView.setLayoutParams(params);

			// add to the group
			indicatorLayout.addView(iView);
		}
	}

	/**
	 * Initialize the views
	 */
	private void initViews() {
		// A missing preference counts as a first run.
		firstTime = PrefsUtils.readBoolean(getString(R.string.prefFirstTime), true);
		
		indicatorLayout = (LinearLayout) findViewById(R.id.linIndicator);
		skipText = (TextView) findViewById(R.id.txtSkip);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		
		if (firstTime)
			skipText.setText(getString(R.string.btnSkip));
		else
			skipText.setText(getString(R.string.btnClose));
		
		
		screenNames = getResources().getStringArray(R.array.tutorialScreenNames);
		screenDescriptions = getResources().getStringArray(R.array.tutorialScreenDesc);
		// Descriptions and images are read by the same index, so both arrays need at least as many
		// entries as screenNames, which sets the page count.
		TypedArray screenImages = getResources().obtainTypedArray(R.array.tutorialScreenImages);
		
		PageAdapter adapter = new PageAdapter(TutorialActivity.this, screenNames, screenDescriptions, screenImages);
		viewPager.setAdapter(adapter);
		
		// create the indicators and update them
		createIndicators(screenNames.length);
		// The page listener is added later in onCreate, so page 0's dots and label are set here.
		updateIndicators(0);
	}

	/**
	 * Set the view pager listener
	 */
	private void setPageListener() {
		// Only onPageSelected(position) does work, refreshing the indicators for that page; the other callbacks
		// are empty.
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				updateIndicators(position);
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Inflates one view per page and returns the view itself as the page key. That is why isViewFromObject(View,
	 * Object) compares by identity and the removal casts the key back to View.
	 */
	public class PageAdapter extends PagerAdapter {

		String names[], descriptions[];
		TypedArray images;
		Context context;
		LayoutInflater inflater;

		public PageAdapter(Context context, String[] names, String[] descriptions, TypedArray images) {
			this.context = context;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.names = names;
            this.descriptions = descriptions;
            this.images = images;
		}
		@Override
		public int getCount() {
			return names.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public int getItemPosition(Object object) {
			// The default returns POSITION_UNCHANGED, so existing pages are kept when
			// notifyDataSetChanged is called.
			return super.getItemPosition(object);
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			
			View itemView = inflater.inflate(R.layout.view_flipper, container, false);
			
			ImageView imageView = (ImageView) itemView.findViewById(R.id.intro_iv);
			TextView txtScreenName = (TextView) itemView.findViewById(R.id.txtScreenName);
			TextView txtDesc = (TextView) itemView.findViewById(R.id.txtDesc);
			
			txtScreenName.setTypeface(app.fontSemibold);
			txtDesc.setTypeface(app.fontRegular);
			
			txtScreenName.setText(names[position]);
			txtDesc.setText(descriptions[position]);

			// getResourceId returns -1 when the entry at this index is not a resource.
			imageView.setImageResource(images.getResourceId(position, -1));
			
			// The page must be added to the container here, because the pager does not add it.
			container.addView(itemView);
			
			return itemView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			 container.removeView((View) object);
		}
	}
	
	/**
	 * Makes the activity in full screen mode
	 */
	private void setFullScreen(){
		
		// These flags hide the navigation bar and the status bar. The branch below then replaces
		// the decor-view flags set on the first line.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	 // below API level 19
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
    	    View v = this.getWindow().getDecorView();
    	    v.setSystemUiVisibility(View.GONE);
    	// for API level 19 and above
    	} else {
    	    //for Android KitKat or above devices
    	    View decorView = getWindow().getDecorView();
    	    // Hide the navigation bar in sticky immersive mode.
    	    int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    	    // With IMMERSIVE_STICKY, a swipe shows the bars briefly and then hides them again
    	    // without clearing the flags.
    	    decorView.setSystemUiVisibility(uiOptions);
    	}
	
	}
	
	public void clickEvent(View view) {
		switch (view.getId()) {
		case R.id.txtSkip:
			app.trackEvent(getString(R.string.categoryGA), getString(R.string.eventTutorialSkip), getString(R.string.labelTutorialSkip));
			if (firstTime){
				// Saving false here makes later visits show Close instead of Skip.
				PrefsUtils.saveBoolean(getString(R.string.prefFirstTime), false);					
	            
	            // go to the login screen
	            Intent intent = new Intent(TutorialActivity.this, LoginActivity.class);
	            intent.putExtra("showLoginView", true);
	            startActivity(intent);
			}
			// finish runs in both cases, so on a first run the tutorial closes after login has
			// been started.
			finish();
			break;		
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial_activity);
		
		setFullScreen();
		initViews();
		setPageListener();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		app.trackScreen(getString(R.string.screenTutorial));
	}
}
