/*
 * Turns each incoming Firebase data message into either an in-app broadcast or a system
 * notification. onMessageReceived passes the message's data map to showNotification, which picks a
 * target by the "type" key. For "post" or "job" it first checks BaseActivity.current, and if the
 * matching screen is already in front it only sends a broadcast and returns. Otherwise it builds
 * an intent for the matching activity, or an empty one for other types, and posts a notification
 * whose text is the "message" value unless the stored admin preference reads "1".
 */
package com.lanvilix.beingintouch.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanvilix.beingintouch.BaseActivity;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.jobs.JobListActivity;
import com.lanvilix.beingintouch.socialWall.SocialWallActivity;
import com.lanvilix.beingintouch.socialWall.SocialWallFragment;
import com.lanvilix.beingintouch.utils.PrefsUtils;

import java.util.Map;

public class FCMMessageHandler extends FirebaseMessagingService {

    /**
     * A missing "type" falls through to the last branch, and a missing "message" gives the
     * notification null text.
     */
    private void showNotification(Map<String, String> data) {

        // Job and other types use this ID, while posts switch to a different one below, so a new
        // post replaces only an earlier post notification and a new job only an earlier job or
        // other one.
        int id = 435346;
        Context context = getBaseContext();

        Intent intent;

        String type = data.get("type");
        if (type != null && type.equalsIgnoreCase("post")) {
            // The notification is skipped only when the social wall screen is in front and showing
            // its wall fragment; then a broadcast with this action is sent instead and nothing is
            // posted.
            if (BaseActivity.current != null && BaseActivity.current instanceof SocialWallActivity) {

                SocialWallActivity currentActivity = ((SocialWallActivity) BaseActivity.current);
                if (currentActivity.currentFragment != null && currentActivity.currentFragment instanceof SocialWallFragment) {

                    Intent broadCast = new Intent("com.skapp.skandroidapp.action.ACTION_NEW_POST");
                    sendBroadcast(broadCast);
                    return;
                }
            }

            id = 435345;
            intent = new Intent(context, SocialWallActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity forward
            // instead of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra(getString(R.string.comeFrom), getString(R.string.gcm_notification_text));
        } else if (type != null && type.equalsIgnoreCase("job")) {
            // For jobs, any JobListActivity in front suppresses the notification, with no fragment
            // check.
            if (BaseActivity.current != null && BaseActivity.current instanceof JobListActivity) {
                Intent broadCast = new Intent("com.skapp.skandroidapp.action.ACTION_NEW_JOB");
                sendBroadcast(broadCast);
                return;
            }

            intent = new Intent(context, JobListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }

        String message = data.get("message");

        // Defaults to "0" when the preference was never saved, so a missing value counts as not
        // admin.
        String isBeingInTouchAdmin = PrefsUtils.readString(getString(R.string.pref_is_being_in_touch_admin), "0");

        if (!isBeingInTouchAdmin.equalsIgnoreCase("1")) {
            // Tapping the notification launches the intent chosen above.
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);

            NotificationCompat.Builder b = new NotificationCompat.Builder(getApplicationContext());
            b.setSmallIcon(R.drawable.icon)
                    .setContentTitle(context.getResources().getString(R.string.app_name))
                    .setContentText(message)
                    .setColor(android.support.v4.content.ContextCompat.getColor(context, R.color.colorNotification))
                    .setContentIntent(pIntent)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setDefaults(37);

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify(id, b.build());
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Any exception from reading the data or posting the notification is caught here, so a bad
        // payload only prints a stack trace.
        try {
            showNotification(message.getData());
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }
}
