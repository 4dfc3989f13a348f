package com.samsung.knox.bnr.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Spanned;
import android.view.MenuItem;

import com.samsung.knox.bnr.BNRUtils;
import com.samsung.knox.bnr.KnoxBNRApplication;
import com.samsung.knox.bnr.R;
import com.samsung.knox.bnr.auth.common.CommonUtil;
import com.samsung.knox.bnr.auth.common.LOG;
import com.samsung.knox.bnr.ui.permission.PermissionDialogView;

import java.util.ArrayList;

/**
 * MainActivity implements the runtime permission checks
 * Sets permission if possible.
 */

public class MainActivity extends BaseActivity {

    private static final String TAG = MainActivity.class.getSimpleName();

    private Dialog mDialog = null;

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult acts only on results
     * carrying this value.
     */
    private static final int PERMISSION_ID = 1005;

    private android.app.AlertDialog permissionCheckDialog = null;
    /**
     * Counts resumes whose launching intent has from_heads_up set. It is never reset, so the
     * account check in onResume applies only to the first such resume.
     */
    int  mBnrResumeCntFromHeadsup = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.f(TAG, "KnoxBnR App version 1.2.52");
        //Clear the notification from status bar
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification posted under id 2. Cancelling an id that is not showing has no
        // effect.
        mNotificationManager.cancel(2);
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean result = false;
        LOG.f(TAG, "OnResume");
        if (mDialog != null) {
            mDialog.dismiss();
        }

        /**
         * If the App is running on Marshmallow or later, Runtime permissions need to be explicitly granted to app, check for permission and proceed
         * if permissions are already granted by the user.
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Returns true only when both permissions are already granted. Otherwise a request or
            // the settings dialog is under way, and nothing starts until a later resume.
            result = handleRuntimePermissions(new String[]{Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE}, PERMISSION_ID);

            if (result) {
                // getIntent is the intent that started this activity, so the flag reads the same
                // on every resume.
                Boolean value = getIntent().getBooleanExtra("from_heads_up", false);
                if(value)
                mBnrResumeCntFromHeadsup ++;
                LOG.f(TAG, "[Source] - Heads Up ?: " + value + "headsupCallingCnt = " + mBnrResumeCntFromHeadsup);
                // On the first heads-up resume, the main screen opens only if checkAccount passes.
                // On later resumes, or when not from heads up (the count stays 0), it opens
                // unconditionally.
                if(mBnrResumeCntFromHeadsup == 1){
                    if (CommonUtil.checkAccount(this)) {
                        startMainFragmentActivity();
                    }
                }else {
                    startMainFragmentActivity();
                }
            }
        } else {

            /*
            * Runtime Permissions are not defined for App, proceed to check Account implicitly
            * */

            startMainFragmentActivity();
            // Below M there is no permission UI to wait for, so this activity closes right after
            // handing off.
            finish();
        }
    }

    /**
     * handleRuntimePermissions - Handler for runtime permissions, checks already granted permissions
     * Checks "if never ask again feature flag is set, "
     * If permission denied and "Never ask again" is checked, allow user to enable permissions from settings menu.
     * User will be navigated to APP info screen in setting, user can proceed to enable required permissions.
     *
     * @param permissions
     * @param requestId
     * @return true/false
     */
    private boolean handleRuntimePermissions(String[] permissions, int requestId) {

        boolean result = false;
        LOG.f(TAG, "handleRuntimePermissions");
        ArrayList<String> additionalPermissionSet = new ArrayList<String>();
        ArrayList<String> reqPermissions = new ArrayList<String>();

        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {

                // The rationale check is false both before the first request and after "never ask
                // again". The first-attempt flag tells these two cases apart.
                if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, permissions[i])
                        || BNRUtils.isFirstLoginAttempt(MainActivity.this)) {

                    LOG.f(TAG, "To be requested permission -" + permissions[i]);
                    reqPermissions.add(permissions[i]);

                } else {

                    LOG.f("KnoxBNR", "Never ask again is checked for -" + permissions[i]);
                    additionalPermissionSet.add(permissions[i]);
                }
            }
        }

        /**
         *
         * If the user selects "deny" for a permission previously, shouldShowRequestPermissionRationale returns "true".
         * If the user selects "deny" & "never ask again" - shouldShowRequestPermissionRationale returns "false".
         * In ideal case, it might not be desired to display additional info to the user.
         * setFirstLoginAttempt is set to false, to enable another permission request attempt for first time when required.
         */

        if (reqPermissions.size() > 0) {
            // Cleared before requesting, so a later denial with no rationale is routed to the
            // settings dialog instead of being requested again.
            BNRUtils.setFirstLoginAttempt(this, false);
            String[] tobeRequested = new String[reqPermissions.size()];
            tobeRequested = reqPermissions.toArray(tobeRequested);
            // The outcome arrives later in onRequestPermissionsResult, and this method returns
            // false meanwhile.
            ActivityCompat.requestPermissions(this, tobeRequested, requestId);
            reqPermissions.clear();
        } else if (additionalPermissionSet.size() > 0) {
            LOG.f(TAG, "handleRuntimePermissions - [launch settings dialog]");

            // If Permission is denied and never ask again is checked, let user enable permission from settings.
            //UI are pre built maintain an list and launch dialog for user to go to settings
            String[] rationalPermissionsArray = new String[additionalPermissionSet.size()];
            ArrayList<String> arrlist = new ArrayList<String>();
            for (int k = 0; k < additionalPermissionSet.size(); k++) {
                rationalPermissionsArray[k] = additionalPermissionSet.get(k);
                arrlist.add(additionalPermissionSet.get(k));
            }

            showPermissionSettingsDialog(arrlist);
        } else if (reqPermissions.size() == 0 && additionalPermissionSet.size() == 0) {
            LOG.f(TAG, "handleRuntimePermissions - [All permissions are granted]");
            result = true;
        }
        return result;
    }

    /**
     * showPermissionSettingsDialog - Shows an alertdialog
     * informs user about the permission dependency
     * user needs to go to settings to proceed
     * app get closed upon request, when the user clicks "Settings" button, launches settings menu
     *
     * @param arrlist holds the list of permission denied which needs user action
     */
    void showPermissionSettingsDialog(ArrayList<String> arrlist) {
        if (permissionCheckDialog == null) {
            String name = KnoxBNRApplication.getAppContext().getString(R.string.app_name);
            // The app name is wrapped in bold tags and the whole string is parsed as HTML.
            CharSequence appName = KnoxBNRApplication.getAppContext().getString(R.string.function_permission, "<b>" + name + "</b>");
            Spanned scriptSpanned = BNRUtils.fromHtml(appName.toString());
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
            alertDialogBuilder.setTitle(KnoxBNRApplication.getAppContext().getString(R.string.permission_dialog_title))
                    .setView(new PermissionDialogView(this).makePermissionDialogView(arrlist, scriptSpanned))
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity.this.finish();
                        }
                    })
                    .setPositiveButton(R.string.action_settings, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.parse("package:com.samsung.knox.bnr");
                                intent.setData(uri);
                                // NEW_TASK opens the settings screen in its own task instead of
                                // above this finishing activity.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                MainActivity.this.finish();
                            } catch (ActivityNotFoundException e) {
                                //leaving blank
                            }
                        }
                    });

            permissionCheckDialog = alertDialogBuilder.create();
            permissionCheckDialog.setCancelable(false);
            permissionCheckDialog.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean permissionResult = true;
        LOG.f(TAG, "[onRequestPermissionsResult], Size ?" + grantResults.length);
        if (PERMISSION_ID == requestCode) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    permissionResult = false;
                }
            }
            if (permissionResult != true) {
                // user has denied any one of the permissions.
                LOG.f(TAG, "Permission Denied, Disable depending functionality");
                finish();
            }
        }
    }
    private void startMainFragmentActivity(){
        Intent intent = new Intent(this, MainFragmentActivity.class);
        // The main screen starts in a fresh task, and anything already in that task is cleared.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For request code 2 the main screen starts whatever the result code; other request codes
        // are ignored.
        if (requestCode == 2) {
            //Came from Login attempt not by selecting backup option
            if (resultCode == RESULT_OK) {
                LOG.f(TAG, "RESULT_OK");

            } else if (resultCode == RESULT_CANCELED) {
                LOG.e(TAG, "0");
            }
            //should execute
            startMainFragmentActivity();

        }
    }

    @Override
    public void onDestroy() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        super.onDestroy();
    }
}
