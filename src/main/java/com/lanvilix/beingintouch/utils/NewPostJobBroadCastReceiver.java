/*
 * Reacts to two app broadcasts by updating whichever screen is currently shown, found through
 * BaseActivity.current. A new-post action shows the new-post notice when the social wall
 * activity's current fragment is the wall fragment. A new-job action shows the new-job card on the
 * job list. Other screens and other actions are ignored.
 */
package com.lanvilix.beingintouch.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvilix.beingintouch.BaseActivity;
import com.lanvilix.beingintouch.jobs.JobListActivity;
import com.lanvilix.beingintouch.socialWall.SocialWallActivity;
import com.lanvilix.beingintouch.socialWall.SocialWallFragment;

public class NewPostJobBroadCastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// A null action throws on equals and is caught, so it is ignored like any unknown action.
		try {
			String action = intent.getAction();
			if (action.equals("com.skapp.skandroidapp.action.ACTION_NEW_POST")) {
				if (BaseActivity.current != null
						&& BaseActivity.current instanceof SocialWallActivity) {
					SocialWallActivity socialWallActivity = (SocialWallActivity) BaseActivity.current;
					if (socialWallActivity.currentFragment != null
							&& socialWallActivity.currentFragment instanceof SocialWallFragment) {
						SocialWallFragment socialWallFragment = (SocialWallFragment) socialWallActivity.currentFragment;
						socialWallFragment.showNewPostNotification(true);
					}
				}
			} else if (action.equals("com.skapp.skandroidapp.action.ACTION_NEW_JOB")) {
				if (BaseActivity.current != null
						&& BaseActivity.current instanceof JobListActivity) {
					((JobListActivity) BaseActivity.current)
							.setNewJobCardVisible(true);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
