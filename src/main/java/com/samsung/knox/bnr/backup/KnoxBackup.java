/*
 * Runs a single backup or cancel pass on its own thread, chosen by the operation code given to the
 * constructor. A backup pass resets shared state and prepares authentication. On a first backup it
 * also seeds the local backup table from the cloud listing for this device. It then computes media
 * deltas and turns each selected data key's collector output into CREATE, UPDATE or DELETE rows in
 * the backup_ops and backup_app_ops tables. If DBHelper then yields a non-empty backup-item
 * cursor, it reports the total size, checks cloud quota and hands off to UploadHandler; otherwise
 * it reports that there is nothing to back up. Outcomes and progress go through
 * BNRManager.sendResponse as numeric codes, while MetaManager holds the shared error status,
 * processed source and flags.
 */
package com.samsung.knox.bnr.backup;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import com.samsung.knox.bnr.BNRManager;
import com.samsung.knox.bnr.BNRUtils;
import com.samsung.knox.bnr.KnoxBNRApplication;
import com.samsung.knox.bnr.MetaManager;
import com.samsung.knox.bnr.R;
import com.samsung.knox.bnr.auth.RelayTask;
import com.samsung.knox.bnr.auth.common.CommonUtil;
import com.samsung.knox.bnr.auth.common.KnoxBNRException;
import com.samsung.knox.bnr.auth.common.LOG;
import com.samsung.knox.bnr.autobackup.AutoBackupUtil;
import com.samsung.knox.bnr.cloud.CloudSDK;
import com.samsung.knox.bnr.datatransfer.UploadHandler;
import com.samsung.knox.bnr.datatransfer.UploadManager;
import com.samsung.knox.bnr.db.DBHelper;
import com.samsung.knox.bnr.framework.ChecksumGenerator;
import com.samsung.knox.bnr.framework.network.NetworkUtil;
import com.samsung.knox.bnr.server.data.BackupDetails;
import com.samsung.knox.bnr.server.data.KnoxBnRObject;
import com.samsung.knox.bnr.server.data.QuotaDetails;
import com.samsung.knox.bnr.ui.BackupSelection;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @class description
 *Backup is the module to backup the data from device to cloud. It collects all the data which are in Delta and call data upload request for 
 *each item
 */
public class KnoxBackup extends Thread {

	private static final String TAG = KnoxBackup.class.getSimpleName();
	private Context mContext;
	private BackupSelection mSelection;
	/**
	 * Read only in run: -1 starts a backup, 2 cancels one, and any other value just logs "Invalid
	 * operation".
	 */
	private int mOperation;
	/**
	 * Static, so all instances share it; each startBackup overwrites it from MetaManager, and
	 * startAPPBackup reads it to decide whether app data and icon component files are queued
	 * alongside each APK.
	 */
	private static boolean isSupportAppData = false;
	/**
	 * Not set by the constructor; run assigns it before dispatching, and every method that uses it
	 * relies on that.
	 */
	private MetaManager mMetaManager;

	public void run() {
		// Must come first, because startBackup, cancelBackup, sendFailedResponse and
		// sendCollectingDataResponse all dereference mMetaManager.
		mMetaManager = MetaManager.getInstance(mContext);
		if (mOperation == -1)
			startBackup();
		else if (mOperation == 2)
			cancelBackup();
		else
			LOG.i("KnoxBNR", "Invalid operation");
	}

	/**
	 * @fn KnoxBackup
	 * @brief constructor class;
	 * 
	 * @param Context
	 * @param BackupSelection
	 * @param int
	 */
	public KnoxBackup(Context context, BackupSelection mSelection, int opeartion) {
		// The constructor only stores its arguments; no work happens until the thread is started
		// and run executes.
		mContext = context;
		this.mSelection = mSelection;
		this.mOperation = opeartion;
	}

	/**
	 * Fills the new-media data for the selected media keys, then builds the created, updated and
	 * deleted views in that order from it. A true result from populateNewMedia only adds a toast
	 * with the greater_than_x_gb string formatted with "1"; the delta work continues either way.
	 */
	private void findDelta(ArrayList<String> mediaSelection) {
		/**
		 * Method to Determine the Delta Table - Calculate delta for created item
		 * - Calculate delta for deleted item - Calculate delta for updated item
		 */
		if (DBHelper.getInstance(mContext).populateNewMedia(mediaSelection)) {
			postToUI(KnoxBNRApplication.getAppContext().getString(R.string.greater_than_x_gb, "1"));
		}
		DBHelper.getInstance(mContext).handleTableView("media_created", mediaSelection);
		DBHelper.getInstance(mContext).handleTableView("media_updated", mediaSelection);
		DBHelper.getInstance(mContext).handleTableView("media_deleted", mediaSelection);
	}

	/**
	 * @fn startBackup
	 * @brief start Backup
	 */
	private void startBackup() {
		LOG.f(TAG, "Backup Thread- " + Thread.currentThread().getId());
		Context knoxContext = KnoxBNRApplication.getAppContext();
		// Called before anything reads isSecureFolder, which intialBackupTableProcessing and
		// startKnoxSettingsBackup both do later in this pass.
		MetaManager.getInstance(knoxContext).setSecureFolder();
		// Error status is reset to 0 so that the 325/327 check in sendFailedResponse reacts only
		// to errors raised during this pass.
		mMetaManager.setErrorStatus(0);
        isSupportAppData = MetaManager.getInstance(knoxContext).isSubUserBackupSupported();
		// Declared outside the try so the finally block can close it on both normal and exception
		// paths.
		Cursor backupItems = null;
		try {
			/**
			 * init sets the backup state, checks the directory UUID, prepares
			 * the auth information with a new ctid and, on first backup,
			 * fills the backup table from the cloud
			 */
			init();

			// Method for deleting temp directory
			BNRUtils.deleteDefaultFolders();

			// Queued operations and delta rows from any earlier pass are discarded before
			// collection, so only rows inserted in this pass can reach the upload step.
			DBHelper.getInstance(mContext).clearBackupOpsTable();

			// Delta Tables are cleared here
			DBHelper.getInstance(mContext).clearNewTable();

			MetaManager.getInstance(mContext).resetBackupFlag();
			MetaManager.getInstance(mContext).clear();

			
			// The cast requires getSelection to return an actual ArrayList instance.
			ArrayList<String> selection = (ArrayList) mSelection.getSelection();

			// Delta calculation for the selected media
			ArrayList<String> mediaSelection = BNRUtils.isMediaSelectedForBackup(selection);
			if (!mediaSelection.isEmpty()) {
				findDelta(mediaSelection);

			}
			// Keys are processed in selection order. Any key not matched by a branch below is
			// passed to removeAllDeleteBackupOperations with that key.
			for (String dataKey : selection) {
				LOG.f(TAG,"Print:" + dataKey + " Thread- " + Thread.currentThread().getId());
				if (dataKey.equals("CONTACTS")) {
					startContactBackup(knoxContext);
				} else if (dataKey.equals("MEMO")) {
					startMemoBackup(knoxContext);
				} else if (dataKey.equals("CALENDAR")) {
					startSPlannerBackup(knoxContext);
                    // After calendar and settings collection only, a false result from
                    // sendFailedResponse returns at once. The remaining keys are skipped and no
                    // cloud backup starts, but the finally block still runs.
                    if(!sendFailedResponse()){return;}
				} else if (dataKey.equals("KNOX_SETTINGS")) {
					startKnoxSettingsBackup(knoxContext);
                    if(!sendFailedResponse()){return;}
				} else if (dataKey.equals("SNOTE")) {
					startSnoteBackup(knoxContext);
				} else if (dataKey.equals("SAMSUNGNOTE")) {
					startNoteBackup(knoxContext);
				} else if (dataKey.equals("APK")) {
					startAPPBackup(knoxContext);
				} else {
					DBHelper.getInstance(mContext).removeAllDeleteBackupOperations(dataKey);
				}
			}
			// Replaces the last resource id stored by sendCollectingDataResponse with -1 once all
			// collection is done.
			mMetaManager.setProcessedSource(-1);
			backupItems = DBHelper.getInstance(mContext).getBackupItems();
			if (backupItems != null) {
				LOG.f(TAG, "[First Backup ] ? " + BNRUtils.isFirstBackup(mContext) + "  BackupItem Count : "
						+ backupItems.getCount() + " Thread- " + Thread.currentThread().getId());
			} else
				LOG.f(TAG,"[First Backup ] ? " + BNRUtils.isFirstBackup(mContext) + "  BackupItem Count : 0 Thread- " + Thread.currentThread().getId());

			// The null and zero-count cases are handled together. The else-if below can only be
			// reached with a count above zero.
			if (backupItems == null || backupItems.getCount() == 0) {
				/**
				 * Nothing to back up: on first backup the Backup table is
				 * cleared
				 */
				if (BNRUtils.isFirstBackup(mContext))
                {
					// Only a first backup clears the backup table here; on later backups the
					// stored table is kept even when nothing is queued.
					DBHelper.getInstance(mContext).clearBackupTable();
                }
				postToUI(mContext.getString(R.string.nothing_to_back_up));
					// Response 4 is sent after the toast is posted; the toast itself appears later
					// on the main thread.
					BNRManager.getInstance(mContext).sendResponse(4,null);
			} else if (backupItems.getCount() > 0) {
				startCloudBackup();
			}
		} catch (KnoxBNRException e) {
			e.printStackTrace();
			AutoBackupUtil.resetAutoBackupAlarm(mContext, false);
			BNRManager.getInstance(mContext).sendResponse(1, null);
		} finally {
			if (backupItems != null) {
				backupItems.close();
				backupItems = null;
			}
		}
	}

    /**
     * Returns false after sending response 1 only when the backup type is not 102 and the error
     * status is 325 or 327; in every other case it returns true. For example, status 325 with any
     * type other than 102 stops the pass, while type 102 with status 325 lets it continue.
     */
    private boolean sendFailedResponse(){
        if(mMetaManager.getBackupType() != 102) {
            if ((mMetaManager.getErrorStatus() == 325) || (mMetaManager.getErrorStatus() == 327)) {
                LOG.f(TAG , "ERROR");
                BNRManager.getInstance(mContext).sendResponse(1, null);
                return false;
            }
        }
        return true;
    }
	/**
	 * @fn cancelBackup
	 * @brief Clear the resources if there is a Backup Cancel request;
	 * 
	 */
	private void cancelBackup() {
		// Both the app CID's and the main CID's outstanding network requests are cancelled before
		// the upload manager is deinitialised. The directories and tables are cleared only after
		// that.
		LOG.f(TAG, "[Cancel Called] " + MetaManager.getInstance(mContext).getAction());
		
		NetworkUtil.cancelRequestes(MetaManager.getInstance(mContext).getAPPCID());
        NetworkUtil.cancelRequestes(MetaManager.getInstance(mContext).getCID());
        
		UploadManager.getInstance().requestDeInit();

		BNRUtils.clearDirectory(BackupAndRestoreConstant.BackupOtherDir);

		BNRUtils.clearDirectory(BNRUtils.BACKUP_CACHE_PATH_INTERNAL);
		DBHelper.getInstance(mContext).clearBackupOpsTable();
		DBHelper.getInstance(mContext).clearNewTable();
		mMetaManager.clear();
		mMetaManager.resetBackupFlag();
		// State 0 is set and response 3 is sent last, after all cleanup has finished.
		BNRUtils.setCurrentState(mContext, 0);
		BNRManager.getInstance(mContext).sendResponse(3, null);
	}

	/*
	 * This method does the following 1. Get the Total size of the Backup and
	 * send it UI for showing the progress. 2. Check with Backup Size if we have
	 * enough Storage in Cloud 3. If Storage availale, Start with Backup for
	 * each Object else Intimage UI for Buy Cloud Storage And stop for Backup
	 */
	private void startCloudBackup() {
		// The summed size of all queued items drives three things: the maximum progress value, the
		// buffer limit and the "backupSize" extra in response 203.
		long backupSize = DBHelper.getInstance(mContext).getAllBackupItemSize();
		LOG.f(TAG, "[Total Size] ? " + backupSize);
		mMetaManager.setMaxBackupProgress(backupSize);
		mMetaManager.setBufferLimit(backupSize);
		MetaManager.getInstance(mContext).setIsupdateProgress(true);
		Bundle b = new Bundle();
		b.putLong("backupSize", backupSize);

		BNRManager.getInstance(mContext).sendResponse(203, b);
		// Response 202 with progress 0 is sent before the quota call, so the UI is told the upload
		// has started even if the quota check then rejects it.
		showCloudProgress();
		checkRemainingQuotaAndBackup(backupSize);
	}

	/**
	 * @fn checkRemainingQuotaAndBackup
	 * @brief check remaining quota and backup data;
	 * 
	 * @param long backupSize
	 */
	private void checkRemainingQuotaAndBackup(long backupSize) {
		// Free space is computed as quota available minus total usage, and upload requests are
		// made only when backupSize is strictly smaller. For example, available 5000 and usage
		// 3000 give 2000 free: a size of 1500 uploads, while a size of 2000 sends response 2 with
		// server_available_space 2000. A null quota result sends response 1.
		QuotaDetails qd = CloudSDK.usedQuotaBytes(MetaManager.getInstance(mContext).getCID());

		if (qd != null) {
			if (backupSize < (qd.getQuotaAvailable() - qd.getTotalQuotaUsage())) {
				UploadHandler.makeUploadRequests(mContext);
			} else {
				Bundle bundle = new Bundle();
				bundle.putLong("server_available_space", (qd.getQuotaAvailable() - qd.getTotalQuotaUsage()));
	
				LOG.f(TAG, "[Server Space] ? " + (qd.getQuotaAvailable() - qd.getTotalQuotaUsage()));
				BNRManager.getInstance(mContext).sendResponse(2,
					bundle);
			}
		} else {
			BNRManager.getInstance(mContext).sendResponse(1, null);
		}
	}

	/**
	 * @fn showCloudProgress
	 * @brief show cloud progress
	 */
	private void showCloudProgress() {

		LOG.d(TAG, "KnoxBackup:showCloudProgress");
		Bundle bundle = new Bundle();
		bundle.putLong("current_progress", 0);

		BNRManager.getInstance(mContext).sendResponse(202, bundle);

	}

	/**
	 * @fn init
	 * @brief init with UUID for directory.
	 * @throws KnoxBNRException
	 */
	private void init() throws KnoxBNRException {
		try {
			// State 1 is set before any check. The null-UUID path sets state 2 itself and throws
			// 417, and the catch below then sets state 2 again.
			BNRUtils.setCurrentState(mContext, 1);
			String uuid = BNRUtils.getUUIDForDirectory(mContext);
			if (uuid == null) {
				BNRUtils.setCurrentState(mContext, 2);
				throw new KnoxBNRException(417);
			}
			// A fresh 10-character ctid is generated for each pass. It tags the auth log id (TAG,
			// then the ctid in brackets) and is reused for the cloud listing and restore calls.
			String ctid = CommonUtil.generateCTID(10);
			String loggerid = TAG + "_" + "[" + ctid + "]";
			int code = RelayTask.prepareAuthInformation(loggerid, mContext, ctid);
			// Any non-zero return from prepareAuthInformation aborts the pass with code 305.
			if (code != 0) {
				throw new KnoxBNRException(305);
			}
			// Only a first backup wipes the old and backup tables and rebuilds them from the
			// cloud, so later deltas compare against what the server already holds.
			if (BNRUtils.isFirstBackup(mContext))

			{
				DBHelper.getInstance(mContext).clearOldTable();
				DBHelper.getInstance(mContext).clearBackupTable();
				intialBackupTableProcessing(ctid);
			}
		} catch (KnoxBNRException e) {
			// Every KnoxBNRException from this block gets the same treatment: state 2, a
			// backup-failed toast, and a rethrow to startBackup.
			BNRUtils.setCurrentState(mContext, 2);
			e.printStackTrace();
			postToUI(KnoxBNRApplication.getAppContext().getString(R.string.backup_failed_dialog_header));
			throw e;
		}
	}

	/**
	 * @fn intialBackupTableProcessing
	 * @brief initial backup table processing;
	 * 
	 * @param String
	 *            ctid
	 */
	private void intialBackupTableProcessing(String ctid) {
		// Only device entries flagged as this same device are used. For each one, object listings
		// are restored for the main CID and for the app CID, each only if that ID appears in the
		// entry's CID info. Every object is recorded as a CREATE row in the backup table. APK
		// objects also record their data and icon files in backup_app. Finally
		// populateMediaOldFromBackupTable runs on the combined list.
		LOG.f(TAG, "intialBackupTableProcessing");

		List<BackupDetails> devicesList = CloudSDK.getDeviceList(ctid,
				MetaManager.getInstance(mContext).isSecureFolder());
		if (devicesList != null) {
			for (BackupDetails bd : devicesList) {
				if (bd.isSameDevice()) {
					// Starts as an empty list so app objects can still be appended when the main
					// CID is not listed for this device.
					List<KnoxBnRObject> backupObjects = new ArrayList<KnoxBnRObject>();
					if (bd.getCidInfo().contains(MetaManager.getInstance(mContext).getCID()))
					{
						backupObjects = CloudSDK.restore(ctid,
								MetaManager.getInstance(mContext).getCID(), bd);
					}
					if(bd.getCidInfo().contains(MetaManager.getInstance(mContext).getAPPCID()))
					{
                        List<KnoxBnRObject> appbjects = CloudSDK.restore(ctid,MetaManager.getInstance(mContext).getAPPCID(),bd);
                        backupObjects.addAll(appbjects);
					}
					if (backupObjects != null) {
						for (KnoxBnRObject bfo : backupObjects) {
							int revision = 0;
							// For APK objects the stored revision is the app's version code, which
							// startAPPBackup later compares with the installed versionCode. Every
							// other type uses the object's own revision.
							if(bfo.getMimeType().equalsIgnoreCase("APK")){
								revision = bfo.getAPKObject().getVersionCode();
							}else
                            {
                                revision = bfo.getRevision();
                            }

							String filePath = bfo.getFilePath();
							// Only mime types in FILEBNR_SUPPORTED_MIMETYPE have their cloud path
							// mapped to a local user path before insertion.
							if (BNRUtils.FILEBNR_SUPPORTED_MIMETYPE.contains(bfo.getMimeType())) {
								filePath = BNRUtils.getUserLocalPath(bfo.getFilePath());
							}

							DBHelper.getInstance(KnoxBNRApplication.getAppContext()).insertTable("backup",
									filePath, bfo.getTimestamp(), bfo.getMimeType(), bfo.getSize(), "CREATE",
									bfo.getDataKey(), "" + revision, bfo.getItemID(), bfo.getDateTaken(), null);
							if(bfo.getMimeType().equalsIgnoreCase("APK")&& bfo.getAPKObject()!= null){
								KnoxBnRObject dataObject = bfo.getAPKObject().getAppDataFile();
								if(dataObject != null){
									// The last argument links the component row to its APK using
									// the object's unconverted file path. The same link is passed
									// for the icon row below.
									DBHelper.getInstance(KnoxBNRApplication.getAppContext()).insertTable("backup_app",dataObject.getFilePath(),dataObject.getTimestamp(),dataObject.getMimeType(),dataObject.getSize(),"CREATE",dataObject.getDataKey(),""+revision,dataObject.getItemID(),dataObject.getDateTaken(),bfo.getFilePath());
								}
                                KnoxBnRObject iconObject = bfo.getAPKObject().getAppIconFile();
                                if(iconObject != null){
                                    DBHelper.getInstance(KnoxBNRApplication.getAppContext()).insertTable("backup_app",iconObject.getFilePath(),iconObject.getTimestamp(),iconObject.getMimeType(),iconObject.getSize(),"CREATE",iconObject.getDataKey(),""+revision,iconObject.getItemID(),iconObject.getDateTaken(),bfo.getFilePath());
                                }
							}
						}
						DBHelper.getInstance(KnoxBNRApplication.getAppContext()).populateMediaOldFromBackupTable(
								backupObjects);
					}

					LOG.f(TAG, "intialBackupTableProcessing End");
				}
			}
		}
	}

	/**
	 * @fn startContactBackup
	 * @brief start contact backup.
	 * 
	 * @param Context
	 *            context
	 */
	private void startContactBackup(Context context) {
		LOG.f(TAG, "[ContactBackup] START");
		// Sends response 218 with the contacts title and records it as the processed source.
		sendCollectingDataResponse(R.string.contacts);
		ContactBNR mContactBNR = new ContactBNR(mContext);

        // The contact settings file is queued as CONTACT_SETTINGS only when the feature is
        // supported, the returned path is non-empty, and the file exists with a non-zero length.
        if (BNRUtils.isContactSettingsSupported()) {
            String contactSettingsFile = mContactBNR.getContactSettingsFile();
            if (contactSettingsFile.length() > 0) {
                File file = new File(contactSettingsFile);
                if (file.exists() && file.length() > 0) {
                    DBHelper.getInstance(mContext).insertTable("backup_ops", contactSettingsFile, file.lastModified(),"CONTACT_SETTINGS", file.length(), "CREATE", null, "1", null,0, null);
                } else {
                    LOG.f(TAG, "File does not exist OR Size =0, length " + file.length());
                }
            } else {
                LOG.f(TAG, "contactSettingsFile size < 0");
            }
        }

		String vcsPath = mContactBNR.contactBackup();
		if (vcsPath != null) {
			File fileObject = new File(vcsPath);
			long size = fileObject.length();
			// On a first backup, a file whose path contains "dummy" is not queued even if it has
			// content. On later backups such a file is queued like any other non-empty file.
			if (size > 0 && (!(BNRUtils.isFirstBackup(mContext) && vcsPath.contains("dummy")))) {
				DBHelper.getInstance(mContext).insertTable("backup_ops", vcsPath,
						fileObject.lastModified(), "CONTACTS", size, "CREATE", null,
						"1", null, 0, null);
			} else
				LOG.f(TAG, "File Size = 0|| [First Backup ] ? " + BNRUtils.isFirstBackup(mContext));
		}
		LOG.f(TAG, "[ContactBackup] END");
	}

	/**
	 * @fn startNoteBackup
	 * @brief start note backup.
	 * 
	 * @param Context
	 *            context
	 */
	private void startNoteBackup(Context context) {
		LOG.f(TAG, "[Note Collection] START");
		sendCollectingDataResponse(BNRUtils.getStringId(R.string.samsungnote));
		NoteBNR mNoteBNR = new NoteBNR(context);
		// An empty returned path means nothing was produced. The length check requires startBackup
		// to return a non-null string.
		String notePath = mNoteBNR.startBackup();
		if (notePath.length() > 0) {
			File file = new File(notePath);
			long size = file.length();
			// A zero-length output file is logged and left unqueued.
			if (size > 0)
				DBHelper.getInstance(context).insertTable("backup_ops", notePath, file.lastModified(),
						"SAMSUNGNOTE", size, "CREATE", null, "1", null, 0, null);
			else
				LOG.f(TAG, "File Size is 0");
		}
		LOG.f(TAG, "[Note Collection] END");
	}

	/**
	 * @fn startMemoBackup
	 * @brief start memo backup.
	 * 
	 * @param Context
	 *            context
	 */
	private void startMemoBackup(Context context) {
		LOG.f(TAG, "[Memo collection] START");
		sendCollectingDataResponse(R.string.memo);
	
		MemoBNR mMemoBNR = new MemoBNR(mContext);
		// As with notes, an empty path skips queuing and a zero-length file is only logged.
		String vcsPath = mMemoBNR.startBackup();
		if (vcsPath.length() > 0) {
			File file = new File(vcsPath);
			long size = file.length();
			if (size > 0)
				DBHelper.getInstance(context).insertTable("backup_ops", vcsPath, file.lastModified(),
						"MEMO", size, "CREATE", null, "1", null, 0, null);
			else
				LOG.f(TAG, "File Size is 0");
		}
		LOG.f(TAG, "[Memo collection] END");
	}

	/**
	 * @fn startSPlannerBackup
	 * @brief start splanner backup.
	 * 
	 * @param Context
	 *            context
	 */
	private void startSPlannerBackup(Context context) {
		// The collection route depends on which calendar receiver exists: the new receiver returns
		// a list of files, the old one writes task.vts and event.vcs to BackupOtherDir, and
		// otherwise a service returns files keyed by data key. Every calendar file is copied into
		// the internal cache first, and the cache copy is what gets queued.
		sendCollectingDataResponse(R.string.calendar);
		String filePath = null;
		if (BNRUtils.sPlannerReceiverExists(context)) {
			LOG.f(TAG, "KnoxBackup CalendarBNRNew");
			CalendarBNRNew calendarNew = new CalendarBNRNew(mContext);
			List<String> listOfFiles = calendarNew.startBackup();
			if (listOfFiles != null) {
				for (String filepath : listOfFiles) {
					File f = new File(filepath);
					if (f.exists()) {
						// copyCalendarFileToIS returns the cache path even when copying fails, so
						// the exists check below decides whether a row is inserted. This branch
						// queues the file without checking its size.
						filePath = copyCalendarFileToIS(filepath, context, false);
						File fileObject = new File(filePath);
						if (fileObject.exists()) {
							long size = fileObject.length();
							DBHelper.getInstance(mContext).insertTable("backup_ops", filePath,
									fileObject.lastModified(), "CALENDAR", size,
									"CREATE", null, "1", null, 0, null);
						} else
							LOG.f(TAG, "sPlannerNew :File is not created");
					}
				}
			}
		} else if (BNRUtils.sPlannerOLDReceiverExists(context)) {
			LOG.f(TAG, "KnoxBackup CalendarBNR");
			CalendarBNR calendar = new CalendarBNR(mContext);
			boolean isSuccessfull = calendar.startBackup();
			if (isSuccessfull) {
				filePath = BackupAndRestoreConstant.BackupOtherDir + "task.vts";
				if ((new File(filePath)).exists()) {
					filePath = copyCalendarFileToIS(filePath, context, false);
					File fileObject = new File(filePath);
					if (fileObject.exists()) {
						long size = fileObject.length();
						if (size > 0)
							DBHelper.getInstance(mContext).insertTable("backup_ops", filePath,
									fileObject.lastModified(), "CALENDAR", size,
									"CREATE", null, "1", null, 0, null);
						else
							LOG.f(TAG, "File Size is 0");
					} else
						LOG.f(TAG, "sPlannerOLD : Task File is not created");
				}
				filePath = BackupAndRestoreConstant.BackupOtherDir + "event.vcs";
				if ((new File(filePath)).exists()) {
					filePath = copyCalendarFileToIS(filePath, context, false);
					File fileObject = new File(filePath);
					if (fileObject.exists()) {
						long size = fileObject.length();
						if (size > 0)
							DBHelper.getInstance(mContext).insertTable("backup_ops", filePath,
									fileObject.lastModified(), "CALENDAR", size,
									"CREATE", null, "1", null, 0, null);
						else
							LOG.f(TAG, "File Size is 0");
					} else
						LOG.f(TAG, "sPlannerOLD : Event File is not created");
				}
			}
		} else {
			LOG.f(TAG, "KnoxBackup CalendarBNRUsingService");
			CalendarBNRUsingService usingService = new CalendarBNRUsingService(mContext, true,BNRUtils.isCalendarSettingsSupported());
			HashMap<String, ArrayList<String>> tokenKeyMap = usingService.startBackup();
			if (tokenKeyMap != null) {
				if (tokenKeyMap.containsKey("CALENDAR")) {
					LOG.f(TAG, "Calendar Data Key is present");
					ArrayList<String> mCalendarFile = tokenKeyMap.get("CALENDAR");
					for (String filepath : mCalendarFile) {
						// True marks these entries as content URIs, which the copy opens through
						// the ContentResolver rather than as file paths.
						filePath = copyCalendarFileToIS(filepath, context, true);
						File fileObject = new File(filePath);
						if (fileObject.exists()) {
							long size = fileObject.length();
							LOG.f(TAG, fileObject.getAbsolutePath() + " " + size);

							// The same first-backup "dummy" rule as contacts applies here.
							if (size > 0 && (!(BNRUtils.isFirstBackup(mContext) && filePath.contains("dummy")))) {
								DBHelper.getInstance(mContext).insertTable("backup_ops", filePath,
										fileObject.lastModified(), "CALENDAR", size,

										"CREATE", null, "1", null, 0, null);
							} else
								LOG.f(TAG, "File Size is 0");
						}
					}
				}

				if (tokenKeyMap.containsKey("CAL_SETTINGS")) {
					LOG.f(TAG, "Calendar Settings key is present");
					ArrayList<String> mCalSettings = tokenKeyMap.get("CAL_SETTINGS");

					if (mCalSettings != null && mCalSettings.size() > 0) {
						// Only the first settings entry is used, and it is queued from its own
						// path without being copied to the cache.
						File fileObject = new File(mCalSettings.get(0));
						if (fileObject.exists() && fileObject.length() > 0)

						{
							DBHelper.getInstance(mContext).insertTable("backup_ops", mCalSettings.get(0),
									fileObject.lastModified(), "CAL_SETTINGS",
									fileObject.length(), "CREATE", null, "1", null, 0, null);
						} else
							LOG.f(TAG, "File does not exist OR Size =0");
					} else
						LOG.f(TAG, "Calendar Settings file  is not created");
				}
			} else
				LOG.f(TAG, "calendar settings file is null");
		}
		LOG.f(TAG, "[Calendar collection] END");
	}

	/**
	 * @fn startKnoxSettingsBackup
	 * @brief start knox settings backup.
	 * 
	 * @param Context
	 *            context
	 */
	private void startKnoxSettingsBackup(Context context) {
		LOG.f(TAG, "[KnoxSettings collection] START");
		int id =R.string.knox_settings;
		// A different title resource is sent when MetaManager's folder flag is set.
		if (mMetaManager.isSecureFolder()) {
			id = R.string.secure_folder_settings;
		}
		sendCollectingDataResponse(id);
	
		KnoxSettingsBNR message = new KnoxSettingsBNR(mContext);
		String vcsPath = message.startBackup();
		// Only an empty path prevents queuing; the file's existence and size are not checked
		// before the row is inserted.
		if (vcsPath.length() > 0) {
			File file = new File(vcsPath);
			long size = file.length();
			DBHelper.getInstance(mContext).insertTable("backup_ops", vcsPath, file.lastModified(),
					"KNOX_SETTINGS", size, "CREATE", null, "1", null, 0, null);
		}

		LOG.f(TAG, "[KnoxSettings collection] END");
	}

	/**
	 * @fn startAPPBackup
	 * @brief start apk backup.
	 * 
	 * @param Context
	 *            context
	 */
	private void startAPPBackup(Context context) {
		LOG.f(TAG, "[APP collection] START");
		sendCollectingDataResponse(R.string.application_list);
		APPBackup mAPK = new APPBackup(mContext);
		// Passing null gets the app list from APPBackup. Only the ApplicationInfo values are used
		// below; the map keys are never read.
		Map<String, ApplicationInfo> packageinfo = mAPK.appBackup(null);
		DBHelper DBinstance = DBHelper.getInstance(context);
		String filePath = mAPK.getAPPLayoutfromSF();
		// Maps each APK source path to its package name. It is filled for every app processed
		// below and later drives deletion detection.
		Map<String, String> mapTo = new HashMap<String, String>();
		ArrayList<String> notUpdatedAPKList = new ArrayList<String>();
		if (filePath.length() > 0) {
			File file = new File(filePath);
			if (file.exists() && file.length() > 0) {
				DBHelper.getInstance(mContext).insertTable("backup_ops", filePath, file.lastModified(),
						"APK_LAYOUT", file.length(), "CREATE", null, "1", null, 0, null);
			} else
				LOG.f(TAG, "File does not exist OR Size = 0");
		}
		if (packageinfo != null && !packageinfo.isEmpty()) {
			PackageManager pm = context.getPackageManager();
			for (Map.Entry<String, ApplicationInfo> entry : packageinfo.entrySet()) {
				ApplicationInfo info = entry.getValue();
				
				try {
					PackageInfo pInfo = pm.getPackageInfo(info.packageName, PackageManager.GET_SIGNATURES);
					String revision = String.valueOf(pInfo.versionCode);
					String path = info.sourceDir;
					File fileObject = new File(path);
					long size = 0;
					if (fileObject != null)
						size = fileObject.length();
					mapTo.put(path, info.packageName);
					// The revision stored in the backup table for this APK path decides the case.
					// Null means the path was never backed up, so the APK is queued as CREATE
					// along with any component files.
					String result = DBinstance.getColumnValue(path, "revision", "backup");
					if (result == null) {
						LOG.f(TAG, "[Path ] ? Value == Null "+ BNRUtils.getPackageAbbrevation(path, "/") );
						DBinstance.insertTable("backup_ops", path, fileObject.lastModified(),
								"APK", size, "CREATE", null, revision, null, 0, null);
						if (isSupportAppData) {
							ArrayList<String> componentFiles = mAPK.makeAPKObject(info);
							if (componentFiles != null && !componentFiles.isEmpty()) {
								for (int i =0 ; i<componentFiles.size();i++) {
									File f = new File(componentFiles.get(i));
									if (f.exists() && f.length() > 0) {
										String mimetype = "DAT";
										// The text after the last dot decides the type: "icon", in
										// any case, gives ICON and anything else gives DAT. For
										// example, "/x/a.icon" becomes ICON and "/x/a.dat" becomes
										// DAT.
										if(componentFiles.get(i).substring(componentFiles.get(i).lastIndexOf(".")+1).equalsIgnoreCase("icon"))
										{
											mimetype = "ICON";
										}
										DBinstance.insertTable("backup_app_ops", componentFiles.get(i),
												f.lastModified(), mimetype, f.length(), "CREATE", null,
												revision, null, 0, path);
									}
								}
							}
						}
					} else if (result != null && pInfo.versionCode >= Integer.parseInt(result)) {
                        boolean isDataIconChange = false ;
						if (isSupportAppData) {
							ArrayList<String> componentFiles = mAPK.makeAPKObject(info);
							if (componentFiles != null && !componentFiles.isEmpty()) {
								for (int i =0 ; i<componentFiles.size();i++) {
									File f = new File(componentFiles.get(i));
									if (f.exists() && f.length() > 0) {
										String mimetype = "DAT";
										if(componentFiles.get(i).substring(componentFiles.get(i).lastIndexOf(".")+1).equalsIgnoreCase("icon"))
										{
											mimetype = "ICON";
										}
                                        String itemID = DBinstance.getColumnValue(componentFiles.get(i), "itemId", "backup_app");
                                        // A component is re-queued only when both its stored
                                        // itemId and its freshly computed checksum are non-null
                                        // and differ. A component with no stored row is not queued
                                        // here.
                                        String localItemID =ChecksumGenerator.checksumContentsGenerator(componentFiles.get(i));
                                        if(itemID != null && localItemID!= null && !itemID.equals(localItemID))
                                        {
                                           DBinstance.insertTable("backup_app_ops", componentFiles.get(i), f.lastModified(), mimetype, f.length(), "CREATE", null, revision, null, 0, path);
                                            isDataIconChange = true;
                                        }
									}
								}
							}
						}
						// The APK is queued as UPDATE if its version rose or any component
						// changed. For example, stored 5 and installed 6 gives UPDATE; stored 5
						// and installed 5 with a changed icon gives UPDATE; stored 5 and installed
						// 5 with no change adds the path to notUpdatedAPKList.
						if (pInfo.versionCode > Integer.parseInt(result) || isDataIconChange){
							LOG.f(TAG, "[Path ] ? Value ? "+ BNRUtils.getPackageAbbrevation(path, "/") + " " + revision+" isDataIconChange ? "+isDataIconChange);
							DBinstance.insertTable("backup_ops", path, fileObject.lastModified(),
									"APK", size, "UPDATE", null, revision, null, 0, null);
						}
						else{
                            notUpdatedAPKList.add(path);
                        }
					}

				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
			MetaManager.getInstance(context).setAAPlicationInfo(mapTo);
		
		}
		// Equivalent to "not a first backup, or the app list is non-null". It keeps a first backup
		// with no app list from producing deletions.
		if (!BNRUtils.isFirstBackup(mContext) || (BNRUtils.isFirstBackup(mContext) && packageinfo != null)) {
			// we get the Delta : For Deleted
			Cursor cursor = DBinstance.getDeltAPK();
			int count = 0;
			if (cursor != null) {
				count = cursor.getCount();
				LOG.f(TAG, "APK to Delete :" + count);
				if (cursor != null && count > 0) {
					if (cursor.moveToFirst()) {

						do {

								String path = cursor.getString(cursor.getColumnIndex("local_path"));

							// Any row from getDeltAPK whose path is not a current APK source path
							// becomes a DELETE row carrying its stored time, size and revision. If
							// the app list was empty, mapTo is empty and every returned row is
							// marked for deletion.
							if (mapTo != null && !mapTo.containsKey(path)) {
								LOG.f(TAG, "[Delete File] "+ BNRUtils.getPackageAbbrevation(path, "/") );
								LOG.i(TAG, "[Delete APKpath] "+path);

								long lastModifiedTime = cursor.getLong(cursor
										.getColumnIndex("local_last_modified"));


								long size = cursor
										.getLong(cursor.getColumnIndex("size"));
								String revsion = cursor.getString(
										cursor.getColumnIndex("revision"));

								DBinstance.insertTable("backup_ops", path, lastModifiedTime,
										"APK", size, "DELETE", null, revsion, null, 0,
										null);
								// With app data enabled, each stored data and icon component of a
								// deleted APK is also queued as DELETE. These rows reuse the APK's
								// last-modified time but use their own size and revision.
								if (isSupportAppData) {
									Cursor appCursor = DBHelper.getInstance(mContext).getAppDataForAPK(path, "backup_app");
									if (appCursor != null) {
										if (appCursor.moveToFirst()) {
											do {
												LOG.f(TAG, "It has Data file too");
												String appdataPath = appCursor.getString(appCursor.getColumnIndex("local_path"));
												LOG.i(TAG, "[appdataPath] ? "+ appdataPath);
												String mimeapptype = appCursor.getString(appCursor.getColumnIndex("mime_app_type"));
												int appdate = appCursor.getInt(appCursor.getColumnIndex("revision"));
												size = appCursor.getLong(appCursor.getColumnIndex("size"));
												DBinstance.insertTable("backup_app_ops",appdataPath, lastModifiedTime, mimeapptype, size, "DELETE", null, "" + appdate, null, 0, null);
											} while (appCursor.moveToNext());
										}
										appCursor.close();
										appCursor = null;
									}
								}
							}
						} while (cursor.moveToNext());
					}
				}
				cursor.close();
				cursor = null;
			}

		}
		LOG.f(TAG, "[APP collection] END");

	}

	/**
	 * @fn listDirectory
	 * @brief collect the .spd files under a directory for snote backup.
	 * 
	 * @param String
	 *            dirPath, Context context
	 */
	public void listDirectory(String dirPath, Context context) {
		// Walks the tree depth-first and queues each .spd file as SNOTE, with its last-modified
		// time passed as both the time and the date taken. Subdirectories are entered only when
		// they list at least one entry, and a missing directory makes listFiles return null, so
		// nothing is queued.
		File firstLevelFiles[] = new File(dirPath).listFiles();
		if (firstLevelFiles != null && firstLevelFiles.length > 0) {
			for (File aFile : firstLevelFiles) {
				if (aFile == null)
					continue;
				if (aFile.isDirectory()) // if it is a subfolder
				{
					String[] hasFiles = aFile.list();
					if (hasFiles != null && hasFiles.length > 0)
						listDirectory(aFile.getAbsolutePath(), context);
				} else {
					String filePath = aFile.getAbsolutePath();
					long size = aFile.length();
					if (filePath.endsWith(".spd")) {
						DBHelper.getInstance(context).insertTable("backup_ops", filePath,
								aFile.lastModified(), "SNOTE", size, "CREATE", null,
								"1", null, aFile.lastModified(), null);
					}
				}
			}
		}
	}

	/**
	 * @fn startSnoteBackup
	 * @brief start snote backup.
	 * 
	 * @param Context
	 *            context
	 */
	private void startSnoteBackup(Context context) {
		LOG.d("KnoxBNR", "KnoxBackup startSnoteBackup");
		sendCollectingDataResponse(R.string.note);
		// The notes are read from SnoteData directly under the external storage root.
		String path = Environment.getExternalStorageDirectory().toString() + "/"
                + "SnoteData";
		LOG.d("KnoxBNR", "Path: " + path);
		listDirectory(path, context);
	}

	private String copyCalendarFileToIS(String pathFromNewCalender, Context context, boolean isFromKLMS) {
		String internalPath = null;
		// The cache file keeps the name after the last separator. For example, ".../out/event.vcs"
		// is copied to BACKUP_CACHE_PATH_INTERNAL + "event.vcs", so two sources with the same name
		// overwrite each other.
		String filename = pathFromNewCalender.trim();
		if (filename.contains(File.separator)) {
			filename = filename.substring(filename.lastIndexOf(File.separator) + 1);
		} else {
			filename = null;
		}
		internalPath = BNRUtils.BACKUP_CACHE_PATH_INTERNAL + filename;
		File folder = new File(BNRUtils.BACKUP_CACHE_PATH_INTERNAL);
		ParcelFileDescriptor parcelFD = null;
		FileInputStream backupFile;
		// The cache directory is created on demand before the output stream is opened.
		if (!folder.exists()) {
			folder.mkdirs();
		}
		try {
			if (isFromKLMS) {
				Uri treeUri = Uri.parse(pathFromNewCalender);
				// The URI is opened read-only. The descriptor stays open while reading and is
				// closed in the outer finally block.
				parcelFD = context.getContentResolver().openFileDescriptor(treeUri, "r");
				FileDescriptor fd = parcelFD.getFileDescriptor();
				backupFile = new FileInputStream(fd);
			} else
				backupFile = new FileInputStream(pathFromNewCalender);
			try (FileOutputStream fos = new FileOutputStream(internalPath)) {
				// Copies in 128 KiB chunks (131072 = 128 × 1024), and the loop ends when read
				// returns 0 or -1.
				byte[] buffer = new byte[131072];
				int bytesRead;
				while ((bytesRead = backupFile.read(buffer)) > 0) {
					fos.write(buffer, 0, bytesRead);
				}
				fos.flush();
			} catch (IOException e) {
				e.printStackTrace();
				// A failed copy deletes the partial cache file, so the callers' exists checks skip
				// it.
				new File(internalPath).delete();
			} finally {
				if (backupFile != null) {
					try {
						backupFile.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (FileNotFoundException e) {
			// If the source cannot be opened, the error is only logged and the cache path is still
			// returned.
			if (e != null) {
				e.printStackTrace();
			}
		} finally {
			if (parcelFD != null) {
				try {
					parcelFD.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// The cache path is returned whether or not the copy succeeded, so callers must test that
		// the file exists before using it.
		return internalPath;

	}

	/**
	 * @fn sendCollectingDataResponse
	 * @brief send reponse to UI.
	 * 
	 * @param int
	 *            resID
	 */
	private void sendCollectingDataResponse(int resID) {
		// Sends response 218 with the title resource and stores the same id as the processed
		// source. startBackup later overwrites it with -1.
		Bundle b = new Bundle();
		b.putInt("appNameResId", resID);
		mMetaManager.setProcessedSource(resID);
		BNRManager.getInstance(mContext).sendResponse(218, b);
	}

	/**
	 * @fn postToUI
	 * @brief show toast to UI.
	 * 
	 * @param String
	 *            message
	 */
	private void postToUI(final String message) {
		Handler mHandler;
		// The backup runs off the main thread, so the toast is posted to the main looper. This
		// call returns before the toast is shown.
		mHandler = new Handler(Looper.getMainLooper());
		mHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
