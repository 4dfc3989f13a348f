/*
 * Moves backup data between the device and the backup server. Each public method hands an
 * anonymous response handler to one KnoxBnRAPI call and reads what the handler stored once that
 * call returns. The upload path runs uploadCheck first, then sends each file with resumable
 * retries; setItems or setItemsAPP and then commit register and finish a backup. getDeviceList
 * pages through two listings and merges them into one sorted list per device, and restore rebuilds
 * file objects from the server's item list. downloadFile skips content already present on the
 * device and saves the rest into cache directories; most failures surface as KnoxBNRException with
 * code 322.
 */
package com.samsung.knox.bnr.cloud;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.samsung.knox.bnr.BNRManager;
import com.samsung.knox.bnr.BNRUtils;
import com.samsung.knox.bnr.KnoxBNRApplication;
import com.samsung.knox.bnr.MetaManager;
import com.samsung.knox.bnr.auth.common.CommonUtil;
import com.samsung.knox.bnr.auth.common.KnoxBNRException;
import com.samsung.knox.bnr.auth.common.LOG;
import com.samsung.knox.bnr.datatransfer.CacheHandler;
import com.samsung.knox.bnr.datatransfer.UploadHandler;
import com.samsung.knox.bnr.db.DBHelper;
import com.samsung.knox.bnr.framework.ChecksumGenerator;
import com.samsung.knox.bnr.framework.KnoxBnrResponseHandler;
import com.samsung.knox.bnr.framework.network.NetworkUtil;
import com.samsung.knox.bnr.server.APKObject;
import com.samsung.knox.bnr.server.KnoxBnRAPI;
import com.samsung.knox.bnr.server.data.BackupDetails;
import com.samsung.knox.bnr.server.data.KnoxBnRObject;
import com.samsung.knox.bnr.server.data.QuotaDetails;
import com.samsung.knox.bnr.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Wraps the server API calls used for backup and restore.
 */

public class CloudSDK {
    private static final String TAG = CloudSDK.class.getSimpleName();

    /**
     * Per-thread list of devices that grows across the pages of getDeviceList. Each handler copies
     * it, merges one page and writes the result back, so concurrent calls on different threads
     * keep separate lists. The initial value is an empty list, and getDeviceList resets it on
     * entry anyway.
     */
    private final static ThreadLocal<ArrayList<BackupDetails>> backupDevicesTL = new ThreadLocal<ArrayList<BackupDetails>>(){
        @Override protected ArrayList<BackupDetails> initialValue() {
            LOG.f(TAG, " Clearing backupDevices ? "+Thread.currentThread().getName());
            return new ArrayList<>();
        }
    };
    /**
     * Per-thread paging token for getDeviceList. An empty string means there is no further page;
     * it is set back to empty after each listing so the next loop starts from the first page.
     */
    private final static ThreadLocal<String> nextTL = new ThreadLocal<String>(){
        @Override protected String initialValue() {
            LOG.f(TAG, " Initalize Next ? "+Thread.currentThread().getName());
            return "";
        }
    };
    /**
     * Read once, during class initialisation, so a later change to this MetaManager setting is not
     * seen. The application context must already be available when the class first loads.
     */
    private static boolean isSupportAppData = MetaManager.getInstance(KnoxBNRApplication.getAppContext()).isSubUserBackupSupported();
    /**
     *  Upload the given {@link KnoxBnRObject}
     * @param ctid
     * @param cid
     * @param object {@link KnoxBnRObject} to upload
     * @return the given object
     */
    public static KnoxBnRObject upload(final String ctid, final String cid, final KnoxBnRObject object){
        // The order of this list matters. The server's file_list is matched to it by index, so
        // response entry i refers to objects.get(i). Example: an APK with an icon but no data file
        // gives [apk, icon], and response entry 1 then describes the icon.
        final List<KnoxBnRObject> objects= new ArrayList<KnoxBnRObject>();
        objects.add(object);

        // getMimeType must not be null here. The comparison ignores case, so "apk" also matches.
        if(object.getMimeType().equalsIgnoreCase("APK")){
            APKObject apkObject = object.getAPKObject();
            if(apkObject.getAppDataFile()!=null){
                objects.add(apkObject.getAppDataFile());
            }
            if(apkObject.getAppIconFile()!=null){
                objects.add(apkObject.getAppIconFile());
            }
        }

        KnoxBnRAPI.uploadCheck(ctid, cid, objects, new KnoxBnrResponseHandler() {

            @Override
            public void handleSCloudResponse(final int rCode, JSONObject data) throws JSONException {

                LOG.f(TAG,"End API Code is 706");
                LOG.f(TAG,"rCode "+rCode);
                // For each returned entry, upload_token means the file must be sent and file_id
                // means the server already holds that content. In the second case the key is
                // stored and progress is advanced by the local file size, so progress totals still
                // add up.
                if(rCode==0){
                    if(data.has("file_list")){
                        JSONArray filelistArray = data.getJSONArray("file_list");
                        if(filelistArray.length()==0){
                            // All files already exist on the server.
                        } else {
                            for(int i=0;i<filelistArray.length();i++){
                                JSONObject returnObject = filelistArray.getJSONObject(i);
                                if(returnObject.has("upload_token")){
                                    // The retry count is reset before the file transfer so that
                                    // its budget of four resumes starts fresh. An earlier 415
                                    // retry of the check itself does not count against it.
                                    objects.get(i).setRetryCount(0);
                                    String uploadToken = returnObject.getString("upload_token");
                                    upload(ctid, cid, objects.get(i),uploadToken,null);
                                } else if(returnObject.has("file_id")){
                                    objects.get(i).setDataKey(returnObject.getString("file_id"));
                                    // Progress is reported only if the local file still exists;
                                    // otherwise this file adds nothing to the transferred total.
                                    Long transferred = 0L;
                                    File f = new File(objects.get(i).getFilePath());
                                    if (f.exists()) {
                                        transferred = f.length();
                                        UploadHandler.updateProgress(objects.get(i).getFileName(), transferred, System.currentTimeMillis());
                                    }
                                }
                            }
                        }
                    }
                } else if(rCode == 415){
                    // Retry Strategy
                    int count = object.getRetryCount();
                    LOG.f(TAG,"End API Code is 706 , retryCount :"+count);
                    // A 415 on the check is retried once by running the whole upload again on the
                    // same object. The first 415 moves the count from 0 to 1, and a second 415
                    // sees 1 and throws 322. Only the main object's count is used, not that of its
                    // data or icon file.
                    if(count>=1){
                        throw new KnoxBNRException(322);
                    } else {
                        object.setRetryCount(count+1);
                        upload(ctid, cid,object);
                    }

                } else {
                    // Any result code other than 0 or 415 is treated as failure.
                    throw new KnoxBNRException(322);
                }
            }
        });

        return object;

    }

    /**
     * Sends one file using the token from uploadCheck. contentRange is null on the first send and
     * holds the server's reported range when a partial transfer is resumed.
     */
    private static void upload(final String ctid, final String cid, final KnoxBnRObject object, final String uploadToken, final String contentRange){

        // Bytes sent are reported to UploadHandler under the file's name, so progress is grouped
        // per file.
        KnoxBnRAPI.uploadFile(ctid, cid, object, uploadToken, contentRange, new NetworkUtil.DataTransferProgressListener() {
                    @Override
                    public void transferred(long now, long transferred) {
                        UploadHandler.updateProgress(object.getFileName(),
                                transferred,
                                now);
                    }
                },
                new KnoxBnrResponseHandler() {
                    @Override
                    public void handleSCloudResponse(final int rCode, JSONObject data) throws JSONException {
                        LOG.f(TAG,"End API Code is 708");
                        // Success with file_id finishes the file. Success with content_range
                        // instead means the transfer was partial, and it resumes from that range.
                        // Both this case and a 415 with content_range share one counter: sends
                        // made at counts 0, 1, 2 and 3 retry, and the next one, at count 4,
                        // throws.
                        if (rCode == 0) {
                            if(data.has("file_id")){
                                String fileID = data.getString("file_id");
                                object.setDataKey(fileID);
                            } else if(data.has("content_range")){ // for handling 415
                                int count = object.getRetryCount();
                                LOG.f(TAG,"End API Code is 708 , retryCount :"+count);
                                if(count>=4){
                                    throw new KnoxBNRException(322);
                                } else {
                                    object.setRetryCount(count+1);
                                    String contentRange = data.getString("content_range");
                                    upload(ctid, cid, object, uploadToken, contentRange);
                                }
                            }
                        } else if(rCode == 415){ // for handling 415
                            // A 415 without a content_range gives no point to resume from, so it
                            // fails.
                            if(data.has("content_range")){

                                int count = object.getRetryCount();
                                LOG.f(TAG,"End API Code is 708 , retryCount :"+count);
                                if(count>=4){
                                    throw new KnoxBNRException(322);
                                } else {
                                    object.setRetryCount(count+1);
                                    String contentRange = data.getString("content_range");
                                    upload(ctid, cid, object, uploadToken, contentRange);
                                }
                            } else {
                                throw new KnoxBNRException(322);
                            }
                        } else {
                            throw new KnoxBNRException(322);

                        }
                    }
                });

    }


    /**
     * Gets the Device List from the given backup service. Identify the content by maintaining ThreadLocal.
     * @param ctid
     * @param forSecureFolder
     * @return List<BackupDetails>
     */
    public static List<BackupDetails> getDeviceList(String ctid, final boolean forSecureFolder) {
        // Starts each call with an empty accumulator, so devices from an earlier call on this
        // thread do not carry over. nextTL is not reset here; every completed call leaves it
        // empty.
        backupDevicesTL.set(new ArrayList<BackupDetails>());
        // The first loop lists under one content service ID, chosen by forSecureFolder. The same
        // ID is later stored as each entry's cidInfo. The loop repeats only while the handler has
        // stored a non-empty next token.
        do {
            String contentServiceId = forSecureFolder ? "sGanX5w6uw" : "SODXoSK9kF";
            KnoxBnRAPI.commonList(ctid, contentServiceId, 0, nextTL.get(),"normal" , new KnoxBnrResponseHandler() {

                @Override
                public void handleSCloudResponse(final int rCode, JSONObject data) throws JSONException {
                    LOG.f(TAG, "End API Code is 714");
                    LOG.f(TAG, "[Device List ] ? for "+forSecureFolder);
                    // When rCode is non-zero, the handler changes neither the accumulator nor the
                    // paging token.
                    if (rCode == 0) {
                        // Works on a copy of the accumulated list and writes it back after each
                        // entry.
                        List<BackupDetails> backupDevices = new ArrayList<BackupDetails>();
                        backupDevices.addAll(backupDevicesTL.get());
                        if (data.has("list")) {
                            if(data.has("timestamp")){
                            }
                            // optString returns an empty string when "next" is absent, which ends
                            // the paging loop.
                            nextTL.set(data.optString("next"));
                            //Parse the Response.
                            JSONArray array = data.getJSONArray("list");
                            LOG.f(TAG, "Device Count after List API : " + array.length());
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                String deviceID = CommonUtil.getDeviceID(KnoxBNRApplication.getAppContext());
                                String serverDeviceId = object.optString("device_id");
                                long mBackupTimestamp = object.optLong("backup_time");
                                boolean isSameDevice = false;
                                // A matching device ID marks the entry as this device. If fetching
                                // the last backup date has not yet been marked complete, this
                                // entry's backup_time is also stored as both the last backup time
                                // and the completion time.
                                if(deviceID!=null && serverDeviceId!=null && deviceID.equals(serverDeviceId)){
                                    isSameDevice = true;
                                    if(!BNRUtils.isFetchingLastBackupDateCompleted(KnoxBNRApplication.getAppContext())){
                                        BNRUtils.setLastBackupTime(KnoxBNRApplication.getAppContext(), mBackupTimestamp);
                                        BNRUtils.setBackupCompletionTime(KnoxBNRApplication.getAppContext(), "system", mBackupTimestamp);
                                    }
                                }
                                // These opt* reads fall back to an empty string or 0 when a key is
                                // missing, so a partial entry does not throw.
                                String serverClientId = object.optString("client_did");
                                int revision = object.optInt("revision");
                                String model = object.optString("model");
                                String alias = object.optString("alias");
                                String knoxName = null;
                                boolean isSFDevice = false;
                                // The presence of secure_folder_name picks the name and sets
                                // isSFDevice, which in turn chooses the cidInfo value. Otherwise
                                // knox_name is used.
                                if (object.has("secure_folder_name")) {
                                    knoxName = object.optString("secure_folder_name");
                                    isSFDevice = true;
                                } else {
                                    knoxName = object.optString("knox_name");
                                }
                                long mModifyTimestamp = object.optLong("mtime");
                                long quotaBytesUsed = object.optLong("quota_bytes_used");
                                // Entries whose quota_bytes_used is 0 or missing are dropped
                                // entirely.
                                if(quotaBytesUsed!=0){
                                    BackupDetails item = new BackupDetails.Builder().key(serverClientId).revision(revision)
                                            .model(model).alias(alias).knoxName(knoxName).mBackupTimestamp(mBackupTimestamp)
                                            .quotaBytesUsed(quotaBytesUsed).mIsSameDevice(isSameDevice)
                                            .mDeviceId(serverDeviceId)
                                            .modifiedTime(mModifyTimestamp)
                                            .cidInfo(isSFDevice?"sGanX5w6uw":"SODXoSK9kF")
                                            .build();
                                    // Duplicates are found with BackupDetails equality. Only the
                                    // entry with the strictly later backup time is kept, so on
                                    // equal times the existing entry stays.
                                    if (backupDevices.contains(item)) {
                                        BackupDetails oldDetails = backupDevices.get(backupDevices.indexOf(item));
                                        if (oldDetails.getBackupTime() < item.getBackupTime()) {
                                            // remove the old item and add the new one
                                            backupDevices.remove(oldDetails);
                                            backupDevices.add(item);
                                        }
                                    } else {
                                        backupDevices.add(item);
                                    }
                                }
                                // Re-sorted after every entry using BackupDetails' natural order.
                                // The cast holds because backupDevices was created as an
                                // ArrayList.
                                Collections.sort(backupDevices);
                                backupDevicesTL.set((ArrayList<BackupDetails>) backupDevices);
                            }
                        }
                    }

                }
            });
        } while (nextTL != null && !nextTL.get().isEmpty());
        // Clears the token so the second listing starts from its first page.
        nextTL.set("");

        // The second loop lists under a second pair of content service IDs and merges into the
        // same per-device entries instead of replacing them.
        do {
            String contentServiceId = forSecureFolder ? "ES8ZMw4yQs" : "QDY60wFYYn";
            KnoxBnRAPI.commonList(ctid, contentServiceId, 0, nextTL.get(),"normal" , new KnoxBnrResponseHandler() {

                @Override
                public void handleSCloudResponse(final int rCode, JSONObject data) throws JSONException {
                    LOG.f(TAG, "End API Code is 714");
                    LOG.f(TAG, "[App Device List ] ? for "+forSecureFolder);
                    if (rCode == 0) {
                        List<BackupDetails> backupDevices = new ArrayList<BackupDetails>();
                        backupDevices.addAll(backupDevicesTL.get());
                        if (data.has("list")) {
                            if(data.has("timestamp")){
                            }
                            nextTL.set(data.optString("next"));
                            //Parse the Response.
                            JSONArray array = data.getJSONArray("list");
                            LOG.f(TAG, "Device Count after List API : " + array.length());
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                String deviceID = CommonUtil.getDeviceID(KnoxBNRApplication.getAppContext());
                                String serverDeviceId = object.optString("device_id");
                                long mBackupTimestamp = object.optLong("backup_time");
                                boolean isSameDevice = false;
                                if(deviceID!=null && serverDeviceId!=null && deviceID.equals(serverDeviceId)){
                                    isSameDevice = true;
                                    if(!BNRUtils.isFetchingLastBackupDateCompleted(KnoxBNRApplication.getAppContext())){
                                        BNRUtils.setLastBackupTime(KnoxBNRApplication.getAppContext(), mBackupTimestamp);
                                        BNRUtils.setBackupCompletionTime(KnoxBNRApplication.getAppContext(), "system", mBackupTimestamp);
                                    }
                                }
                                String serverClientId = object.optString("client_did");
                                int revision = object.optInt("revision");
                                String model = object.optString("model");
                                String alias = object.optString("alias");
                                String knoxName = null;
                                boolean isSFDevice = false;
                                if (object.has("secure_folder_name")) {
                                    knoxName = object.optString("secure_folder_name");
                                    isSFDevice = true;
                                } else {
                                    knoxName = object.optString("knox_name");
                                }
                                long mModifyTimestamp = object.optLong("mtime");
                                long quotaBytesUsed = object.optLong("quota_bytes_used");
                                if(quotaBytesUsed!=0){
                                    BackupDetails item = new BackupDetails.Builder().key(serverClientId).revision(revision)
                                            .model(model).alias(alias).knoxName(knoxName).mBackupTimestamp(mBackupTimestamp)
                                            .quotaBytesUsed(quotaBytesUsed).mIsSameDevice(isSameDevice)
                                            .mDeviceId(serverDeviceId)
                                            .modifiedTime(mModifyTimestamp)
                                            .cidInfo(isSFDevice?"ES8ZMw4yQs":"QDY60wFYYn")
                                            .build();
                                    // For a device already listed, its quota is added, its backup
                                    // time is raised to the later value and its cidInfo is
                                    // extended. Example: 100 bytes at time 10 from the first
                                    // listing plus 50 bytes at time 20 gives 150 bytes at time 20.
                                    // oldDetails is the same object held in the accumulated list,
                                    // so these changes apply in place.
                                    if (backupDevices.contains(item)) {
                                        BackupDetails oldDetails = backupDevices.get(backupDevices.indexOf(item));
                                        quotaBytesUsed = quotaBytesUsed + oldDetails.getQuotaBytesUsed();
                                        oldDetails.setQuotaBytesUsed(quotaBytesUsed);
                                        if (oldDetails.getBackupTime() < item.getBackupTime()) {
                                            oldDetails.setBackupTime(mBackupTimestamp);
                                        }
                                        oldDetails.updateCidInfo(isSFDevice?"ES8ZMw4yQs":"QDY60wFYYn");
                                    } else {
                                        backupDevices.add(item);
                                    }
                                }
                                Collections.sort(backupDevices);
                                backupDevicesTL.set((ArrayList<BackupDetails>) backupDevices);
                            }
                        }
                    }

                }
            });
        } while (nextTL != null && !nextTL.get().isEmpty());

        // Returns a new list, so the caller does not share the thread's accumulator.
        List<BackupDetails> returnList = new ArrayList<BackupDetails>();
        returnList.addAll(backupDevicesTL.get());
        LOG.f(TAG, " CoomonList ? "+Thread.currentThread().getName() + " " + returnList.toString()+"   "+returnList.hashCode()+"  Size "+returnList.size());
        // Clears the token so that the next call on this thread starts paging from the first page.
        nextTL.set("");
        return returnList;
    }

    /**
     * Restore the backup content.
     * @param cid
     * @param backupDevice
     * @return List<KnoxBnRObject> : All backed up files
     */
    public static List<KnoxBnRObject> restore(String ctid, final String cid, final BackupDetails backupDevice) {
        // Each item_list entry becomes either one APK object carrying its data and icon files, or
        // one object per plain file. Objects are added in response order.
        final List<KnoxBnRObject> returnList = new ArrayList<KnoxBnRObject>();
        LOG.f(TAG, " Restore ? "+ Thread.currentThread().getName() + " " + returnList.toString()+"   "+returnList.hashCode());
        KnoxBnRAPI.commonRestore(ctid, cid, true, backupDevice.deviceID(), new KnoxBnrResponseHandler() {

            @Override
            public void handleSCloudResponse(final int rCode, JSONObject data) throws JSONException {
                LOG.f(TAG, " Restore ? - handleSCloudResponse : "+ Thread.currentThread().getName());

                LOG.f(TAG,"End API Code is 713");
                LOG.f(TAG, "[Restore ] ? for "+cid);
                if(rCode==0){

                    // This revision applies to files until an APK entry is seen. From then on it
                    // is replaced by that APK's version code, and the new value carries over to
                    // later items too. Example: revision 7 and an APK with version 30 gives the
                    // APK 7 and its DAT and ICON files 30.
                    int revision = data.optInt("revision");
                    JSONArray itemList = data.getJSONArray("item_list");

                    for(int k=0;k<itemList.length();k++){
                        JSONObject item = itemList.getJSONObject(k);
                        String itemId = "";
                        long ts = 0;
                        KnoxBnRObject.DataBuilder partialKnoxObject = null;
                        APKObject.DataBuilder partialapkObject = null;

                        final String appName;
                        final String packageName;
                        final int versionCode;

                        String tempAppName = "";
                        String tempPackageName = "";
                        int tempVersionCode = 0;

                        APKObject apkObject = null;

                        // Without item_data, the app name and package name stay empty and the
                        // version code stays 0.
                        if(item.has("item_data")){
                            JSONObject itemData = item.getJSONObject("item_data");
                            itemId = item.optString("id");
                            ts = item.optLong("ts");
                            tempAppName = itemData.optString("app_name");
                            tempPackageName = itemData.optString("package_name");
                            tempVersionCode = itemData.optInt("version_code");

                        }

                        appName = tempAppName;
                        packageName = tempPackageName;
                        versionCode = tempVersionCode;

                        // getJSONArray throws JSONException when file_list is missing, which
                        // aborts the whole response.
                        JSONArray list = item.getJSONArray("file_list");
                        for(int j=0; j<list.length();j++){
                            JSONObject fileObject = list.getJSONObject(j);
                            // File entries without a file_id are ignored.
                            if(fileObject.has("file_id")){
                                String contentType = fileObject.getString("type");
                                String filePath = fileObject.getString("path");
                                long size = Long.valueOf(fileObject.getLong("size"));
                                String hash = fileObject.getString("hash");
                                String fileID = fileObject.getString("file_id");
                                String fileName = BNRUtils.getFileNameFromPath(filePath);

                                // The APK object is kept as a builder until after the file loop,
                                // so it can carry the APKObject built from this item's DAT and
                                // ICON entries. A second APK entry in the same item replaces the
                                // first.
                                if(contentType.equalsIgnoreCase("APK")){
                                    partialKnoxObject = new KnoxBnRObject.DataBuilder().dataKey(fileID).size(size).filePath(filePath)
                                            .fileName(fileName).type(contentType).revision(revision)
                                            .hash(hash).itemID(itemId).timestamp(ts);

                                    revision = versionCode;
                                    partialapkObject = new APKObject.DataBuilder().appName(appName).versionCode(versionCode)
                                            .packageName(packageName);
                                } else if(contentType.equalsIgnoreCase("DAT")){
                                    KnoxBnRObject partialAPPDataObject = new KnoxBnRObject.DataBuilder().dataKey(fileID).size(size).filePath(filePath)
                                            .fileName(fileName).type(contentType).revision(revision)
                                            .hash(hash).itemID(itemId).timestamp(ts).build();
                                    // Relies on an APK entry appearing earlier in the same
                                    // file_list, since partialapkObject is created only there.
                                    partialapkObject.appDataFile(partialAPPDataObject);
                                } else if(contentType.equalsIgnoreCase("ICON")) {
                                    KnoxBnRObject partialIconObject = new KnoxBnRObject.DataBuilder().dataKey(fileID).size(size).filePath(filePath)
                                            .fileName(fileName).type(contentType).revision(revision)
                                            .hash(hash).itemID(itemId).timestamp(ts).build();
                                    partialapkObject.appIconFile(partialIconObject);
                                } else {
                                    // apkObject is still null at this point, because it is built
                                    // only after the file loop, so plain files carry no APKObject.
                                    KnoxBnRObject knoxObject = new KnoxBnRObject.DataBuilder().dataKey(fileID).size(size).filePath(filePath)
                                            .fileName(fileName).type(contentType).revision(revision)
                                            .hash(hash).itemID(itemId).timestamp(ts)
                                            .createAPKObject(apkObject)
                                            .build();
                                    returnList.add(knoxObject) ;
                                }
                            }

                        }
                        // Built only after every file entry is read, so the data and icon files
                        // are included.
                        if(partialapkObject!=null){
                            apkObject = partialapkObject.build();
                        }
                        if(partialKnoxObject!=null){
                            KnoxBnRObject knoxObject = partialKnoxObject.createAPKObject(apkObject).build();
                            returnList.add(knoxObject) ;
                        }
                    }
                } else {
                    // A non-zero result fails the whole restore, even if some items were already
                    // parsed.
                    throw new KnoxBNRException(322);
                }
            }
        });

        LOG.f(TAG, "Restore ? " + Thread.currentThread().getName() + "  " + returnList.size() + "  " + returnList.toString());
        return returnList;
    }


    /**
     * Downloads the file from the given backup service.
     * @param cid
     * @param bfo
     */
    public static void downloadFile(String ctid, final String cid, final KnoxBnRObject bfo){

        // An APK is not downloaded when the same or a newer version is already installed. The
        // backed-up file path maps to a package name, and the package name maps to its installed
        // source path.
        if(bfo.getMimeType().equalsIgnoreCase("APK")){
            String localPath = bfo.getFilePath();
            int versionCode = bfo.getRevision();
            String pkgName = MetaManager.getInstance(KnoxBNRApplication.getAppContext()).getAAPlicationInfo().get(localPath);
            String sourcePath = MetaManager.getInstance(KnoxBNRApplication.getAppContext()).getApkSourcePath().get(pkgName);
            // APK already installed in the container
            if(MetaManager.getInstance(KnoxBNRApplication.getAppContext()).getContainerApkPathList().containsKey(pkgName)){
                // With app data support on, an exact version match also queues the package for app
                // data restore. Example: backup version 5 with 5 installed in the container is
                // queued and skipped; with 7 installed it is only skipped.
                if(isSupportAppData) {
                    if(versionCode == MetaManager.getInstance(KnoxBNRApplication.getAppContext()).getContainerApkPathList().get(pkgName)) {
                        MetaManager.getInstance(KnoxBNRApplication.getAppContext()).
                                setPackagesListForAppDataRestore(pkgName);
                    }
                }
                // Skipping still reports the full size as progress and deletes the pending restore
                // row, so the restore totals finish as if the file had been downloaded.
                if(versionCode <= MetaManager.getInstance(KnoxBNRApplication.getAppContext()).getContainerApkPathList().get(pkgName)){
                    CacheHandler.updateProgress(bfo.getFileName(), bfo.getSize(), System.currentTimeMillis());
                    // delete the item from the DB.
                    DBHelper.getInstance(KnoxBNRApplication.getAppContext()).deleteRestoreItem(bfo.getFilePath(),bfo.getHash());
                    return;
                }
            } else if (MetaManager.getInstance(KnoxBNRApplication.getAppContext()).
                    getUserZeroPackagesList().containsKey(pkgName)){
                // When the package is installed for user 0 at the same or a newer version, its
                // installed source path is recorded for the local restore process instead of
                // downloading.
                if(versionCode <= MetaManager.getInstance(KnoxBNRApplication.getAppContext()).getUserZeroPackagesList().get(pkgName)){
                    // if apk is already installed then need to add the file path into the list for local restore process
                    if(sourcePath!=null && !sourcePath.isEmpty()){
                        MetaManager.getInstance(KnoxBNRApplication.getAppContext()).setApkPathList(sourcePath);
                    }
                    CacheHandler.updateProgress(bfo.getFileName(), bfo.getSize(), System.currentTimeMillis());
                    // delete the item from the DB.
                    DBHelper.getInstance(KnoxBNRApplication.getAppContext()).deleteRestoreItem(bfo.getFilePath(),bfo.getHash());
                    return;
                }
            }

        } else if(!BNRUtils.FILEBNR_SUPPORTED_MIMETYPE.contains(bfo.getMimeType()) && !bfo.getMimeType().equalsIgnoreCase("DAT")){

            // Other types, except DAT and those in FILEBNR_SUPPORTED_MIMETYPE, are skipped when
            // the local copy has the same checksum. The "" + concatenation turns null into "null",
            // so a null hash on both sides also counts as a match.
            String localPath = BNRUtils.getUserLocalPath(bfo.getFilePath());
            File localFile = new File(localPath);
            // File must exist and File CheckSum Should be same.
            if(localFile.exists()) {
                String localHash = ChecksumGenerator.checksumContentsGenerator(localPath);
                if (("" + bfo.getHash()).equals("" + localHash)) {
                    // The file is already present locally. So Just increment the progress and continue.
                    CacheHandler.updateProgress(bfo.getFileName(), bfo.getSize(), System.currentTimeMillis());
                    // delete the item from the DB.
                    DBHelper.getInstance(KnoxBNRApplication.getAppContext()).deleteRestoreItem(bfo.getFilePath(),bfo.getHash());
                    return;
                }
            }
        }

        // Download progress is reported to CacheHandler under the file's name.
        NetworkUtil.DataTransferProgressListener progressListener = new NetworkUtil.DataTransferProgressListener() {
            @Override
            public void transferred(long now, long transferred) {
                CacheHandler.updateProgress(bfo.getFileName(), transferred, now);
            }
        };
        // Fetches the content by the object's data key and revision.
        KnoxBnRAPI.downloadFile(ctid, cid, bfo.getDataKey(), bfo.getRevision(), new NetworkUtil.FileResponseHandler(progressListener) {
            @Override
            public void handle(int statusCode, long size, InputStream stream) {
                LOG.f(TAG,"End API Code is 709");
                // The target path depends on type. Plain files keep their directory structure
                // under the cache path. APKs become the package name plus ".apk", or stay empty if
                // the path is unknown. DAT, CALENDAR and CONTACTS go to the internal cache, and
                // everything else goes to the cache path with its file name.
                String localPath = "";
                // baseDir records the root that localPath is built under, so the containment check
                // below tests against the right directory.
                String baseDir = BNRUtils.CLOUD_CACHE_PATH;
                LOG.f(TAG, "bfo.getMimeType(): " + bfo.getMimeType() + "   bfo.getFilePath() " + BNRUtils.getPackageAbbrevation(bfo.getFilePath(), "/"));

                LOG.i(TAG, "[FilePath] : "+bfo.getFilePath());
                if(!BNRUtils.FILEBNR_SUPPORTED_MIMETYPE.contains(bfo.getMimeType()) && !bfo.getMimeType().equalsIgnoreCase("APK") && !bfo.getMimeType().equalsIgnoreCase("DAT")){
                    if(!CacheHandler.getDirectoryStructure(bfo.getFilePath()).isEmpty()) {
                        localPath = BNRUtils.CLOUD_CACHE_PATH + CacheHandler.getDirectoryStructure(bfo.getFilePath()) + bfo.getFileName();
                    } else {
                        localPath = BNRUtils.CLOUD_CACHE_PATH + bfo.getFileName();
                    }

                }else if(!(bfo.getMimeType().equalsIgnoreCase("CALENDAR") || bfo.getMimeType().equalsIgnoreCase("CONTACTS"))){
                    if(bfo.getMimeType().equalsIgnoreCase("APK")){
                        if(MetaManager.getInstance(KnoxBNRApplication.getAppContext()).getAAPlicationInfo().containsKey(bfo.getFilePath())) {
                            String packageName = MetaManager.getInstance(KnoxBNRApplication.getAppContext()).getAAPlicationInfo().get(bfo.getFilePath());
                            localPath = BNRUtils.CLOUD_CACHE_PATH + packageName + ".apk";
                        }
                    } else if (bfo.getMimeType().equals("DAT")) {
                        // This branch matches only an exact uppercase "DAT". Other casings reach
                        // the last branch and are written under CLOUD_CACHE_PATH.
                        baseDir = BNRUtils.CLOUD_CACHE_PATH_INTERNAL;
                        localPath = BNRUtils.CLOUD_CACHE_PATH_INTERNAL + bfo.getFileName();
                    } else if(bfo.getMimeType().equalsIgnoreCase("SAMSUNGNOTE") && !bfo.getFileName().contains("dummy")) {
                        localPath = BNRUtils.CLOUD_CACHE_PATH + bfo.getFileName();
                    } else {
                        localPath = BNRUtils.CLOUD_CACHE_PATH + bfo.getFileName();
                    }

                } else {
                    baseDir = BNRUtils.CLOUD_CACHE_PATH_INTERNAL;
                    localPath = BNRUtils.CLOUD_CACHE_PATH_INTERNAL + bfo.getFileName();
                }
                // Rejects names that resolve outside the chosen root, such as ones containing
                // "../". An empty path skips the check and is passed on to saveFile unchanged.
                if (!localPath.isEmpty() && !isWithinDirectory(baseDir, localPath)) {
                    LOG.f(TAG, "Skipping file outside of cache directory : " + bfo.getFileName());
                    return;
                }
                // Saves the stream using the progress listener that the response handler holds.
                FileUtils.saveFile(localPath, stream, getProgressListener());

            }
        });
    }

    /**
     * Compares canonical paths, which resolves ".." and symbolic links. Adding the separator stops
     * "/cache" from accepting "/cache2/x". The root itself fails the check, and an IOException
     * also gives false.
     */
    private static boolean isWithinDirectory(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes the provided backup devices and return list of deleted backup device entries.
     * @param backedupDevices
     * @return
     */
    public static List<String> delete(Context context, String ctid, final String cid, List<BackupDetails> backedupDevices) {

        // Each device may need up to two delete calls, one per content service ID found in its
        // cidInfo. Its ID is added to deletedKeys when either call succeeds, and the second call
        // checks first so the ID is not added twice.
        final List<String> deletedKeys = new ArrayList<String>();
        final BNRManager bnrManager = BNRManager.getInstance(context);
        for (int i = 0; i < backedupDevices.size(); i++) {
            final BackupDetails bd = backedupDevices.get(i);
            // A device is treated as a secure folder when its name contains "secure" in any case.
            // getKnoxName must not be null.
            if (bd.getKnoxName().toLowerCase().contains("Secure".toLowerCase(Locale.getDefault()))) {
                // Secure-folder devices are deleted under the given cid and the app CID from
                // MetaManager. Other devices use the fixed IDs that getDeviceList stores for
                // non-secure listings.
                if(bd.getCidInfo().contains(cid)) {
                    KnoxBnRAPI.commonDelete(ctid, cid, bd, new KnoxBnrResponseHandler() {
                        @Override
                        public void handleSCloudResponse(int rCode, JSONObject data) throws JSONException {
                            LOG.f(TAG,"End API Code is 710");
                            LOG.f(TAG, "[Delete For SecureFolder ] ? Common");
                            if (rCode == 0) {
                                deletedKeys.add(bd.deviceID());
                            } else {
                                // A failed delete reports 213 through BNRManager but does not stop
                                // the loop. That device's ID is not added by this call.
                                bnrManager.sendResponse(213, null);
                            }                        }
                    });
                }
                if(bd.getCidInfo().contains(MetaManager.getInstance(context).getAPPCID())) {
                    KnoxBnRAPI.commonDelete(ctid, MetaManager.getInstance(context).getAPPCID(), bd, new KnoxBnrResponseHandler() {
                        @Override
                        public void handleSCloudResponse(int rCode, JSONObject data) throws JSONException {
                            LOG.f(TAG,"End API Code is 710");
                            LOG.f(TAG, "[Delete For SecureFolder ] ? Apps");
                            if (rCode == 0) {
                                if (!deletedKeys.contains(bd.deviceID())) {
                                    deletedKeys.add(bd.deviceID());
                                }
                            } else {
                                bnrManager.sendResponse(213, null);
                            }
                        }
                    });
                }
            } else {
                if(bd.getCidInfo().contains("SODXoSK9kF")) {
                    KnoxBnRAPI.commonDelete(ctid, "SODXoSK9kF", bd, new KnoxBnrResponseHandler() {
                        @Override
                        public void handleSCloudResponse(int rCode, JSONObject data) throws JSONException {
                            LOG.f(TAG,"End API Code is 710");
                            LOG.f(TAG, "[Delete For Knox] ? Common");
                            if (rCode == 0) {
                                deletedKeys.add(bd.deviceID());
                            } else {
                                bnrManager.sendResponse(213, null);
                            }
                        }
                    });
                }
                if(bd.getCidInfo().contains("QDY60wFYYn")) {
                    KnoxBnRAPI.commonDelete(ctid, "QDY60wFYYn", bd, new KnoxBnrResponseHandler() {
                        @Override
                        public void handleSCloudResponse(int rCode, JSONObject data) throws JSONException {
                            LOG.f(TAG,"End API Code is 710");
                            LOG.f(TAG, "[Delete For Knox] ? Apps");
                            if (rCode == 0) {
                                if (!deletedKeys.contains(bd.deviceID()))
                                    deletedKeys.add(bd.deviceID());
                            } else {
                                bnrManager.sendResponse(213, null);
                            }
                        }
                    });
                }
            }
        }
        return deletedKeys;
    }


    /**
     * Sets the list of items to backup
     * @param cid
     * @param objects
     * @return Map<String, Long> - Files to upload [key -> ID, key <- timestamp] as response
     */
    public static Map<String, Long> setItems(String ctid, String cid, final List<KnoxBnRObject> objects) {
        // Collects item ID to timestamp for list entries that have no rcode or whose rcode is
        // 109312. Entries with any other rcode are left out of the map.
        final Map<String, Long> setItem = new HashMap<String, Long>();
        KnoxBnRAPI.commonSetItems(ctid, cid, objects, new KnoxBnrResponseHandler() {
            @Override
            public void handleSCloudResponse(int rCode, JSONObject data) throws JSONException {
                LOG.f(TAG, "End API Code is 712");
                LOG.f(TAG,"rCode "+rCode);
                if(rCode==0){
                    if(data.has("list")){
                        JSONArray array = data.getJSONArray("list");
                        LOG.f(TAG, "RESULT_SUCCESS for 712 Data Size :"+array.length());
                        for(int i=0;i<array.length();i++){
                            JSONObject object = array.getJSONObject(i);
                            // 109312 - content same (no need to Upload)
                            if(object.has("id")){
                                if(object.has("rcode")){
                                    if(object.getInt("rcode") == 109312){ // content same
                                        // getLong throws JSONException when "ts" is missing, which
                                        // aborts the whole response.
                                        setItem.put(object.getString("id"),object.getLong("ts"));
                                    }
                                } else {
                                    setItem.put(object.getString("id"),object.getLong("ts"));
                                }
                            }
                        }
                    }
                } else {
                    throw new KnoxBNRException(322);
                }
            }
        });
        return setItem;
    }

    /**
     * Sets the list of items to backup
     * @param cid
     * @param objects
     * @return Map<String, Long> - Files to upload [key -> ID, key <- timestamp] as response
     */
    public static Map<String, Long> setItemsAPP(String ctid, String cid, final List<KnoxBnRObject> objects) {
        // Handles the response exactly as setItems does; only the KnoxBnRAPI call differs.
        final Map<String, Long> setItem = new HashMap<String, Long>();
        KnoxBnRAPI.commonSetItemsAPP(ctid, cid, objects, new KnoxBnrResponseHandler() {
            @Override
            public void handleSCloudResponse(int rCode, JSONObject data) throws JSONException {
                LOG.f(TAG, "End API Code is 712");
                LOG.f(TAG,"rCode "+rCode);
                if(rCode==0){
                    if(data.has("list")){
                        JSONArray array = data.getJSONArray("list");
                        LOG.f(TAG, "RESULT_SUCCESS for 712 Data Size :"+array.length());
                        for(int i=0;i<array.length();i++){
                            JSONObject object = array.getJSONObject(i);
                            // 109312 - content same (no need to Upload)
                            if(object.has("id")){
                                if(object.has("rcode")){
                                    if(object.getInt("rcode") == 109312){ // content same
                                        setItem.put(object.getString("id"),object.getLong("ts"));
                                    }
                                } else {
                                    setItem.put(object.getString("id"),object.getLong("ts"));
                                }
                            }
                        }
                    }
                } else {
                    throw new KnoxBNRException(322);
                }
            }
        });
        return setItem;
    }


    /**
     * Commit the changes for the given setItem list
     * @param cid
     * @param setItem
     */
    public static void commit(String ctid, String cid, Map<String, Long> setItem) {
        // The alias sent with the commit is the global device_name setting, or Build.MODEL when
        // that is null or empty, capitalised by CommonUtil.
        String alias = Settings.Global.getString(KnoxBNRApplication.getAppContext().getContentResolver(),
                "device_name");
        if(alias==null || alias.isEmpty()){
            alias = Build.MODEL;
        }
        alias = CommonUtil.capitalize(alias);

        KnoxBnRAPI.commonCommit(ctid, cid, alias, setItem, new KnoxBnrResponseHandler() {
            @Override
            public void handleSCloudResponse(int rCode, JSONObject data) throws JSONException {
                LOG.f(TAG,"End API Code is 711");
                LOG.f(TAG, "rCode "+rCode);
                // The stored last backup time is the local clock at the moment of success, not a
                // time returned by the server.
                if(rCode==0){
                    UploadHandler.updateBackupTimeStamp();
                    BNRUtils.setLastBackupTime(KnoxBNRApplication.getAppContext(), System.currentTimeMillis());
                } else {
                    throw new KnoxBNRException(322);
                }
            }
        });

    }

    /**
     * Get the total quota used.
     * @param cid
     * @return
     */
    public static QuotaDetails usedQuotaBytes(String cid){
        // Fields whose section is missing keep QuotaDetails' defaults. A non-zero rCode leaves the
        // result untouched and throws nothing.
        final QuotaDetails quota = new QuotaDetails();
        KnoxBnRAPI.commonQuota(cid, new KnoxBnrResponseHandler() {
            @Override
            public void handleSCloudResponse(int rCode, JSONObject data) throws JSONException {
                LOG.f(TAG, "End API Code is 715");
                LOG.f(TAG, "rCode "+rCode);
                if(rCode==0){
                    if(data.has("quota_info")){
                        JSONObject quotaInfo = data.getJSONObject("quota_info");
                        // quota_info size becomes the available quota, and total_info size the
                        // total usage.
                        quota.setQuotaAvailable(quotaInfo.getLong("size"));
                    }
                    if(data.has("total_info")){
                        JSONObject totalInfo = data.getJSONObject("total_info");
                        quota.setTotalQuotaUsage(totalInfo.getLong("size"));
                    }

                    if(data.has("usage_info")){
                        JSONArray array = data.getJSONArray("usage_info");
                        for(int i=0;i<array.length();i++){
                            JSONObject info = array.getJSONObject(i);
                            // cid, did, cnt, size
                            QuotaDetails.UsageInfo ui = new QuotaDetails.UsageInfo(info.getString("cid"), info.getString("did"), info.getInt("cnt"), info.getLong("size"));
                            quota.addUsage(ui);
                        }
                    }
                }
            }
        });

        return quota;
    }

    /**
     * Returns the app black list and white list policy.
     * @param ctid
     * @return
     */
    public static HashMap<String, HashMap<String, String>> getPolicyList(String ctid){
        // Both maps are filled by the handler from package name to pkg_cd. A package listed twice
        // keeps its last value, and the maps stay empty when rCode is non-zero or "app" is
        // missing.
        HashMap<String, String> appBlackList = new HashMap<String, String>();
        HashMap<String, String> appWhiteList = new HashMap<String, String>();
        HashMap<String, HashMap<String, String>> appList = new HashMap<String, HashMap<String, String>>();
        KnoxBnRAPI.getPolicyList(ctid, MetaManager.getInstance(KnoxBNRApplication.getAppContext()).getAPPCID(), new KnoxBnrResponseHandler() {

            @Override
            public void handleSCloudResponse(int rCode, JSONObject data) throws JSONException {
                LOG.f(TAG, "End API Code is 716");

                if(rCode==0) {
                    if (data.has("app")) {
                        JSONObject appObject = data.getJSONObject("app");
                        if (appObject.has("black_list")) {
                            JSONArray array = appObject.getJSONArray("black_list");
                            for(int i = 0; i < array.length(); i++){
                                JSONObject item = array.getJSONObject(i);
                                appBlackList.put(item.optString("pkg_nm"), item.optString("pkg_cd"));
                            }
                        } else {
                            LOG.f(TAG, "No BlackList TAG");
                        }

                        if(appObject.has("white_list")) {
                            JSONArray array = appObject.getJSONArray("white_list");
                            for(int i = 0; i < array.length(); i++){
                                JSONObject item = array.getJSONObject(i);
                                appWhiteList.put(item.optString("pkg_nm"), item.optString("pkg_cd"));
                            }
                        } else {
                            LOG.f(TAG, "No WhiteList TAG");
                        }
                    }
                }
            }
        });
        // Both keys are always present in the result, even when their maps are empty.
        appList.put("black_list", appBlackList);
        appList.put("white_list", appWhiteList);
        return appList;
    }
}
