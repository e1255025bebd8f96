/*
 * Reacts to connectivity broadcasts by checking whether any network reports CONNECTED. On the
 * first such broadcast after a disconnected one, it starts BackGroundService if the app database
 * queue holds items, then later broadcasts the start-thread action. onReceive delegates to
 * handleConnectivity, which calls isServiceRunning and shares the networkHandled flag and app
 * field across calls on the same instance.
 */
package com.lanvilix.beingintouch.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.SKApp;

public class NetworkChangeReceiver extends BroadcastReceiver {


    /**
     * Returns true once any entry reports CONNECTED, although onReceive ignores the return value.
     */
    private boolean handleConnectivity(final Context context) {
        boolean connected = false;
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            try {
                NetworkInfo[] networkInfos = cm.getAllNetworkInfo();
                if (networkInfos != null) {
                    for (NetworkInfo info : networkInfos) {
                        if (info.getState() == NetworkInfo.State.CONNECTED) {
                            connected = true;
                            // Only act on the first transition to a connected state
                            if(!networkHandled) {
                                networkHandled = true;
                                app = (SKApp) context.getApplicationContext();
                                // When the queue is empty nothing is started, yet networkHandled
                                // stays true, so work queued later is not picked up until the
                                // network drops and reconnects.
                                if (app.getDatabase().getQueueCount() >0) {
                                    // Skips the startService call when the service already appears
                                    // among the running services.
                                    if (!isServiceRunning(BackGroundService.class, context)) {
                                        context.startService(new Intent(context, BackGroundService.class));
                                    }
                                    // After 5000 ms, sends the start-thread broadcast only if
                                    // app.uploading is still false at that moment.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(!app.uploading) {
                                                Intent receiverIntent = new Intent(context.getString(R.string.service_start_thread));
                                                context.sendBroadcast(receiverIntent);
                                            }
                                        }
                                    },5000);

                                }
                            }
                            // Stops at the first connected entry, since later entries cannot
                            // change the outcome.
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Clearing the flag re-arms the handling: connected, then disconnected, then connected
        // again runs the queue check twice.
        if(!connected)
            networkHandled = false;
        return connected;
    }

    /**
     * True from the first handled connection until a broadcast finds no connected network.
     */
    private boolean networkHandled = false;
    private SKApp app;

    private boolean isServiceRunning(Class<?> serviceClass,Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Matches on the fully qualified class name of each running service component.
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        handleConnectivity(context);
    }

}
