/*
 * Runs the download-then-restore phase of a cloud restore. makeCacheRequest reads pending rows
 * from the restore table, builds one download request per file (plus the app-data files tied to
 * each APK row) and hands them to DownloadManager. Downloads report back through updateProgress,
 * onSuccess and onFailure. Once a success leaves the restore-items query empty, downloaded files
 * are moved from the cache directory to their final paths by category, other categories go to
 * their restore helpers, and a completion or failure response is sent. makeCacheRequest sets the
 * shared static mContext and progressMap and must run first; moved media files are queued with
 * their capture dates so the scan callbacks can write those dates back.
 */
package com.samsung.knox.bnr.datatransfer;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.samsung.knox.bnr.BNRManager;
import com.samsung.knox.bnr.BNRUtils;
import com.samsung.knox.bnr.ConflictHandler;
import com.samsung.knox.bnr.KnoxBNRApplication;
import com.samsung.knox.bnr.MetaManager;
import com.samsung.knox.bnr.R;
import com.samsung.knox.bnr.auth.common.CommonUtil;
import com.samsung.knox.bnr.auth.common.KnoxBNRException;
import com.samsung.knox.bnr.auth.common.LOG;
import com.samsung.knox.bnr.backup.APPBackup;
import com.samsung.knox.bnr.backup.CalendarBNR;
import com.samsung.knox.bnr.backup.CalendarBNRNew;
import com.samsung.knox.bnr.backup.CalendarBNRUsingService;
import com.samsung.knox.bnr.backup.ContactBNR;
import com.samsung.knox.bnr.backup.KnoxSettingsBNR;
import com.samsung.knox.bnr.backup.MemoBNR;
import com.samsung.knox.bnr.cloud.CloudSDK;
import com.samsung.knox.bnr.db.DBHelper;
import com.samsung.knox.bnr.request.CacheRequest;
import com.samsung.knox.bnr.request.ICloudRequest;
import com.samsung.knox.bnr.server.data.KnoxBnRObject;
import com.samsung.knox.bnr.util.ReflectionUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CacheHandler {

    private static final String TAG = CacheHandler.class.getSimpleName();
    /**
     * Context used by every method for database, metadata and response calls; makeCacheRequest
     * assigns it, so no other method here works before that call.
     */
    private static Context mContext = null;
    /**
     * Bytes downloaded so far, keyed by file name (not full path), so two files with the same name
     * share one entry. makeCacheRequest creates or clears it and seeds each name with zero;
     * updateProgress adds to it.
     */
    private static Map<String, Long> progressMap;
    /**
     * Capture date per restored path, read by the scan callbacks to stamp the media row. It is
     * created lazily in queueForScan and set to null when the scan queue empties.
     */
    private static Map<String, Long> localPathDateTakenMap = null;
    /**
     * Paths still waiting for a scan callback; when the last one is removed, both this list and
     * the date map are released together.
     */
    private static List<String> localPathQueue = null;

    /**
     * Callback for single-file scans started by doRestoreItem; it copies the queued capture date
     * into the media row the scanner created.
     */
    private static MediaScannerConnection.MediaScannerConnectionClient mediaScannerConnectionClient = new MediaScannerConnection.MediaScannerConnectionClient() {

        @Override
        public void onMediaScannerConnected() {
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {

            LOG.f(TAG, "onScanCompleted : " + Build.VERSION.SDK_INT);

            ContentValues values = new ContentValues();
            Long date;
            // Read under the lock because queueForScan may be adding entries for later files at
            // the same time.
            synchronized (CacheHandler.class) {
                date = localPathDateTakenMap.get(path);
            }
            // A path with no queued date, or a map already reset, is stamped with 0.
            long dateTaken = date == null ? 0 : date;
            values.put("datetaken", dateTaken);

            // Updates only the row whose _data column equals the scanned path; updated is the
            // number of rows changed, so 0 means the scanner's row was not matched.
            int updated = mContext.getContentResolver().update(uri, values, "_data=?",
                    new String[]{
                        path
                    });
            LOG.d(CacheHandler.class.getSimpleName(), path + " dateTaken " + dateTaken
                    + " updated : +" + (updated > 0 ? true : false));

            // Removing the path and checking for empty must happen in one locked block, so a new
            // queueForScan cannot add an entry between the emptiness check and the reset to null.
            synchronized (CacheHandler.class) {
                localPathQueue.remove(path);
                if (localPathQueue.isEmpty()) {
                    localPathQueue = null;
                    localPathDateTakenMap = null;
                }
            }
        }

    };

    /**
     * Sums the per-file byte counts in progressMap; for entries {a.jpg=300, b.mp4=1200} it returns
     * 1500. Needs progressMap to exist, which makeCacheRequest ensures.
     */
    public static long getTotalDownloaded() {
        long size = 0;
        for (Map.Entry<String, Long> entry : progressMap.entrySet()) {
            size += entry.getValue().longValue();
        }
        return size;
    }

    /**
     * Ensures the local cache directory exists and then starts the cloud download for one request,
     * using its ctid, cid and file object.
     */
    public static void doCache(CacheRequest request) throws KnoxBNRException {
        File cacheDir = new File(BNRUtils.CLOUD_CACHE_PATH);
        if (!cacheDir.exists()) {
            // BNRUtils.createNoMediaFile is called only when this call actually creates the
            // directory, not when it already existed or mkdirs failed.
            if (cacheDir.mkdirs()) {
                LOG.d("KnoxBNR", "Directory created");
                BNRUtils.createNoMediaFile();
            }
        }

        // The download result comes back later through onSuccess, onFailure and updateProgress
        // rather than as a return value.
        CloudSDK.downloadFile(request.getCtid(), request.getCid(),
                request.getBackupFileObject());

    }

    /**
     * Adds a downloaded chunk to the file's running total and sends progress response 206 only
     * when enough unreported bytes have built up or the overall maximum is reached; otherwise it
     * just adds the chunk to the pending byte count in MetaManager.
     */
    public static void updateProgress(String fileName, long size, long totalTime) {
        long currentProgress = 0;
        float totalCurrent = 0;

        // When MetaManager says progress reporting is off, nothing is tracked, not even the
        // per-file totals.
        if (MetaManager.getInstance(mContext).isupdateProgress()) {
            // Per-file accumulation: a file at 400 bytes that gets a 250-byte chunk is stored as
            // 650, and totalCurrent becomes the sum over all files.
            if (progressMap != null && !progressMap.isEmpty()) {
                Long oldSize = progressMap.get(fileName);
                currentProgress = size + ((oldSize == null) ? 0 : oldSize.longValue());
                progressMap.put(fileName, currentProgress);
                totalCurrent = getTotalDownloaded();
            } else {
                // With no per-file map, totalCurrent is set to the maximum, so the test below is
                // always true and every chunk sends a response with currentProgress 0.
                totalCurrent = MetaManager.getInstance(mContext).getMaxRestoreProgress();
            }

            long byteNotupdated = MetaManager.getInstance(mContext).getByteToUpdate();
            // Example with a buffer limit of 1000: pending 700 plus a 400-byte chunk gives 1100,
            // so a response goes out and pending resets to 0; pending 300 plus 400 gives 700,
            // which is stored and nothing is sent.
            if ((byteNotupdated + size) >= MetaManager.getInstance(mContext).getBufferLimit()
                    || (totalCurrent >= MetaManager.getInstance(mContext)
                    .getMaxRestoreProgress())) {
                Bundle extra = new Bundle();
                extra.putLong("current_progress", currentProgress);
                extra.putFloat("current_total", totalCurrent);
                BNRManager.getInstance(mContext).sendResponse(206,
                        extra);
                // Resetting pending bytes after each send makes the buffer limit the reporting
                // interval.
                MetaManager.getInstance(mContext).setByteToUpdate(0L);
            } else {
                // The pending count lives in MetaManager, so it carries over between calls and
                // files until a send clears it.
                MetaManager.getInstance(mContext).setByteToUpdate(byteNotupdated + size);

            }
        }

    }

    /**
     * Called when one download finishes: marks the row as downloaded, adds its size to the
     * persisted download total and then checks whether the whole restore can be completed.
     */
    public static void onSuccess(ICloudRequest request) {
        int request_id = ((CacheRequest) request).getRequestID();
        LOG.d(TAG, "CacheHanlder:Success!" + ((CacheRequest) request).getLocalPath()
                + "Request ID = " + request_id);
        // A missing row means the restore was cancelled and its table cleared, so nothing is
        // updated; the completion check below still runs.
        if (DBHelper.getInstance(mContext).exists(request_id, false, false)) {
            DBHelper.getInstance(mContext).updateDownloadedItem(
                    ((CacheRequest) request).getLocalPath(), "DOWNLOAD");
            LOG.i(TAG, "updated entry in table");
            // Adds the full file size from the request's file object, not the streamed byte count,
            // to the persisted total.
            long byteNotupdatedTotalDownload = ((CacheRequest) request).getBackupFileObject()
                    .getSize();
            long totalDownload = MetaManager.getInstance(mContext).getTotalDownaloded();
            LOG.f(TAG, "Total Downloaded, Size :" + totalDownload
                    + " " + byteNotupdatedTotalDownload + " ");
            MetaManager.getInstance(mContext).setTotalDownaloded(
                    totalDownload + byteNotupdatedTotalDownload);
        }

        // Checked after every success; only the call that leaves the restore-items query empty
        // completes the restore.
        checkAndCompleteRestore();
    }

    /**
     * Completes the restore once getRestoreItems returns an empty cursor, then resets the restore
     * state. A null cursor is treated as not finished.
     */
    private static void checkAndCompleteRestore() {

        Cursor c = DBHelper.getInstance(mContext).getRestoreItems();
        if (c != null) {
            int count = c.getCount();
            // Only the count is needed, so the cursor is closed at once.
            c.close();
            if (count == 0) {
                LOG.d("KnoxBNR", "All downloads done!");
                if (MetaManager.getInstance(mContext).getAction() == 1) {
                    // progressMap is cleared only when the current action is 1; for other actions
                    // its entries stay until the next makeCacheRequest.
                    if (progressMap != null) {
                        LOG.d(TAG, "clearing progressMap");
                        progressMap.clear();
                    }
                }
                // The response for the local restore dialog is sent before the files are moved and
                // category restores run.
                startLocalRestoreDialog();
                compeleteRestore();

                // Cleanup runs after compeleteRestore because that step still reads the restore
                // table and moves files out of the cache directory; clearing first would remove
                // what it restores.
                MetaManager.getInstance(mContext).setProcessedSource(-1);
                DBHelper.getInstance(mContext).clearRestoreTable();
                BNRUtils.clearDirectory(BNRUtils.CLOUD_CACHE_PATH);
            }
        }

    }

    /**
     * Restores each category in the saved selection list in a fixed order: calendar and media
     * first, then notes, memo, contacts, apps and settings. It ends with completion response 10
     * only when the action is 1. Some failures send response 11 and return early, skipping later
     * categories and the completion response.
     */
    private static void compeleteRestore() {
        boolean result;
        List<String> selectionList = MetaManager.getInstance(KnoxBNRApplication.getAppContext())
                .getRestoreSelectionList();
        // Above API level 23, the four media types are moved together by startMediaRestore; older
        // levels move each type separately with a per-file scan.
        if (Build.VERSION.SDK_INT > 23) {
            if (selectionList.contains("CALENDAR")
                    || selectionList.contains("CAL_SETTINGS")) {
                result = startCalendarRestore();
                LOG.f(TAG, "resultCalendar Restore : " + result);
                // Error status 325 after the calendar restore stops the whole sequence with
                // response 11, so no other category is restored.
                if (MetaManager.getInstance(mContext).getErrorStatus() == 325) {
                    LOG.f(TAG, "Calendar storage permission not present ");
                    BNRManager.getInstance(mContext).sendResponse(11, null);
                    return;
                }
            }
            // One pass covers any of the four media selections, since startMediaRestore reads all
            // downloaded media rows at once.
            if (selectionList.contains("AUDIO")
                    || selectionList.contains("DOCUMENTS")
                    || selectionList.contains("IMAGE")
                    || selectionList.contains("VIDEO")) {
                result = startMediaRestore();
                LOG.f(TAG, "resultMedia Restore : " + result);
            }
        } else {
            // On older levels each media type stops at its first failed move and marks only the
            // moved rows DONE.
            if (selectionList.contains("IMAGE")) {
                result = startImageRestore();
                LOG.f(TAG, "resultImage Restore : " + result);
            }
            if (selectionList.contains("VIDEO")) {
                result = startVideoRestore();
                LOG.f(TAG, "resultVideo Restore : " + result);
            }

            if (selectionList.contains("DOCUMENTS")) {
                result = startDocumentRestore();
                LOG.f(TAG, "resultDocument Restore : " + result);
            }

            if (selectionList.contains("AUDIO")) {
                result = startAudioRestore();
                LOG.f(TAG, "resultAudio Restore : " + result);
            }
        }

        // From here on the steps run on every API level.
        if (selectionList.contains("SNOTE")) {
            result = startSnoteRestore();
            LOG.f(TAG, "resultSnote Restore : " + result);
        }
        if (selectionList.contains("MEMO")) {
            // Memo and note restores return 1 or -1 instead of a boolean; the value is only
            // logged.
            int nRet = startMemoRestore();
            LOG.f(TAG, "resultMemo Restore : " + nRet);
        }
        if (selectionList.contains("SAMSUNGNOTE")) {
            int nRet = startNoteRestore();
            LOG.f(TAG, "resultNote Restore : " + nRet);
        }
        if (selectionList.contains("CONTACTS")
                || selectionList.contains("CONTACT_SETTINGS")) {
            result = startContactRestore();
            LOG.f(TAG, "resultContacts Restore : " + result);
        }

        // For APK and Knox settings, a failed restore stops the sequence only when
        // sendFailResponse finds error status 327; otherwise later steps and the completion
        // response still run.
        if (selectionList.contains("APK")) {
            result = startAppRestore();
            LOG.f(TAG, "RestoreApp: " + result);
            if (!result && !sendFailResponse()) { // true if there is no exception
                return;
            }
        }
        if (selectionList.contains("KNOX_SETTINGS")) {
            result = startKnoxSettingsRestore();
            LOG.f(TAG, "resultKnoxSettings Restore : " + result);
            if (!result && !sendFailResponse()) {//true if there is no exception
                return;
            }
        }
        // Resetting the action to 0 keeps a later pass from sending the completion response again.
        if (MetaManager.getInstance(mContext).getAction() == 1) {
            LOG.f(TAG, "ACTION_RESTORE_COMPLETED");
            BNRManager.getInstance(mContext)
                    .sendResponse(10, null);
            MetaManager.getInstance(mContext).setAction(0);
        } else {
            LOG.d(TAG, "action is not restore, so don't send restore completed response");
        }
    }

    /**
     * Returns false after sending response 11 when the stored error status is 327, telling the
     * caller to stop; any other status returns true and lets the sequence go on.
     */
    private static boolean sendFailResponse() {
        if (MetaManager.getInstance(mContext).getErrorStatus() == 327) {
            LOG.f(TAG, "IO_ERROR_CODE_EXCEPTION");
            BNRManager.getInstance(mContext).sendResponse(11, null);
            return false;
        }
        return true;
    }

    /**
     * Moves every downloaded image from the cache to its target path, marking each moved row DONE.
     * It stops at the first failed move and returns false; an empty or null cursor returns true.
     */
    private static boolean startImageRestore() {
        LOG.d(TAG, "startImageRestore");
        Cursor c;
        String localPath;
        long size;
        long date_taken;
        String temppath;
        boolean bRet;

        c = DBHelper.getInstance(mContext).getDownloadedImageItems();
        bRet = true;
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    localPath = c.getString(c.getColumnIndex("local_path"));
                    temppath = c.getString(c.getColumnIndex("temp_path"));
                    // size is read with getInt, so values beyond int range do not come through
                    // intact; it is passed on but not used by doRestoreItem.
                    size = c.getInt(c.getColumnIndex("size"));
                    date_taken = c.getLong(c.getColumnIndex("datetaken"));

                    // The cached copy sits under the cache path plus the same subdirectories as
                    // the target. Example: local_path /storage/emulated/0/DCIM/Camera/a.jpg
                    // becomes CLOUD_CACHE_PATH + DCIM/Camera/a.jpg; an empty structure keeps
                    // temp_path from the table.
                    String structure = getDirectoryStructure(localPath);
                    if (!structure.isEmpty()) {
                        String fileName = localPath.substring(localPath.lastIndexOf("/") + 1);
                        temppath = BNRUtils.CLOUD_CACHE_PATH + structure + fileName;
                    }

                    // doRestoreItem also queues the file for a media scan that stamps its capture
                    // date.
                    bRet = doRestoreItem(localPath, temppath, size, date_taken);
                    if (bRet) {
                        DBHelper.getInstance(mContext)
                                .updateDownloadedItem(localPath, "DONE");
                    }
                } while (bRet && c.moveToNext());
            }
            c.close();
        }
        // Reflects only the last attempted move, since the loop ends at the first failure.
        return bRet;

    }

    /**
     * Same flow as startImageRestore, using the downloaded video rows.
     */
    private static boolean startVideoRestore() {
        LOG.d(TAG, "startVideoRestore");
        Cursor c;
        String localPath;
        long size;
        long date_taken;
        String temppath;
        boolean bRet;

        c = DBHelper.getInstance(mContext).getDownloadedVideoItems();
        bRet = true;
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    localPath = c.getString(c.getColumnIndex("local_path"));
                    temppath = c.getString(c.getColumnIndex("temp_path"));
                    size = c.getInt(c.getColumnIndex("size"));
                    date_taken = c.getLong(c.getColumnIndex("datetaken"));

                    String structure = getDirectoryStructure(localPath);
                    if (!structure.isEmpty()) {
                        String fileName = localPath.substring(localPath.lastIndexOf("/") + 1);
                        temppath = BNRUtils.CLOUD_CACHE_PATH + structure + fileName;
                    }

                    bRet = doRestoreItem(localPath, temppath, size, date_taken);
                    if (bRet) {
                        DBHelper.getInstance(mContext)
                                .updateDownloadedItem(localPath, "DONE");
                    }
                } while (bRet && c.moveToNext());
            }
            c.close();
        }
        return bRet;

    }

    /**
     * Same flow as startImageRestore, using the downloaded document rows; the capture date is read
     * after the temp path is rebuilt, which does not change the outcome.
     */
    private static boolean startDocumentRestore() {
        LOG.d(TAG, "startDocumentRestore");
        Cursor c;
        String localPath;
        long size;
        long date_taken;
        String temppath;
        boolean bRet;

        c = DBHelper.getInstance(mContext).getDownloadedDocumentItems();
        bRet = true;
        if (c != null) {
            if (c.moveToFirst()) {
                LOG.d("KnoxBNR", "startDocumentRestore:Cursor:" + c.getCount());
                do {
                    localPath = c.getString(c.getColumnIndex("local_path"));
                    temppath = c.getString(c.getColumnIndex("temp_path"));
                    size = c.getInt(c.getColumnIndex("size"));

                    String structure = getDirectoryStructure(localPath);
                    if (!structure.isEmpty()) {
                        String fileName = localPath.substring(localPath.lastIndexOf("/") + 1);
                        temppath = BNRUtils.CLOUD_CACHE_PATH + structure + fileName;
                    }

                    date_taken = c.getLong(c.getColumnIndex("datetaken"));
                    bRet = doRestoreItem(localPath, temppath, size, date_taken);
                    if (bRet) {
                        DBHelper.getInstance(mContext)
                                .updateDownloadedItem(localPath, "DONE");
                    }
                } while (bRet && c.moveToNext());
            }
            c.close();
        }
        return bRet;

    }

    /**
     * Starts the app restore when the table has APK or app layout entries, or MetaManager holds
     * APK paths or packages for app data. With none of these it does nothing and returns true.
     */
    private static boolean startAppRestore() {
        LOG.d(TAG, "startAppRestore here");
        boolean bRet = true;
        int count = DBHelper.getInstance(mContext).getAPKorAppLayout();
        if (count > 0 || MetaManager.getInstance(mContext).getApkPathList().size() > 0
                || MetaManager.getInstance(mContext).getPackagesListForAppDataRestore().size() > 0) {
            // Sets the processed source to the application list label before the restore helper
            // runs.
            sendRestoringDataResponse(R.string.application_list);
            APPBackup app = new APPBackup(mContext);
            if (!app.startRestore()) {
                bRet = false;
            }
        }
        LOG.f(TAG, "count " + count + " Owner apks size "
                + MetaManager.getInstance(mContext).getApkPathList().size()
                + " existing apks size: "
                + MetaManager.getInstance(mContext).getPackagesListForAppDataRestore()
                .size());
        return bRet;
    }

    /**
     * Same flow as startImageRestore, using the downloaded audio rows.
     */
    private static boolean startAudioRestore() {
        LOG.d(TAG, "startAudioRestore");
        Cursor c;
        String localPath;
        long size;
        long date_taken;
        String temppath;
        boolean bRet;

        c = DBHelper.getInstance(mContext).getDownloadedAudioItems();
        bRet = true;
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    localPath = c.getString(c.getColumnIndex("local_path"));
                    temppath = c.getString(c.getColumnIndex("temp_path"));
                    size = c.getInt(c.getColumnIndex("size"));
                    date_taken = c.getLong(c.getColumnIndex("datetaken"));

                    String structure = getDirectoryStructure(localPath);
                    if (!structure.isEmpty()) {
                        String fileName = localPath.substring(localPath.lastIndexOf("/") + 1);
                        temppath = BNRUtils.CLOUD_CACHE_PATH + structure + fileName;
                    }

                    bRet = doRestoreItem(localPath, temppath, size, date_taken);
                    if (bRet) {
                        DBHelper.getInstance(mContext)
                                .updateDownloadedItem(localPath, "DONE");
                    }
                } while (bRet && c.moveToNext());
            }
            c.close();
        }
        return bRet;

    }

    /**
     * Moves downloaded note files to their target paths. It returns false if mContext is null, and
     * true when there are no rows.
     */
    private static boolean startSnoteRestore() {
        LOG.d(TAG, "startSnoteRestore");
        Cursor c;
        String localPath;
        long size;
        long date_taken;
        String temppath;
        boolean bRet;
        // Guards the calls below, which all need mContext.
        if (mContext == null) {
            bRet = false;
        } else {
            DBHelper dbHelperInst = DBHelper.getInstance(mContext);
            if (dbHelperInst != null) {
                c = dbHelperInst.getDownloadedSnoteItems();
            } else {
                c = null;
            }
            bRet = true;
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        // A restoring response is sent once per row, not once per category.
                        sendRestoringDataResponse(R.string.note);

                        temppath = c.getString(c.getColumnIndex("temp_path"));
                        localPath = c.getString(c.getColumnIndex("local_path"));

                        String structure = getDirectoryStructure(localPath);
                        if (!structure.isEmpty()) {
                            String fileName = localPath.substring(localPath.lastIndexOf("/") + 1);
                            temppath = BNRUtils.CLOUD_CACHE_PATH + structure + fileName;
                        }

                        size = c.getInt(c.getColumnIndex("size"));
                        date_taken = c.getLong(c.getColumnIndex("datetaken"));

                        // On dream-or-above devices the target becomes a fixed note cache
                        // directory plus the file name, so the file goes to that directory instead
                        // of the user path from the table.
                        if (BNRUtils.isDreamOrAbove()) {
                            localPath = BNRUtils.CLOUD_CACHE_PATH_SNOTE_DREAM + BNRUtils.getFileNameFromPath(localPath);
                        }

                        bRet = doRestoreItem(localPath, temppath, size, date_taken);

                        // The restore-request broadcast is sent for each row after its move,
                        // whether or not the move succeeded, and needs the receiver to hold the
                        // named permission.
                        if (BNRUtils.isDreamOrAbove()) {
                            Intent intent = new Intent();
                            intent.setAction("com.samsung.android.intent.action.REQUEST_RESTORE_SAMSUNGNOTE_SF");

                            mContext.sendBroadcast(intent, "com.wssnps.permission.COM_WSSNPS");
                        }

                    } while (bRet && c.moveToNext());
                }
                c.close();
            }
        }
        return bRet;

    }

    /**
     * Scans the downloaded contact rows to see which kinds of file exist, then runs the matching
     * restores. It returns true if either restore succeeds, false when no file exists.
     */
    private static boolean startContactRestore() {
        LOG.d(TAG, "startContactRestore here");
        boolean bRet = false;
        boolean isContactPresent = false;
        boolean isContactsPresent = false;
        String temppath;
        File contactFile;

        Cursor c = DBHelper.getInstance(mContext).getDownloadedContacts();
        if (c != null) {
            // The loop stops early once both kinds have been seen; rows whose temp file is missing
            // are skipped.
            while (c.moveToNext() && !(isContactPresent && isContactsPresent)) {
                temppath = c.getString(c.getColumnIndex("temp_path"));
                if (temppath != null) {
                    contactFile = new File(temppath);
                    if (contactFile == null || !contactFile.exists()) {
                        LOG.d("KnoxBNR", "contactFile is null or does not exist");
                    } else {
                        // A .txt temp file marks the contact settings export; any other existing
                        // file is treated as contact data.
                        if (temppath.endsWith(".txt")) {
                            isContactPresent = true;
                        } else {
                            isContactsPresent = true;
                        }
                    }
                } else {
                    LOG.d("KnoxBNR", "startContactRestore:temppath is null");
                }
            }

            c.close();
        }
        LOG.f(TAG, "Contact settings present " + isContactPresent + " Contact file present"
                + isContactsPresent);

        // The restoring response is sent only when at least one file exists.
        if (isContactPresent || isContactsPresent) {
            sendRestoringDataResponse(R.string.contacts);
            ContactBNR contact = new ContactBNR(mContext);
            if (isContactsPresent) {
                bRet = contact.contactRestore();
            }
            // Settings are dropped on devices that do not support them, even when the file was
            // downloaded.
            if (!BNRUtils.isContactSettingsSupported()) {
                isContactPresent = false;
            }
            if (isContactPresent) {
                // OR-ing means a successful settings restore alone makes the method return true.
                bRet |= contact.startContactSettingsRestore();
            }
        }
        return bRet;
    }

    /**
     * Finds which calendar files were downloaded and picks a restore path by the calendar
     * receivers the device has. It returns true when any chosen restore succeeds, or when settings
     * were present and supported on the service path.
     */
    private static boolean startCalendarRestore() {
        LOG.d(TAG, "startCalendarRestore here");
        boolean bRet = false;
        boolean isCalendarSettingsPresent = false;
        boolean isCalendarEventPresent = false;
        boolean isSettingSupported = false;
        String temppath;
        File calendarFile;

        Cursor c = DBHelper.getInstance(mContext).getDownloadedCalendar();
        if (c != null) {
            // Rows whose temp path is null or whose file no longer exists are skipped; the loop
            // stops once both kinds are found.
            while (c.moveToNext() && !(isCalendarSettingsPresent && isCalendarEventPresent)) {
                temppath = c.getString(c.getColumnIndex("temp_path"));
                if (temppath != null) {
                    calendarFile = new File(temppath);
                    if (calendarFile == null || !calendarFile.exists()) {
                        continue;
                    } else {
                        // A .json temp file marks calendar settings; any other existing file is
                        // treated as event data.
                        if (temppath.endsWith(".json")) {
                            isCalendarSettingsPresent = true;
                        } else {
                            isCalendarEventPresent = true;
                        }
                    }
                }
            }

            c.close();
        }

        LOG.f(TAG, "Calendar settings present" + isCalendarSettingsPresent
                + "Calendar events present" + isCalendarEventPresent);

        if (isCalendarSettingsPresent || isCalendarEventPresent) {
            // With the newer receiver only events are restored, so a download holding only
            // settings leads to no restore and a false result here.
            if (BNRUtils.sPlannerReceiverExists(mContext)) {
                if (isCalendarEventPresent) {
                    sendRestoringDataResponse(R.string.calendar);
                    CalendarBNRNew calendar = new CalendarBNRNew(mContext);
                    bRet |= calendar.calendarRestore();
                }
            } else if (BNRUtils.sPlannerOLDReceiverExists(mContext) && isCalendarEventPresent) {
                if (isCalendarEventPresent) {
                    sendRestoringDataResponse(R.string.calendar);
                    CalendarBNR oldCalendar = new CalendarBNR(mContext);
                    bRet |= oldCalendar.calendarRestore();
                }
            } else {
                // Settings are sent to the service only when the device supports them and the file
                // exists.
                isSettingSupported =
                        BNRUtils.isCalendarSettingsSupported() && isCalendarSettingsPresent;
                LOG.f(TAG, "Calendar Setting supported/Present ? " + isSettingSupported);
                if (isCalendarEventPresent || isSettingSupported) {
                    sendRestoringDataResponse(R.string.calendar);
                    CalendarBNRUsingService service =
                            new CalendarBNRUsingService(mContext, false, isSettingSupported);
                    bRet |= service.startCalendarRestore();
                }
            }
        } else {
            LOG.f(TAG, "startCalendarRestore is null or does not exist");
        }
        // On the service path a supported settings file counts as success even if the service call
        // returned false.
        return bRet || isSettingSupported;
    }

    /**
     * Restores the memo from the first downloaded memo row only. Returns -1 when that row has no
     * path or file, or when the memo helper fails; otherwise 1, including when there are no rows.
     */
    private static int startMemoRestore() {
        LOG.d(TAG, "startMemoRestore here");
        int bRet = 1; // 1: SUCCESS, -1: FAIL
        boolean nRet = false;
        boolean isDummy = false;
        String temppath = null;
        String localPath = null;
        long size;
        long date_taken;

        Cursor c = DBHelper.getInstance(mContext).getDownloadedMemo();
        PackageManager pm = mContext.getPackageManager();

        // Only the first row is read; any further memo rows are ignored.
        if (c != null && c.moveToFirst()) {
            temppath = c.getString(c.getColumnIndex("temp_path"));
            if (temppath != null) {
                File memoFile = new File(temppath);
                if (memoFile == null || !memoFile.exists()) {
                    bRet = -1;
                    LOG.f(TAG, "memo file does not exist in local path");
                } else {
                    MetaManager mm = MetaManager.getInstance(mContext);
                    String fileName = BNRUtils.getFileNameFromPath(temppath);

                    // A file named with dummy only sends the restoring response; no data is moved
                    // or handed to a helper.
                    if (fileName != null && fileName.contains("dummy")) {
                        sendRestoringDataResponse(R.string.memo);
                        isDummy = temppath.contains("dummy");
                        LOG.f(TAG, "[Contain Dummy] ? " + isDummy);
                    } else if (BNRUtils.isDreamOrAbove()) {
                        sendRestoringDataResponse(R.string.memo);

                        size = c.getInt(c.getColumnIndex("size"));
                        date_taken = c.getLong(c.getColumnIndex("datetaken"));
                        localPath = BNRUtils.CLOUD_CACHE_PATH_MEMO_DREAM + BNRUtils.getFileNameFromPath(temppath);

                        nRet = doRestoreItem(localPath, temppath, size, date_taken);

                        Intent mIntent = new Intent();
                        mIntent.setAction("com.samsung.android.intent.action.REQUEST_RESTORE_SAMSUNGNOTE_SF");

                        mContext.sendBroadcast(mIntent, "com.wssnps.permission.COM_WSSNPS");
                    } else if (pm != null && mm.isInstalledApplication("com.samsung.android.app.memo")) {
                        sendRestoringDataResponse(R.string.memo);
                        MemoBNR memo = new MemoBNR(mContext);
                        nRet = memo.startRestore();
                        if (nRet) {
                            bRet = 1;
                        } else {
                            bRet = -1;
                        }
                    } else {
                        LOG.f(TAG, "memo package not installed");
                    }
                }
            } else {
                bRet = -1;
                LOG.f(TAG, "memo path is null");
            }
        }
        // The cursor may be non-null but empty, so it is closed outside the moveToFirst branch.
        if (c != null) {
            c.close();
        }

        return bRet;
    }

    /**
     * Restores from the first downloaded note row: moves the file to a fixed backup name in the
     * note cache directory and broadcasts a restore request. Returns -1 when the path is null or
     * the file is missing, otherwise 1.
     */
    private static int startNoteRestore() {
        LOG.d(TAG, "startNoteRestore here");
        int bRet = 1; // 1: SUCCESS, -1: FAIL
        long size;
        long date_taken;
        String temppath = null;
        String localPath = null;

        Cursor c = DBHelper.getInstance(mContext).getDownloadedNote();

        if (c != null && c.moveToFirst()) {
            temppath = c.getString(c.getColumnIndex("temp_path"));
            if (temppath != null) {
                File noteFile = new File(temppath);
                if (noteFile == null || !noteFile.exists()) {
                    bRet = -1;
                    LOG.f(TAG, "Note file does not exist in local path");
                } else {

                    sendRestoringDataResponse(BNRUtils.getStringId(R.string.samsungnote));

                    size = c.getInt(c.getColumnIndex("size"));
                    date_taken = c.getLong(c.getColumnIndex("datetaken"));
                    // Uses a fixed file name, so with more than one row only the first is moved.
                    localPath = BNRUtils.CLOUD_CACHE_PATH_NOTE + "sdoc.bk";
                    // The move result is not checked; the broadcast is sent either way.
                    doRestoreItem(localPath, temppath, size, date_taken);

                    // Request Samsung Note restore to Samsung Note.
                    Intent mIntent = new Intent();
                    mIntent.setAction("com.samsung.android.intent.action.REQUEST_RESTORE_SAMSUNGNOTE_SF");

                    mContext.sendBroadcast(mIntent, "com.wssnps.permission.COM_WSSNPS");
                }
            } else {
                bRet = -1;
                LOG.f(TAG, "Note path is null");
            }
        }
        if (c != null) {
            c.close();
        }

        return bRet;
    }

    /**
     * Restores Knox settings from the first downloaded settings row. It returns false when the
     * interface flag is off, when there is no row or file, or when the helper fails.
     */
    private static boolean startKnoxSettingsRestore() {
        LOG.d(TAG, "startKnoxSettingsRestore here");
        boolean bRet = false;
        // A compile-time flag in BNRUtils; when it is off, the table is not queried at all.
        if (!BNRUtils.KNOX_SETTINGS_KIES_INTERFACE_METADATA) {
            LOG.d("KnoxBNR", "kies interface does not supported");
            bRet = false;
        } else {

            String temppath;
            File knoxSettingsFile;

            Cursor c = DBHelper.getInstance(mContext).getDownloadedKnoxSettings();

            if (c != null) {
                if (c.moveToFirst()) {
                    temppath = c.getString(c.getColumnIndex("temp_path"));
                    if (temppath != null) {
                        knoxSettingsFile = new File(temppath);
                        if (knoxSettingsFile != null && knoxSettingsFile.exists()) {
                            // The restoring label shown depends on whether the restore targets a
                            // secure folder.
                            if (MetaManager.getInstance(KnoxBNRApplication.getAppContext())
                                    .isSecureFolder()) {
                                sendRestoringDataResponse(
                                        R.string.secure_folder_settings);
                            } else {
                                sendRestoringDataResponse(R.string.knox_settings);
                            }
                            KnoxSettingsBNR knoxSettingsBnr = new KnoxSettingsBNR(mContext);
                            bRet = knoxSettingsBnr.startRestore();
                        }
                    }
                }
                c.close();
            }
        }
        return bRet;
    }

    /**
     * Moves all downloaded media files without per-file scans, queues each final path with its
     * capture date and then asks for one scan of the distinct parent directories. The directory
     * scan stamps capture dates through MediaScanCompletedListner.
     */
    private static boolean startMediaRestore() {
        LOG.d(TAG, "startMediaRestore");
        Cursor c;
        String localPath;
        long size;
        long date_taken;
        String temppath;
        boolean bRet;
        ArrayList<String> directory = new ArrayList<String>();

        c = DBHelper.getInstance(mContext).getDownloadedMedia();
        bRet = true;
        if (c != null) {

            directory = new ArrayList<String>();
            if (c.moveToFirst()) {
                LOG.d("KnoxBNR", "startDocumentRestore:Cursor:" + c.getCount());

                do {
                    localPath = c.getString(c.getColumnIndex("local_path"));
                    temppath = c.getString(c.getColumnIndex("temp_path"));
                    size = c.getInt(c.getColumnIndex("size"));

                    String structure = getDirectoryStructure(localPath);
                    if (!structure.isEmpty()) {
                        String fileName = localPath.substring(localPath.lastIndexOf("/") + 1);
                        temppath = BNRUtils.CLOUD_CACHE_PATH + structure + fileName;
                    }

                    date_taken = c.getLong(c.getColumnIndex("datetaken"));

                    // doRestoreItemN returns the final path, which may differ from local_path
                    // after user mapping or conflict renaming, so that path is the one collected
                    // and queued.
                    localPath = doRestoreItemN(localPath, temppath, size, date_taken);
                    // Cuts the path at its last slash: /storage/emulated/0/Music/song.mp3 gives
                    // /storage/emulated/0/Music, added once however many files share it.
                    String localPathTemp = localPath.substring(0, localPath.lastIndexOf("/"));
                    if (!directory.contains(localPathTemp)) {
                        directory.add(localPathTemp);
                    }

                    // Queued before the directory scan starts so the date is in the map when the
                    // scan callback arrives.
                    queueForScan(localPath, date_taken);
                } while (c.moveToNext());
            }

            c.close();
        }

        // An empty array is passed when no media rows were found.
        String[] directoryArray = directory.toArray(new String[directory.size()]);

        Method scanDirectory;
        try {
            // semScanDirectories is looked up by reflection and called as a static method; on a
            // platform without it, only an error is logged and no scan or date update takes place.
            scanDirectory = MediaScannerConnection.class.getMethod("semScanDirectories",
                    Context.class, String[].class, MediaScannerConnection.OnScanCompletedListener.class);

            LOG.f(TAG, "Request to scan dir!!!");
            scanDirectory
                    .invoke(null, KnoxBNRApplication.getAppContext(), directoryArray, new MediaScanCompletedListner());

        } catch (NoSuchMethodException e) {
            LOG.e(TAG, "Not found MediaScannerConnection.semScanDirectories() method");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bRet;

    }

    /**
     * Returns the subdirectories between the fourth path segment and the file name, each followed
     * by a slash. Example: /storage/emulated/0/DCIM/Camera/a.jpg splits into "", storage,
     * emulated, 0, DCIM, Camera, a.jpg and gives DCIM/Camera/; /storage/emulated/0/a.jpg gives an
     * empty string.
     */
    public static String getDirectoryStructure(String MSLPath) {
        StringBuffer directoryStructure = new StringBuffer();
        LOG.d(TAG, "getDirectoryStructure : " + MSLPath);
        // The path needs at least four slash-separated segments (counting the empty one before a
        // leading slash), or the index 3 access below throws ArrayIndexOutOfBoundsException.
        String str[] = MSLPath.split("/");
        // Overwrites the user id segment, but the loop starts at index 4, so this does not change
        // the returned string.
        str[3] = "" + ReflectionUtil.getMyUserId();
        for (int i = 4; i < str.length - 1; i++) {
            directoryStructure.append(str[i] + "/");
        }

        LOG.d(TAG, "Directory structure" + directoryStructure.toString());
        return directoryStructure.toString();
    }

    /**
     * Records the date taken for the scan callback. The map and the queue are always created
     * together under the class lock; the scan callbacks set both back to null together once the
     * queue drains.
     */
    private static void queueForScan(String path, long dateTaken) {
        synchronized (CacheHandler.class) {
            // A null map means no scan is pending, so a fresh map and queue are made together.
            if (localPathDateTakenMap == null) {
                localPathDateTakenMap = new HashMap<String, Long>();
                localPathQueue = new LinkedList<>();
            }
            localPathDateTakenMap.put(path, dateTaken);
            // Adding the same path twice puts it in the queue twice, and each scan callback
            // removes only one copy.
            localPathQueue.add(path);
        }
    }

    /**
     * Moves one cached file to its target path and starts a media scan for it. Returns the rename
     * result; the scan is requested even when the rename fails.
     */
    private static boolean doRestoreItem(String localP, String tempP, long size, long date_taken) {
        LOG.d(TAG, "doRestoreItem of file:" + localP);
        LOG.d(TAG, "doRestoreItem from :" + tempP);
        boolean bRet = false;

        // The stored path is first mapped through BNRUtils.getUserLocalPath, and every later step,
        // including the parent directory, uses the mapped path.
        localP = BNRUtils.getUserLocalPath(localP);
        // Parent directories are made before the rename, since renameTo does not create them.
        File parent = new File(localP.substring(0, localP.lastIndexOf("/")));
        LOG.d(TAG, "doRestoreItem:Parent:" + parent.getAbsolutePath());
        if (!parent.exists()) {
            if (parent.mkdirs()) {
                LOG.d(TAG, "Directory Created");
            }
        }

        // If a file already exists at the target, ConflictHandler supplies another path, so an
        // existing file is not overwritten.
        if (ConflictHandler.checkLocalConflict(localP)) {
            LOG.d("KnoxBNR", "File exists:handle conflict");
            localP = ConflictHandler.handleLocalConflict(localP);
        }

        // Trimming comes after the conflict check, so the check sees the untrimmed path.
        localP = localP.trim();
        tempP = tempP.trim();

        File tempFile = new File(tempP);

        if (tempFile != null) {
            // renameTo returns false instead of throwing, for example when the cache file is
            // missing or source and target are on different file systems.
            bRet = tempFile.renameTo(new File(localP));
        }

        // Queued before scanFile so the callback can find the date however quickly the scan
        // finishes.
        queueForScan(localP, date_taken);

        // The scan result goes to mediaScannerConnectionClient, which writes the queued date into
        // the new media row.
        MediaScannerConnection
                .scanFile(KnoxBNRApplication.getAppContext(), new String[]{
                        localP
                }, null, mediaScannerConnectionClient);

        return bRet;
    }

    /**
     * Same move as doRestoreItem, but it returns the final path instead of a success flag and
     * starts no scan; the caller collects directories and scans them in one batch.
     */
    private static String doRestoreItemN(String localP, String tempP, long size, long date_taken) {
        LOG.d(TAG, "doRestoreItem of file:" + localP);
        LOG.d(TAG, "doRestoreItem from :" + tempP);

        localP = BNRUtils.getUserLocalPath(localP);
        File parent = new File(localP.substring(0, localP.lastIndexOf("/")));
        LOG.d(TAG, "doRestoreItem:Parent:" + parent.getAbsolutePath());
        if (!parent.exists()) {
            if (parent.mkdirs()) {
                LOG.d(TAG, "Directory Created");
            }
        }

        if (ConflictHandler.checkLocalConflict(localP)) {
            LOG.d("KnoxBNR", "File exists:handle conflict");
            localP = ConflictHandler.handleLocalConflict(localP);
        }

        localP = localP.trim();
        tempP = tempP.trim();

        File tempFile = new File(tempP);

        if (tempFile != null) {
            tempFile.renameTo(new File(localP));
        }

        LOG.f(TAG, "Device  OS : N ");

        // The returned path is trimmed and conflict-adjusted; it is returned whether or not the
        // rename worked.
        return localP;
    }

    /**
     * Called when one download fails. If the request's row still exists, the whole restore is
     * reported as failed with response 11 and state 12; other pending downloads are not cancelled
     * here.
     */
    public static void onFailure(ICloudRequest request, int errorCode) {

        LOG.f(TAG, "CacheHanlder:Fail!" + ((CacheRequest) request).getLocalPath());
        String localPath = ((CacheRequest) request).getLocalPath();

        int request_id = ((CacheRequest) request).getRequestID();
        LOG.d("KnoxBNR", "CacheHanlder:Fail!" + localPath + " Request id = " + request_id);
        // A missing row means cancellation has already cleared the table, so no failure is
        // reported for a download that no longer matters.
        if (!DBHelper.getInstance(mContext).exists(request_id, false, false)) {
            //clearance and cancellation is underway
            LOG.f(TAG, "No entry in the table for this item: Restore operation has got cancelled");
        } else {
            // Only error code 323 is stored as the error status; other codes still send the
            // failure response but leave the stored status as it was.
            if (errorCode == 323) {
                MetaManager.getInstance(mContext).setErrorStatus(errorCode);
            }
            BNRManager.getInstance(mContext).sendResponse(11, null);
            BNRUtils.setCurrentState(mContext, 12);
        }
    }

    /**
     * Entry point of the download phase: records the context, resets progress tracking and turns
     * every restore row into a CacheRequest for DownloadManager. With no rows it sends completion
     * response 10 at once.
     */
    public static void makeCacheRequest(Context context, boolean isSecureFolder) {
        // Must be set before anything else, since all later callbacks and restore steps read
        // mContext.
        mContext = context;
        LOG.f(TAG, "[makeCacheRequest] start");
        String ctid = null;
        String cid = "SODXoSK9kF";
        CacheRequest dRequest = null;
        List<ICloudRequest> dList = new ArrayList<ICloudRequest>();

        // The null check is repeated inside the lock, so two callers cannot both create a map.
        if (progressMap == null) {
            synchronized (CacheHandler.class) {
                if (progressMap == null) {
                    progressMap = new HashMap<String, Long>();
                }
            }
        } else {
            // Clearing keeps the same map object across runs while dropping byte counts left from
            // a previous restore.
            synchronized (CacheHandler.class) {
                progressMap.clear();
            }
        }

        Cursor c = DBHelper.getInstance(mContext).getRestoreItems();

        if (c != null) {
            if (c.moveToFirst()) {
                MetaManager metaManager = MetaManager.getInstance(context);
                // A secure-folder restore takes its default cid from MetaManager instead of the
                // built-in value.
                if (isSecureFolder) {
                    cid = metaManager.getCID();
                }
                // The default is kept apart because cid is overwritten for APK rows and must be
                // restored for the next non-APK row.
                String defaultCid = cid;

                do {
                    int request_id = c.getInt(c.getColumnIndex("_id"));
                    String localPath = c.getString(c.getColumnIndex("local_path"));
                    String fileName = BNRUtils.getFileNameFromPath(localPath);
                    String type = c.getString(c.getColumnIndex("mime_app_type"));
                    int revision = c.getInt(c.getColumnIndex("revision"));
                    long size = c.getLong(c.getColumnIndex("size"));
                    String fileID = c.getString(c.getColumnIndex("server_path"));
                    String hash = c.getString(c.getColumnIndex("hash"));
                    long date_taken = c.getLong(c.getColumnIndex("datetaken"));

                    KnoxBnRObject backupFileObject = new KnoxBnRObject.DataBuilder()
                            .dataKey(fileID).size(size).filePath(localPath).type(type).hash(hash)
                            .revision(revision).fileName(fileName).dateTaken(date_taken).build();

                    // mime_app_type is compared without case, and a null type would throw here;
                    // APK rows use the app cid (secure folder) or a separate built-in value.
                    if (type.equalsIgnoreCase("APK")) {
                        if (isSecureFolder) {
                            cid = metaManager.getAPPCID();
                        } else {
                            cid = "QDY60wFYYn";
                        }
                    } else {
                        cid = defaultCid;
                    }
                    // Each request gets a new ctid from CommonUtil.generateCTID(10).
                    ctid = CommonUtil.generateCTID(10);
                    dRequest = new CacheRequest(backupFileObject, request_id, ctid, cid);
                    // Seeds the file's progress at zero so updateProgress counts it; a later row
                    // with the same file name resets that shared entry.
                    progressMap.put(fileName, Long.valueOf(0));
                    dList.add(dRequest);

                    // Add request related to AppData backup
                    if (type.equalsIgnoreCase("APK")) {
                        // App-data files tied to this APK are fetched with the APK's cid and
                        // queued right after it in the same batch.
                        List<ICloudRequest> appList = fetchAppData(localPath, context, cid);
                        dList.addAll(appList);
                    }
                } while (c.moveToNext());
            }
            c.close();
        }
        // The state is set to 11 only after the requests are handed to DownloadManager.
        if (dList.size() > 0) {
            LOG.f(TAG, "[makeCacheRequest] Size ? " + dList.size());
            DownloadManager.getInstance().addRequest(dList);
            BNRUtils.setCurrentState(mContext, 11);
        } else {
            // Nothing to download: completion is reported directly, without the restore steps in
            // compeleteRestore.
            LOG.f(TAG, "ACTION_RESTORE_COMPLETED");
            BNRManager.getInstance(mContext)
                    .sendResponse(10, null);
        }
        LOG.f(TAG, "[makeCacheRequest] End");
    }

    /**
     * Builds download requests for the app-data rows linked to one APK path in restore_app_ops,
     * all using the given cid. Returns an empty list when there are none.
     */
    private static List<ICloudRequest> fetchAppData(String localPath, Context context,
            String cid) {
        List<ICloudRequest> dList = new ArrayList<ICloudRequest>();
        CacheRequest dRequest = null;
        Cursor c = DBHelper.getInstance(mContext)
                .getAppDataForAPK(localPath, "restore_app_ops");
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    int request_id = c.getInt(c.getColumnIndex("_id"));
                    String appdataPath = c.getString(c.getColumnIndex("local_path"));
                    String fileName = BNRUtils.getFileNameFromPath(appdataPath);

                    String type = c.getString(c.getColumnIndex("mime_app_type"));
                    int revision = c.getInt(c.getColumnIndex("revision"));
                    long size = c.getLong(c.getColumnIndex("size"));
                    String fileID = c.getString(c.getColumnIndex("server_path"));
                    String hash = c.getString(c.getColumnIndex("hash"));
                    long date_taken = c.getLong(c.getColumnIndex("datetaken"));

                    KnoxBnRObject backupFileObject = new KnoxBnRObject.DataBuilder()
                            .dataKey(fileID).size(size).filePath(appdataPath).type(type).hash(hash)
                            .revision(revision).fileName(fileName).dateTaken(date_taken).build();

                    String ctid = CommonUtil.generateCTID(10);
                    dRequest = new CacheRequest(backupFileObject, request_id, ctid, cid);
                    // These files are added to progressMap too, so their bytes count toward the
                    // overall download progress.
                    progressMap.put(fileName, Long.valueOf(0));
                    dList.add(dRequest);
                } while (c.moveToNext());
            }
            c.close();
        }
        return dList;
    }

    /**
     * Sends response 204 only during action 1; other actions send nothing.
     */
    public static void startLocalRestoreDialog() {
        if (MetaManager.getInstance(mContext).getAction() == 1) {
            BNRManager.getInstance(mContext).sendResponse(204, null);
        }
    }

    /**
     * Tells the listener which category is being restored by passing a string resource id under
     * appNameResId with response 219.
     */
    public static void sendRestoringDataResponse(int resId) {
        Bundle data = new Bundle();
        data.putInt("appNameResId", resId);
        // The same id is stored as the processed source; checkAndCompleteRestore resets it to -1
        // after the restore.
        MetaManager.getInstance(KnoxBNRApplication.getAppContext()).setProcessedSource(resId);
        BNRManager.getInstance(mContext).sendResponse(219, data);
    }

    /**
     * Callback for the directory scan started by startMediaRestore; it does the same date stamping
     * and queue cleanup as mediaScannerConnectionClient, once per file the scanner reports.
     */
    private static class MediaScanCompletedListner implements MediaScannerConnection.OnScanCompletedListener {

        @Override
        public void onScanCompleted(String path, Uri uri) {

            LOG.f(TAG, "onScanCompleted : " + Build.VERSION.SDK_INT);

            ContentValues values = new ContentValues();
            Long date;
            synchronized (CacheHandler.class) {
                // Read under the class lock because the map may be reset to null by another
                // callback once the queue drains.
                date = localPathDateTakenMap.get(path);
            }
            long dateTaken = date == null ? 0 : date;
            values.put("datetaken", dateTaken);

            int updated = mContext.getContentResolver().update(uri, values, "_data=?",
                    new String[]{
                        path
                    });
            LOG.d(CacheHandler.class.getSimpleName(), path + " dateTaken " + dateTaken
                    + " updated : +" + (updated > 0 ? true : false));

            synchronized (CacheHandler.class) {
                // When the last queued path is reported, the map and queue are released, so the
                // next queueForScan starts a new pair.
                localPathQueue.remove(path);
                if (localPathQueue.isEmpty()) {
                    localPathQueue = null;
                    localPathDateTakenMap = null;
                }
            }
        }

    }

}
