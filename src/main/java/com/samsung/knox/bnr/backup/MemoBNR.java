/*
 * Runs one memo backup or restore by broadcasting a request and blocking the calling thread until
 * a matching reply broadcast arrives or 90 seconds pass. The constructor registers a receiver on
 * the application context. That receiver records the reply's result and error code, then releases
 * a one-count latch. The waiting method unregisters the receiver and reads those fields. The latch
 * cannot be reset and the receiver is removed at the end of either operation, so each instance
 * serves a single backup or restore.
 */
package com.samsung.knox.bnr.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.samsung.knox.bnr.BNRUtils;
import com.samsung.knox.bnr.KnoxBNRApplication;
import com.samsung.knox.bnr.auth.common.LOG;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MemoBNR {

    CountDownLatch latch = new CountDownLatch(1);
    /**
     * Stays 100 unless a reply naming our package as SOURCE arrives; only 0 counts as success, so
     * a timeout reads as failure.
     */
    private int broadcast_result = 100;

    private Context mContext;
    static final String TAG = MemoBNR.class.getSimpleName();

    private static final String KIES_MEMO_INTENT_BACKUP_REQUEST = "com.sec.android.intent.action.REQUEST_BACKUP_MEMO";
    private static final String KIES_MEMO_INTENT_BACKUP_RESPONSE = "com.sec.android.intent.action.RESPONSE_BACKUP_MEMO";
    private static final String KIES_MEMO_INTENT_RESTORE_REQUEST = "com.sec.android.intent.action.REQUEST_RESTORE_MEMO";
    private static final String KIES_MEMO_INTENT_RESTORE_RESPONSE = "com.sec.android.intent.action.RESPONSE_RESTORE_MEMO";
    private static final String PATH_EXTRAS = "SAVE_PATH";
    private static final String RESULT = "RESULT";
    private static final String REQ_SIZE = "REQ_SIZE";
    private static final String SOURCE_EXTRAS = "SOURCE";
    private int err_code = 0;
    private static final String ERR_CODE = "ERR_CODE";

    public MemoBNR(Context context) {
        this.mContext = context;
        init();
    }

    private final BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (action.equals(KIES_MEMO_INTENT_BACKUP_RESPONSE) ||
                    action.equals(KIES_MEMO_INTENT_RESTORE_RESPONSE)) {
                int result = intent.getIntExtra(RESULT, 100);
                int error = intent.getIntExtra(ERR_CODE, 100);
                int req_size = intent.getIntExtra(REQ_SIZE, 100);
                String source = intent.getStringExtra(SOURCE_EXTRAS);
                String finResult = "RESULT:" + result + " ERR_CODE:" + error + " REQ_SIZE:" + req_size + " SOURCE:" + source;
                LOG.f(TAG, finResult);
                // Replies whose SOURCE is another package are logged but ignored, so they neither
                // set the result nor release the latch.
                if (source != null && source.equals(mContext.getPackageName())) {
                    broadcast_result = result;
                    err_code = error;
                    // The dummy file is written before the latch is released, so it already exists
                    // when startBackup returns its path.
                    if(err_code == 3) {
                        createDummyFile();
                    }
                    latch.countDown();
                }
            }
        }
    };

    public String startBackup() {

        Intent service = new Intent();
        service.setAction(KIES_MEMO_INTENT_BACKUP_REQUEST);
        service.putExtra(PATH_EXTRAS, BackupAndRestoreConstant.BackupOtherDir);
        service.putExtra(SOURCE_EXTRAS, mContext.getPackageName());
        mContext.sendBroadcast(service);
        LOG.i(TAG, "[Broadcast] ? for Memo backup");
        try {
            LOG.f(TAG, "starting to wait");
            // Waits up to 90 seconds; on timeout broadcast_result is still 100, which the checks
            // below treat as failure.
            boolean latchReturn = latch.await(90, TimeUnit.SECONDS);
            LOG.f(TAG, "lock relased" + latchReturn);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Result 0 gives memo.bk in the backup directory, error code 3 gives the dummy file path,
        // and anything else gives an empty string.
        unregisterReceiver();
        if(broadcast_result == 0)
            return BackupAndRestoreConstant.BackupOtherDir + "memo.bk";
        else if(err_code == 3) //the receiver writes a dummy file on error code 3
            return BackupAndRestoreConstant.BackupOtherDir + "dummymemo.bk";
        return "";
    }


    public boolean startRestore() {
        // The restore reads from the cloud cache directory and needs memo.bk there; without it no
        // request is sent and false is returned.
        File memoFile = new File(BNRUtils.CLOUD_CACHE_PATH + "memo.bk");
        if (!memoFile.exists()) {
            LOG.f(TAG, "[Memo File] ? Not Present");
            unregisterReceiver();

        } else {
            Intent service = new Intent();
            service.setAction(KIES_MEMO_INTENT_RESTORE_REQUEST);
            service.putExtra(PATH_EXTRAS, BNRUtils.CLOUD_CACHE_PATH);
            service.putExtra(SOURCE_EXTRAS, mContext.getPackageName());
            mContext.sendBroadcast(service);
            LOG.f(TAG, "[Broadcast] ? for Memo Restore");
            try {
                LOG.f(TAG, "starting to wait");
                boolean latchReturn = latch.await(90, TimeUnit.SECONDS);
                LOG.f(TAG, "lock relased" + latchReturn);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            unregisterReceiver();
            if (broadcast_result == 0)
                return true;
        }
        return false;
    }

    private void init() {
        IntentFilter inFilter = new IntentFilter();
        inFilter.addAction(KIES_MEMO_INTENT_BACKUP_RESPONSE);
        inFilter.addAction(KIES_MEMO_INTENT_RESTORE_RESPONSE);
        // Only broadcasters holding the named permission can deliver to this receiver; it is
        // registered on the application context, so unregisterReceiver removes it through that
        // same context.
        KnoxBNRApplication.getAppContext().registerReceiver(mStatusReceiver, inFilter, "com.wssnps.permission.COM_WSSNPS", null);

    }

    private void unregisterReceiver() {
        if (mStatusReceiver != null) {
            try {
                KnoxBNRApplication.getAppContext().unregisterReceiver(mStatusReceiver);
                LOG.i(TAG, "unregister the receiver");
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }
    private void createDummyFile() {
        String dummyFileName = BackupAndRestoreConstant.BackupOtherDir + "dummymemo.bk";
        LOG.f(TAG, "Created Dummy File for Memo");
        BNRUtils.writeToFile(dummyFileName);
    }
}
