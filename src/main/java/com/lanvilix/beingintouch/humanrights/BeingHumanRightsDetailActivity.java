/*
 * Shows one right's title and HTML body, taken from the intent extras "title" and "text". When a
 * "strSearch" extra is present, every occurrence of it is highlighted in yellow in both the body
 * and the title. Matching runs on lower-cased copies of the displayed text, while the term itself
 * is not lower-cased, so a term containing capital letters finds no matches.
 */
package com.lanvilix.beingintouch.humanrights;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.lanvilix.beingintouch.BaseActivity;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.SKApp;

import org.sufficientlysecure.htmltextview.HtmlTextView;
import org.sufficientlysecure.htmltextview.HtmlHttpImageGetter;

public class BeingHumanRightsDetailActivity extends BaseActivity implements
		View.OnClickListener {
	public SKApp skApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rightsdetail);
		skApp = ((SKApp) getApplicationContext());
		// The activity must be started with an extras bundle; the title and text are read without
		// checks.
		String mTitle = getIntent().getExtras().getString("title");
		String mText = getIntent().getExtras().getString("text");
		setToolbarTitle((Toolbar) findViewById(R.id.my_toolbar), mTitle);
		Toolbar mToolbar = (Toolbar) findViewById(R.id.my_toolbar);
		if (mToolbar != null) {
			mToolbar.findViewById(R.id.action_bar_iv_left)
					.setOnClickListener(this);
		}
		HtmlTextView htmlTextView = (HtmlTextView) findViewById(R.id.htmltextview);
		TextView mTitleTextView = (TextView) findViewById(R.id.titletextview);

		htmlTextView.setTypeface(skApp.fontRegular);
		mTitleTextView.setTypeface(skApp.fontRegular);
		mTitleTextView.setText(mTitle);
		htmlTextView.setHtml(mText, new HtmlHttpImageGetter(htmlTextView));

		// Highlight every occurrence of the search term in the text and title
		if (getIntent().getExtras().getString("strSearch") != null) {
			String searchText = getIntent().getExtras().getString("strSearch");
			int titleMatch = 0;
			int descriptionMatch = 0;
			// The spans are built from the text after setHtml has rendered it, so match offsets
			// refer to the displayed characters, not the HTML source.
			Spannable wordToSpan = new SpannableString(htmlTextView.getText());
			Spannable wordToBGSPan = new SpannableString(
					mTitleTextView.getText());

			String htmlString = htmlTextView.getText().toString().toLowerCase();
			String titleString = mTitleTextView.getText().toString()
					.toLowerCase();

			descriptionMatch = htmlString.indexOf(searchText, 0);
			titleMatch = titleString.indexOf(searchText, 0);

			for (int descriptionFrom = 0; descriptionFrom < htmlString.length()
					&& descriptionMatch != -1; descriptionFrom = descriptionMatch + 1) {
				descriptionMatch = htmlString.indexOf(searchText, descriptionFrom);

				if (descriptionMatch == -1) {
					break;
				} else {
					wordToSpan.setSpan(new BackgroundColorSpan(Color.YELLOW),
							descriptionMatch, descriptionMatch + searchText.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					// setText is repeated after every match; the last call displays all the spans
					// added so far.
					htmlTextView.setText(wordToSpan,
							TextView.BufferType.SPANNABLE);

				}

			}

			// Works the same way as the body loop, but on the title's own lower-cased copy and
			// spannable.
			for (int titleFrom = 0; titleFrom < titleString.length() && titleMatch != -1; titleFrom = titleMatch + 1) {
				titleMatch = titleString.indexOf(searchText, titleFrom);
				if (titleMatch == -1)
					break;
				else {
					wordToBGSPan.setSpan(new BackgroundColorSpan(Color.YELLOW),
							titleMatch, titleMatch + searchText.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					mTitleTextView.setText(wordToBGSPan,
							TextView.BufferType.SPANNABLE);
				}

			}
		}

	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.action_bar_iv_left)
			onBackPressed();
	}

}
