/*
 * Plays a video url in a VideoView, either at once in the "AddPost" flow or after the play icon is
 * tapped over a thumbnail that Picasso loads. playVideo attaches prepare, error and completion
 * listeners. Outside the AddPost flow, the error and completion listeners bring the thumbnail back
 * through showThumbnail. The share icon sends the url as text through a chooser. Back, the toolbar
 * icon and the use action route to AddPostActivity or close the screen, depending on comeFrom and
 * callingActivity.
 */
package com.lanvilix.beingintouch.socialWall;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.squareup.picasso.Picasso;
import com.lanvilix.beingintouch.BaseActivity;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.addpost.AddPostActivity;
import com.lanvilix.beingintouch.customgallery.CustomGalleryActivity;
import com.lanvilix.beingintouch.utils.AppConstants;
import com.lanvilix.beingintouch.utils.AppUtils;

/**
 * Activity to display the Fan Wall video
 */
public class SocialPostVideoActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * In the AddPost flow this is set from the static selected path, otherwise from the intent
	 * extras; playVideo and shareVideo both read it.
	 */
	private String videoUrl = "";
	private String thumbUrl = "";
	private ImageView thumbView, shareButton;
	private RelativeLayout thumbLayout;
	private ProgressBar progressBar;
	private VideoView videoView;
	/**
	 * comeFrom picks the playback flow and the back behaviour; callingActivity decides whether the
	 * use action is shown and whether back simply closes.
	 */
	private String comeFrom, callingActivity;

	/**
	 * Sends the url as plain text through a chooser, with the app name as subject. A null or blank
	 * url does nothing and records no event.
	 */
	private void shareVideo(String videoUrl)
	{
		if (videoUrl != null && videoUrl.trim().length() > 0)
		{
			app.trackEvent(getString(R.string.categoryGA), getString(R.string.eventVideoShare), getString(R.string.labelVideoShare));
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, videoUrl);
			startActivity(Intent.createChooser(sharingIntent, "Share via"));
		}
	}

	/**
	 * Switches between the thumbnail view and the video view. The share icon shows only with the
	 * thumbnail, and not when comeFrom matches either social wall screen name. Picasso shows the
	 * placeholder until the thumbnail loads.
	 */
	private void showThumbnail(boolean show)
	{
		if (show)
		{
			thumbLayout.setVisibility(View.VISIBLE);
			if (comeFrom != null && (comeFrom.equals(getString(R.string.screenSocialwall)) || comeFrom.equals(getString(R.string.screenSocialWallVideo))))
			{
				shareButton.setVisibility(View.GONE);
			}
			else
			{
				shareButton.setVisibility(View.VISIBLE);
			}
			videoView.setVisibility(View.GONE);
			Picasso.with(this).load(thumbUrl).placeholder(R.drawable.default_loading_image_large).into(thumbView);
		}
		else
		{
			shareButton.setVisibility(View.GONE);
			thumbLayout.setVisibility(View.GONE);
			videoView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * This function is used to play video
	 */
	private void playVideo()
	{
		// With a null or empty url, only a long toast is shown. Otherwise the progress bar stays
		// up until the player is prepared. On error or at the end the thumbnail replaces the
		// video, except in the AddPost flow, where the video view stays.
		if (videoUrl != null && videoUrl.length() > 0)
		{
			videoView.setMediaController(new MediaController(SocialPostVideoActivity.this));
			videoView.setVideoURI(Uri.parse(videoUrl));
			videoView.requestFocus();
			progressBar.setVisibility(View.VISIBLE);
			showThumbnail(false);
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mediaPlayer) {

					progressBar.setVisibility(View.GONE);
					videoView.start();
				}
			});

			videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra)
				{
					progressBar.setVisibility(View.GONE);
					if(comeFrom==null || !comeFrom.equalsIgnoreCase("AddPost"))
					{
						showThumbnail(true);
					}

					return false;
				}
			});
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					if(comeFrom==null || !comeFrom.equalsIgnoreCase("AddPost"))
					{
						showThumbnail(true);
					}
				}
			});
			videoView.start();
		}
		else
		{
			Toast.makeText(getApplicationContext(), getString(R.string.videoUrlNotFound), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_social_post_video);
		ImageView actionBarLeftIcon = (ImageView) findViewById(R.id.action_bar_iv_left);
		shareButton = (ImageView) findViewById(R.id.imgShare);
		thumbView = (ImageView) findViewById(R.id.imgThumb);
		ImageView playButton = (ImageView) findViewById(R.id.imgPlay);
		thumbLayout = (RelativeLayout) findViewById(R.id.relThumbView);
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		videoView = (VideoView) findViewById(R.id.videoView);
		final TextView useTextView = (TextView)findViewById(R.id.action_bar_use_textView);

		Bundle extras = getIntent().getExtras();
		if(extras!=null)
		{
			// Both keys are resource strings; callingActivity stays null if its extra is absent.
			comeFrom = extras.getString(getString(R.string.comeFrom));
			if (extras.getString(getString(R.string.calling_activity))!=null){callingActivity = extras.getString(getString(R.string.calling_activity));}
		}

		if (useTextView!=null)
		{
			if(callingActivity!=null && callingActivity.equalsIgnoreCase("AddPost")) {useTextView.setVisibility(View.VISIBLE);}else {useTextView.setVisibility(View.GONE);}
			// The use action reopens AddPostActivity with action "video". When the caller is
			// AddPost it also finishes the gallery screen through its static instance. It then
			// closes this screen without a transition.
			useTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent in=new Intent(SocialPostVideoActivity.this,AddPostActivity.class);
					in.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					in.putExtra("action", "video");
					startActivity(in);
					if(callingActivity!=null && callingActivity.equalsIgnoreCase("AddPost")){CustomGalleryActivity.instance.finish();}
					SocialPostVideoActivity.this.finish();
					overridePendingTransition(0,0);

				}
			});

		}

		if (actionBarLeftIcon != null)
		{
			actionBarLeftIcon.setOnClickListener(this);
		}
		shareButton.setOnClickListener(this);
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		// In the "AddPost" flow the url comes from AppConstants.selectedVideoPath and plays at once.
		// Otherwise both urls come from the extras, and only the thumbnail shows until play is
		// tapped.
		if(comeFrom!=null && comeFrom.equalsIgnoreCase("AddPost")) {
			videoUrl =AppConstants.selectedVideoPath;
			Log.e("videoUrl:","" + videoUrl);
			playVideo();
		}
		else
		{
			// Outside the AddPost flow the extras must be present, since they are read again here
			// without the null check above.
			videoUrl = getIntent().getExtras().getString(getString(R.string.intent_extra_video));
			thumbUrl = getIntent().getExtras().getString(getString(R.string.intent_extra_video_thumb));
			showThumbnail(true);
		}
	}

	@Override
	public void onBackPressed()
	{
		// In the "AddPost" flow with an "AddPost" caller, selectedVideoPath is cleared and the
		// activity just closes. With any other caller, AddPostActivity is reopened with action
		// "video". overridePendingTransition(0,0) after finish suppresses the exit animation.
		if (comeFrom != null && comeFrom.equalsIgnoreCase("AddPost")) {

			if(callingActivity!=null && callingActivity.equalsIgnoreCase("AddPost"))
			{
				AppConstants.selectedVideoPath="";
				finish();
				overridePendingTransition(0,0);
			}
			else
			{
				Intent in = new Intent(this, AddPostActivity.class);
				in.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				in.putExtra("action", "video");
				startActivity(in);
				SocialPostVideoActivity.this.finish();
				overridePendingTransition(0, 0);
			}

		} else {
			finish();
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			// The toolbar back icon goes through onBackPressed, so it follows the same AddPost
			// routing.
			case R.id.action_bar_iv_left:
				onBackPressed();
				break;
			case R.id.imgShare:
				// Sharing and playing both need a network connection at tap time; without one, a
				// short toast is shown instead.
				if (AppUtils.isNetworkAvailable(getApplicationContext()))
				{
					shareVideo(videoUrl);
				}
				else
				{
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_internet_not_available), Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.imgPlay:
				if (AppUtils.isNetworkAvailable(getApplicationContext()))
				{
					playVideo();
				}
				else
				{
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_internet_not_available), Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}
}
