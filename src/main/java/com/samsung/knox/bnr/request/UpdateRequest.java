/*
 * Carries one changed file, held as a KnoxBnRObject, through an upload to the cloud; execute hands
 * it to UploadHandler.doUpload, and setCloudFileID and setHash write through to that object. On
 * success the request records its backup_ops row as UPDATE, adds rows for an APK's data and icon
 * files, and notifies UploadHandler. It then advances the backup: create requests once no updates
 * are pending, delete requests when no creates are made, and completeTransfer when neither is
 * made. Failures go to UploadHandler, and both callbacks ignore a request whose id DBHelper no
 * longer holds.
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
 * Class representing backup update requests for uploading to cloud and taking
 * care of updating the files and updating corresponding db's
 */

public class UpdateRequest implements ICloudRequest {

    private final KnoxBnRObject bnRObject;
    private final String ctid;
    private final String cid;
    private final int requestId;
    /**
     * This is set only when execute catches a KnoxBNRException. Any other exception leaves it at
     * 0, and that 0 is what onFailure hands on.
     */
    private int errorCode = 0;
    private String TAG = UpdateRequest.class.getSimpleName();

    public UpdateRequest(KnoxBnRObject bnrObject, int requestID, String ctId, String cID) {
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
        // Concatenation yields the revision as text, e.g. 3 becomes "3", which is the form
        // updateTable receives here.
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
     * Checks for successful update of files to server
     */
    @Override
    public void onSuccess() {

        int request_id = this.getRequestID();
        if (!DBHelper.getInstance(KnoxBNRApplication.getAppContext()).exists(request_id, true, false)) {
            LOG.f(TAG, "No entry in the table for this create item: On Success");
            return;
        }

        String mimeType = this.getMimeOrAppType();
        // For mime types in FILEBNR_SUPPORTED_MIMETYPE, the delete is keyed by the mime_app_type
        // column and the mime type, not by this file's path.
        if (BNRUtils.FILEBNR_SUPPORTED_MIMETYPE.contains(mimeType)) {
        	LOG.f(TAG, "File BNR Supported ? " + mimeType);
        	DBHelper.getInstance(KnoxBNRApplication.getAppContext()).deleteBackedUpTableEntry(
        			"mime_app_type", mimeType);
        }
        
        LOG.d(TAG, "App data already present:" + this.getLocalPath());
        // Writes this file's timestamp, size, cloud file id and revision into its backup_ops row,
        // labelled UPDATE.
        DBHelper.getInstance(KnoxBNRApplication.getAppContext()).updateTable(
                "backup_ops", this.getLocalPath(), getDateModified(), getSize(),
                "UPDATE", getCloudFileID(), getRevision(), null);

        // The data file row is written only for an APK that has an APKObject, and the icon row
        // only when that data file also exists, so a null data file skips both.
        if (getMimeOrAppType().equalsIgnoreCase("APK") && getAPKObject() != null) {

            KnoxBnRObject dataObject = getAPKObject().getAppDataFile();
            if (dataObject != null) {
                DBHelper.getInstance(KnoxBNRApplication.getAppContext()).updateTable("backup_app_ops", dataObject.getFilePath(), dataObject.getTimestamp(),
                        dataObject.getSize(), "CREATE", dataObject.getDataKey(), dataObject.getRevision() + "", null);

                KnoxBnRObject iconObject = getAPKObject().getAppIconFile();
                if (iconObject != null) {
                    DBHelper.getInstance(KnoxBNRApplication.getAppContext()).updateTable("backup_app_ops", iconObject.getFilePath(), iconObject.getTimestamp(),
                            iconObject.getSize(), "CREATE", iconObject.getDataKey(), iconObject.getRevision() + "", null);
                }
            }
        }

        // UploadHandler is told before the phase check, so it is notified for every update that
        // passes the exists check.
        UploadHandler.onSuccess(this);
        executeOtherRequests();
    }

    /**
     * Once no updates are pending, adds the create requests, then the delete
     * requests, and completes the transfer when none are left
     */
    private void executeOtherRequests() {

        Context context = KnoxBNRApplication.getAppContext();
        int delete_table_count = 0;

        Cursor c = DBHelper.getInstance(context).getUpdatePendingEntries();
        // A null cursor ends the check with no further requests and no completion.
        if(c == null) return;
        int backup_ops_count = c.getCount();
        c.close();

        // Only the last pending update moves the backup on. With 2 updates still pending, nothing
        // happens. With 0, create requests are made; if makeCreateRequests returns 0, delete
        // requests are made; and if that also returns 0, the transfer completes.
        // delete_table_count first holds the create count.
        if (backup_ops_count == 0) {

            delete_table_count = UploadHandler.makeCreateRequests();
            LOG.f(TAG, "create requests:" + delete_table_count);
            if (delete_table_count == 0) {

                // Add all delete request;
                delete_table_count = UploadHandler.makeDeleteRequests();
                LOG.f(TAG, "Delete requests:" + delete_table_count);
                if (delete_table_count == 0) {
                    LOG.f(TAG, "Calling - completeTransfer");
                    UploadHandler.completeTransfer(context);
                }
            }
        }
    }

    /**
     * Passes a failed update on to UploadHandler if the request is still in the table
     */
    @Override
    public void onFailure() {

        LOG.f(TAG, "UpdateRequest:Fail!, Size: " + getSize());
        LOG.i("KnoxBNR", " " + getLocalPath());

        int requestID = getRequestID();
        // When DBHelper no longer holds this id, the failure is dropped and UploadHandler is not
        // told about it.
        if (!DBHelper.getInstance(KnoxBNRApplication.getAppContext()).exists(requestID, true, false)) {
            LOG.f(TAG, "No entry in the table for this item: Backup got cancelled or new backup has started requestID :" + requestID);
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
        if (object instanceof UpdateRequest) {
            UpdateRequest update = (UpdateRequest) object;
            // Equality and hashCode both use only the local path taken from the KnoxBnRObject, so
            // a hash set keeps one UpdateRequest per file.
            result = (this.getLocalPath().equals(update.getLocalPath()));
        }
        return result;
    }

    @Override
    public int hashCode() {
        return this.getLocalPath().hashCode();
    }

    public void setCloudFileID(String cloudFileID) {
        // The cloud file id is stored as the KnoxBnRObject's data key, and getCloudFileID reads it
        // back for the backup_ops row.
        this.bnRObject.setDataKey(cloudFileID);
    }

    public void setHash(String hash) {
        this.bnRObject.setHash(hash);
    }

    public String getCloudFileID() {
        return this.bnRObject.getDataKey();
    }

}
