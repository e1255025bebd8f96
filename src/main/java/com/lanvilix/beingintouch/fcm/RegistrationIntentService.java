/*
 * Fetches a device token on the background worker thread of an IntentService and saves it in
 * preferences under the pref_token key. onHandleIntent asks InstanceID for a token scoped to the
 * sender ID resource, saves and logs it; on any exception the stack trace is printed and nothing
 * is saved.
 */
package com.lanvilix.beingintouch.fcm;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.utils.Logger;
import com.lanvilix.beingintouch.utils.PrefsUtils;

public class RegistrationIntentService extends IntentService {


    public RegistrationIntentService() {
        super("RegIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        InstanceID instanceID;
        try {
            instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getResources().getString(R.string.gcm_defaultSenderId),
                    "GCM");

            PrefsUtils.saveString(getString(R.string.pref_token), token);
            Logger.logError("device_token", "" + token);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
