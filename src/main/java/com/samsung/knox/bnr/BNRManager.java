package com.samsung.knox.bnr;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.samsung.knox.bnr.auth.common.LOG;
import com.samsung.knox.bnr.backup.KnoxBackup;
import com.samsung.knox.bnr.datatransfer.DownloadManager;
import com.samsung.knox.bnr.datatransfer.UploadManager;
import com.samsung.knox.bnr.db.DBHelper;
import com.samsung.knox.bnr.restore.KnoxRestore;
import com.samsung.knox.bnr.server.CurrentDeviceDetailsRequestThread;
import com.samsung.knox.bnr.server.ManageStorageThread;
import com.samsung.knox.bnr.server.QuotaRequestThread;
import com.samsung.knox.bnr.server.data.BackupDetails;
import com.samsung.knox.bnr.ui.BackupSelection;
import com.samsung.knox.bnr.ui.RestoreSelection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Facade the UI calls for backup, restore and server requests; every call creates a new task
 * object and starts it, so nothing is reused between calls.
 */
public class BNRManager {
    private Context mContext; // Application context

    private BackupSelection mSelectionBackup; // Represent selected items to be Backed up

    private RestoreSelection mSelectionRestore; // Represents selected items to be Restored

    private BackupDetails mRestoreDevice; // Represents the device & size info of selected device in Login UI

    private static BNRManager bnrManager = null;

    /**
     * Receivers are keyed by class name, so registering the same name again replaces the earlier
     * receiver.
     */
    private Map<String, ResultReceiver> mReceiverMap = new HashMap<String, ResultReceiver>();

    public Context getContext() {
        return mContext;
    }

    private BNRManager(final Context context) {
        mContext = context;
    }

    /**
     * Only the first call's context is kept; later calls return the same instance whatever context
     * they pass.
     */
    public static synchronized BNRManager getInstance(final Context context) {
        if (bnrManager == null) {
            bnrManager = new BNRManager(context);
        }
        return bnrManager;
    }

    public void setSelectionBackup(BackupSelection selection) {
        mSelectionBackup = selection;
    }

    public void setSelectionRestore(RestoreSelection selection) {
        mSelectionRestore = selection;
    }

    public void setRestoreDevice(BackupDetails device) {
        mRestoreDevice = device;
    }

    public BackupDetails getRestoreDevice() {
        return mRestoreDevice;
    }

    /**
     * This Function will be called by UI/UI Controller to Facade class while start Backup.
     */
    public void startBackUp() {

        LOG.d("KnoxBNR", "BNRManager.startBackup()");
        // Mode -1 here, 3 for resume and 2 for cancel; the backup selection must be set
        // beforehand, or null is passed.
        KnoxBackup backupTask = new KnoxBackup(mContext, mSelectionBackup, -1);
        backupTask.start();
    }
    
    /**
     * This Function will be called by UI/UI Controller to Facade class while attempting to
     * remove the selected backup versions.
     */
    public void deleteServerItems(List<BackupDetails> backedupDevices) {
        // The list is handed to the thread as is; callers decide which backups it covers.
        ManageStorageThread mst = new ManageStorageThread(mContext, backedupDevices);
        mst.start();
    }
    
    /**
     * This Function will be called by UI/UI Controller to Facade class while attempting to
     * request the quota used.
     */
    public void requestQuotaUsed() {
        QuotaRequestThread qrt = new QuotaRequestThread(mContext);
        qrt.start();
    }
    
    /**
     * This Function will be called by UI/UI Controller to Facade class while attempting to
     * request the current device details
     */
    public void requestCurrentDeviceDetails() {
        CurrentDeviceDetailsRequestThread qrt = new CurrentDeviceDetailsRequestThread(mContext);
        qrt.start();
    }

    /**
     * This Function will be called by UI/UI Controller to Facade class while Resume Backup.
     */
    public void resumeBackup() {
        LOG.d("KnoxBNR", "BNRManager.ResumeBackup()");
        KnoxBackup backupTask = new KnoxBackup(mContext, mSelectionBackup, 3);
        backupTask.start();
    }

    /**
     * This Function will be called by UI/UI Controller to Facade class while Cancel Backup.
     */
    public void cancelBackup() {
        LOG.d("KnoxBNR", "BNRManager.cancelBackup()");
        // Cancel starts a separate new task with no selection; it holds no reference to the task
        // that is running.
        KnoxBackup backupTask = new KnoxBackup(mContext, null, 2);
        backupTask.start();
    }

    /**
     * This Function will be called by UI/UI Controller to Facade class while get details from
     * server
     */
    public void getDeviceDetails() {
        LOG.d("KnoxBNR", "BNRManager.getDeviceDetails()");
        // Uses mode 1, the same mode startRestore passes, but with no device and no selection.
        KnoxRestore getDetailsTask = new KnoxRestore(mContext, null, 1,
                null);
        getDetailsTask.start();
    }

    /**
     * This Function will be called by UI/UI Controller to Facade class get actual size from server
     * and data
     */
    public void getDeviceFullSizeDetails(BackupDetails mSelectedDevice) {
        LOG.d("KnoxBNR", "BNRManager.getDeviceFullSizeDetails()");
        KnoxRestore getFullDetailsTask =
                new KnoxRestore(mContext, mSelectedDevice, 5, null);
        getFullDetailsTask.start();

    }

    /**
     * This Function will be called by UI/UI Controller to Facade class while Start Restore
     */
    public void startRestore() {
        LOG.d("KnoxBNR", "BNRManager.startRestore()");
        // setRestoreDevice and setSelectionRestore must be called first; otherwise null is passed
        // to the task.
        KnoxRestore restoreTask = new KnoxRestore(mContext, mRestoreDevice,
                1, mSelectionRestore);
        restoreTask.start();

    }

    /**
     * This Function will be called by UI/UI Controller to Facade class while Resume Restore.
     */
    public void resumeRestore() {
        LOG.d("KnoxBNR", "BNRManager.resumeRestore()");
        KnoxRestore restoreTask = new KnoxRestore(mContext, mRestoreDevice,
                3, mSelectionRestore);
        restoreTask.start();

    }

    /**
     * This Function will be called by UI/UI Controller to Facade class while Cancel Restore
     */
    public void cancelRestore() {
        LOG.d("KnoxBNR", "BNRManager.cancelRestore()");
        KnoxRestore restoreTask = new KnoxRestore(mContext, null, 2,
                null);
        restoreTask.start();
    }

    /**
     * Sends the result to every registered receiver.
     */
    public synchronized void sendResponse(final int result, final Bundle data) {
        // Runs under the same lock as setReceiver and removeReceiver, so the map cannot change
        // during the loop; receivers are called while the lock is held.
        for (ResultReceiver receiver : mReceiverMap.values()) {
            receiver.send(result, data);
        }
    }

    public synchronized void removeReceiver(String className) {
        LOG.f("BNRManager", "Remove Receiver :" + className);
        mReceiverMap.remove(className);
        
    }

    public synchronized void setReceiver(String className, final ResultReceiver receiver) {
        LOG.f("BNRManager", "setReceiver :" + className);
        mReceiverMap.put(className, receiver);
    }

    /**
     * Stops upload and download first, then wipes settings, auto-backup settings, default folders
     * and all five tables.
     */
    public void requestDeInit() {
        LOG.d("KnoxBNR", "BNRManager : requestDeInit");
        UploadManager.getInstance().requestDeInit();
        DownloadManager.getInstance().requestDeInit();

        BNRUtils.clearPreference("Settings", mContext); // INIT All Settings from Preference
        BNRUtils.clearPreference("AutoBackupSettings", mContext); // clear all auto backup settings
        BNRUtils.deleteDefaultFolders(); // INIT all default Filesystem objects

        deleteAllTables();
    }

    /**
     * Each table is cleared in its own call on the shared DBHelper instance.
     */
    private void deleteAllTables() {
        DBHelper.getInstance(mContext).clearBackupOpsTable();
        DBHelper.getInstance(mContext).clearBackupTable();
        DBHelper.getInstance(mContext).clearRestoreTable();
        DBHelper.getInstance(mContext).clearNewTable();
        DBHelper.getInstance(mContext).clearOldTable();
    }
}
