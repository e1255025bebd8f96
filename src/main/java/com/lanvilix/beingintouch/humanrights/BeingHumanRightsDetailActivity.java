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
		// Requires extras carrying "title" and "text".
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
		// The text is rendered first, so highlight offsets refer to the displayed text rather than
		// the HTML source.
		htmlTextView.setHtml(mText, new HtmlHttpImageGetter(htmlTextView));

		// Highlight every occurrence of the search term in the text and title
		if (getIntent().getExtras().getString("strSearch") != null) {
			String stext = getIntent().getExtras().getString("strSearch");
			int ofeTitle = 0;
			int ofeDescription = 0;
			// One spannable per view collects every span. Setting it again after each match keeps
			// the view showing all highlights so far.
			Spannable wordToSpan = new SpannableString(htmlTextView.getText());
			Spannable wordToBGSPan = new SpannableString(
					mTitleTextView.getText());

			String htmlString = htmlTextView.getText().toString().toLowerCase();
			String TitleString = mTitleTextView.getText().toString()
					.toLowerCase();

			ofeDescription = htmlString.indexOf(stext, 0);
			ofeTitle = TitleString.indexOf(stext, 0);

			// The next search starts one past the previous match, so overlapping matches are all
			// found. For example, "aa" in "aaa" is highlighted at 0 and at 1.
			for (int ofsd = 0; ofsd < htmlString.length()
					&& ofeDescription != -1; ofsd = ofeDescription + 1) {
				ofeDescription = htmlString.indexOf(stext, ofsd);

				if (ofeDescription == -1) {
					break;
				} else {
					wordToSpan.setSpan(new BackgroundColorSpan(Color.YELLOW),
							ofeDescription, ofeDescription + stext.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					htmlTextView.setText(wordToSpan,
							TextView.BufferType.SPANNABLE);

				}

			}

			for (int ofsa = 0; ofsa < TitleString.length() && ofeTitle != -1; ofsa = ofeTitle + 1) {
				ofeTitle = TitleString.indexOf(stext, ofsa);
				if (ofeTitle == -1)
					break;
				else {
					wordToBGSPan.setSpan(new BackgroundColorSpan(Color.YELLOW),
							ofeTitle, ofeTitle + stext.length(),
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
