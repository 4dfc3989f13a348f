/*
 * Turns pending rows in the backup operation tables into cloud requests, uploads their files,
 * reports progress, and at the end commits the uploaded items and moves their rows into the backup
 * tables. makeUploadRequests drives each pass. It tries update, then create, then delete requests,
 * hands the first non-empty batch to UploadManager, and calls completeTransfer only when all three
 * phases find nothing to queue. While a batch runs, doUpload, updateProgress and onFailure act on
 * each request, and progressMap keeps the bytes sent per file name. makeUploadRequests must run
 * before the others because it sets the shared context they use. updateBackupTimeStamp reads the
 * category set that the last completeTransfer filled.
 */
package com.samsung.knox.bnr.datatransfer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;

import com.samsung.knox.bnr.BNRManager;
import com.samsung.knox.bnr.BNRUtils;
import com.samsung.knox.bnr.KnoxBNRApplication;
import com.samsung.knox.bnr.MetaManager;
import com.samsung.knox.bnr.auth.common.CommonUtil;
import com.samsung.knox.bnr.auth.common.KnoxBNRException;
import com.samsung.knox.bnr.auth.common.LOG;
import com.samsung.knox.bnr.autobackup.AutoBackupUtil;
import com.samsung.knox.bnr.backup.APPBackup;
import com.samsung.knox.bnr.backup.BackupAndRestoreConstant;
import com.samsung.knox.bnr.cloud.CloudSDK;
import com.samsung.knox.bnr.db.DBHelper;
import com.samsung.knox.bnr.db.DBUtils;
import com.samsung.knox.bnr.framework.ChecksumGenerator;
import com.samsung.knox.bnr.request.DeleteRequest;
import com.samsung.knox.bnr.request.ICloudRequest;
import com.samsung.knox.bnr.request.UpdateRequest;
import com.samsung.knox.bnr.request.UploadRequest;
import com.samsung.knox.bnr.server.APKObject;
import com.samsung.knox.bnr.server.data.BackupDetails;
import com.samsung.knox.bnr.server.data.KnoxBnRObject;
import com.samsung.knox.bnr.server.data.QuotaDetails;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is responsible for generating the UploadRequest,
 * UpdateRequest and DeleteRequest respectively and updates the
 * cloud progress after a upload is complete and sends the response to the UI
 * with the complete byte to be uploaded.
 * This class also keeps the mapping of which files are uploaded
 * and which are remaining .
 */
public class UploadHandler {

    /**
     * Bytes sent so far, keyed by bare file name. One of the make*Requests methods creates it and
     * seeds each queued file with 0. makeUpdateRequests and completeTransfer clear it under the
     * class lock, and getTotalUploaded sums it for progress reports.
     */
    private static Map<String, Long> progressMap;
    /**
     * Set only by makeUploadRequests. updateProgress, onFailure, completeTransfer,
     * updateBackupTable and updateBackupTimeStamp all read it, so none of them may run before the
     * first makeUploadRequests call.
     */
    private static Context mContext = null;
    /**
     * Category names of the items that completeTransfer prepared for commit in its latest run.
     * completeTransfer clears it at its start, and updateBackupTimeStamp reads it to stamp one
     * completion time per category.
     */
    private static Set<String> set = new HashSet<String>();
    private static String TAG = UploadHandler.class.getSimpleName();

    /**
     * Passes the transaction id, cid and object straight to CloudSDK.upload and returns the object
     * the server sends back. Any KnoxBNRException reaches doUpload unchanged.
     */
    private static KnoxBnRObject uploadCreatedFiles(String ctid, String cid, KnoxBnRObject bnrObject) throws KnoxBNRException {
        LOG.f(TAG, "uploadCreatedFiles, AppFile overwrite on server");
        return CloudSDK.upload(ctid, cid, bnrObject);
    }

    /**
     * Makes the same CloudSDK.upload call as uploadCreatedFiles and differs only in the log tag. A
     * change to how one kind of request is sent must be repeated in the other if both should
     * change.
     */
    private static KnoxBnRObject uploadUpdatedFiles(String ctid, String cid, KnoxBnRObject bnrObject) throws KnoxBNRException {
        LOG.f("KnoxBNR", "uploadUpdatedFiles, AppFile overwrite on server");
        return CloudSDK.upload(ctid, cid, bnrObject);
    }

    /**
     * Do the actual upload to the cloud depending upon the type of request i.e
     * UploadRequest or UpdateRequest
     *
     * @param request
     */
    public static void doUpload(ICloudRequest request) throws KnoxBNRException {
        // Defaults stay in place for any request type other than UploadRequest or UpdateRequest.
        // Such a request, for example a DeleteRequest, is never uploaded here and only reaches the
        // log line with these nulls.
        int requestID = 0;
        String cloudFileID = null;
        String mimeType = null;
        String localPath = null;
        String serverPath = null;
        // serverPath and revision are never assigned in this method, so the log below always
        // prints null for them.
        String revision = null;
        KnoxBnRObject object;
        if (request instanceof UploadRequest) {
            requestID = ((UploadRequest) request).getRequestID();
            mimeType = ((UploadRequest) request).getMimeOrAppType();
            localPath = ((UploadRequest) request).getLocalPath();
            // The upload runs first and can throw. In that case neither the cloud file id nor the
            // hash is written on the request, and the exception goes to the caller.
            object = uploadCreatedFiles(((UploadRequest) request).getCtid(), ((UploadRequest) request).getCid(), ((UploadRequest) request).getBnRObject());
            // The data key returned by the server becomes the request's cloud file id, and the
            // server's hash is stored next to it, so anything holding this request later can read
            // both.
            cloudFileID = object.getDataKey();
            ((UploadRequest) request).setCloudFileID(object.getDataKey());
            ((UploadRequest) request).setHash(object.getHash());
        } else if (request instanceof UpdateRequest) {
            // Same steps as the UploadRequest branch, with the request cast to UpdateRequest.
            requestID = ((UpdateRequest) request).getRequestID();
            mimeType = ((UpdateRequest) request).getMimeOrAppType();
            localPath = ((UpdateRequest) request).getLocalPath();
            object = uploadUpdatedFiles(((UpdateRequest) request).getCtid(), ((UpdateRequest) request).getCid(), ((UpdateRequest) request).getBnRObject());
            cloudFileID = object.getDataKey();
            ((UpdateRequest) request).setCloudFileID(object.getDataKey());
            ((UpdateRequest) request).setHash(object.getHash());
        }

        // serverPath and revision print as null here (see above). The full paths go only to the
        // debug log, and the next line writes a short entry to the file log.
        LOG.d(TAG, "start uploadToCloud:" + localPath + "---" + serverPath
                + "MIME:" + mimeType + " Request ID : " + requestID +
                " cloudfileID :" + cloudFileID + " Revision:" + revision);
        LOG.f(TAG, "start uploadToCloud");
    }

    /**
     * Gives the total successfully uploaded bytes
     *
     * @return long bytes uploaded
     */
    private static long getTotalUploaded() {
        // Adds up every per-file count in progressMap. For example, entries of 100 and 250 bytes
        // give 350. progressMap must already exist, which one of the make*Requests methods ensures
        // before any upload starts.
        long result = 0;
        for (Map.Entry<String, Long> entry : progressMap.entrySet()) {
            result += entry.getValue();
        }
        return result;
    }

    /**
     * Updates the transferred bytes of a file and Inform the upper layer's about the current backup progress.
     *
     * @param fileName         : name of the file
     * @param transferredBytes : number of bytes successfully sent to server
     * @param transferredTime  : time of the transfer
     */
    public static void updateProgress(String fileName, long transferredBytes, long transferredTime) {
        // When MetaManager turns progress updates off, this call changes nothing, not even
        // progressMap.
        if (MetaManager.getInstance(mContext).isupdateProgress()) {
            // A file name with no entry yet counts from 0, so the first report for an unknown file
            // still gets added.
            Long value = progressMap.get(fileName);
            long temp;
            if (value != null)
                temp = value.longValue();
            else
                temp = 0;
            // temp becomes the running byte count for this one file, and the grand total is
            // computed only after it is stored.
            temp = temp + transferredBytes;
            progressMap.put(fileName, temp);
            long totalCurrent = getTotalUploaded();
            // byteNotupdated holds the bytes received since the last report sent to BNRManager.
            // MetaManager keeps it, so it persists between calls.
            long byteNotupdated = MetaManager.getInstance(mContext).getByteToUpdate();
            // A report is held back while the unreported bytes stay under the buffer limit and the
            // total is below the maximum progress. For example, with a limit of 1000 and 800 bytes
            // pending, a transfer of 150 makes 950 and is only accumulated, while a further 100
            // makes 1050 and triggers a report. Once the total reaches the maximum, every call
            // reports.
            if (byteNotupdated + transferredBytes < MetaManager.getInstance(mContext).getBufferLimit() &&
                    totalCurrent < MetaManager.getInstance(mContext).getMaxBackupProgress()) {
                MetaManager.getInstance(mContext).setByteToUpdate(byteNotupdated + transferredBytes);
            } else {
                // The report carries this file's running count and the sum over all files, sent
                // with response code 202.
                LOG.f(TAG, "current progress,total progress " + temp + " " + totalCurrent);
                Bundle data = new Bundle();
                data.putLong("current_progress", temp);
                data.putLong("current_total", totalCurrent);
                BNRManager.getInstance(mContext).sendResponse(202, data);
                // The pending count goes back to 0 rather than to the overflow, so the bytes of
                // the call that triggered the report are counted only in progressMap.
                MetaManager.getInstance(mContext).setByteToUpdate(0);
                // Going past the maximum is only logged. Nothing is capped or stopped.
                if (totalCurrent > MetaManager.getInstance(mContext).getMaxBackupProgress()) {
                    LOG.f(TAG, "Total progress exceeded getMaxBackupProgress , current progress: " + temp +
                            " totalProgress: " + totalCurrent + "Max backup Progress: " + MetaManager.getInstance(mContext).getMaxBackupProgress());
                }
            }
        }

    }

    /**
     * Creates the update requests with back up operation on db ,put it in list and add to upload manager.
     */
    public static int makeUpdateRequests() {
        // Builds one UpdateRequest per update row of backup_ops whose file still exists and, for
        // APK rows, whose package is still installed. The whole batch goes to UploadManager at
        // once. The return value counts the queued requests.
        Context context = KnoxBNRApplication.getAppContext();
        // Creation is checked again inside the class lock so that two callers cannot each create a
        // map. When the map already exists, it is cleared instead, so the update phase starts
        // every pass with fresh progress counts.
        if (progressMap == null) {
            synchronized (UploadHandler.class) {
                if (progressMap == null)
                    progressMap = new HashMap<String, Long>();
            }
        } else {
            synchronized (UploadHandler.class) {
                progressMap.clear();
            }
        }
        MetaManager metaManager = MetaManager.getInstance(context);
        List<ICloudRequest> uList = new ArrayList<ICloudRequest>();
        int count = 0;
        // The cursor is closed below only when it is non-null. An empty cursor skips the loop and
        // gives a count of 0.
        Cursor c = DBHelper.getInstance(context).getUpdateBackupItems();
        if (c != null) {
            if (c.moveToFirst()) {
                PackageManager pm = context.getPackageManager();
                // count starts at the row count and drops by one for each skipped row, so at the
                // end it equals the number of requests queued.
                count = c.getCount();
                LOG.f(TAG, "[MakeUpdateRequests] inside " + count);
                do {
                    int index = c.getInt(c.getColumnIndex("_id"));
                    String localPath = c.getString(c.getColumnIndex("local_path"));
                    LOG.d(TAG, "[FilePath] for updated items ? " + localPath);
                    File localFile = new File(localPath);
                    // A path that no longer exists, or that is now a directory, is not uploaded.
                    // Its backup_ops row has operation_type set to DELETE, so a later delete phase
                    // can pick it up.
                    if (!localFile.exists() || localFile.isDirectory()) {
                        //file do not exist now, so we remove the DB entry
                        DBHelper.getInstance(context).updateColumnValue("backup_ops", "operation_type", "local_path", localPath, "DELETE");
                        // In a do-while loop, continue jumps to the moveToNext condition, so the
                        // cursor still advances to the next row.
                        count--;
                        continue;
                    }
                    String fileName = BNRUtils.getFileNameFromPath(localPath);
                    String mimeOrAppType = c.getString(c.getColumnIndex("mime_app_type"));
                    String revision = c.getString(c.getColumnIndex("revision"));
                    long dateModified = c.getLong(c.getColumnIndex("local_last_modified"));
                    long size = c.getLong(c.getColumnIndex("size"));
                    // The hash is recomputed from the file's current contents rather than read
                    // from the database, so it matches what is about to be uploaded.
                    String hash = ChecksumGenerator.checksumContentsGenerator(localPath);
                    // Media CID by default. It becomes the app CID only after the package info is
                    // read. An APK row whose package is not found is skipped and not queued.
                    String cid = metaManager.getCID();
                    LOG.f(TAG, "[Updated items] ? " + BNRUtils.getPackageAbbrevation(localPath, "/"));
                    APKObject apkObject = null;
                    // For APK rows, package details and app data files are attached, and the
                    // request is sent under the app cid. The type check ignores case.
                    if (mimeOrAppType.equalsIgnoreCase("APK")) {
                        // The package name comes from MetaManager's map keyed by the APK's local
                        // path, so the path must match the key exactly.
                        String packageName = metaManager.getAAPlicationInfo().get(localPath);
                        String className = null;
                        try {
                            // GET_SIGNATURES makes pInfo.signatures available for the signature
                            // string built below. An uninstalled package throws
                            // NameNotFoundException, which the catch below turns into a skipped
                            // row.
                            PackageInfo pInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                            // className stays null for a package with no launcher activity, and
                            // the builder receives that null.
                            Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
                            if (launchIntent != null && launchIntent.getComponent() != null)
                                className = launchIntent.getComponent().getClassName();
                            String appName = pm.getApplicationLabel(pInfo.applicationInfo).toString();
                            int versionCode = pInfo.versionCode;
                            LOG.d(TAG, "appName versionCode : " + appName + "  " + versionCode);
                            LOG.f(TAG, "appName versionCode : " + BNRUtils.getAPPNameAbbrevation(appName) + "  " + versionCode);
                            String signature = CommonUtil.signaturesToString(pInfo.signatures);
                            // The app cid replaces the media cid only after every package lookup
                            // above has succeeded.
                            cid = metaManager.getAPPCID();
                            APKObject.DataBuilder partialapkObject = new APKObject.DataBuilder()
                                    .appName(appName)
                                    .versionCode(versionCode)
                                    .signature(signature)
                                    .className(className)
                                    .packageName(packageName);
                            // These are the app data rows stored for this APK path, and each one
                            // is checked against the file system before use.
                            Cursor appdata = DBHelper.getInstance(context).getCreateBackupAppItems(localPath);
                            if (appdata != null) {
                                if (appdata.moveToFirst()) {
                                    int appcount = appdata.getCount();
                                    LOG.f(TAG, "APP DATA Object Creation : " + appcount);
                                    do {
                                        String appdataPath = appdata.getString(appdata.getColumnIndex("local_path"));
                                        File appdatafile = new File(appdataPath);
                                        // An app data file that no longer exists, or that is a
                                        // directory, is left out. As above, continue moves on to
                                        // moveToNext.
                                        if (appdatafile == null || !appdatafile.exists() || appdatafile.isDirectory())
                                            continue;
                                        String dataMimeOrAppType = appdata.getString(appdata.getColumnIndex("mime_app_type"));
                                        String dataRevision = appdata.getString(appdata.getColumnIndex("revision"));
                                        String dataHash = ChecksumGenerator.checksumContentsGenerator(appdataPath);
                                        String dataFileName = BNRUtils.getFileNameFromPath(appdataPath);
                                        long dataSize = appdata.getLong(appdata.getColumnIndex("size"));
                                        long dataTimeStamp = appdata.getLong(appdata.getColumnIndex("local_last_modified"));
                                        // The revision column must hold a decimal integer, because
                                        // Integer.parseInt throws NumberFormatException otherwise
                                        // and nothing here catches it.
                                        KnoxBnRObject dataObject = new KnoxBnRObject.DataBuilder().filePath(appdataPath).size(dataSize)
                                                .fileName(dataFileName).type(dataMimeOrAppType).revision(Integer.parseInt(dataRevision))
                                                .hash(dataHash).timestamp(dataTimeStamp).build();
                                        // Only DAT and ICON rows are attached. Rows of any other
                                        // type are read and hashed but not used.
                                        if (dataMimeOrAppType.equalsIgnoreCase("DAT")) {
                                            partialapkObject.appDataFile(dataObject);
                                        } else if (dataMimeOrAppType.equalsIgnoreCase("ICON")) {
                                            partialapkObject.appIconFile(dataObject);
                                        }
                                    } while (appdata.moveToNext());
                                }
                                appdata.close();
                            }
                            // The builder is completed only after all app data rows have been
                            // applied.
                            apkObject = partialapkObject.build();
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                            // Undoing the earlier count for this row keeps count equal to the
                            // number queued.
                            count--;
                            continue;
                        }
                    }

                    // revision is parsed the same way as for app data and must be an integer.
                    // apkObject is null for non-APK rows.
                    KnoxBnRObject object = new KnoxBnRObject.DataBuilder().filePath(localPath).size(size)
                            .createAPKObject(apkObject).timestamp(dateModified).date(dateModified)
                            .fileName(fileName).type(mimeOrAppType).hash(hash).revision(Integer.parseInt(revision))
                            .Model().knoxName(BNRUtils.getKnoxName()).build();
                    // Each request gets its own 10-character transaction id from
                    // CommonUtil.generateCTID.
                    String ctid = CommonUtil.generateCTID(10);
                    // index is the row's _id. It ties the request back to its backup_ops row.
                    UpdateRequest uRequest = new UpdateRequest(object, index, ctid, cid);
                    uList.add(uRequest);
                    // Each queued file starts at 0 bytes, so getTotalUploaded counts only bytes
                    // sent in this batch.
                    progressMap.put(fileName, (long) 0);
                } while (c.moveToNext());
                // Nothing is sent to UploadManager when every row was skipped.
                if (uList.size() > 0) {

                    LOG.f(TAG, "[MakeUpdateRequests] Size ?  " + uList.size());
                    UploadManager.getInstance().addRequest(uList);
                }
            }
            c.close();
        }
        LOG.f(TAG, "[MakeUpdateRequests] END ");
        // A return of 0, from an empty cursor, a null cursor or all rows skipped, lets
        // makeUploadRequests go on to the create phase.
        return count;
    }

    /**
     * Creates the create requests with back up operation on db ,put it in list and add to upload manager.
     */
    public static int makeCreateRequests() {
        // Builds one UploadRequest per create row of backup_ops. The checks, APK handling and
        // return value match makeUpdateRequests.
        int count = 0;
        UploadRequest uRequest;
        Context context = KnoxBNRApplication.getAppContext();
        // Unlike the update phase, this only creates the map and never clears it.
        if (progressMap == null)
            synchronized (UploadHandler.class) {
                if (progressMap == null)
                    progressMap = new HashMap<String, Long>();
            }
        List<ICloudRequest> cList = new ArrayList<ICloudRequest>();
        Cursor c = DBHelper.getInstance(context).getCreateBackupItems();
        MetaManager metaManager = MetaManager.getInstance(context);
        if (c != null) {
            if (c.moveToFirst()) {
                PackageManager pm = context.getPackageManager();
                count = c.getCount();
                LOG.f(TAG, "[MakeCreateRequests] inside " + count);
                do {
                    String localPath = c.getString(c.getColumnIndex("local_path"));
                    File localFile = new File(localPath);
                    // A create row whose file no longer exists, or is a directory, is removed from
                    // backup_ops outright, because nothing was ever uploaded for it.
                    if (localFile == null || !localFile.exists() || localFile.isDirectory()) {
                        LOG.f(TAG, "localFile doesnt exisist ");
                        DBHelper.getInstance(context).deleteUploadedItem("backup_ops", "local_path", localPath);
                        // count drops for each removed row, so the return value counts only queued
                        // requests.
                        count--;
                    } else {
                        String mimeOrAppType = c.getString(c.getColumnIndex("mime_app_type"));
                        String revision = c.getString(c.getColumnIndex("revision"));
                        String hash = ChecksumGenerator.checksumContentsGenerator(localPath);
                        int index = c.getInt(c.getColumnIndex("_id"));
                        String fileName = BNRUtils.getFileNameFromPath(localPath);
                        long dateModified = c.getLong(c.getColumnIndex("local_last_modified"));
                        long size = c.getLong(c.getColumnIndex("size"));
                        // datetaken is read here and set on the object below. It is also part of
                        // the item id that completeTransfer computes.
                        long dateTaken = c.getLong(c.getColumnIndex("datetaken"));
                        String cid = metaManager.getCID();
                        APKObject apkObject = null;
                        // APK handling is the same as in makeUpdateRequests. If the package is not
                        // found, the row is skipped and not queued.
                        if (mimeOrAppType.equalsIgnoreCase("APK")) {
                            String packageName = metaManager.getAAPlicationInfo().get(localPath);
                            String className = null;
                            try {
                                PackageInfo pInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                                Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
                                if (launchIntent != null && launchIntent.getComponent() != null)
                                    className = launchIntent.getComponent().getClassName();
                                String appName = pm.getApplicationLabel(pInfo.applicationInfo).toString();
                                int versionCode = pInfo.versionCode;
                                LOG.f(TAG, "appName versionCode : " + appName + "  " + versionCode);
                                String signature = CommonUtil.signaturesToString(pInfo.signatures);
                                cid = metaManager.getAPPCID();
                                APKObject.DataBuilder partialapkObject = new APKObject.DataBuilder()
                                        .appName(appName)
                                        .versionCode(versionCode)
                                        .signature(signature)
                                        .className(className)
                                        .packageName(packageName);
                                // Same lookup of stored app data rows for this APK path as in
                                // makeUpdateRequests.
                                Cursor appdata = DBHelper.getInstance(context).getCreateBackupAppItems(localPath);
                                if (appdata != null) {
                                    if (appdata.moveToFirst()) {
                                        int appcount = appdata.getCount();
                                        LOG.f(TAG, "APP DATA Object Creation : " + appcount);
                                        do {
                                            String appdataPath = appdata.getString(appdata.getColumnIndex("local_path"));
                                            File appdatafile = new File(appdataPath);
                                            if (appdatafile == null || !appdatafile.exists() || appdatafile.isDirectory())
                                                continue;
                                            String dataMimeOrAppType = appdata.getString(appdata.getColumnIndex("mime_app_type"));
                                            String dataRevision = appdata.getString(appdata.getColumnIndex("revision"));
                                            String dataHash = ChecksumGenerator.checksumContentsGenerator(appdataPath);
                                            String dataFileName = BNRUtils.getFileNameFromPath(appdataPath);
                                            long dataSize = appdata.getLong(appdata.getColumnIndex("size"));
                                            long dataTimeStamp = appdata.getLong(appdata.getColumnIndex("local_last_modified"));
                                            KnoxBnRObject dataObject = new KnoxBnRObject.DataBuilder().filePath(appdataPath).size(dataSize)
                                                    .fileName(dataFileName).type(dataMimeOrAppType).revision(Integer.parseInt(dataRevision))
                                                    .hash(dataHash).timestamp(dataTimeStamp).build();
                                            if (dataMimeOrAppType.equalsIgnoreCase("DAT")) {
                                                partialapkObject.appDataFile(dataObject);
                                            } else if (dataMimeOrAppType.equalsIgnoreCase("ICON")) {
                                                partialapkObject.appIconFile(dataObject);
                                            }


                                        } while (appdata.moveToNext());
                                    }
                                    appdata.close();
                                }
                                apkObject = partialapkObject.build();
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                                count--;
                                // Skips the row without queuing it and keeps count in step with
                                // the queue.
                                continue;
                            }

                        }
                        // This object also carries dateTaken, and the revision column must parse
                        // as an integer.
                        KnoxBnRObject object = new KnoxBnRObject.DataBuilder().filePath(localPath).size(size)
                                .createAPKObject(apkObject).timestamp(dateModified).date(dateModified)
                                .fileName(fileName).type(mimeOrAppType).revision(Integer.parseInt(revision))
                                .hash(hash).Model().knoxName(BNRUtils.getKnoxName()).dateTaken(dateTaken).build();
                        String ctid = CommonUtil.generateCTID(10);
                        // The cid is the app cid for APK rows and the media cid for all others.
                        uRequest = new UploadRequest(object, index, ctid, cid);
                        cList.add(uRequest);
                        progressMap.put(fileName, (long) 0);
                    }
                } while (c.moveToNext());
                // The null check always passes here. The size check keeps an empty batch away from
                // UploadManager.
                if (cList != null && cList.size() > 0) {
                    LOG.f(TAG, "[MakeCreateRequests] Size ?  " + cList.size());
                    UploadManager.getInstance().addRequest(cList);
                }
            }
            c.close();
        }
        // Returns 0 when nothing was queued, so the delete phase can run next.
        return count;
    }

    /**
     * Creates the delete requests with backup operation on db ,put it in list and add to upload manager.
     */
    public static int makeDeleteRequests() {
        // Builds one DeleteRequest per delete row of backup_ops without checking the file system.
        // Every row is queued, so the return value is the row count.
        int count = 0;
        DeleteRequest uRequest;
        Context context = KnoxBNRApplication.getAppContext();
        if (progressMap == null)
            synchronized (UploadHandler.class) {
                if (progressMap == null)
                    progressMap = new HashMap<String, Long>();
            }
        List<ICloudRequest> dList = new ArrayList<ICloudRequest>();
        // The same class-lock creation of progressMap as the create phase precedes this query.
        Cursor c = DBHelper.getInstance(context).getDeleteBackupItems();
        if (c != null) {
            if (c.moveToFirst()) {
                // count is never reduced here, because no row is skipped.
                count = c.getCount();
                do {
                    int index = c.getInt(c.getColumnIndex("_id"));
                    String localPath = c.getString(c.getColumnIndex("local_path"));
                    // The server path is always null. The server object is identified by the
                    // cloudFileID read below.
                    String serverPath = null;
                    String fileName = BNRUtils.getFileNameFromPath(localPath);
                    String mimeOrAppType = c.getString(c.getColumnIndex("mime_app_type"));
                    long dateModified = c.getLong(c.getColumnIndex("local_last_modified"));
                    long size = c.getLong(c.getColumnIndex("size"));
                    // cloudFileID comes from the stored row, which holds the data key of the
                    // earlier upload.
                    String cloudFileID = c.getString(c.getColumnIndex("cloudFileID"));
                    uRequest = new DeleteRequest(localPath, serverPath, mimeOrAppType, index, dateModified, size, cloudFileID);
                    dList.add(uRequest);
                    // Delete requests also get a 0 entry, although they send no file bytes.
                    progressMap.put(fileName, (long) 0);
                } while (c.moveToNext());
                if (dList != null && dList.size() > 0) {
                    LOG.f(TAG, "[makeDeleteRequests] Size ?  " + dList.size());
                    UploadManager.getInstance().addRequest(dList);
                }
            }
            c.close();
        }
        LOG.f(TAG, "[makeDeleteRequests] END ");
        // A return of 0 lets makeUploadRequests go on to completeTransfer.
        return count;

    }


    /**
     * Retrieves the pending update , create ,delete list and add them in UploadRequest List.
     */
    public static void makeUploadRequests(Context context) {
        // Stores the context for all the static methods that read mContext. This must happen
        // before any request callback or progress update.
        mContext = context;
        int count = 0;
        // Records state 3 through BNRUtils before any requests are built.
        BNRUtils.setCurrentState(mContext, 3);
        LOG.f(TAG, "[MakeUploadRequests], Thread- " + Thread.currentThread().getId());
        // count is always 0 here, so the update phase always runs.
        if (count == 0) {
            /**
             * Call for Update Requests
             */
            count = makeUpdateRequests();
            LOG.f(TAG, "[MakeUploadRequests] ? " + count + "  Thread- " + Thread.currentThread().getId());
            if (count == 0) {
                /**
                 * Call for Create Requests
                 */
                count = makeCreateRequests();
                LOG.f(TAG, "[MakeCreateRequests] ? " + count + "  Thread- " + Thread.currentThread().getId());
                if (count == 0) {
                    /**
                     * Call for Delete Requests
                     */
                    count = makeDeleteRequests();
                    LOG.f(TAG, "[MakeDeleteRequests] ? " + count + "  Thread- " + Thread.currentThread().getId());
                    if (count == 0) {
                        LOG.f(TAG, "[Call completeTransfer]");
                        // Only a call that finds no pending update, create or delete rows moves on
                        // to committing the pass.
                        completeTransfer(KnoxBNRApplication.getAppContext());
                    }
                }
            }
        }
    }

    /**
     * call on onSuccess call back of the request.
     *
     * @param request request which was processed.
     */
    public static void onSuccess(ICloudRequest request) {
    }

    /**
     * call on onFailure call back of the request.
     *
     * @param request   request which was processed.
     * @param errorCode failure error code returned when calling api.
     */
    public static void onFailure(ICloudRequest request, int errorCode) {
        /*
        * Stop the upload process and return the errorcode back to UI.
        */
        Bundle b = new Bundle();
        // Only error 323 is stored in MetaManager, and it is passed on as 324 under errorCode. Any
        // other code sends an empty bundle.
        if (errorCode == 323) {
            MetaManager.getInstance(mContext).setErrorStatus(errorCode);
            b.putInt("errorCode", 324);
        }
        // Resets the auto-backup alarm with false, sends response 1 with the bundle, then sets
        // state 4. The same alarm reset and response 1 are used on the failure path of
        // completeTransfer.
        AutoBackupUtil.resetAutoBackupAlarm(mContext, false);
        BNRManager.getInstance(mContext).sendResponse(1, b);
        BNRUtils.setCurrentState(mContext, 4);

    }

    /**
     * sets the items and commit them into server after all the upload requests are successful
     */
    public static synchronized void completeTransfer(Context context) {
        // Class-level synchronization keeps completeTransfer and updateBackupTimeStamp from
        // overlapping. Database calls below use mContext, while the cloud calls read MetaManager
        // through the context argument.
        LOG.f(TAG, "[Complete Transfer]");
        Cursor cursor = null;
        try {
            int successCount = 0;
            int failCount = 0;
            // Map returned by CloudSDK for each batch, merged across batches. One map holds media
            // items and one holds app items, and each is committed under its own cid.
            Map<String, Long> commitList = new HashMap<String, Long>();
            Map<String, Long> commitListAPK = new HashMap<String, Long>();
            // APPBackup rebuilds the APK details of each APK row from the installed package.
            APPBackup appBackup = new APPBackup(context);
            List<KnoxBnRObject> knoxBnRObjects = null;
            List<KnoxBnRObject> knoxAPKObjects = null;
            // Clearing the set first means it holds only the categories of this run.
            set.clear();
            // Passing 0 selects which delta rows DBHelper returns for this first sweep.
            // updateBackupTable uses 1 and 2 later.
            cursor = DBHelper.getInstance(mContext).getAllDeltaBackupItems(0);

            if (cursor != null) {
                int count = cursor.getCount();

                if (cursor != null && count > 0) {

                    cursor.moveToFirst();
                    knoxBnRObjects = new ArrayList<KnoxBnRObject>();
                    knoxAPKObjects = new ArrayList<KnoxBnRObject>();
                    // The loop walks the rows by count and moves forward with moveToNext at its
                    // end, instead of testing the return value of moveToNext.
                    for (int i = 0; i < cursor.getCount(); i++) {


                        String localPath = cursor.getString(cursor.getColumnIndex("local_path"));
                        String fileName = BNRUtils.getFileNameFromPath(localPath);
                        String dataKey = cursor.getString(cursor.getColumnIndex("cloudFileID"));
                        String mimeOrAppType = cursor.getString(cursor.getColumnIndex("mime_app_type"));
                        long dateModified = cursor.getLong(cursor.getColumnIndex("local_last_modified"));
                        long size = cursor.getLong(cursor.getColumnIndex("size"));
                        long dateTaken = cursor.getLong(cursor.getColumnIndex("datetaken"));
                        File localFile = new File(localPath);
                        // A row whose file no longer exists is left in the database untouched. It
                        // is only skipped for this commit.
                        if (localFile != null && localFile.exists()) {
                            String hash = ChecksumGenerator.checksumContentsGenerator(localPath);
                            // The item id combines the file checksum with its name and date taken.
                            // That same value is later matched against the ids returned by the
                            // server.
                            String itemID = ChecksumGenerator.generateChecksumAlongWithFileNameAndDateTaken(localPath, dateTaken + "");
                            if (mimeOrAppType != null && mimeOrAppType.equalsIgnoreCase("APK")) {
                                APKObject apkObject = appBackup.getAPKObject(localPath);
                                // An APK row is unusable when its package details cannot be
                                // rebuilt or it lacks an item id or data key. Its app data rows in
                                // backup_app_ops, matched by parent_path, and its own backup_ops
                                // row are both removed.
                                if (apkObject == null || itemID == null || itemID.isEmpty() || dataKey == null) {
                                    failCount++;
                                    LOG.f(TAG, "APKObject is null || itemId is null || Datakey is null" + BNRUtils.getAPPNameAbbrevation(fileName) + " Marked it for Delete");
                                    LOG.d(TAG, "[ FileName] ? " + localPath);
                                    DBHelper.getInstance(mContext).deleteOPSBackedUpTableEntry("parent_path", localPath, "backup_app_ops");
                                    DBHelper.getInstance(mContext).deleteOPSBackedUpTableEntry("local_path", localPath, "backup_ops");
                                } else {
                                    // The data key from the earlier upload ties this object to the
                                    // uploaded file.
                                    KnoxBnRObject object = new KnoxBnRObject.DataBuilder().filePath(localPath).size(size)
                                            .dataKey(dataKey).timestamp(dateModified).date(dateModified)
                                            .fileName(fileName).type(mimeOrAppType).hash(hash).itemID(itemID)
                                            .createAPKObject(apkObject).Model().knoxName(BNRUtils.getKnoxName())
                                            .dateTaken(dateTaken).build();
                                    knoxAPKObjects.add(object);
                                    successCount++;
                                    // The raw type string is added, so its case is kept as stored.
                                    set.add(mimeOrAppType);
                                }
                            } else {
                                // An invalid media row is removed from backup_ops and from
                                // media_new, so the next scan can treat it afresh.
                                if (mimeOrAppType == null || itemID == null || itemID.isEmpty() || dataKey == null) {
                                    LOG.f(TAG, "Item ID is null or empty for " + BNRUtils.getAPPNameAbbrevation(fileName) + " Marked it for Delete");
                                    LOG.d(TAG, "[ FileName] ? " + localPath);
                                    DBHelper.getInstance(mContext).deleteOPSBackedUpTableEntry("local_path", localPath, "backup_ops");
                                    DBHelper.getInstance(KnoxBNRApplication.getAppContext()).executeDeleteSql(localPath, "media_new");

                                } else {
                                    KnoxBnRObject object = new KnoxBnRObject.DataBuilder().filePath(localPath).size(size)
                                            .dataKey(dataKey).timestamp(dateModified).date(dateModified)
                                            .fileName(fileName).type(mimeOrAppType).hash(hash).itemID(itemID).Model()
                                            .knoxName(BNRUtils.getKnoxName()).dateTaken(dateTaken).build();
                                    knoxBnRObjects.add(object);
                                    // The category checks run in order and the first match wins.
                                    // For example, image/jpeg upper-cases to IMAGE/JPEG and gives
                                    // IMAGE, a type containing APK_LAYOUT gives APK, and a type
                                    // that matches none of these and is not a document path is
                                    // stored as it is.
                                    if (mimeOrAppType.toUpperCase().contains("IMAGE"))
                                        set.add("IMAGE");
                                    else if (mimeOrAppType.toUpperCase().contains("VIDEO"))
                                        set.add("VIDEO");
                                    else if (mimeOrAppType.toUpperCase().contains("AUDIO"))
                                        set.add("AUDIO");
                                    else if (mimeOrAppType.toUpperCase().contains("APK_LAYOUT"))
                                        set.add("APK");
                                    else if (mimeOrAppType.toUpperCase().contains("CAL_SETTINGS"))
                                        set.add("CALENDAR");
                                    else if (mimeOrAppType.toUpperCase().contains("CONTACT_SETTINGS"))
                                        set.add("CONTACTS");
                                    else if (DBUtils.isDocument(localPath))
                                        set.add("DOCUMENTS");
                                    else
                                        set.add(mimeOrAppType);
                                }
                            }
                        }
                        // The size is checked after every row, so a batch of exactly 100 is sent
                        // as soon as it fills. For example, 250 media items go out as 100, 100 and
                        // then 50 after the loop.
                        if (knoxBnRObjects.size() == 100) {
                            LOG.f(TAG, "[KnoxBNRObject] Size ?" + knoxBnRObjects.size());
                            commitList.putAll(CloudSDK.setItems(CommonUtil.generateCTID(10),
                                    MetaManager.getInstance(context).getCID(), knoxBnRObjects));
                            knoxBnRObjects.clear();
                        }
                        // App objects are batched the same way under the app cid with setItemsAPP.
                        if (knoxAPKObjects.size() == 100) {
                            LOG.f(TAG, "[knoxAPKObjects] Size ?" + knoxAPKObjects.size());
                            commitListAPK.putAll(CloudSDK.setItemsAPP(CommonUtil.generateCTID(10),
                                    MetaManager.getInstance(context).getAPPCID(), knoxAPKObjects));
                            knoxAPKObjects.clear();
                        }
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
            // Sends the last partial batch. The lists stay null when the cursor was null or empty,
            // and the null checks cover that case.
            if (knoxBnRObjects != null && !knoxBnRObjects.isEmpty()) {
                LOG.f(TAG, "[KnoxBNRObject] Size ?" + knoxBnRObjects.size());
                commitList.putAll(CloudSDK.setItems(CommonUtil.generateCTID(10),
                        MetaManager.getInstance(context).getCID(), knoxBnRObjects));

            }
            if (knoxAPKObjects != null && !knoxAPKObjects.isEmpty()) {
                LOG.f(TAG, "[knoxAPKObjects] Size ?" + knoxAPKObjects.size());
                commitListAPK.putAll(CloudSDK.setItemsAPP(CommonUtil.generateCTID(10),
                        MetaManager.getInstance(context).getAPPCID(), knoxAPKObjects));

            }
            // The quota check and server cross-check run only when MetaManager's action is -1. The
            // same condition decides below whether the final responses are sent.
            if (MetaManager.getInstance(context).getAction() == -1) {
                LOG.f(TAG, "APK [Set successful count ] ? " + successCount + " [ Fail count ] ? " + failCount);
                // The quota for the media cid is read for this device id. A null result leaves
                // usage at 0.
                QuotaDetails qd = CloudSDK.usedQuotaBytes(MetaManager.getInstance(context).getCID());
                long usage = 0;
                long currentDeviceUSage = 0;
                long appUsage = 0;
                BackupDetails currentDevice = new BackupDetails.Builder().mDeviceId(CommonUtil.getDeviceID(context)).build();
                List<KnoxBnRObject> backupObjects = new ArrayList<KnoxBnRObject>();
                if (qd != null) {
                    usage = qd.getCurrentUsage(MetaManager.getInstance(context).getCID(), CommonUtil.getDeviceID(mContext));
                    // Only a non-zero usage leads to a restore call, which lists the objects this
                    // device already has on the server.
                    if (usage != 0) {
                        LOG.f(TAG, " Restore  Called to avoid unwanted delta");
                        backupObjects = CloudSDK.restore(CommonUtil.generateCTID(10),
                                MetaManager.getInstance(mContext).getCID(), currentDevice);
                    }
                }
                // The same check runs for the app cid, and its objects are appended to the media
                // list.
                QuotaDetails qdForApp = CloudSDK.usedQuotaBytes(MetaManager.getInstance(context).getAPPCID());
                if (qdForApp != null) {
                    appUsage = qdForApp.getCurrentUsage(MetaManager.getInstance(context).getAPPCID(), CommonUtil.getDeviceID(mContext));
                    if (appUsage != 0) {
                        LOG.f(TAG, " Restore App Called to avoid unwanted delta");
                        List<KnoxBnRObject> appbjects = CloudSDK.restore(CommonUtil.generateCTID(10),
                                MetaManager.getInstance(mContext).getAPPCID(), currentDevice);
                        backupObjects.addAll(appbjects);
                    }
                }
                // The sum is 0 only when neither cid shows usage for this device. That sends the
                // code to the first-backup branch below.
                currentDeviceUSage = usage + appUsage;
                // Maps each server item id to its timestamp. If two objects share an id, the later
                // one wins.
                Map<String, Long> itemListFromBackup = new HashMap<String, Long>();
                if (backupObjects != null && !backupObjects.isEmpty()) {
                    LOG.f(TAG, "backupObjects!=null and Empty");
                    for (KnoxBnRObject bfo : backupObjects) {
                        itemListFromBackup.put(bfo.getItemID(), bfo.getTimestamp());
                    }
                }
                // With server data present, each row ready for commit is kept only when the server
                // holds the same item with the same timestamp.
                if (currentDeviceUSage != 0) {
                    cursor = null;
                    // The first cursor was already closed above. The finally block closes this new
                    // one.
                    cursor = DBHelper.getInstance(mContext).getDeltaForCommit();
                    if (cursor != null) {
                        int count = cursor.getCount();
                        LOG.f(TAG, "[Delta For Commit ] Size ?" + count);
                        if (cursor != null && count > 0) {
                            List<KnoxBnRObject> knoxBnRObjectsDelta = new ArrayList<KnoxBnRObject>();
                            if (cursor.moveToFirst()) {
                                do {
                                    String itemID = cursor.getString(cursor.getColumnIndex("itemId"));
                                    String mimeOrAppType = cursor.getString(cursor.getColumnIndex("mime_app_type"));
                                    String localPath = cursor.getString(cursor.getColumnIndex("local_path"));
                                    // Rows without an item id are skipped. continue moves on to
                                    // moveToNext.
                                    if (itemID == null || itemID.isEmpty()) {
                                        LOG.f(TAG, "Item ID is null or empty for " + mimeOrAppType + " " + BNRUtils.getPackageAbbrevation(localPath, "/"));
                                        LOG.d(TAG, "Item id null for ? " + localPath);
                                        continue;
                                    }
                                    // Three cases follow. When the id and timestamp match, the
                                    // item is added to the commit map. When the id matches but the
                                    // timestamp differs, the row is deleted from the backup table.
                                    // When the id is not on the server, it is deleted too. For
                                    // example, a server timestamp of 1000 against a local one of
                                    // 1000 commits, and 1000 against 1200 deletes.
                                    if (itemListFromBackup.containsKey(itemID)) {
                                        long modifiedTime = cursor.getLong(cursor.getColumnIndex("local_last_modified"));
                                        long alreadyCommitMT = itemListFromBackup.get(itemID);
                                        if (alreadyCommitMT == modifiedTime) {
                                            LOG.f(TAG, "Already Commited item " + mimeOrAppType + " " + BNRUtils.getPackageAbbrevation(localPath, "/"));
                                            if (mimeOrAppType.equalsIgnoreCase("APK")) {
                                                commitListAPK.put(itemID, modifiedTime);
                                                // successCount counts APK items only. It is used
                                                // just for logging.
                                                successCount++;
                                            } else {
                                                commitList.put(itemID, modifiedTime);
                                            }
                                        } else {
                                            LOG.f(TAG, "Deleted item due to ts mismatch" + mimeOrAppType + " " + BNRUtils.getPackageAbbrevation(localPath, "/"));
                                            // Removes the row from the backup table itself, not
                                            // from backup_ops.
                                            DBHelper.getInstance(mContext).deleteUploadedItem("backup", "local_path", localPath);
                                        }
                                    } else {
                                        LOG.f(TAG, "Deleted item due to item ID  mismatch" + mimeOrAppType + " " + BNRUtils.getPackageAbbrevation(localPath, "/"));
                                        DBHelper.getInstance(mContext).deleteUploadedItem("backup", "local_path", localPath);
                                    }
                                } while (cursor.moveToNext());
                            }

                        }
                    }
                } else {
                    // With no usage for this device on either cid, the backup and old tables are
                    // cleared and the last backup time and every source's completion time are
                    // reset to 0, so the next pass starts as a first backup.
                    LOG.f(TAG, "[Backup Was deleted by some other device] ? Now it is first Backup");
                    DBHelper.getInstance(mContext).clearBackupTable();
                    DBHelper.getInstance(mContext).clearOldTable();
                    BNRUtils.setLastBackupTime(KnoxBNRApplication.getAppContext(), 0);
                    MetaManager mMetaManager = MetaManager.getInstance(KnoxBNRApplication.getAppContext());
                    for (String key : mMetaManager.getSourceList()) {
                        BNRUtils.setBackupCompletionTime(KnoxBNRApplication.getAppContext(), key, 0);
                    }
                }
            }
            // The media commit runs before the app commit. If it throws, the app commit and the
            // updates below it are skipped, and the catch block reports failure.
            if (commitList != null && !commitList.isEmpty()) {
                CloudSDK.commit(CommonUtil.generateCTID(10),
                        MetaManager.getInstance(context).getCID(), commitList);
                commitList.clear();
                BNRUtils.setFirstBackup(mContext, false);
                DBHelper.getInstance(KnoxBNRApplication.getAppContext()).updateMediaOld();
                // Passing 1 moves the committed media rows from backup_ops into the backup table.
                updateBackupTable(1);
                LOG.f(TAG, "[Commit ] ? Successful");
            }
            // The app commit uses the app cid, and passing 2 also moves the app data rows.
            if (commitListAPK != null && !commitListAPK.isEmpty()) {
                CloudSDK.commit(CommonUtil.generateCTID(10),
                        MetaManager.getInstance(context).getAPPCID(), commitListAPK);
                LOG.f(TAG, "APK [Commit Count ] ? " + successCount);
                commitListAPK.clear();
                BNRUtils.setFirstBackup(mContext, false);
                updateBackupTable(2);
                LOG.f(TAG, "[APK Commit ] ? Successful");
            }
            // The progress counts are cleared under the class lock once the commits are done.
            synchronized (UploadHandler.class) {
                progressMap.clear();
            }
            // The action -1 check from above decides whether this run sends responses 211 and 0,
            // empties backup_ops, sets state 0, clears the other backup directory and resets the
            // alarm with true.
            if (MetaManager.getInstance(context).getAction() == -1) {
                LOG.f(TAG, "[Backup Finish] ? Wow");
                BNRManager.getInstance(context).sendResponse(211, null);
                DBHelper.getInstance(mContext).clearBackupOpsTable();
                BNRUtils.setCurrentState(context, 0);
                BNRManager.getInstance(context).sendResponse(0, null);
                BNRUtils.clearDirectory(BackupAndRestoreConstant.BackupOtherDir);
                AutoBackupUtil.resetAutoBackupAlarm(context, true);
            }

        } catch (KnoxBNRException e) {
            // Any KnoxBNRException from listing, committing or updating tables ends here. The
            // auto-backup alarm is reset with false and response 1 is sent. Commits that already
            // succeeded are not undone.
            LOG.f(TAG, "[Backup failed] ? :(");
            e.printStackTrace();
            AutoBackupUtil.resetAutoBackupAlarm(context, false);
            BNRManager.getInstance(context).sendResponse(1, null);

        } finally {
            // Closes whichever cursor was used last, on both the success and the failure path.
            LOG.f(TAG, "[Complete Transfer] END");
            if (cursor != null)
                cursor.close();
        }

    }

    /**
     * Moves each committed delta row with a cloud file id and an existing file from backup_ops
     * into the backup table, as an update when the path is already there and as an insert
     * otherwise. When isAll is 2, the APK's app data rows also move into backup_app.
     */
    private static void updateBackupTable(int isAll) throws KnoxBNRException {
        LOG.f(TAG, "[updateBackupTable] ? " + isAll);
        Cursor cursor = null;
        Cursor appCursor = null;
        try {
            // isAll selects which delta rows DBHelper returns: 1 after the media commit and 2
            // after the app commit.
            cursor = DBHelper.getInstance(mContext).getAllDeltaBackupItems(isAll);
            if (cursor == null) {
                return;
            }
            int count = cursor.getCount();
            LOG.f(TAG, "[updateBackupTable] count ? " + count);
            if (cursor != null && count > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); i++) {
                    String localPath = cursor.getString(cursor.getColumnIndex("local_path"));
                    String cloudFileId = cursor.getString(cursor.getColumnIndex("cloudFileID"));
                    String mimeOrAppType = cursor.getString(cursor.getColumnIndex("mime_app_type"));
                    long dateModified = cursor.getLong(cursor.getColumnIndex("local_last_modified"));
                    long size = cursor.getLong(cursor.getColumnIndex("size"));
                    String revision = cursor.getString(cursor.getColumnIndex("revision"));
                    long dateTaken = cursor.getLong(cursor.getColumnIndex("datetaken"));
                    String itemID = null;
                    // The item id is computed only for a file that still exists. Otherwise it
                    // stays null and the row is left in backup_ops.
                    if (new File(localPath).exists()) {
                        itemID = ChecksumGenerator.generateChecksumAlongWithFileNameAndDateTaken(localPath, dateTaken + "");
                    }
                    // Rows without a cloud file id or an item id are left in place and are not
                    // copied.
                    if (cloudFileId != null && itemID != null) {
                        // An existing path is updated with operation UPDATE, and a new path is
                        // inserted as CREATE.
                        if (DBHelper.getInstance(mContext).alreadyExists(localPath, "backup")) {
                            //localFile already exists in backup table, as it is deleted or update case
                            LOG.d(TAG, "Update Backup Table :" + localPath);
                            DBHelper.getInstance(mContext).updateTable("backup",
                                    localPath, dateModified, size, "UPDATE", cloudFileId, revision, itemID);
                        } else {
                            /**
                             * copy to backup table as create.
                             */
                            LOG.d(TAG, "Insert in Backup Table : " + localPath);
                            DBHelper.getInstance(KnoxBNRApplication.getAppContext()).insertTable("backup",
                                    localPath, dateModified, mimeOrAppType, size, "CREATE", cloudFileId, revision, itemID, dateTaken, null);
                        }
                        //delete from backup_table_operation
                        DBHelper.getInstance(mContext).deleteOPSBackedUpTableEntry("local_path", localPath, "backup_ops");

                        // Only the app pass copies the APK's app data rows from backup_app_ops.
                        if (isAll == 2) {
                            appCursor = DBHelper.getInstance(mContext).getAppDataForAPK(localPath, "backup_app_ops");
                            if (appCursor != null) {
                                if (appCursor.getCount() > 0) {
                                    appCursor.moveToFirst();
                                    do {
                                        String appLocalPath = appCursor.getString(appCursor.getColumnIndex("local_path"));
                                        // The outer variables are reused for the app data row. Any
                                        // code added after this inner loop would see the values of
                                        // the last app data row.
                                        cloudFileId = appCursor.getString(appCursor.getColumnIndex("cloudFileID"));
                                        mimeOrAppType = appCursor.getString(appCursor.getColumnIndex("mime_app_type"));
                                        dateModified = appCursor.getLong(appCursor.getColumnIndex("local_last_modified"));
                                        size = appCursor.getLong(appCursor.getColumnIndex("size"));
                                        revision = appCursor.getString(appCursor.getColumnIndex("revision"));
                                        dateTaken = appCursor.getLong(appCursor.getColumnIndex("datetaken"));
                                        itemID = null;
                                        if (new File(appLocalPath).exists()) {
                                            // The app data item id is a checksum of the contents
                                            // only, unlike the name-and-date checksum used for the
                                            // main item.
                                            itemID = ChecksumGenerator.checksumContentsGenerator(appLocalPath);
                                        }
                                        if (cloudFileId != null && itemID != null) {
                                            if (DBHelper.getInstance(mContext).alreadyExists(appLocalPath, "backup_app")) {
                                                //localFile already exists in backup table, as it is deleted or update case
                                                LOG.d(TAG, "App data already present:" + appLocalPath);
                                                DBHelper.getInstance(mContext).updateTable("backup_app",
                                                        appLocalPath, dateModified, size, "UPDATE", cloudFileId, revision, itemID);
                                            } else {
                                                /**
                                                 * copy to backup table as create.
                                                 */
                                                LOG.d(TAG, "App / Create file not present:" + appLocalPath);
                                                // The last argument stores the APK path as the
                                                // parent of this app data row.
                                                DBHelper.getInstance(KnoxBNRApplication.getAppContext()).insertTable("backup_app",
                                                        appLocalPath, dateModified, mimeOrAppType, size, "CREATE", cloudFileId, revision, itemID, dateTaken, localPath);
                                            }

                                            // The app data row leaves backup_app_ops only after it
                                            // has been copied into backup_app.
                                            DBHelper.getInstance(mContext).deleteOPSBackedUpTableEntry("local_path", appLocalPath, "backup_app_ops");

                                        }
                                    } while (appCursor.moveToNext());
                                }
                                appCursor.close();
                            }
                        }
                    }

                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (KnoxBNRException e) {
            // Any KnoxBNRException from the table updates is replaced by a new one with code 322,
            // and the original cause is not attached.
            throw new KnoxBNRException(322);
        } finally {
            if (appCursor != null)
                appCursor.close();
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Stamps the current time as the completion time for system and for each category in the set
     * from the last completeTransfer. The same class lock as completeTransfer keeps the set from
     * changing during the loop.
     */
    public static synchronized void updateBackupTimeStamp() {

        // One timestamp is taken for all categories, so system and every category get exactly the
        // same value.
        long backupTime = System.currentTimeMillis();
        BNRUtils.setBackupCompletionTime(mContext, "system", backupTime);
        // When the set is empty, only the system time is written.
        for (String s : set) {
            BNRUtils.setBackupCompletionTime(mContext, s, backupTime);
        }
    }

}
