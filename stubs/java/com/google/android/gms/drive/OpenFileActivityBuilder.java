// Stand-in for Google Play services Drive (play-services-drive, a sign-in service that is not rebuilt): the file picker, which picks the file a run names or cancels.
package com.google.android.gms.drive;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

public class OpenFileActivityBuilder {

    public static final String EXTRA_RESPONSE_DRIVE_ID = "response_drive_id";

    OpenFileActivityBuilder() {
    }

    /**
     * Starts PickerActivity, which stands in for the services app's picker screen.
     */
    public IntentSender build(GoogleApiClient client) {
        Context context = client.getContext();
        // Always launches this stub's own activity, where the real builder hands back the Play
        // services file picker.
        return PendingIntent.getActivity(context, 0, new Intent(context, PickerActivity.class),
                Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0).getIntentSender();
    }

    /**
     * Answers RESULT_OK with the Drive resource id that the system property gms.drive.pick names,
     * or RESULT_CANCELED when it is not set.
     */
    public static class PickerActivity extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            String resourceId = System.getProperty("gms.drive.pick");
            if (resourceId == null) {
                setResult(RESULT_CANCELED);
            } else {
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESPONSE_DRIVE_ID, new DriveId(resourceId)));
            }
            finish();
        }
    }
}
