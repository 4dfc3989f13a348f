/*
 * Backs up notes data by broadcasting a backup request and waiting for a reply, with the wait
 * sized from the notes package's data size. If the notes package is absent, startBackup writes a
 * dummy file and returns its path without broadcasting. Otherwise the request carries the backup
 * directory, our package as SOURCE, a timestamp and fixed session extras. The thread then blocks
 * on a one-count latch that the constructor-registered receiver releases when a reply with our
 * SOURCE arrives. The receiver is unregistered at the end of startBackup, so each instance handles
 * one backup.
 */
package com.samsung.knox.bnr.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.RemoteException;
import android.util.Log;

import com.samsung.knox.bnr.BNRUtils;
import com.samsung.knox.bnr.KnoxBNRApplication;
import com.samsung.knox.bnr.auth.common.LOG;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class NoteBNR {

    static final String TAG = NoteBNR.class.getSimpleName();
    private Context mContext;
    private static final String KIES_NOTE_INTENT_BACKUP_REQUEST = "com.samsung.android.intent.action.REQUEST_BACKUP_SAMSUNGNOTE";
    private static final String KIES_NOTE_INTENT_BACKUP_RESPONSE = "com.samsung.android.intent.action.RESPONSE_BACKUP_SAMSUNGNOTE";
    private static final String KIES_NOTE_INTENT_RESTORE_REQUEST = "com.samsung.android.intent.action.REQUEST_RESTORE_SAMSUNGNOTE";
    private static final String KIES_NOTE_INTENT_RESTORE_RESPONSE = "com.samsung.android.intent.action.RESPONSE_RESTORE_SAMSUNGNOTE";
    private static final String PATH_EXTRAS = "SAVE_PATH";
    private static final String RESULT = "RESULT";
    private static final String REQ_SIZE = "REQ_SIZE";
    private static final String ERR_CODE = "ERR_CODE";
    private static final String SOURCE_EXTRAS = "SOURCE";
    private static final String EXPORT_SESSION_TIME_EXTRAS = "EXPORT_SESSION_TIME";
    private static final String ACTION_EXTRAS = "ACTION";
    private static final String SESSION_EXTRAS = "SESSION_KEY";
    private static final String SECURITY_LEVEL_EXTRAS = "SECURITY_LEVEL";
    /**
     * Stays 100 until a matching reply arrives; startBackup treats only 0 as success.
     */
    private int broadcast_result = 100;

    CountDownLatch latch = new CountDownLatch(1);

    private final BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (action.equals(KIES_NOTE_INTENT_BACKUP_RESPONSE) ||
                    action.equals(KIES_NOTE_INTENT_RESTORE_RESPONSE)) {
                int result = intent.getIntExtra(RESULT, 100);
                int err_code = intent.getIntExtra(ERR_CODE, 100);
                String source = intent.getStringExtra(SOURCE_EXTRAS);
                int req_size = intent.getIntExtra(REQ_SIZE, 100);
                String finResult = "RESULT:" + result + " ERR_CODE:" + err_code + " REQ_SIZE:" + req_size + " SOURCE:" + source;
                LOG.f(TAG, finResult);
                // Only replies whose SOURCE equals our package set the result and release the
                // latch; ERR_CODE and REQ_SIZE are only logged.
                if (source != null && source.equals(mContext.getPackageName())) {
                    broadcast_result = result;
                    latch.countDown();
                }
            }
        }
    };

    public NoteBNR(Context context) {
        this.mContext = context;
        init();
    }

    private void init() {
        IntentFilter inFilter = new IntentFilter();
        inFilter.addAction(KIES_NOTE_INTENT_BACKUP_RESPONSE);
        inFilter.addAction(KIES_NOTE_INTENT_RESTORE_RESPONSE);
        // Only senders holding this permission can deliver to the receiver.
        KnoxBNRApplication.getAppContext().registerReceiver(mStatusReceiver, inFilter, "com.wssnps.permission.COM_WSSNPS", null);
    }
    public String getCurrentTimeStamp() {
        // Local time to the millisecond; a new formatter per call means no SimpleDateFormat
        // instance is shared between threads.
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        Date now = new Date();
        String strDate = sdfDate.format(now);
        return strDate;
    }
    public String startBackup() {

        // Created up front because the dummy-file branch writes into this directory before any
        // broadcast.
        File dir = new File(BackupAndRestoreConstant.BackupOtherDir);
        if (!dir.exists()) {
            if (dir.mkdirs())
                LOG.d(TAG, "Directory created");
        }
        if (!(BNRUtils.isExistSamsungNote(KnoxBNRApplication.getAppContext()))) {
            LOG.f(TAG, "Samsung Note Present ?  NO ");
            String dummyFileName = BackupAndRestoreConstant.BackupOtherDir + "dummysdoc.bk";
            BNRUtils.writeToFile(dummyFileName);
            unregisterReceiver();
            return dummyFileName;
        }
        BNRUtils.checkforLockedSamsungNotes(KnoxBNRApplication.getAppContext());
        LOG.f(TAG, "Samsung Note Present ?  yes ");

        Intent intent = new Intent();
        intent.setAction(KIES_NOTE_INTENT_BACKUP_REQUEST);
        intent.putExtra(PATH_EXTRAS, BackupAndRestoreConstant.BackupOtherDir);
        intent.putExtra(SOURCE_EXTRAS, mContext.getPackageName());
        intent.putExtra(EXPORT_SESSION_TIME_EXTRAS, getCurrentTimeStamp());
        intent.putExtra(ACTION_EXTRAS, 0);
        intent.putExtra(SESSION_EXTRAS, "SmartSwitchMobile");
        intent.putExtra(SECURITY_LEVEL_EXTRAS, 0);
        // Only receivers holding the permission get the request.
        mContext.sendBroadcast(intent, "com.wssnps.permission.COM_WSSNPS");
        LOG.f(TAG, "[Broadcast] ? for Samsung Notes backup");
        try {
            LOG.f(TAG, "starting to wait");
            // The wait is derived from the notes package's data size, in milliseconds, instead of
            // a fixed 90 seconds.
            boolean latchReturn = latch.await(getTimeOut(), TimeUnit.MILLISECONDS);
            LOG.f(TAG, "lock relased" + latchReturn);
        } catch (InterruptedException e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }

        unregisterReceiver();
        // A timeout leaves broadcast_result at 100 and yields an empty string; result 0 yields
        // sdoc.bk in the backup directory.
        if (broadcast_result == 0)
            return BackupAndRestoreConstant.BackupOtherDir + "sdoc.bk";
        return "";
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

    /**
     * The 90-second default is returned unchanged when looking up or invoking getPackageSizeInfo
     * throws, because those exceptions come before timeout is reassigned.
     */
    private long getTimeOut() {
        long timeout = 90000L;
        try {
            // One-element arrays let the anonymous callback hand back data and external data size;
            // the callback may run on another thread, so both sides lock on done.
            long[] size = {-1};

            boolean[] done = {false};
            PackageManager packageManager = KnoxBNRApplication.getAppContext().getPackageManager();
            Method method = packageManager.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
            method.invoke(packageManager, "com.samsung.android.app.notes", new IPackageStatsObserver.Stub() {
                @Override
                public void onGetStatsCompleted(PackageStats packageStats, boolean b) throws RemoteException {
                    synchronized (done) {
                        size[0] = packageStats.dataSize + packageStats.externalDataSize;
                        done[0] = true;
                    }
                }
            });

            // Polls every 10 ms while mtimeout counts from 100 down to 0, at most 101 sleeps or
            // about one second; if the stats never arrive, size stays -1.
            int mtimeout = 100;
            try {
                while (!isDone(done) && mtimeout >= 0) {
                    TimeUnit.MILLISECONDS.sleep(10);
                    mtimeout--;
                }
            } catch (InterruptedException ie) {
                Log.e(TAG, "installApp ie..");
            }

            synchronized (done) {
                LOG.f(TAG, "size is " + size[0]);
                // 15 minutes for each started GiB of Notes data
                timeout = (size[0] / (1 << 30) + 1);
            }
            // For 1.5 GiB (1610612736 bytes), 1610612736 / 1073741824 = 1, plus 1 gives 2, times
            // 900000 gives 1800000 ms; a size of -1 divides to 0, giving 900000 ms.
            timeout = timeout * 15 * 60 * 1000;
            LOG.f(TAG, "Timeout is " + timeout);
        } catch (NoSuchMethodException ne) {
            Log.e(TAG, "Exception: " + ne.getMessage());
        } catch (IllegalAccessException ne) {
            Log.e(TAG, "Exception: " + ne.getMessage());
        } catch (InvocationTargetException ne) {
            Log.e(TAG, "Exception: " + ne.getMessage());
        }
        return timeout;
    }

    /**
     * Reads the flag under the same lock the callback writes it under, so the polling loop sees
     * the update.
     */
    private static boolean isDone(boolean[] done) {
        synchronized (done) {
            return done[0];
        }
    }

}
