/*
 * Static helpers that build and send the backup server's HTTP requests: upload check, file upload
 * and download, list, delete, commit, item registration, restore, policy list and quota. Each
 * public method reads the base URL from a fresh AuthManager and throws KnoxBNRException(305) when
 * it is null. Otherwise it appends an endpoint path, the auth query string and usually device_id
 * and ctid, attaches a JSON body or a file stream where needed, and hands the request to
 * HttpRequestBuilder with the caller's handler. The class keeps no state between calls apart from
 * its log tag. Only commonRestore and getPolicyList first try to load auth information through
 * init before giving up on a missing base URL. uploadFile needs an upload token, and uploadCheck
 * is the request that sets create_upload_token=true.
 */
package com.samsung.knox.bnr.server;

import android.os.Build;

import com.samsung.knox.bnr.BNRUtils;
import com.samsung.knox.bnr.KnoxBNRApplication;
import com.samsung.knox.bnr.auth.RelayTask;
import com.samsung.knox.bnr.auth.common.CommonUtil;
import com.samsung.knox.bnr.auth.common.KnoxBNRException;
import com.samsung.knox.bnr.auth.common.LOG;
import com.samsung.knox.bnr.auth.data.AuthManager;
import com.samsung.knox.bnr.auth.util.UriTool;
import com.samsung.knox.bnr.framework.KnoxBNRHttpRequestConfig;
import com.samsung.knox.bnr.framework.KnoxBnrResponseHandler;
import com.samsung.knox.bnr.framework.network.HttpRequestBuilder;
import com.samsung.knox.bnr.framework.network.NetworkUtil;
import com.samsung.knox.bnr.server.data.BackupDetails;
import com.samsung.knox.bnr.server.data.KnoxBnRObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; every method is static and builds a new AuthManager and URL per call,
 * so calls do not affect each other.
 */
public class KnoxBnRAPI {
    private static final String TAG = KnoxBnRAPI.class.getSimpleName();

    /**
     * Builds the key from the file's name and its last-modified time, so the same file edited
     * later gets a different key. For /sdcard/a.jpg last modified at 1000 ms the key is
     * KNOX_BNR_a.jpg_1000. A missing file has lastModified 0, which gives KNOX_BNR_a.jpg_0.
     */
    public static String generateBnRObjectKey(String filePath) {
        File file = new File(filePath);
        return "KNOX_BNR_" + file.getName() + "_" + file.lastModified();
    }

    /**
     * Sends one JSON entry per object describing size, hash, checksum and type under file_list,
     * and asks the server to create an upload token for the batch.
     */
    public static void uploadCheck(String ctid, String cid, Collection<KnoxBnRObject> bnrObjectList, KnoxBnrResponseHandler handler) {
        LOG.f(TAG, "UploadCheck " + ctid);
        AuthManager auth = AuthManager.create();
        // Checked before the URL is built, because the StringBuilder below starts from the base
        // URL.
        if (auth.getBaseUrl() == null) {
            LOG.f(TAG, "There is NO Base URL.");
            throw new KnoxBNRException(305);
        }
        StringBuilder url = new StringBuilder(auth.getBaseUrl());
        url.append("/backup/v1/upload_check");
        // The auth query string begins the parameter list after "?", and the addUrlParameter calls
        // below append after it.
        url.append("?" + auth.getPutApiParamsWithCid(cid));
        UriTool.addUrlParameter(url, "device_id", CommonUtil.getDeviceID(KnoxBNRApplication.getAppContext()), false);
        UriTool.addUrlParameter(url, "create_upload_token", "true", false);
        UriTool.addUrlParameter(url, "ctid", ctid, false);

        JSONObject payload = new JSONObject();
        JSONArray bnrObjectArr = new JSONArray();
        try {
            for (KnoxBnRObject bnrObject : bnrObjectList) {
                JSONObject p = new JSONObject();
                File f = new File(bnrObject.getFilePath());
                // The size is read from the file on disk at call time, not from the object;
                // File.length returns 0 for a missing file.
                long size = f.length();
                p.put("size", size);
                p.put("hash", bnrObject.getHash());
                // A checksum failure is logged, and that entry is still sent, just without a
                // checksum key.
                try {
                    p.put("checksum", KnoxBnRObject.makeChecksum(bnrObject.getHash(), auth.getAccessToken()));
                } catch (Throwable t) {
                    LOG.e(TAG, "makeChecksum err " + bnrObject, t);
                }
                p.put("Content-Type", bnrObject.getMimeType());
                bnrObjectArr.put(p);
            }
            payload.put("file_list", bnrObjectArr);
        } catch (Exception e) {
            LOG.e(TAG, "uploadCheck json err", e);
        }

        LOG.f(TAG, "API Code is 706");
        LOG.i(TAG, "URL  " + url.toString());
        LOG.i(TAG, "Payload  " + payload.toString());
        HttpRequestBuilder.create(cid, url.toString(), KnoxBNRHttpRequestConfig.KNOX_HTTP_BNR_CONFIG)
                .setMethod("POST")
                .setPayload("application/json", payload.toString())
                .addHeader("x-sc-appid", "YOUR_SC_APP_ID")
                .addHeader("Content-Type", "application/json")
                .addHeader("Content-Length", "" + payload.toString().getBytes(StandardCharsets.UTF_8).length)
                .execute(handler);
    }

    /**
     * Streams the file body to the upload URL named by the token, optionally resuming after bytes
     * the server already has. Progress is reported through progressListener.
     */
    public static void uploadFile(String ctid, String cid, KnoxBnRObject bnrObject, String uploadToken, String contentRange, NetworkUtil.DataTransferProgressListener progressListener, KnoxBnrResponseHandler handler) {

        LOG.i(TAG, "uploadFile- " + ctid + ", key : " + bnrObject.getDataKey() + ", file : " + bnrObject.getFilePath() + ", uploadToken:" + uploadToken);

        AuthManager auth = AuthManager.create();
        if (auth.getBaseUrl() == null) {
            LOG.f(TAG, "There is NO Base URL.");
            throw new KnoxBNRException(305);
        }

        // When uploadToken is null, nothing is sent, no exception is thrown and the handler gets
        // no callback from this method.
        if (uploadToken != null) {
            StringBuilder url = new StringBuilder(auth.getBaseUrl());
            url.append("/backup/v1/upload/" + uploadToken);
            url.append("?" + auth.getPutApiParamsWithCid(cid));
            UriTool.addUrlParameter(url, "device_id", CommonUtil.getDeviceID(KnoxBNRApplication.getAppContext()), false);
            UriTool.addUrlParameter(url, "ctid", ctid, false);

            File file = new File(bnrObject.getFilePath());

            // The stream is closed when this block exits, right after execute returns.
            try (InputStream stream = new FileInputStream(file)) {
                int rangeStart = 0;
                // Resume after the last byte the server already has ("start-end/total")
                if (contentRange != null && !contentRange.isEmpty()) {
                    String[] ranges = contentRange.split("-");
                    // For "0-1023/4096" the split gives "0" and "1023/4096", the text before "/"
                    // is 1023, and rangeStart becomes 1024. A value without "-" or "/" throws here
                    // and ends up as KnoxBNRException(312).
                    rangeStart = Integer.parseInt(ranges[1].substring(0, ranges[1].indexOf("/"))) + 1;
                    LOG.i(TAG, "parse content_range - val : " + contentRange + ", startVal : " + rangeStart);

                    if (rangeStart > 0) {
                        // Skipping moves the stream past the bytes the server holds, so the body
                        // starts at rangeStart; the return value of skip is not checked.
                        stream.skip(rangeStart);
                    }
                }

                LOG.f(TAG, "API Code is 708");
                LOG.i(TAG, "URL  " + url.toString());
                HttpRequestBuilder.create(cid, url.toString(), KnoxBNRHttpRequestConfig.KNOX_HTTP_BNR_CONFIG)
                        .setMethod("POST")
                        .addHeader("Range", "bytes=" + rangeStart + "-")
                        .addHeader("Content-Type", bnrObject.getMimeType())
                        .addHeader("x-sc-appid", "YOUR_SC_APP_ID")
                        .setPayload("application/octet-stream", stream, progressListener)
                        .execute(handler);
            } catch (Exception e) {
                throw new KnoxBNRException(312, e);
            }
        }
    }

    /**
     * Requests one stored file by id and revision; the response goes to a FileResponseHandler
     * rather than the JSON handler the other methods use.
     */
    public static void downloadFile(String ctid, String cid, String fileId, int revision, NetworkUtil.FileResponseHandler handler) {
        LOG.i(TAG, "downloadFile!!!!!!!!!! - " + ctid + ", bnrObjectKey : " + fileId + ", revision : " + revision);

        AuthManager auth = AuthManager.create();
        if (auth.getBaseUrl() == null) {
            LOG.f(TAG, "There is NO Base URL.");
            throw new KnoxBNRException(305);
        }

        StringBuilder url = new StringBuilder(auth.getBaseUrl());
        url.append("/backup/v1/download");
        url.append("?" + auth.getPutApiParamsWithCid(cid));
        UriTool.addUrlParameter(url, "file_id", fileId, false);
        UriTool.addUrlParameter(url, "revision", String.valueOf(revision), false);
        UriTool.addUrlParameter(url, "device_id", CommonUtil.getDeviceID(KnoxBNRApplication.getAppContext()), false);
        UriTool.addUrlParameter(url, "ctid", ctid, false);

        LOG.f(TAG, "API Code is 709");
        LOG.i(TAG, "URL  " + url.toString());
        // No method is set here, unlike the POST and DELETE calls, so the builder's default method
        // applies.
        HttpRequestBuilder.create(cid, url.toString(), KnoxBNRHttpRequestConfig.KNOX_HTTP_BNR_CONFIG)
                .addHeader("x-sc-appid", "YOUR_SC_APP_ID")
                .execute(handler);
    }

    /**
     * Lists backup entries for the container given by cid, adding paging and filter parameters
     * only when they are set.
     */
    public static void commonList(String ctid, String cid, int count, String startKey, String state, KnoxBnrResponseHandler handler) {
        LOG.i(TAG, "list!!!!!!!!!! - " + ctid);

        AuthManager auth = AuthManager.create();
        if (auth.getBaseUrl() == null) {
            LOG.f(TAG, "There is NO Base URL.");
            throw new KnoxBNRException(305);
        }

        StringBuilder url = new StringBuilder(auth.getBaseUrl());
        // The validated cid is part of the path as well as being passed to the auth query string
        // below.
        url.append("/backup/v1/list/" + UriTool.getValidValue(cid));
        url.append("?" + auth.getPutApiParamsWithCid(cid));
        // An empty startKey is treated like null and left out.
        if (startKey != null && !startKey.isEmpty()) {
            UriTool.addUrlParameter(url, "start", startKey, false);
        }
        // state is added whenever it is non-null, so an empty string is still sent as state=.
        if (state != null) {
            UriTool.addUrlParameter(url, "state", state, false);
        }
        // A count of zero or less leaves count out, so the server's own page size applies.
        if (count > 0) {
            UriTool.addUrlParameter(url, "count", "" + count, false);
        }
        UriTool.addUrlParameter(url, "device_id", CommonUtil.getDeviceID(KnoxBNRApplication.getAppContext()), false);
        UriTool.addUrlParameter(url, "ctid", ctid, false);

        LOG.f(TAG, "API Code is 714");
        LOG.i(TAG, "URL " + url.toString());
        HttpRequestBuilder.create(cid, url.toString(), KnoxBNRHttpRequestConfig.KNOX_HTTP_BNR_CONFIG)
                .execute(handler);
    }

    /**
     * Deletes the backup identified by the device id and revision of backupDevices; device_id is
     * this device and del_device_id is the device whose backup is removed.
     */
    public static void commonDelete(String ctid, String cid, BackupDetails backupDevices, KnoxBnrResponseHandler handler) {
        LOG.i(TAG, "delete- " + ctid);

        AuthManager auth = AuthManager.create();
        if (auth.getBaseUrl() == null) {
            LOG.f(TAG, "There is NO Base URL.");
            throw new KnoxBNRException(305);
        }

        StringBuilder url = new StringBuilder(auth.getBaseUrl());
        String containerAndSource = UriTool.getValidValue(cid);
        url.append("/backup/v1/delete/" + containerAndSource);
        url.append("?" + auth.getPutApiParamsWithCid(cid));
        UriTool.addUrlParameter(url, "device_id", CommonUtil.getDeviceID(KnoxBNRApplication.getAppContext()), false);
        UriTool.addUrlParameter(url, "del_device_id", backupDevices.deviceID(), false);
        UriTool.addUrlParameter(url, "revision", "" + backupDevices.getRevision(), false);
        UriTool.addUrlParameter(url, "ctid", ctid, false);

        LOG.f(TAG, "API Code is 710");
        LOG.i(TAG, "URL  " + url.toString());
        HttpRequestBuilder.create(cid, url.toString(), KnoxBNRHttpRequestConfig.KNOX_HTTP_BNR_CONFIG)
                .setMethod("DELETE")
                .addHeader("x-sc-appid", "YOUR_SC_APP_ID")
                .addHeader("Content-Type", "application/json")
                .execute(handler);
    }

    /**
     * Commits a backup for the container by sending device info, alias, container name and one id
     * and timestamp pair per entry of setItem.
     */
    public static void commonCommit(String ctid, String cid, String alias, Map<String, Long> setItem, KnoxBnrResponseHandler handler) {
        // setItem.size() is read before any check, so setItem must not be null.
        LOG.f(TAG, "commit - " + ctid + ",category Size " + setItem.size());

        AuthManager auth = AuthManager.create();
        if (auth.getBaseUrl() == null) {
            LOG.f(TAG, "There is NO Base URL.");
            throw new KnoxBNRException(305);
        }

        StringBuilder url = new StringBuilder(auth.getBaseUrl());
        String containerAndSource = UriTool.getValidValue(cid);
        url.append("/backup/v2/commit/" + containerAndSource);
        url.append("?" + auth.getPutApiParamsWithCid(cid));
        String device_id_pram = CommonUtil.getDeviceID(KnoxBNRApplication.getAppContext());
        UriTool.addUrlParameter(url, "device_id", device_id_pram, false);
        UriTool.addUrlParameter(url, "ctid", ctid, false);

        JSONObject payload = new JSONObject();
        try {
            payload.put("device_id", device_id_pram);
            // backup_time is the wall-clock time of this call in milliseconds, not a time taken
            // from the items.
            payload.put("backup_time", System.currentTimeMillis());
            payload.put("model", Build.MODEL);
            payload.put("alias", alias);
            JSONObject backupdata = new JSONObject();
            // The key is chosen by a case-insensitive search for "secure" in the validated cid: a
            // value such as "MySecureData" gives secure_folder_name, while any value without that
            // text gives knox_name.
            backupdata.put(containerAndSource.toLowerCase().contains("Secure".toLowerCase()) ?
                    "secure_folder_name" :
                    "knox_name", BNRUtils.getKnoxName());
            payload.put("backup_data", backupdata);
            JSONArray backupListArray = new JSONArray();
            // Each map entry becomes {"id": key, "ts": value}; the order follows the map's own
            // iteration order.
            for (Map.Entry<String, Long> entry : setItem.entrySet()) {
                JSONObject categoryObject = new JSONObject();
                categoryObject.put("id", entry.getKey());
                categoryObject.put("ts", entry.getValue());
                backupListArray.put(categoryObject);
            }
            payload.put("item_list", backupListArray);
        } catch (Exception e) {
            e.printStackTrace();
            LOG.e(TAG, "metaSet json err", e);
        }
        LOG.f(TAG, "API Code is 711");
        LOG.i(TAG, "URL  " + url.toString());
        LOG.i(TAG, "payload   " + payload.toString());
        HttpRequestBuilder.create(cid, url.toString(), KnoxBNRHttpRequestConfig.KNOX_HTTP_BNR_CONFIG)
                .addHeader("x-sc-appid", "YOUR_SC_APP_ID")
                .addHeader("Content-Type", "application/json")
                .addHeader("Content-Length", "" + payload.toString().getBytes(StandardCharsets.UTF_8).length)
                .setMethod("POST")
                .setPayload("application/json", payload.toString())
                .execute(handler);
    }

    /**
     * Registers stored items: each object becomes one list entry with its id, timestamp, date
     * taken and a file_list holding exactly one file.
     */
    public static void commonSetItems(String ctid, String cid, List<KnoxBnRObject> objects, KnoxBnrResponseHandler handler) {
        LOG.f(TAG, "set!!!!!!!!!! - " + ctid + ", categoryMap Size: " + objects.size());

        AuthManager auth = AuthManager.create();
        if (auth.getBaseUrl() == null) {
            LOG.f(TAG, "There is NO Base URL.");
            throw new KnoxBNRException(305);
        }

        StringBuilder url = new StringBuilder(auth.getBaseUrl());
        // "items" is appended straight after the validated cid in the path.
        url.append("/backup/v1/set/" + UriTool.getValidValue(cid) + "items");
        url.append("?" + auth.getPutApiParamsWithCid(cid));
        UriTool.addUrlParameter(url, "device_id", CommonUtil.getDeviceID(KnoxBNRApplication.getAppContext()), false);
        UriTool.addUrlParameter(url, "ctid", ctid, false);

        JSONObject payload = new JSONObject();
        JSONArray listArray = new JSONArray();
        try {
            for (KnoxBnRObject object : objects) {
                JSONObject item = new JSONObject();
                JSONArray filelistArray = new JSONArray();

                item.put("id", object.getItemID());
                item.put("ts", object.getTimestamp());

                JSONObject itemData = new JSONObject();
                itemData.put("datetaken", object.getDateTaken());
                item.put("item_data", itemData);

                JSONObject file = new JSONObject();
                file.put("file_id", object.getDataKey());
                file.put("path", object.getFilePath());
                // The size comes from the object, unlike uploadCheck, which reads the length from
                // disk.
                file.put("size", object.getSize());
                file.put("hash", object.getHash());
                file.put("type", object.getMimeType());
                filelistArray.put(file);
                item.put("file_list", filelistArray);
                listArray.put(item);
            }
            payload.put("list", listArray);
        } catch (Exception e) {
            e.printStackTrace();
            LOG.e(TAG, "Common SET item json err", e);
        }
        LOG.f(TAG, "API Code is 712");
        LOG.i(TAG, "URL  " + url.toString());
        LOG.i(TAG, "payload for(set item) 712  " + payload.toString());
        HttpRequestBuilder.create(cid, url.toString(), KnoxBNRHttpRequestConfig.KNOX_HTTP_BNR_CONFIG)
                .setMethod("POST")
                .addHeader("Content-Type", "application/json")
                .addHeader("Content-Length", "" + payload.toString().getBytes(StandardCharsets.UTF_8).length)
                .addHeader("x-sc-appid", "YOUR_SC_APP_ID")
                .setPayload("application/json", payload.toString())
                .execute(handler);
    }

    /**
     * Same endpoint as commonSetItems, but for apps: each entry carries package metadata and a
     * file_list of the APK plus optional data and icon files.
     */
    public static void commonSetItemsAPP(String ctid, String cid, List<KnoxBnRObject> objects, KnoxBnrResponseHandler handler) {
        LOG.f(TAG, "set!!!!!!!!!! - " + ctid + ", categoryMap Size: " + objects.size());

        AuthManager auth = AuthManager.create();
        if (auth.getBaseUrl() == null) {
            LOG.f(TAG, "There is NO Base URL.");
            throw new KnoxBNRException(305);
        }

        StringBuilder url = new StringBuilder(auth.getBaseUrl());
        url.append("/backup/v1/set/" + UriTool.getValidValue(cid) + "items");
        url.append("?" + auth.getPutApiParamsWithCid(cid));
        UriTool.addUrlParameter(url, "device_id", CommonUtil.getDeviceID(KnoxBNRApplication.getAppContext()), false);
        UriTool.addUrlParameter(url, "ctid", ctid, false);

        JSONObject payload = new JSONObject();
        JSONArray listArray = new JSONArray();
        try {
            for (KnoxBnRObject object : objects) {
                APKObject apkObject = object.getAPKObject();
                JSONObject item = new JSONObject();
                JSONArray filelistArray = new JSONArray();

                item.put("id", object.getItemID());
                item.put("ts", object.getTimestamp());
                JSONObject itemData = new JSONObject();
                // app_key and package_name both take the package name.
                itemData.put("app_key", apkObject.getPackageName());
                itemData.put("package_name", apkObject.getPackageName());
                itemData.put("version_code", apkObject.getVersionCode());
                itemData.put("app_name", apkObject.getAppName());
                itemData.put("signature", apkObject.getSignature());
                // Every item is sent with is_widget false.
                itemData.put("is_widget", false);
                item.put("item_data", itemData);

                // Add list for apk
                JSONObject file = new JSONObject();
                file.put("file_id", object.getDataKey());
                file.put("path", object.getFilePath());
                file.put("size", object.getSize());
                file.put("hash", object.getHash());
                file.put("type", object.getMimeType());
                // The APK file is always the first entry, so file_list holds between one and three
                // files in the order APK, data, icon.
                filelistArray.put(file);

                // Add list for appdata
                KnoxBnRObject dataObject = object.getAPKObject().getAppDataFile();
                // The data file entry is added only when one is present; a null data file just
                // leaves it out.
                if (dataObject != null) {
                    JSONObject dataFile = new JSONObject();
                    dataFile.put("file_id", dataObject.getDataKey());
                    dataFile.put("path", dataObject.getFilePath());
                    dataFile.put("size", dataObject.getSize());
                    dataFile.put("hash", dataObject.getHash());
                    dataFile.put("type", dataObject.getMimeType());
                    filelistArray.put(dataFile);
                }
                // Add list for icon
                KnoxBnRObject iconObject = object.getAPKObject().getAppIconFile();
                // The icon entry follows the same rule, so an app with neither data nor icon sends
                // a single-file list.
                if (iconObject != null) {
                    JSONObject dataFile = new JSONObject();
                    dataFile.put("file_id", iconObject.getDataKey());
                    dataFile.put("path", iconObject.getFilePath());
                    dataFile.put("size", iconObject.getSize());
                    dataFile.put("hash", iconObject.getHash());
                    dataFile.put("type", iconObject.getMimeType());
                    filelistArray.put(dataFile);
                }
                item.put("file_list", filelistArray);
                listArray.put(item);
            }
            payload.put("list", listArray);
        } catch (Exception e) {
            e.printStackTrace();
            LOG.e(TAG, "Common SET item json err", e);
        }
        LOG.f(TAG, "API Code is 712");
        LOG.i(TAG, "URL  " + url.toString());
        LOG.i(TAG, "payload for(set item app) 712  " + payload.toString());
        HttpRequestBuilder.create(cid, url.toString(), KnoxBNRHttpRequestConfig.KNOX_HTTP_BNR_CONFIG)
                .setMethod("POST")
                .addHeader("Content-Type", "application/json")
                .addHeader("Content-Length", "" + payload.toString().getBytes(StandardCharsets.UTF_8).length)
                .addHeader("x-sc-appid", "YOUR_SC_APP_ID")
                .setPayload("application/json", payload.toString())
                .execute(handler);
    }

    /**
     * Fetches restore information for the container, optionally including items, for the backup
     * made by restroeDeviceID.
     */
    public static void commonRestore(String ctid, String cid, boolean includeItems, String restroeDeviceID, KnoxBnrResponseHandler handler) {
        LOG.i(TAG, "restore!!!!!!!!!! - " + ctid);

        AuthManager auth = AuthManager.create();
        // Unlike most methods here, a missing base URL first triggers init to load auth
        // information, which itself throws 305 on failure.
        if (auth.getBaseUrl() == null) {
            LOG.f(TAG, "There is NO Base URL, get auth information");
            init();
        }
        // Checked again after init; it still throws 305 if no base URL is available.
        if (auth.getBaseUrl() == null) {
            LOG.f(TAG, "There is NO Base URL");
            throw new KnoxBNRException(305);
        }
        StringBuilder url = new StringBuilder(auth.getBaseUrl());
        url.append("/backup/v1/restore/" + UriTool.getValidValue(cid));
        url.append("?" + auth.getPutApiParamsWithCid(cid));
        UriTool.addUrlParameter(url, "device_id", CommonUtil.getDeviceID(KnoxBNRApplication.getAppContext()), false);
        UriTool.addUrlParameter(url, "ctid", ctid, false);
        // include_items uses the two-argument addUrlParameter overload, which takes the boolean
        // directly.
        UriTool.addUrlParameter(url, "include_items", includeItems);
        UriTool.addUrlParameter(url, "restore_device_id", restroeDeviceID, false);

        LOG.f(TAG, "API Code is 713");
        LOG.i(TAG, "URL  " + url.toString());
        HttpRequestBuilder.create(cid, url.toString(), KnoxBNRHttpRequestConfig.KNOX_HTTP_BNR_CONFIG)
                .setMethod("GET")
                .addHeader("x-sc-appid", "YOUR_SC_APP_ID")
                .addHeader("Content-Type", "application/json")
                .execute(handler);
    }

    /**
     * Asks the policy service for the lists named in svc, sending device, country, model and the
     * SDK level.
     */
    public static void getPolicyList(String ctid, String cid, KnoxBnrResponseHandler handler) {
        LOG.i(TAG, "Get Black List " + ctid);

        AuthManager auth = AuthManager.create();
        // As in commonRestore, a missing base URL first tries init before the 305 check inside the
        // try.
        if (auth.getBaseUrl() == null) {
            LOG.f(TAG, "There is NO Base URL, get auth information");
            init();
        }

        try {
            if (auth.getBaseUrl() == null) {
                LOG.f(TAG, "There is NO Base URL");
                throw new KnoxBNRException(305);
            }
            StringBuilder url = new StringBuilder(auth.getBaseUrl());
            url.append("/policy/v1/service");
            url.append("?" + auth.getPutApiParamsWithCid(cid));
            UriTool.addUrlParameter(url, "device_id", CommonUtil.getDeviceID(KnoxBNRApplication.getAppContext()), false);
            UriTool.addUrlParameter(url, "country", UriTool.getCountryISOCode(), false);
            UriTool.addUrlParameter(url, "model", Build.MODEL, false);
            UriTool.addUrlParameter(url, "ctid", ctid, false);

            JSONObject payload = new JSONObject();
            JSONArray requestedList = new JSONArray();
            // The requested list names are placed at fixed indexes 0 and 1, so svc is always a
            // two-element array in that order.
            requestedList.put(0, "black list");
            requestedList.put(1, "white list");
            // pkg_ver carries the platform SDK level, not the app's own version.
            payload.put("pkg_ver", Build.VERSION.SDK_INT);
            payload.put("svc", requestedList);

            LOG.f(TAG, "API Code is 716");
            LOG.i(TAG, "URL  " + url.toString());
            LOG.i(TAG, "Payload " + payload.toString());
            HttpRequestBuilder.create(cid, url.toString(), KnoxBNRHttpRequestConfig.KNOX_HTTP_BNR_CONFIG)
                    .setMethod("POST")
                    .addHeader("x-sc-appid", "YOUR_SC_APP_ID")
                    .addHeader("Content-Type", "application/json")
                    .setPayload("application/json", payload.toString())
                    .execute(handler);

        } catch (JSONException e) {
            e.printStackTrace();
            throw new KnoxBNRException(304);
        }
    }

    /**
     * Loads auth information through RelayTask using a freshly generated ctid, so callers can
     * retry reading the base URL afterwards.
     */
    private static void init() {
        String ctid = CommonUtil.generateCTID(10);
        // The log tag embeds the ctid, e.g. "KnoxBnRAPI_[" + ctid + "]", so the relay logs of one
        // attempt can be told apart.
        String tag = TAG.concat("_[" + ctid + "]");

        try {
            int result = RelayTask.prepareAuthInformation(tag, KnoxBNRApplication.getAppContext(), ctid);
            // Any nonzero result counts as failure.
            if (result != 0) {
                throw new KnoxBNRException(305);
            }
        } catch (KnoxBNRException e) {
            LOG.f(TAG, "caught FAIL_AUTHENTICATION exception");
            throw new KnoxBNRException(305);
        }
    }

    /**
     * Reads quota usage; takes no ctid and adds no device_id or ctid parameters.
     */
    public static void commonQuota(String cid, KnoxBnrResponseHandler handler) {
        AuthManager auth = AuthManager.create();
        if (auth.getBaseUrl() == null) {
            LOG.f(TAG, "There is NO Base URL.");
            throw new KnoxBNRException(305);
        }

        StringBuilder url = new StringBuilder(auth.getBaseUrl());
        url.append("/quota/v3/usage");
        // The auth query string is built without the cid, although cid is still passed to the
        // request builder below.
        url.append("?" + auth.getPutApiParamsWithoutCid());

        LOG.f(TAG, "API Code is 715");
        LOG.i(TAG, " url :" + url.toString());
        HttpRequestBuilder.create(cid, url.toString(), KnoxBNRHttpRequestConfig.KNOX_HTTP_BNR_CONFIG)
                .addHeader("x-sc-appid", "YOUR_SC_APP_ID")
                .execute(handler);
    }
}
