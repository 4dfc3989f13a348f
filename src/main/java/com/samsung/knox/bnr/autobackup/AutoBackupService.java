/*
 * Runs one unattended backup on a start intent and reports the outcome. A start action first
 * checks runtime permissions, the auto-backup conditions and an idle MetaManager action value of
 * 0. It then builds a BackupSelection from installed, user-selected sources, sets the action value
 * to -1 and starts BNRManager with this service's StatusReceiver. Results come back through
 * onResponse, which restores the action value to 0 and drops the receiver. For result code 2, or
 * code 1 while offline, it posts an ongoing failure notification that opens KnoxActivity. A stop
 * action only asks BNRManager to cancel.
 */
package com.samsung.knox.bnr.autobackup;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.text.format.Formatter;

import com.samsung.knox.bnr.BNRManager;
import com.samsung.knox.bnr.BNRUtils;
import com.samsung.knox.bnr.KnoxBNRApplication;
import com.samsung.knox.bnr.MetaManager;
import com.samsung.knox.bnr.R;
import com.samsung.knox.bnr.StatusReceiver;
import com.samsung.knox.bnr.auth.common.LOG;
import com.samsung.knox.bnr.db.DBHelper;
import com.samsung.knox.bnr.ui.BackupSelection;
import com.samsung.knox.bnr.ui.KnoxActivity;
import com.samsung.knox.bnr.ui.permission.PermissionManager;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;

public class AutoBackupService extends Service implements StatusReceiver.ResponseListener {

    private static final String TAG = AutoBackupService.class.getSimpleName();
    private static final int NOTIFICATION_ID = 1;

    private MetaManager mMetaManager;
    private BNRManager mBNRManager;

    private StatusReceiver mReceiver;
    private NotificationManager notificationMgr;
    /**
     * Set once this instance starts a backup. It keeps a later start request that fails its checks
     * from stopping the service mid-backup.
     */
    private boolean mBackupStarted;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mMetaManager = MetaManager.getInstance(this);

        // onCreate runs on the main thread, so this Handler is bound to the main looper.
        mReceiver = new StatusReceiver(new Handler());
        mReceiver.setReceiver(this);

        mBNRManager = BNRManager.getInstance(this);
    }

    /**
     * Returns START_NOT_STICKY, so a killed service is not restarted with a null intent. A null
     * intent or an unknown action does nothing.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {

            Context context = KnoxBNRApplication.getAppContext();

            if (intent.getAction().equals("com.samsung.knox.bnr.AutoBackup_Start")) {
                ArrayList<String> notAllowedList = null;
                String[] permissionList = {Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.GET_ACCOUNTS,
                        Manifest.permission.READ_CALENDAR};
                notAllowedList = checkPermission(permissionList);
                // Only READ_EXTERNAL_STORAGE and READ_PHONE_STATE are required here. A denied
                // GET_ACCOUNTS or READ_CALENDAR only drops a source below. For example, with just
                // READ_CALENDAR denied, the backup proceeds without the mAppList[1] source.
                if (notAllowedList != null && (notAllowedList.isEmpty() || !(notAllowedList.contains(Manifest.permission.READ_EXTERNAL_STORAGE) || notAllowedList.contains(Manifest.permission.READ_PHONE_STATE)))) {
                    LOG.d("KnoxBNR", "Autobackup - All permissions granted");
                    // An action value other than 0 takes the else path. Each onResponse branch
                    // writes 0 back when a run ends.
                    if (AutoBackupUtil.checkAutoBackupCondition(context) && mMetaManager.getAction() == 0) {
                        BackupSelection backupSelection = new BackupSelection();

                        // A source is kept only if its package is installed and it is selected for
                        // backup in settings. mAppList[0] also needs GET_ACCOUNTS and mAppList[1]
                        // needs READ_CALENDAR; every other source needs nothing more.
                        for (String source : mMetaManager.getSourceList()) {
                            if (mMetaManager.isInstalledApplication(mMetaManager.getSourcePackageMap().get(source))) {
                                if (BNRUtils.getSelectionBackup(KnoxBNRApplication.getAppContext(), source)) {
                                    if (source.equals(MetaManager.mAppList[0]) && (!notAllowedList.contains(Manifest.permission.GET_ACCOUNTS))) {
                                        //is contacts
                                        backupSelection.setSelection(source);
                                    } else if (source.equals(MetaManager.mAppList[1]) && (!notAllowedList.contains(Manifest.permission.READ_CALENDAR))) {
                                        //is calendar
                                        backupSelection.setSelection(source);
                                    } else if (source.equals(MetaManager.mAppList[0]) || source.equals(MetaManager.mAppList[1])) {
                                        //is to be skipped
                                    } else {
                                        backupSelection.setSelection(source);
                                    }
                                }

                            }
                        }
                        // The action value is set to -1 first, so a start request arriving
                        // meanwhile fails the check above. The receiver is registered before
                        // startBackUp so results reach onResponse.
                        if (backupSelection.getSelection().size() > 0) {
                            mMetaManager.setAction(-1);
                            mMetaManager.setBackupType(101);
                            mBNRManager.setReceiver(getClass().getSimpleName(), mReceiver);
                            mBNRManager.setSelectionBackup(backupSelection);
                            mMetaManager.setAutoBackupState(true);
                            mBackupStarted = true;
                            mBNRManager.startBackUp();
                        } else {
                            LOG.i(TAG, "Nothing is selected");
                            stopSelf();
                        }
                    } else {
                        LOG.i(TAG, "checkAutoBackupCondition returns false or some other action is going on. Reset Auto Backup alarm. ");
                        AutoBackupUtil.resetAutoBackupAlarm(getApplicationContext(), false);
                        // Re-arms the alarm for a later try. The service stays alive if a backup
                        // this instance started is still running.
                        if (!mBackupStarted) {
                            stopSelf();
                        }
                    }
                } else //Required permissions are not granted
                {
                    LOG.d("KnoxBNR", "Autobackup - Required permissions not granted - disable auto backup");
                    // Shows the permission notice for the two required permissions, then switches
                    // auto backup off before stopping. With the setting off,
                    // AutoBackupScheduler.onStartCommand stops itself on its next start.
                    NotificationManager notificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    PermissionManager.getInstance().show_permission_notification(context, notificationManager, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, true);
                    BNRUtils.setAutoBackupStatus(KnoxBNRApplication.getAppContext(), false);
                    AutoBackupUtil.stopAutoBackupManager(KnoxBNRApplication.getAppContext());
                    stopSelf();
                }
            } else if (intent.getAction().equals("com.samsung.knox.bnr.AutoBackup_Stop")) {
                // Only requests cancellation. Whether the service then stops depends on the result
                // code onResponse receives.
                mBNRManager.cancelBackup();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        super.dump(fd, writer, args);

        AutoBackupUtil.dumpState(writer, KnoxBNRApplication.getAppContext());
    }

    /**
     * Every handled code restores the action value to 0 and removes this service's receiver. Codes
     * 0 and 4 stop the service; 2 marks the operation failed and posts the server-space notice
     * without stopping; 3 only cleans up. Code 1 stops the service, and marks failure with a
     * network notice only if the device is offline at that moment. Other codes are logged only.
     */
    @Override
    public void onResponse(int ResultCode, Bundle result) {

        LOG.f(TAG, "onResponse :" + ResultCode);
        DBHelper.getInstance(KnoxBNRApplication.getAppContext()).insertToAutoBackupLogTable(System.currentTimeMillis(), TAG + " onResponse :ResultCode " + ResultCode);

        if (ResultCode == 0 || ResultCode == 4) {
            mMetaManager.setAction(0);
            mBNRManager.removeReceiver(getClass().getSimpleName());
            stopSelf();
        } else if (ResultCode == 2) {
            mMetaManager.setAction(0);
            MetaManager.getInstance(KnoxBNRApplication.getAppContext()).setOperationFail(true);
            mBNRManager.removeReceiver(getClass().getSimpleName());
            showFailureNotification(false, result);
        } else if (ResultCode == 3) {
            mMetaManager.setAction(0);
            mBNRManager.removeReceiver(getClass().getSimpleName());
        } else if (ResultCode == 1) {
            mMetaManager.setAction(0);
            mBNRManager.removeReceiver(getClass().getSimpleName());
            LOG.f(TAG, "network status: " + BNRUtils.isConnected(this));
            if (!BNRUtils.isConnected(this)) {
                MetaManager.getInstance(KnoxBNRApplication.getAppContext()).setOperationFail(true);
                showFailureNotification(true, result);
            }
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        // Removes the receiver under the same key setReceiver used, the class simple name, so the
        // registration made at start does not outlive this instance.
        mBNRManager.removeReceiver(getClass().getSimpleName());
        DBHelper.getInstance(KnoxBNRApplication.getAppContext()).insertToAutoBackupLogTable(System.currentTimeMillis(), TAG + " onDestroy() ");
        super.onDestroy();
    }

    /**
     * For a network error the body is the fixed network message and data is never read. Otherwise
     * a non-empty bundle yields a body with the backup size, container name,
     * server_available_space split into number and unit, and the formatted space. An empty bundle
     * leaves the body empty.
     */
    private void showFailureNotification(boolean isNetworkError, Bundle data) {
        String msg_body = "";

        LOG.f(TAG, " showFailureNotification ");
        long server_space = 0;
        if (!isNetworkError && !data.isEmpty()) {
            server_space = data.getLong("server_available_space");
            long backupSize = DBHelper.getInstance(this).getAllBackupItemSize();

            String converted_space = Formatter.formatFileSize(this, server_space);
            String converted_backupSize = Formatter.formatFileSize(this, backupSize);
            LOG.i(TAG, "Server space is :" + server_space + "backup size is " + converted_backupSize);

            // The formatted size is split into number and unit. "1.50 GB" gives "1.50" and "GB".
            // The number ends at its last digit and the unit follows any separator after it.
            int numberEnd = converted_space.length();
            // With no digit at all, numberEnd reaches 0, so the number is empty and the whole
            // string becomes the unit.
            while (numberEnd > 0 && !Character.isDigit(converted_space.charAt(numberEnd - 1))) {
                numberEnd--;
            }
            int unitStart = numberEnd;
            // isSpaceChar also catches Unicode space separators such as the no-break space, which
            // isWhitespace skips. For "512 MB", numberEnd is 3 and unitStart is 4, giving 512 and
            // MB.
            while (unitStart < converted_space.length() && (Character.isWhitespace(converted_space.charAt(unitStart)) || Character.isSpaceChar(converted_space.charAt(unitStart)))) {
                unitStart++;
            }
            String converted_size = converted_space.substring(0, numberEnd);
            String converted_units = converted_space.substring(unitStart);
            msg_body = getString(R.string.unable_to_backup_dialog_body, converted_backupSize, BNRUtils.getTranslatedContainerName(), converted_size, converted_units)
                    + "\n\n" + getString(R.string.available_server_space, converted_space);
        }

        notificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(KnoxBNRApplication.getAppContext());
        // setOngoing keeps the notice from being swiped away, while setAutoCancel removes it when
        // tapped. The empty-intent content intent set here is replaced further down.
        mBuilder.setContentTitle(isNetworkError ? getString(R.string.backup_failed_dialog_header) : getString(R.string.unable_to_backup_dialog_header))
                .setContentText(isNetworkError ? getString(R.string.network_not_available_dialog_body) : msg_body)
                .setSmallIcon(R.drawable.myknox_indicator_ic)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(), 0))
                .setAutoCancel(true);

        // KnoxActivity learns the failure kind from isNetworkFail or isMemoryError and receives
        // the same title and message the notification shows.
        Intent notifyIntent = new Intent(this, KnoxActivity.class);
        notifyIntent.putExtra("is_backup", true);
        notifyIntent.putExtra("title", isNetworkError ? getString(R.string.backup_failed_dialog_header) : getString(R.string.unable_to_backup_dialog_header));
        if (isNetworkError) {
            notifyIntent.putExtra("isNetworkFail", true);
        } else {
            notifyIntent.putExtra("isMemoryError", true);
            notifyIntent.putExtra("server_available_space", server_space);
        }
        notifyIntent.putExtra("message", isNetworkError ? getString(R.string.network_not_available_dialog_body) : msg_body);
        notifyIntent.putExtra("failure", true);
        notifyIntent.putExtra("from_notification", true);
        // SINGLE_TOP hands the intent to a KnoxActivity already on top instead of stacking a new
        // one.
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Creates the PendingIntent
        PendingIntent notifyPendingIntent = PendingIntent.getActivity(KnoxBNRApplication.getAppContext(),
                0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(notifyPendingIntent);
        // The fixed id replaces any earlier failure notice instead of adding another.
        notificationMgr.notify(NOTIFICATION_ID, mBuilder.build());


    }

    /**
     * Returns a new list of the denied permissions, in input order and never null. Names outside
     * the five handled cases are logged and skipped. -1 is the value of
     * PackageManager.PERMISSION_DENIED, so every branch makes the same test.
     */
    public ArrayList<String> checkPermission(String[] list) {
        ArrayList<String> notAllowedPermissions = new ArrayList<>();
        for (String item : list) {
            switch (item) {
                case Manifest.permission.READ_PHONE_STATE:
                    //READ_PHONE_STATE permission
                    if (ActivityCompat.checkSelfPermission(KnoxBNRApplication.getAppContext(),
                            Manifest.permission.READ_PHONE_STATE) == -1) {
                        notAllowedPermissions.add(Manifest.permission.READ_PHONE_STATE);
                        LOG.i(TAG, "READ_PHONE_STATE PERMISSION DENIED");
                    } else {
                        LOG.i(TAG, "READ_PHONE_STATE PERMISSION ALREADY GRANTED");
                    }
                    break;
                case Manifest.permission.GET_ACCOUNTS:
                    //GET_ACCOUNTS permission
                    if (ActivityCompat.checkSelfPermission(KnoxBNRApplication.getAppContext(),
                            Manifest.permission.GET_ACCOUNTS) == -1) {
                        notAllowedPermissions.add(Manifest.permission.GET_ACCOUNTS);
                        LOG.i(TAG, "GET_ACCOUNTS PERMISSION DENIED");
                    } else {
                        LOG.i(TAG, "GET_ACCOUNTS PERMISSION ALREADY GRANTED");
                    }
                    break;
                case Manifest.permission.READ_CALENDAR:
                    //READ_CALENDAR permission
                    if (ActivityCompat.checkSelfPermission(KnoxBNRApplication.getAppContext(),
                            Manifest.permission.READ_CALENDAR) == -1) {
                        notAllowedPermissions.add(Manifest.permission.READ_CALENDAR);
                        LOG.i(TAG, "READ_CALENDAR PERMISSION DENIED");
                    } else {
                        LOG.i(TAG, "READ_CALENDAR PERMISSION ALREADY GRANTED");
                    }
                    break;
                case Manifest.permission.READ_EXTERNAL_STORAGE:
                    //READ_EXTERNAL_STORAGE permission
                    if (ActivityCompat.checkSelfPermission(KnoxBNRApplication.getAppContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_DENIED) {
                        notAllowedPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                        LOG.i(TAG, "READ STORAGE PERMISSION DENIED");
                    } else {
                        //permission already granted
                        LOG.i(TAG, "READ STORAGE PERMISSION ALREADY GRANTED");
                    }
                    break;
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    //WRITE_EXTERNAL_STORAGE permission
                    if (ActivityCompat.checkSelfPermission(KnoxBNRApplication.getAppContext(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == -1) {
                        notAllowedPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        LOG.i(TAG, "WRITE_EXTERNAL_STORAGE PERMISSION DENIED");
                    } else {
                        LOG.i(TAG, "WRITE_EXTERNAL_STORAGE PERMISSION ALREADY GRANTED");
                    }
                    break;
                default:
                    LOG.e(TAG, "UNSUPPORTED : " + item);
            }
        }
        LOG.d(TAG, "PErmission Manager - check permission - not allowed list:" + notAllowedPermissions.size());
        return notAllowedPermissions;
    }
}
