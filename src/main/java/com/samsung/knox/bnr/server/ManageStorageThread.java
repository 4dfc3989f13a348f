/*
 * Deletes the given devices' backups from the cloud on a worker thread and then updates local
 * state to match. run() sends the device list to the cloud delete call, removes each returned
 * device id from the shared metadata list, and clears the backup tables and settings if the
 * current device is among them. It posts 212 with a running deleted count when every requested
 * device was deleted. On an invalid-revision error it refreshes the device list and re-enters
 * run(), up to a limit; other failures post 213.
 */
package com.samsung.knox.bnr.server;

import android.content.Context;
import android.os.Bundle;

import com.samsung.knox.bnr.BNRManager;
import com.samsung.knox.bnr.BNRUtils;
import com.samsung.knox.bnr.KnoxBNRApplication;
import com.samsung.knox.bnr.MetaManager;
import com.samsung.knox.bnr.auth.common.CommonUtil;
import com.samsung.knox.bnr.auth.common.KnoxBNRException;
import com.samsung.knox.bnr.cloud.CloudSDK;
import com.samsung.knox.bnr.db.DBHelper;
import com.samsung.knox.bnr.server.data.BackupDetails;

import java.util.List;

/**
 Thread class which will delete the backups of the specified devices from the cloud and
 clear the local records for them.
 */
public class ManageStorageThread extends Thread {

	private final List<BackupDetails> backedupDevices;
	/**
	 * count tallies failures across retries, because handleInvalidRevisionError() re-enters run()
	 * on this same object. deletedItem adds devices already gone from the server to those deleted
	 * here, for the 212 bundle.
	 */
	private int count;
	private final Context mContext;
	private int deletedItem;

	public ManageStorageThread(Context context, List<BackupDetails> items) {
		backedupDevices = items;
		mContext = context;
		count = 0;
		deletedItem= 0;
	}

	@Override
	public void run() {
		String ctid = CommonUtil.generateCTID(10);
		try {
			List<String> backedupList = CloudSDK.delete(mContext, ctid,
					MetaManager.getInstance(mContext).getCID(),
					backedupDevices);

			if (backedupList != null && backedupList.size() > 0) {
				MetaManager metaManager = MetaManager.getInstance(KnoxBNRApplication.getAppContext());
				List<BackupDetails> backupList = metaManager
						.getBackupDetails();
				if (backupList != null) {

					// The array is sized to the number of returned ids. The i < size guard stops
					// writes past its end if more list entries match than ids were returned, e.g.
					// two entries with the same id.
					int[] indexList = new int[backedupList.size()];
					int i = 0;
					List<BackupDetails> backupDetails = metaManager
							.getBackupDetails();
					// Locking the list returned by getBackupDetails() keeps the scan and the
					// removals atomic with respect to other code that synchronizes on the same
					// list object.
					synchronized (backupDetails) {
						for (int index = 0; index < backupList.size(); index++) {
							if (backedupList.contains(backupList.get(index).deviceID())) {
								if (i < backedupList.size()) {
									indexList[i++] = index;
								}
							}
						}
						// remove the device from the backup details list, last index first so
						// the remaining indices stay valid
						for (int k = i - 1; k >= 0; k--) {
							int index = indexList[k];
							if (index < backupList.size()) {
								backupList.remove(index);
							}
						}
					}
				}
				// clear the database
				for (String id : backedupList) {
					if (isCurrentDevice(id)) {

						// Both local tables are wiped only when the current device's backup was
						// among those deleted.
						DBHelper.getInstance(mContext).clearBackupTable();
						DBHelper.getInstance(mContext).clearOldTable();

						// clear the settings
						if (MetaManager.getInstance(mContext).getAction() != -1) {
							BNRUtils.clearPreference("Settings",
									KnoxBNRApplication.getAppContext());
						}
					}
				}

				// The success response goes out only when the server reports every remaining
				// requested device as deleted. For example, with 3 requested and 3 returned, plus
				// 1 dropped by an earlier refresh, the bundle carries 4.
				if (backedupDevices.size() == backedupList.size()) {
					Bundle deleteList = new Bundle();
					deletedItem += backedupList.size();
					deleteList.putInt("DeleteListSize", deletedItem);
					BNRManager
							.getInstance(mContext)
							.sendResponse(212, deleteList);
				}
			}
		}  catch (KnoxBNRException e) {
		    int mExceptionCode = e.getExceptionCode();
			count++;
			// count is raised before this test, so the first four invalid-revision failures
			// trigger a refresh and retry, and the fifth posts 213.
			if (mExceptionCode == KnoxBnRServiceConstants.ResultCode.FAIL_INVALID_REVISION
			        && count < 5) {
			    handleInvalidRevisionError();
			} else {
				BNRManager
						.getInstance(mContext)
						.sendResponse(213, new Bundle());
			}
		}
	}


    /**
     * Returns false when either id is null; otherwise it compares the given id with this device's
     * id as strings.
     */
    private boolean isCurrentDevice(final String id) {
        boolean isSameDevice = false;
        String deviceID = CommonUtil.getDeviceID(KnoxBNRApplication.getAppContext());
        if(deviceID != null && id != null) {
            if (deviceID.equals(id)) {
                isSameDevice = true;
            }
        }
        return isSameDevice;
    }

    private void handleInvalidRevisionError() {
        String ctid = CommonUtil.generateCTID(10);
        // The normal list is fetched first. When the metadata marks a secure folder, the
        // secure-folder list is appended, or used on its own if the first list was null.
        List<BackupDetails> refreshList = CloudSDK.getDeviceList(ctid, false);
        if (MetaManager.getInstance(mContext).isSecureFolder()) {
            List<BackupDetails> refreshListForSF = CloudSDK.getDeviceList(ctid, true);
            if (refreshList == null) {
                refreshList = refreshListForSF;
            } else {
                refreshList.addAll(refreshListForSF);
            }
        }
        if (null != refreshList && !refreshList.isEmpty()) {
            if (backedupDevices != null) {
                synchronized (backedupDevices) {
                    // Each requested device still present is replaced by the refreshed copy found
                    // through equals(). A device no longer listed is removed and counted as
                    // deleted, and i-- keeps the next element from being skipped.
                    for (int i = 0; i < backedupDevices.size(); i++) {
                        BackupDetails item = backedupDevices.get(i);
                        if (refreshList.contains(item)) {
                            int index = refreshList.indexOf(item);
                            backedupDevices.set(i, refreshList.get(index));
                        } else {
                            backedupDevices.remove(i--);
                            deletedItem++;
                        }
                    }

                    // The retry calls run() directly on this thread, so each retry nests one call
                    // deeper. If every device vanished, 213 is posted with isEmpty set to false.
                    if (!backedupDevices.isEmpty()) {
                        run();
                    } else {
                        Bundle deleteList = new Bundle();
                        deleteList.putBoolean("isEmpty", false);
                        BNRManager.getInstance(mContext).sendResponse(213, deleteList);
                    }
                }
            }
        } else {
            // A null or empty refreshed list posts 213 with isEmpty set to true.
            Bundle deleteList = new Bundle();
            deleteList.putBoolean("isEmpty", true);
            BNRManager.getInstance(mContext).sendResponse(213, deleteList);
        }
    }
}
