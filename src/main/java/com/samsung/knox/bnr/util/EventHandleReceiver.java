/*
 * Reacts to a locale-change broadcast by cancelling and re-posting each notification this app
 * still has active, keeping each one's id and Notification object. Any other broadcast is only
 * logged.
 */
package com.samsung.knox.bnr.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.util.Log;

public class EventHandleReceiver extends BroadcastReceiver {

    private static final String TAG = "EventHandleReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        NotificationManager notificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
            // getActiveNotifications returns only the notifications posted by this app, so other
            // apps' notifications are left untouched.
            StatusBarNotification[] arr = notificationMgr.getActiveNotifications();
            final int arrLength = arr.length;
            if (arrLength > 0) {
                for (int i = 0; i < arrLength; i++) {
                    Notification notification = arr[i].getNotification();
                    int notId = arr[i].getId();

                    Log.e(TAG, "Notification Id : " + notId);
                    // Cancelling first and then notifying with the same id puts the notification
                    // back as a new post.
                    notificationMgr.cancel(notId);
                    notificationMgr.notify(notId, notification);
                }
            } else {
                Log.e(TAG, "No Active Notification");
            }

        } else {
            Log.e("Default ", "Notification not found");
        }
    }

}
