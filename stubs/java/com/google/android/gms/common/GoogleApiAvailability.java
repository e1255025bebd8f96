// Stand-in for Google Play services base (play-services-base, a host program that can't be had here): a plain error dialog.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * Only tells the error code; there is no services app to install or update here.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        // Gives a dialog for any code, SUCCESS included, while the real call returns null for
        // codes the user can't resolve.
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services is not available (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
