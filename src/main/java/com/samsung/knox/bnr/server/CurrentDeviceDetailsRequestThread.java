/*
 * Runs on its own thread to find out which kinds of data the cloud holds for this device, then
 * stamps each kind with the last backup time. run() first authenticates through init(), then lists
 * the backed-up devices. For each entry flagged as the same device, it restores that entry's item
 * list and maps each item's upper-cased MIME type to a category name. It then stores a completion
 * time for every category collected so far. The outcome is posted as response 220, or 221 when
 * authentication or a cloud call throws the caught exception type.
 */
package com.samsung.knox.bnr.server;

import android.content.Context;

import com.samsung.knox.bnr.BNRManager;
import com.samsung.knox.bnr.BNRUtils;
import com.samsung.knox.bnr.MetaManager;
import com.samsung.knox.bnr.auth.RelayTask;
import com.samsung.knox.bnr.auth.common.CommonUtil;
import com.samsung.knox.bnr.auth.common.KnoxBNRException;
import com.samsung.knox.bnr.auth.common.LOG;
import com.samsung.knox.bnr.cloud.CloudSDK;
import com.samsung.knox.bnr.db.DBUtils;
import com.samsung.knox.bnr.server.data.BackupDetails;
import com.samsung.knox.bnr.server.data.KnoxBnRObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 Thread class which will request cloud for the backup of the current device and record the
 backup completion time for each backed-up data type.
 */
public class CurrentDeviceDetailsRequestThread extends Thread {

    private final Context mContext;
    private static final String TAG = CurrentDeviceDetailsRequestThread.class.getSimpleName();

    @Override
    public void run() {
        try {
            LOG.f(TAG, "CurrentDeviceDetailsRequestThread ");
            init();
            // One transaction id is generated here and reused for every restore call in the loop;
            // init() makes a separate one of its own.
            String ctid = CommonUtil.generateCTID(10);
            String CId = MetaManager.getInstance(mContext).getCID();
            List<BackupDetails> devicesList = new ArrayList<>();
            // Because this is a set, a category found in many items is stamped only once per
            // entry. The set is never cleared between entries, so a later same-device entry stamps
            // the earlier entries' categories again.
            Set<String> backupDataSet = new HashSet<>();
            List<BackupDetails> items = CloudSDK.getDeviceList(MetaManager.getInstance(mContext).getCID(), CommonUtil.isSecureFolder());
            for (BackupDetails details: items) {
                if (details.isSameDevice()) {
                    LOG.f(TAG,"is same device true");
                    List<KnoxBnRObject> backupData = CloudSDK.restore(ctid, CId, details);
                    for (KnoxBnRObject  data: backupData) {
                        // Upper-casing lets the contains() checks below match regardless of case.
                        // Items with no MIME type are skipped.
                        String mimeType = data.getMimeType() == null ? null : data.getMimeType().toUpperCase(Locale.getDefault());
                        if (mimeType != null) {
                            // Checks run in order and the first match wins. For example, a type
                            // containing both IMAGE and ICON is filed as IMAGE, and a type
                            // containing DAT is filed as DAT before the ICON or note checks are
                            // reached.
                            if (mimeType.contains("IMAGE")) {
                                backupDataSet.add("IMAGE");
                            } else if (mimeType.contains("VIDEO")) {
                                backupDataSet.add("VIDEO");
                            } else if (mimeType.contains("AUDIO")) {
                                backupDataSet.add("AUDIO");
                            } else if (mimeType.contains("APK")) {
                                backupDataSet.add("APK");
                            } else if (mimeType.contains("KNOX_SETTINGS")) {
                                backupDataSet.add("KNOX_SETTINGS");
                            } else if (mimeType.contains("DAT")) {
                                backupDataSet.add("DAT");
                            } else if (mimeType.contains("ICON")) {
                                backupDataSet.add("ICON");
                            } else if (mimeType.contains("SAMSUNGNOTE")) {
                                backupDataSet.add("SAMSUNGNOTE");
                            } else if (mimeType.contains("SNOTE")) {
                                backupDataSet.add("SNOTE");
                            } else if (mimeType.contains("CAL_SETTINGS")) {
                                // Calendar and contact settings are stored under the shorter names
                                // CALENDAR and CONTACTS, not under the text they matched.
                                backupDataSet.add("CALENDAR");
                            } else if (mimeType.contains("CONTACT_SETTINGS")) {
                                backupDataSet.add("CONTACTS");
                            } else if (DBUtils.isDocument(data.getFilePath())) {
                                backupDataSet.add(mimeType);
                            } else {
                                backupDataSet.add(mimeType);
                            }
                        }
                    }
                    for (String key : backupDataSet) {
                        LOG.f(TAG, "Key" + key);
                        // Every category gets the last backup time, read once per key through
                        // BNRUtils.
                        BNRUtils.setBackupCompletionTime(mContext, key,
                                BNRUtils.getLastBackupTime(mContext));
                    }
                }
            }
            // Sent even when no entry matched the current device; in that case no times are
            // written.
            BNRManager.getInstance(mContext).sendResponse(220, null);
        } catch (KnoxBNRException e) {
            BNRManager.getInstance(mContext).sendResponse(221, null);
            e.printStackTrace();
        }
    }

    /**
     * The context is kept for the metadata, preference and response calls that run() makes later
     * on the worker thread.
     */
    public CurrentDeviceDetailsRequestThread(Context context) {
        mContext = context;
    }

   /**
    * Any non-success result from preparing authentication, or any exception thrown while doing so,
    * becomes a FAIL_AUTHENTICATION exception, which run() reports as 221.
    */
   private void init() {
        String ctid = CommonUtil.generateCTID(10);
        String tag = TAG + "_[" + ctid + "]";
        int result;
        try {
            result = RelayTask.prepareAuthInformation(tag, mContext, ctid);
            if(result != KnoxBnRServiceConstants.ResultCode.RESULT_SUCCESS) {
                throw new KnoxBNRException(KnoxBnRServiceConstants.ResultCode.FAIL_AUTHENTICATION);
            }
        } catch (KnoxBNRException e) {
            throw new KnoxBNRException(KnoxBnRServiceConstants.ResultCode.FAIL_AUTHENTICATION);
        }
    }
}
