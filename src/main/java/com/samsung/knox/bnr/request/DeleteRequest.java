/*
 * Represents removal of one backed-up item. execute makes no server call and just reports success.
 * onSuccess then marks the item COMPLETED, removes its rows from the backup tables and media_old,
 * and finishes the whole transfer once no delete-pending entries remain in backup_ops. onFailure
 * resets the auto backup alarm, sends response 1 to BNRManager and saves backup state 8. Both
 * callbacks first check through DBHelper.exists that request_id is still recorded, so a request
 * from a cancelled or replaced backup changes nothing. Equality and hashing use localPath only.
 */
package com.samsung.knox.bnr.request;

import android.content.Context;
import android.database.Cursor;

import com.samsung.knox.bnr.BNRManager;
import com.samsung.knox.bnr.BNRUtils;
import com.samsung.knox.bnr.KnoxBNRApplication;
import com.samsung.knox.bnr.auth.common.LOG;
import com.samsung.knox.bnr.autobackup.AutoBackupUtil;
import com.samsung.knox.bnr.datatransfer.UploadHandler;
import com.samsung.knox.bnr.db.DBHelper;

/**
 * Class representing backup delete requests, updating the corresponding db's
 * once files are deleted from the server
 */

public class DeleteRequest implements ICloudRequest {

    private String localPath;
    private String cloudPath;
    private String cloudFileID;
    private long date_modified;
    private long size;
    private String mime_app_type;
    private int request_id;
    private static final String TAG = DeleteRequest.class.getSimpleName();

    public DeleteRequest(String localPath, String cloudPath, String mime_app_type, int requestID, long date_modified, long size, String cloudID) {
        this.localPath = localPath;
        this.cloudPath = cloudPath;
        this.mime_app_type = mime_app_type;
        this.request_id = requestID;
        this.date_modified = date_modified;
        this.size = size;
        this.cloudFileID = cloudID;
    }

    public String getMimeOrAppType() {
    	return mime_app_type;
    }

    public int getRequestID() {
    	return request_id;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setMimeOrAppType(String mimeOrAppType) {
    	this.mime_app_type = mimeOrAppType;
    }

    @Override
    public boolean execute() {
        LOG.f(TAG, "Delete request - execute");
        // This always returns true without calling any handler, and all the table changes for this
        // request are made in onSuccess.
        return true;
    }

    /**
     * Checks for successful deletion of files from server
     */
    @Override
    public void onSuccess() {

        LOG.d(TAG, "Delete request - onSuccess");
        String localpath = getLocalPath();
        String fileName = BNRUtils.getFileNameFromPath(localpath);
        // A fixed 1024 bytes is reported as progress for the file name, whatever the deleted
        // item's size. It is sent before the exists check, so even a stale request reports it.
        long oBytesSoFar = 1024*1;
        UploadHandler.updateProgress(fileName, oBytesSoFar , System.currentTimeMillis());

        if (!DBHelper.getInstance(KnoxBNRApplication.getAppContext()).exists(request_id, true, false)) {
            LOG.i(TAG, "No entry in the table for this delete item: Backup got cancelled or new backup has started");
            return;
        }

        handleFileDeletedOnServer();
        checkDeleteCompleteAndFinish();
    }

    /**
     * This will check for successful deletion of files from server and finish the
     * transfer
     */
    private void checkDeleteCompleteAndFinish() {

        Context context = KnoxBNRApplication.getAppContext();

        int backup_ops_count = 0;
        Cursor c = DBHelper.getInstance(context).getDeletePendingEntries("backup_ops");

        // A null cursor skips the completion check entirely, so completeTransfer runs only when
        // the cursor exists and its count is exactly 0.
        if (c != null) {
			backup_ops_count = c.getCount();
			c.close();
			if (backup_ops_count == 0) {
				LOG.f(TAG, "checkDeleteCompleteAndFinish, All backup items handled");
				UploadHandler.completeTransfer(context);
			}
        }
    }

	/**
	 * Marks the deleted file as completed and removes its entries from the
	 * backup tables and media_old.
	 * */
	private void handleFileDeletedOnServer() {

		DBHelper.getInstance(KnoxBNRApplication.getAppContext())
				.updateColumnValue("backup_ops", "operation_status",
						"local_path", localPath, "COMPLETED");

        // APK items also have rows whose parent_path equals this localPath in backup_app_ops and
        // backup_app, and those are marked and removed alongside the file itself.
        if (mime_app_type.equalsIgnoreCase("APK")) {
            DBHelper.getInstance(KnoxBNRApplication.getAppContext()).updateColumnValue("backup_app_ops", "operation_status", "parent_path", localPath, "COMPLETED");
            DBHelper.getInstance(KnoxBNRApplication.getAppContext()).deleteUploadedItem("backup_app", "parent_path", localPath);
        }

        // These row removals follow the status update, and each one matches on this request's
        // localPath.
        DBHelper.getInstance(KnoxBNRApplication.getAppContext()).deleteUploadedItem("backup", "local_path", localPath);
        //delete from media_old
        DBHelper.getInstance(KnoxBNRApplication.getAppContext()).executeDeleteSql(localPath, "media_old");
    }

    @Override
    public void onFailure() {
        LOG.f(TAG, "Delete request - onFailure");
        Context context = KnoxBNRApplication.getAppContext();

        if (!DBHelper.getInstance(context).exists(request_id, true, false)) {
            LOG.i(TAG, "No entry in the table for this item: Backup got cancelled or new backup has started");
            return;
        }
        
        LOG.d(TAG, "DELETE FAILED");
      	// For a failed delete that is still recorded, the auto backup alarm is reset with false,
      	// BNRManager receives response code 1 with no data, and state 8 is saved.
      	AutoBackupUtil.resetAutoBackupAlarm(context, false);
        BNRManager.getInstance(context).sendResponse(1, null);

        // Update the current backup state
        BNRUtils.setCurrentState(context, 8);
    }

    @Override
    public boolean equals(Object object) {

        boolean result = false;

        if (object instanceof DeleteRequest) {

            DeleteRequest create = (DeleteRequest) object;
            
            String localpath=create.getLocalPath();

            // Only local paths are compared, so two requests for the same file are equal even with
            // different mime types or request ids. hashCode stays consistent with this by hashing
            // the same field.
            result = (localPath.equals(localpath));
        }

        return result;
    }

    @Override
    public int hashCode() {
        return localPath.hashCode();
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " : " + localPath;
    }
}
