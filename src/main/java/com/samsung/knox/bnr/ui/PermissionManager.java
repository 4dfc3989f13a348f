/*
 * Builds and posts one status-bar notification listing runtime permissions the app lacks, with a
 * button that opens the app's system settings page. Callers get the lazily created shared instance
 * from getInstance and pass the missing permission names plus a flag that picks backup or account
 * wording. The notification method fills a custom RemoteViews layout, attaches a settings
 * PendingIntent and posts under the fixed id 0, so each call replaces the previous notification.
 * No state is shared between calls except the singleton itself.
 */
package com.samsung.knox.bnr.ui;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.samsung.knox.bnr.R;
import com.samsung.knox.bnr.auth.common.LOG;

public class PermissionManager {

    private static final String TAG = PermissionManager.class.getSimpleName();

    /**
     * Package-private and not volatile; only getInstance assigns it, under the class lock.
     */
    static PermissionManager instance;

    /**
     * Returns false only for a null array and posts nothing then; any other array, even an empty
     * one, posts a notification and returns true.
     */
    public boolean show_permission_notification(Context context,
            NotificationManager notiManager, String[] permissionList, boolean backup) {
        LOG.i(TAG, "show_permission_notification.");
        if (permissionList == null) {
            LOG.i(TAG, "permissionList Null");
            return false;
        }
        LOG.i(TAG, "permission Size : " + permissionList.length);

        String packageName = context.getPackageName();
        RemoteViews customNotificationView = new RemoteViews(packageName,
                R.layout.layout_permission_notification);
        // Both branches feed the same format strings and differ only in the argument, the
        // account-info string or the backup dialog title; the button label is the same in each.
        if (!backup) {
            customNotificationView.setTextViewText(R.id.permission_noti_title,
                    String.format(context
                            .getString(R.string.permission_revoked_notification_title), context
                            .getString(R.string.permission_account_info)));

            customNotificationView.setTextViewText(R.id.permission_noti_description,
                    String.format(context
                            .getString(R.string.permission_notification_msg), context
                            .getString(R.string.permission_account_info)));
            customNotificationView.setTextViewText(R.id.btn_permission_settings,
                    context.getString(R.string.settings));
        } else {
            customNotificationView.setTextViewText(R.id.permission_noti_title,
                    String.format(context
                            .getString(R.string.permission_revoked_notification_title), context
                            .getString(R.string.backup_dialog_title)));

            customNotificationView.setTextViewText(R.id.permission_noti_description,
                    String.format(context
                            .getString(R.string.permission_notification_msg), context
                            .getString(R.string.backup_dialog_title)));
            customNotificationView.setTextViewText(R.id.btn_permission_settings,
                    context.getString(R.string.settings));
        }

        // Stays null until the first recognized permission, so the first label has no leading
        // comma; names not handled by the switch are skipped because it has no default. For
        // example {READ_CONTACTS, CAMERA, GET_ACCOUNTS} gives the contact label, a comma, then the
        // get-account label, and CAMERA adds nothing; a repeated name is appended twice.
        StringBuilder permissions = null;
        for (int i = 0; i < permissionList.length; i++) {
            // A string switch throws NullPointerException if an element of the array is null.
            switch (permissionList[i]) {
                case Manifest.permission.READ_CONTACTS:
                    if (permissions == null) {
                        permissions = new StringBuilder(context
                                        .getString(R.string.permission_contact));
                    } else {
                        permissions.append(",").append(context
                                .getString(R.string.permission_contact));
                    }
                    break;
                case Manifest.permission.READ_PHONE_STATE:
                    if (permissions == null) {
                        permissions = new StringBuilder(context
                                        .getString(R.string.permission_phone));
                    } else {
                        permissions.append(",").append(context
                                .getString(R.string.permission_phone));
                    }
                    break;
                case Manifest.permission.READ_EXTERNAL_STORAGE:
                    // Storage and calendar labels come from the framework's own string resources,
                    // looked up by name in the "android" package at runtime; if the name is
                    // missing, getIdentifier returns 0 and getString(0) throws
                    // Resources.NotFoundException.
                    int permgrouplab_storage = Resources.getSystem().getIdentifier(
                            "permgrouplab_storage", "string", "android");
                    if (permissions == null) {
                        permissions = new StringBuilder(context
                                        .getString(permgrouplab_storage));
                    } else {
                        permissions.append(",").append(context
                                .getString(permgrouplab_storage));
                    }
                    break;
                case Manifest.permission.READ_CALENDAR:
                    int identifier = Resources.getSystem().getIdentifier("permgrouplab_calendar",
                            "string", "android");
                    if (permissions == null) {
                        permissions = new StringBuilder(context.getString(identifier));
                    } else {
                        permissions.append(",").append(context.getString(identifier));
                    }
                    break;
                case Manifest.permission.GET_ACCOUNTS:
                    if (permissions == null) {
                        permissions = new StringBuilder(context
                                        .getString(R.string.permission_get_account));
                    } else {
                        permissions.append(",").append(context
                                .getString(R.string.permission_get_account));
                    }
                    break;
            }
        }
        // With no recognized permission the layout's default text for the list view is left as it
        // is.
        if (permissions != null) {
            customNotificationView.setTextViewText(R.id.permission_list, permissions);
        }

        // A "package:" URI with ACTION_APPLICATION_DETAILS_SETTINGS opens this app's details page
        // in system settings, where permissions can be granted.
        Uri packageUri = Uri.fromParts("package", context.getPackageName(), null);
        Intent goSettingsIntent = new Intent();
        goSettingsIntent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        goSettingsIntent.setData(packageUri);
        goSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse and update the same
        // PendingIntent rather than create a new one.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0,
                goSettingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context);
        notiBuilder.setPriority(Notification.PRIORITY_MIN);
        notiBuilder.setSmallIcon(R.drawable.myknox_indicator_ic);
        notiBuilder.setAutoCancel(true);
        notiBuilder.setContent(customNotificationView);
        // Set on the same RemoteViews object passed to setContent; it still takes effect because
        // build runs afterwards.
        customNotificationView.setOnClickPendingIntent(R.id.btn_permission_settings,
                resultPendingIntent);
        Notification noti  = notiBuilder.build();
        // Reusing the layout as the big content view makes the expanded notification show the same
        // content and button.
        noti.bigContentView = customNotificationView;
        notiManager.notify(0, noti);

        return true;
    }

    /**
     * Lazy singleton; synchronizing the method keeps concurrent first calls from creating two
     * instances.
     */
    public static synchronized PermissionManager getInstance(){
        if (instance == null) {
            instance = new PermissionManager();
        }

        return instance;
    }
}
