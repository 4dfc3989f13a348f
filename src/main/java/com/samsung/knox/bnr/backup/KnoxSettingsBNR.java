/*
 * Asks another component to back up or restore one of two settings sets, then waits for its
 * answer. The constructor reads isSecureFolder from MetaManager; the flag picks the request action
 * and the result file name. The constructor also registers mStatusReceiver. startBackup and
 * startRestore each send a broadcast limited to holders of the BNR access permission, block on
 * latch, unregister the receiver, and map broadcast_result to a path or a boolean. The receiver is
 * registered once and removed by either method, and the latch counts down only once, so each
 * instance serves a single backup or restore.
 */
package com.samsung.knox.bnr.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.samsung.knox.bnr.BNRManager;
import com.samsung.knox.bnr.BNRUtils;
import com.samsung.knox.bnr.KnoxBNRApplication;
import com.samsung.knox.bnr.MetaManager;
import com.samsung.knox.bnr.auth.common.LOG;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class KnoxSettingsBNR {
    static final String TAG = KnoxSettingsBNR.class.getSimpleName();

    private static final String PATH_EXTRAS = "SAVE_PATH";
    private static final String MODEL_EXTRAS = "MODEL_NUMBER";
    private static final String SOURCE_EXTRAS = "SOURCE";

    private static final String RESULT = "RESULT";
    private static final String ERR_CODE = "ERR_CODE";
    private static final String REQ_SIZE = "REQ_SIZE";

    private static final String KIES_KNOX_SETTINGS_INTENT_BACKUP_REQUEST = "com.sec.knox.containeragent2.REQUEST_BACKUP_KNOX_SETTINGS";
    private static final String KIES_SECURE_FOLDER_SETTINGS_INTENT_BACKUP_REQUEST = "com.samsung.knox.securefolder.REQUEST_BACKUP_SECURE_FOLDER_SETTINGS";

    private static final String KIES_KNOX_SETTINGS_INTENT_RESTORE_REQUEST = "com.sec.knox.containeragent2.REQUEST.RESTORE_KNOX_SETTINGS";
    private static final String KIES_SECURE_FOLDER_SETTINGS_INTENT_RESTORE_REQUEST = "com.samsung.knox.securefolder.REQUEST_RESTORE_SECURE_FOLDER_SETTINGS";

    private static final String KIES_KNOX_SETTINGS_INTENT_RESPONSE = "com.sec.knox.containeragent2.RESPONSE_KNOX_SETTINGS";
    private static final String KIES_SECURE_FOLDER_SETTINGS_INTENT_RESPONSE = "com.samsung.knox.securefolder.RESPONSE_SECURE_FOLDER_SETTINGS";

    CountDownLatch latch = new CountDownLatch(1);
    private Context mContext;
    private boolean isSecureFolder;
    /**
     * Only 0 means success. It stays 100 when no matching response arrives before the timeout.
     */
    private int broadcast_result = 100;

    public KnoxSettingsBNR(Context context) {
        mContext = context;
        MetaManager manager = MetaManager.getInstance(mContext);
        isSecureFolder = manager.isSecureFolder();
        // Registering here, before any request is sent, keeps a fast response from arriving while
        // nothing is listening.
        init();
    }


    /**
     * Returns BackupOtherDir plus the settings archive name chosen by isSecureFolder when RESULT
     * is 0. Otherwise it returns an empty string, so callers must test for empty rather than null.
     */
    public String startBackup() {
        LOG.d(TAG, "BNR Package:" + mContext.getPackageName());
        Intent intent = new Intent();
        if (isSecureFolder) {
            intent.setAction(KIES_SECURE_FOLDER_SETTINGS_INTENT_BACKUP_REQUEST);
        } else {
            intent.setAction(KIES_KNOX_SETTINGS_INTENT_BACKUP_REQUEST);
        }
        intent.putExtra(PATH_EXTRAS, BackupAndRestoreConstant.BackupOtherDir);
        intent.putExtra(SOURCE_EXTRAS, mContext.getPackageName());

        mContext.sendBroadcast(intent, "com.samsung.knox.bnr.permission.ACCESS");

        LOG.f(TAG, "[Broadcast] ? for Knoxsettings backup");

        try {
            LOG.f(TAG, "starting to wait");
            // 1000 * 30 * 3 = 90000 ms, so the backup waits at most 90 seconds.
            boolean latchReturn = latch.await(1000 * 30 * 3, TimeUnit.MILLISECONDS);
            LOG.f(TAG, "lock relased" + latchReturn);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        unregisterReceiver();
        String s = "";
        if (broadcast_result == 0) {
            if (isSecureFolder) {
                s = BackupAndRestoreConstant.BackupOtherDir + "securefoldersettings.az";
            } else {
                s = BackupAndRestoreConstant.BackupOtherDir + "knoxsettings.az";
            }
        }
        return s;
    }

    /**
     * Sends the restore request pointing at BNRUtils.CLOUD_CACHE_PATH. Returns true only for
     * RESULT 0, and false for a nonzero result, a timeout or an interruption.
     */
    public boolean startRestore() {

        Intent intent = new Intent();
        if (isSecureFolder) {
            intent.setAction(KIES_SECURE_FOLDER_SETTINGS_INTENT_RESTORE_REQUEST);
            // For the secure-folder variant, the model of the device being restored is sent as
            // MODEL_NUMBER only when it is not null.
            String model = BNRManager.getInstance(mContext).getRestoreDevice().getModel();
            LOG.f(TAG, "startRestore model num " + model);
            if (model != null) {
                intent.putExtra(MODEL_EXTRAS, model);
            }
        } else {
            intent.setAction(KIES_KNOX_SETTINGS_INTENT_RESTORE_REQUEST);
        }
        intent.putExtra(PATH_EXTRAS, BNRUtils.CLOUD_CACHE_PATH);
        intent.putExtra(SOURCE_EXTRAS, mContext.getPackageName());
        mContext.sendBroadcast(intent, "com.samsung.knox.bnr.permission.ACCESS");

        LOG.f(TAG, "[Broadcast] ? for Knoxsettings restore");
        try {
            LOG.f(TAG, "starting to wait");
            // 1000 * 60 * 2 = 120000 ms, so the restore waits at most two minutes.
            boolean latchReturn = latch.await(1000 * 60 * 2, TimeUnit.MILLISECONDS);
            LOG.f(TAG, "lock relased" + latchReturn);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        unregisterReceiver();

        if (broadcast_result == 0) {
            return true;
        }
        return false;
    }

    private void init() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(KIES_KNOX_SETTINGS_INTENT_RESPONSE);
        filter.addAction(KIES_SECURE_FOLDER_SETTINGS_INTENT_RESPONSE);
        // Only senders holding the BNR access permission can deliver a response. With no handler,
        // onReceive runs on the main thread, so startBackup and startRestore must not be called
        // there or the response is only handled after the wait ends.
        KnoxBNRApplication.getAppContext().registerReceiver(mStatusReceiver, filter, "com.samsung.knox.bnr.permission.ACCESS",
                null);
    }


    private final BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LOG.i(TAG, action);
            if (action.equals(KIES_KNOX_SETTINGS_INTENT_RESPONSE) || action.equals(KIES_SECURE_FOLDER_SETTINGS_INTENT_RESPONSE)) {

                // broadcast_result is taken only from a response whose SOURCE is this package.
                // A missing RESULT reads as 100 and counts as failure.
                int result = intent.getIntExtra(RESULT, 100);
                int error_code = intent.getIntExtra(ERR_CODE, 100);
                int req_size = intent.getIntExtra(REQ_SIZE, 100);
                String source = intent.getStringExtra(SOURCE_EXTRAS);

                String finResult = "RESULT:" + result + " ERR_CODE:" + error_code + " REQ_SIZE:" + req_size + " SOURCE:" + source;

                LOG.f(TAG, finResult);
                // Only a response to this package's own request sets the result and error status
                // and releases the waiting thread.
                if (source != null && source.equals(mContext.getPackageName())) {
                    broadcast_result = result;
                    // A -1 result also records error status 327 in MetaManager before the waiting
                    // thread is released, so the caller can read it after await returns.
                    if (result == -1) {
                        MetaManager meta = MetaManager.getInstance(mContext);
                        // settings error status
                        meta.setErrorStatus(327);
                    }
                    latch.countDown();
                }
            }

        }
    };

    /**
     * Catches the IllegalArgumentException thrown when unregistering a receiver that is not
     * registered, so a second call after the receiver was removed does not fail here.
     */
    private void unregisterReceiver() {
        if (mStatusReceiver != null) {
            try {
                KnoxBNRApplication.getAppContext().unregisterReceiver(mStatusReceiver);
                LOG.f(TAG, "unregister the receiver");
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }


}
