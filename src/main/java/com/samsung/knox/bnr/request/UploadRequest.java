/*
 * Carries one new file, held as a KnoxBnRObject, through its first upload to the cloud; execute
 * hands it to UploadHandler.doUpload and keeps the error code of a failed upload. On success the
 * request records the file in backup_ops as CREATE, adds rows for an APK's data and icon files,
 * and notifies UploadHandler. Once no create items remain, it starts delete requests and completes
 * the transfer when there are none. Both callbacks ignore a request whose id DBHelper no longer
 * holds. The flow matches UpdateRequest except for the CREATE label and the absence of a create
 * phase.
 */
package com.samsung.knox.bnr.request;

import android.content.Context;
import android.database.Cursor;

import com.samsung.knox.bnr.BNRUtils;
import com.samsung.knox.bnr.KnoxBNRApplication;
import com.samsung.knox.bnr.auth.common.KnoxBNRException;
import com.samsung.knox.bnr.auth.common.LOG;
import com.samsung.knox.bnr.datatransfer.UploadHandler;
import com.samsung.knox.bnr.db.DBHelper;
import com.samsung.knox.bnr.server.APKObject;
import com.samsung.knox.bnr.server.data.KnoxBnRObject;

/**
 * Class representing backup create requests for uploading to cloud and taking
 * care of updating corresponding db's
 */

public class UploadRequest implements ICloudRequest {

    private final KnoxBnRObject bnRObject;
    private final String ctid;
    private final String cid;
    private final int requestId;
    /**
     * Only a caught KnoxBNRException changes this value. Any other failure in execute leaves it at
     * 0 for onFailure.
     */
    private int errorCode = 0;
    private String TAG = UploadRequest.class.getSimpleName();

    public UploadRequest(KnoxBnRObject bnrObject, int requestID, String ctId, String cID) {
        this.bnRObject = bnrObject;
        this.requestId = requestID;
        this.ctid = ctId;
        this.cid = cID;
    }

    public KnoxBnRObject getBnRObject() {
        return bnRObject;
    }

    public long getSize() {
        return this.bnRObject.getSize();
    }

    public long getDateModified() {
        return this.bnRObject.getTimestamp();
    }

    public String getMimeOrAppType() {
        return this.bnRObject.getMimeType();
    }

    public int getRequestID() {
        return requestId;
    }

    public String getLocalPath() {
        return this.bnRObject.getFilePath();
    }

    public String getRevision() {
        // Concatenation converts the revision to text, e.g. 12 becomes "12".
        return "" + this.bnRObject.getRevision();
    }

    public String getCtid() {
        return ctid;
    }

    public String getCid() {
        return cid;
    }

    public String getHash() {
        return bnRObject.getHash();
    }

    private APKObject getAPKObject() {
        return bnRObject.getAPKObject();
    }

    @Override
    public boolean execute() {
        boolean isExecutedSuccessfully = true;
        try {
            UploadHandler.doUpload(this);
        } catch (KnoxBNRException e) {
            isExecutedSuccessfully = false;
            LOG.f(TAG, "KnoxBNRException while backup - " + e.toString());
            errorCode = e.getExceptionCode();
            e.printStackTrace();
        } catch (Exception e) {
            isExecutedSuccessfully = false;
            LOG.f(TAG, "Exception while backup - " + e.toString());
            e.printStackTrace();
        }
        return isExecutedSuccessfully;
    }

    /**
     * Checks for successful creation of files on server
     */
    @Override
    public void onSuccess() {

        int request_id = this.getRequestID();
        if (!DBHelper.getInstance(KnoxBNRApplication.getAppContext()).exists(request_id, true, false)) {
            LOG.f(TAG, "No entry in the table for this create item: Backup got cancelled or new backup has started");
            return;
        }

        String mimeType = this.getMimeOrAppType();
        // The deletion is keyed by the mime_app_type column and the mime type, not by this file's
        // path.
        if (BNRUtils.FILEBNR_SUPPORTED_MIMETYPE.contains(mimeType)) {
        	LOG.f(TAG, "File BNR Supported ? " + mimeType);
        	DBHelper.getInstance(KnoxBNRApplication.getAppContext()).deleteBackedUpTableEntry(
        			"mime_app_type", mimeType);
        }
        
        LOG.d(TAG, "App data already present:" + this.getLocalPath());
        // The row is labelled CREATE and takes the cloud file id held as the object's data key,
        // which setCloudFileID sets.
        DBHelper.getInstance(KnoxBNRApplication.getAppContext()).updateTable(
                "backup_ops", this.getLocalPath(), getDateModified(), getSize(),
                "CREATE", getCloudFileID(), getRevision(), null);

        // Add app data to DB
        if (getMimeOrAppType().equalsIgnoreCase("APK") && getAPKObject() != null) {

            KnoxBnRObject dataObject = getAPKObject().getAppDataFile();

            // The icon row is written only inside this branch, so an APK without a data file
            // records neither row.
            if (dataObject != null) {
                DBHelper.getInstance(KnoxBNRApplication.getAppContext()).updateTable(
                        "backup_app_ops",
                        dataObject.getFilePath(), dataObject.getTimestamp(),
                        dataObject.getSize(),
                        "CREATE",
                        dataObject.getDataKey() /* Cloud File ID */,
                        dataObject.getRevision() + "",
                        null);

                KnoxBnRObject iconObject = getAPKObject().getAppIconFile();

                if (iconObject != null) {
                    DBHelper.getInstance(KnoxBNRApplication.getAppContext()).updateTable(
                            "backup_app_ops",
                            iconObject.getFilePath(), iconObject.getTimestamp(),
                            iconObject.getSize(),
                            "CREATE",
                            iconObject.getDataKey() /* Cloud File ID */,
                            iconObject.getRevision() + "",
                            null);
                }
            }
        }

        // UploadHandler is notified before the phase check, for each request that passes the
        // exists check.
        UploadHandler.onSuccess(this);
        executeOtherRequests();
    }
    
    /**
     * Once no creates are pending, adds the delete requests and completes the
     * transfer when none are left
     */

    private void executeOtherRequests() {

        Context context = KnoxBNRApplication.getAppContext();
        int delete_table_count = 0;

        Cursor c = DBHelper.getInstance(context).getCreateBackupItems();
        // A null cursor ends the check with no delete requests and no completion.
        if(c == null) return;
        int backup_ops_count = c.getCount();
        c.close();

        // Delete requests are made only once getCreateBackupItems returns no rows. For example, 1
        // remaining item does nothing, while 0 calls makeDeleteRequests, and a result of 0 there
        // completes the transfer.
        if (backup_ops_count == 0) {

            LOG.f(TAG, "Adding Delete requests");

            // Add all delete request;
            delete_table_count = UploadHandler.makeDeleteRequests();
            LOG.f(TAG, "Delete requests:" + delete_table_count);
            if (delete_table_count == 0) {

                LOG.f(TAG, "Calling - completeTransfer");

                UploadHandler.completeTransfer(context);
            }
        }
    }

    /**
     * Passes a failed upload on to UploadHandler if the request is still in the table
     */
    @Override
    public void onFailure() {

        LOG.f(TAG, "UploadRequest:Fail!, Size: " + getSize());
        LOG.i("KnoxBNR", " " + getLocalPath());

        int requestID = getRequestID();
        // When DBHelper no longer holds this id, the failure is dropped and UploadHandler is not
        // told about it.
        if (!DBHelper.getInstance(KnoxBNRApplication.getAppContext()).exists(requestID, true, false)) {
            LOG.f(TAG, "No entry in the table for this item: Backup got cancelled or new backup has started, requestID : " + requestID);
            return;
        }

        UploadHandler.onFailure(this, errorCode);
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " : " + bnRObject.getFilePath();
    }

    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (object instanceof UploadRequest) {
            UploadRequest upload = (UploadRequest) object;
            // Only the local path is compared, and hashCode hashes the same path, so the two stay
            // consistent.
            result = (this.getLocalPath().equals(upload.getLocalPath()));
        }
        return result;
    }

    @Override
    public int hashCode() {
        return this.getLocalPath().hashCode();
    }

    public void setCloudFileID(String cloudFileID) {
        // The cloud file id lives in the KnoxBnRObject as its data key, which is what
        // getCloudFileID returns for the backup_ops row.
        this.bnRObject.setDataKey(cloudFileID);
    }

    public void setHash(String hash) {
        this.bnRObject.setHash(hash);
    }

    public String getCloudFileID() {
        return this.bnRObject.getDataKey();
    }
}
