/*
 * Relays a single broadcast to NotificationService. When the secure folder package-added action
 * arrives, the receiver starts the service with that same action, and any other action is only
 * logged.
 */
package com.samsung.knox.bnr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.knox.bnr.auth.common.LOG;
import com.samsung.knox.bnr.ui.NotificationService;

public class PackageAddedReceiver extends BroadcastReceiver {

    private static final String TAG = PackageAddedReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        LOG.f(TAG, "onReceive: " + action);

        if (action.equals("com.samsung.knox.securefolder.BNR_PACKAGE_ADDED")) {
            Intent notifyIntent = new Intent(context, NotificationService.class);
            // Copies the action onto the service intent, so the service receives the event type
            // along with the start request.
            notifyIntent.setAction("com.samsung.knox.securefolder.BNR_PACKAGE_ADDED");
            context.startService(notifyIntent);
        }
    }
}
