/*
 * Represents one trashed backup entry as a cloud request whose execute step does nothing, so the
 * work happens in the callbacks. onSuccess reports progress and removes the entry's row from the
 * backup table, but only if its request id still exists. Once no trashed items remain, it queues
 * the next stage in order: update, then create, then delete requests. It completes the transfer
 * when every stage yields none. onFailure resets the auto-backup alarm, sends a response to the
 * manager and sets the current state.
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
 * Request for a trashed item during backup; on success the item is removed from the backup table.
 */
public class TrashClearRequest implements ICloudRequest {

    private String localPath;
    private String cloudPath;
    private String cloudFileID;
    private int request_id;

    public TrashClearRequest(String localpath, String cloudPath, int requestID, String cloudFileID) {
        localPath = localpath;
        this.cloudPath = cloudPath; 
        request_id = requestID;
        this.cloudFileID = cloudFileID;
    }
    
    @Override
    public boolean execute() {
        LOG.d("KnoxBNR", "Trash Clear request - execute");
        // Does no work here and always returns true.
        return true;
    }

  

	@Override
	public void onSuccess() {
        LOG.d("KnoxBNR", "Trash Clear request request - onSuccess");
        final String localpath = getLocalPath();
        final String filename = BNRUtils.getFileNameFromPath(localpath);
        // Progress is keyed by the file name, not the full path, and reported with a fixed size of
        // 1024 and the current time.
        UploadHandler.updateProgress(filename, 1024L, System.currentTimeMillis());
        final Context context = KnoxBNRApplication.getAppContext();
        // A missing request id row means this entry no longer belongs to the running backup, so
        // nothing is deleted and no further requests are queued.
        if (!DBHelper.getInstance(KnoxBNRApplication.getAppContext()).exists(request_id, true, true)) {
            LOG.i("KnoxBNR", "No entry in the table for this delete item: Backup got cancelled or new backup has started");
        } else {
            // Delete the item from the backup table
            DBHelper.getInstance(context).deleteUploadedItem("backup", "local_path", localPath);
            executeOtherRequests();
        }
    }

    /**
     * Execute the other requests if there are no more trashed items to process
     */
    private void executeOtherRequests()
    {
        // Only the count is needed, so the cursor is closed straight after reading it. A null
        // cursor ends the chain without queuing anything.
        Cursor c = DBHelper.getInstance(KnoxBNRApplication.getAppContext()).getTrashedItems();
        if (c != null) {
            final int count = c.getCount();
            c.close();
            if (count == 0) {//All trashed items processed or no items either way proceed to the next requests
                LOG.d("KnoxBNR", "TCR - All trash items cleared, adding update items");
                // Each stage runs only when the previous one created zero requests. For example,
                // zero updates and three creates queues the creates and returns without adding
                // deletes or completing.
                if ((UploadHandler.makeUpdateRequests()) == 0) {
                    final int created = UploadHandler.makeCreateRequests();
                    LOG.d("KnoxBNR", "TCR - Adding create requests:" + created);
                    if (created == 0) {
                        final int deleted = UploadHandler.makeDeleteRequests();
                        LOG.d("KnoxBNR", "TCR - Zero create requests - adding delete request"+ deleted);
                        if (deleted == 0) {
                            LOG.d("KnoxBNR","TCR - zero delete request  - complete transfer");
                            // Reached only when the update, create and delete counts are all zero.
                            UploadHandler.completeTransfer(KnoxBNRApplication.getAppContext());
                        }
                    }
                }
            }
        }
    }

	@Override
	public void onFailure() {
    	LOG.d("KnoxBNR", "Trash Clear request - onFailure");
        final Context context = KnoxBNRApplication.getAppContext();
        AutoBackupUtil.resetAutoBackupAlarm(context, false);
        BNRManager.getInstance(context).sendResponse(1, null);
        BNRUtils.setCurrentState(context, 8);
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object o) {
        if (o instanceof TrashClearRequest) {
            TrashClearRequest tcr = (TrashClearRequest) o;
            // Equality uses the local and cloud paths only, ignoring the request id and cloud file
            // id. localPath must be non-null here and in hashCode.
            return localPath.equals(tcr.getLocalPath()) && cloudPath.equals(tcr.getCloudPath());
        }
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Hashing the local path alone stays consistent with equals, because equal requests always
        // share a local path.
        return localPath.hashCode();
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " : " + localPath;
    }

    /**
     * @return request id
     */
    public int getRequestID() {
        return request_id;
    }
        
    /**
     * @return local path
     */
    public String getLocalPath() {
        return localPath;
    }

    /**
     * @return Cloud path
     */
	public String getCloudPath() {
		return cloudPath;
	}

	/**
	 * Set cloud Path
	 */
	public void setCloudPath(String path) {
		// Changing the cloud path alters equals but not hashCode, since the hash depends only on
		// the local path.
		this.cloudPath = path;
	}


    /**
     * @return cloud file id
     */
    public String getCloudFileID() {
        return cloudFileID;
    }

}
