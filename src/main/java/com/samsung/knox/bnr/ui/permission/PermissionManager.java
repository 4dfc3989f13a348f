/*
 * Turns a list of Android permission names into a status-bar notification that asks the user to
 * grant them. Three recognised permissions are mapped through the package manager to their
 * permission group labels, which are joined with commas and appended to a localized message. The
 * notification carries a Settings action that opens this app's details screen. One shared instance
 * comes from getInstance, and the class keeps no other state.
 */
package com.samsung.knox.bnr.ui.permission;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.provider.Settings;

import com.samsung.knox.bnr.KnoxBNRApplication;
import com.samsung.knox.bnr.R;
import com.samsung.knox.bnr.auth.common.LOG;

import java.util.ArrayList;

public class PermissionManager {

    private static final String TAG = PermissionManager.class.getSimpleName();
    /**
     * getInstance creates this on its first call while holding the class lock.
     */
    static PermissionManager instance;

    public static synchronized PermissionManager getInstance() {
        if (instance == null) {
            instance = new PermissionManager();
        }
        return instance;
    }

    /**
     * Returns false only when the array is null. Otherwise it posts the notification and returns
     * true, even when no label was found. The given context supplies the package manager and
     * package name, while the builder and all strings come from the application context.
     */
    public boolean show_permission_notification(Context context, NotificationManager nm, String[] permission, boolean isSettingPermission) {
        LOG.i(TAG, "show_permission_notification.");
        if (permission == null) {
            LOG.i(TAG, "permissionList Null");
            return false;
        } else {
            LOG.i(TAG, "permission Size : " + permission.length);
            PackageManager packageManager = context.getPackageManager();
            ArrayList<String> permissionList = new ArrayList<String>();
            for (int i = 0; i < permission.length; i++) {
                // Only these three names are looked up; any other name falls through the switch
                // and adds nothing. Labels are not deduplicated, so two names in the same group
                // add the same label twice.
                switch (permission[i]) {
                    case "android.permission.GET_ACCOUNTS":
                        try {
                            PermissionInfo p = packageManager.getPermissionInfo(permission[i], PackageManager.GET_META_DATA);
                            PermissionGroupInfo in = packageManager.getPermissionGroupInfo(p.group, PackageManager.GET_META_DATA);

                            String label = in.loadLabel(packageManager).toString();

                            permissionList.add(label);

                        } catch (PackageManager.NameNotFoundException e) {
                            // A permission or group the package manager does not know is logged
                            // and skipped, so the label list can be shorter than the input.
                            e.printStackTrace();
                        }
                        break;
                    case "android.permission.READ_EXTERNAL_STORAGE":
                        try {
                            PermissionInfo p = packageManager.getPermissionInfo(permission[i], PackageManager.GET_META_DATA);
                            PermissionGroupInfo in = packageManager.getPermissionGroupInfo(p.group, PackageManager.GET_META_DATA);

                            String label = in.loadLabel(packageManager).toString();

                            permissionList.add(label);

                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        break;
                    case "android.permission.READ_PHONE_STATE":
                        try {
                            PermissionInfo p = packageManager.getPermissionInfo(permission[i], PackageManager.GET_META_DATA);
                            PermissionGroupInfo in = packageManager.getPermissionGroupInfo(p.group, PackageManager.GET_META_DATA);

                            String label = in.loadLabel(packageManager).toString();

                            permissionList.add(label);

                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        break;
                }

            }
            // For labels A and B the loop builds "A,B,", and the trailing comma is then cut to
            // give "A,B". With no labels the string stays empty, and the check below leaves it
            // alone.
            String required_permissions = "";

            for (String grp : permissionList) {
                required_permissions += grp + ",";
            }
            // Drop the trailing separator
            if (!required_permissions.isEmpty()) {
                required_permissions = required_permissions.substring(0, required_permissions.length() - 1);
            }

            Uri packageUri = Uri.fromParts("package", context.getPackageName(), null);
            Intent goSettingsIntent = new Intent();
            goSettingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            goSettingsIntent.setData(packageUri);
            goSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent from an
            // earlier call and updates it instead of creating another. The same intent backs both
            // a tap on the notification and the Settings button.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, goSettingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Builds the notification and issues it.
            Notification.Builder notificationBuilder = new Notification.Builder(KnoxBNRApplication.getAppContext());

            Icon icon = Icon.createWithResource(KnoxBNRApplication.getAppContext(), R.drawable.stats_notify_bnr);
            Notification.Action action = new Notification.Action.Builder(icon, KnoxBNRApplication.getAppContext().getString(R.string.settings), resultPendingIntent).build();

            // The same message is set as content text and as big text, so the full label list can
            // be read when the notification is expanded. Auto-cancel removes the notification once
            // it is tapped.
            notificationBuilder.setPriority(Notification.PRIORITY_MIN
            ).setSmallIcon(R.drawable.stats_notify_bnr
            ).setAutoCancel(true
            ).addAction(action
            ).setSmallIcon(R.drawable.stats_notify_bnr
            ).setStyle(new Notification.BigTextStyle()
                    .bigText(KnoxBNRApplication.getAppContext().getString(R.string.function_permission, KnoxBNRApplication.getAppContext().getString(R.string.auto_backup)) + required_permissions)

            ).setContentText(KnoxBNRApplication.getAppContext().getString(R.string.function_permission, KnoxBNRApplication.getAppContext().getString(R.string.auto_backup)) + required_permissions
            ).setContentTitle(KnoxBNRApplication.getAppContext().getString(R.string.permission_dialog_title)
            ).setContentIntent(resultPendingIntent);

            // With the fixed id 1, each call replaces the notification posted by the previous call
            // instead of adding another.
            nm.notify(1, notificationBuilder.build());
        }
        return true;
    }
}
