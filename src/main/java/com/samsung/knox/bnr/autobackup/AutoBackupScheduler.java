/*
 * Ties auto backup to screen and charger state while the service lives. onCreate registers one
 * receiver for screen-off, user-present and battery-changed broadcasts, then arms the alarm once.
 * From then on, screen-off re-arms the alarm through AutoBackupUtil, and unlocking stops any
 * running auto backup and cancels the alarm. Each battery update records in MetaManager whether an
 * AC or USB charger is plugged in. Lifecycle events are also written to the auto-backup log table.
 */
package com.samsung.knox.bnr.autobackup;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.IBinder;

import com.samsung.knox.bnr.BNRUtils;
import com.samsung.knox.bnr.KnoxBNRApplication;
import com.samsung.knox.bnr.MetaManager;
import com.samsung.knox.bnr.auth.common.LOG;
import com.samsung.knox.bnr.db.DBHelper;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class AutoBackupScheduler extends Service {

    private static final String TAG = "AutoBackupManager";

    private Context mContext = null;
    private MetaManager metaManager = null;


    /**
     * Runs on the main thread. It dereferences metaManager, which onCreate sets before registering
     * this receiver.
     */
    private final BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            LOG.f(TAG, "[onReceive] action Name : " + action);

            switch (action) {
                case Intent.ACTION_BATTERY_CHANGED:
                    // A missing extra gives -1, and wireless charging is neither AC nor USB, so
                    // both cases record false.
                    int chargerStatus = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                    boolean bPlugged = false;

                    if (chargerStatus == BatteryManager.BATTERY_PLUGGED_AC || chargerStatus == BatteryManager.BATTERY_PLUGGED_USB) {
                        bPlugged = true;
                    }

                    metaManager.setChargerConnected(bPlugged);

                    LOG.f(TAG, "[onReceive] action Name : " + action);
                    LOG.f(TAG, "[onReceive] chargerStatus : " + bPlugged);
                    break;

                // Screen-off re-arms the alarm and USER_PRESENT undoes it, so the schedule follows
                // the screen.
                case Intent.ACTION_SCREEN_OFF:
                    setAutoBackupAlarm(context);
                    break;

                case Intent.ACTION_USER_PRESENT:
                    disableAutoBackupAlarm(context);
                    break;
                default:
                    break;
            }
        }
    };


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * START_STICKY has the system restart the service after a kill while auto backup is enabled.
     * When the setting is off, the service stops itself and returns START_NOT_STICKY so it is not
     * revived. mContext is null only before onCreate.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        int retVal = START_STICKY;

        if (mContext != null) {
            if (!BNRUtils.getAutoBackupStatus(mContext)) {
                LOG.f(TAG, "AutoBackupManager is called. But AutoBackup is not checked. Destory this Service. ");
                DBHelper.getInstance(KnoxBNRApplication.getAppContext()).insertToAutoBackupLogTable(System.currentTimeMillis(), "AutoBackupManager AutoBackupManager is called. But AutoBackup is not checked. Destory this Service.");
                stopSelf();
                retVal = START_NOT_STICKY;
            }
        }
        return retVal;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        mContext = getApplicationContext();
        metaManager = MetaManager.getInstance(mContext);

        // BATTERY_CHANGED is a sticky broadcast, so registering delivers the current charger state
        // right away.
        final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);

        registerReceiver(mStatusReceiver, filter);

        LOG.f(TAG, "[onCreate] Create AutoBackupManager.... ");
        DBHelper.getInstance(KnoxBNRApplication.getAppContext()).insertToAutoBackupLogTable(System.currentTimeMillis(), "AutoBackupManager [onCreate] Create AutoBackupManager....");
        setAutoBackupAlarm(mContext);
    }

    @Override
    public void onDestroy() {

        // Unregisters first so no broadcast reaches the receiver during teardown.
        unregisterReceiver(mStatusReceiver);

        LOG.f(TAG, "[onDestroy] Remove AutoBackupManager.... ");
        DBHelper.getInstance(KnoxBNRApplication.getAppContext()).insertToAutoBackupLogTable(System.currentTimeMillis(), "AutoBackupManager [onDestroy] Remove AutoBackupManager....");
        super.onDestroy();
    }

    /**
     * Static so callers outside this instance can re-arm the alarm. It logs to the table before
     * delegating.
     */
    static public void setAutoBackupAlarm(Context context) {
        LOG.f(TAG, "[setAutoBackupAlarm] ");
        DBHelper.getInstance(KnoxBNRApplication.getAppContext()).insertToAutoBackupLogTable(System.currentTimeMillis(), "AutoBackupManager [setAutoBackupAlarm]");
        AutoBackupUtil.setAutoBackupAlarm(context);
    }

    /**
     * Stops the auto-backup service before cancelling its alarm, so neither a running backup nor a
     * pending trigger survives an unlock.
     */
    private void disableAutoBackupAlarm(Context context) {
        AutoBackupUtil.stopAutoBackupService(context);
        AutoBackupUtil.cancelAutoBackupAlarm(context);
    }

    /**
     * Appends AutoBackupUtil's state to the standard service dump output.
     */
    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        super.dump(fd, writer, args);

        AutoBackupUtil.dumpState(writer, KnoxBNRApplication.getAppContext());
    }

}
