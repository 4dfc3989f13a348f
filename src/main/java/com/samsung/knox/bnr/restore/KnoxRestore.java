/*
 * Runs one restore action on a background thread, chosen by the action code given to the
 * constructor: list backed-up devices, start or resume a restore, cancel it, or size a backup by
 * content type. A start without a device authenticates and stores the device list. A start with a
 * device clears earlier restore state, fetches the policy blacklist when apps are selected, fills
 * restore tables from the cloud file list, gathers package lists and hands the download to the
 * cache handler. State passes through singleton managers, the database helper and three fields:
 * the type list, the policy map and the blacklist. The policy map and blacklist must be set before
 * the content scan and the package filter read them. Each outcome is reported as a numeric
 * response.
 */
package com.samsung.knox.bnr.restore;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.reflection.IPackageManagerReflection;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.reflection.ServiceManagerReflection;

import com.samsung.knox.bnr.BNRManager;
import com.samsung.knox.bnr.BNRUtils;
import com.samsung.knox.bnr.KnoxBNRApplication;
import com.samsung.knox.bnr.MetaManager;
import com.samsung.knox.bnr.auth.RelayTask;
import com.samsung.knox.bnr.auth.common.CommonUtil;
import com.samsung.knox.bnr.auth.common.KnoxBNRException;
import com.samsung.knox.bnr.auth.common.LOG;
import com.samsung.knox.bnr.backup.APPBackup;
import com.samsung.knox.bnr.cloud.CloudSDK;
import com.samsung.knox.bnr.datatransfer.CacheHandler;
import com.samsung.knox.bnr.datatransfer.DownloadManager;
import com.samsung.knox.bnr.db.DBHelper;
import com.samsung.knox.bnr.db.DBUtils;
import com.samsung.knox.bnr.framework.network.NetworkUtil;
import com.samsung.knox.bnr.server.data.BackupDetails;
import com.samsung.knox.bnr.server.data.KnoxBnRObject;
import com.samsung.knox.bnr.ui.RestoreSelection;
import com.samsung.knox.bnr.util.ReflectionUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Each instance performs the action chosen at construction once it is started; the non-final
 * fields below are filled during run and read by later steps of that run.
 */
public class KnoxRestore extends Thread {

    private static final String TAG = KnoxRestore.class.getSimpleName();
    private Context  mContext;
    /**
     * Fixed at construction; run reads it once to choose the action.
     */
    private int                 mAction;
    /**
     * Selected content type names. A start checks it for "APK", and the content scan reads its
     * list, so it needs to be non-null whenever files are found.
     */
    private RestoreSelection mSelection;
    /**
     * Device whose backup is restored. When it is null, a start lists devices instead of
     * restoring, while resume in a download state and the size query dereference it directly.
     */
    private BackupDetails mRestoreDevice;
    /**
     * Bundle key under which the types found in the backup are sent when nothing selected needs
     * downloading.
     */
    public static final String SELECTED_APPS_LIST = "SELECTED_APPS_LIST";
    /**
     * Upper-cased type of each backup file seen by the last content scan, with duplicates dropped;
     * it is filled before the selection filter, so it can name types that were not chosen.
     */
    ArrayList<String> selectedApplications = new ArrayList<String>();
    /**
     * Policy lists by name from the cloud; replaced with an empty map at each start with a device,
     * and passed to the container app backup.
     */
    HashMap<String, HashMap<String, String>> policyList = null;
    /**
     * Package name to revision string, taken from the policy's "black_list" entry; while it is
     * null, no package is excluded by it.
     */
    private HashMap<String, String> blackList;

    public KnoxRestore(Context context, BackupDetails device, int action, RestoreSelection
            selection) {
        mContext = context;
        mAction = action;
        mSelection = selection;
        mRestoreDevice = device;
    }

    /**
     * States 11 and 12 continue a download: restore rows left by the earlier scan are reused,
     * progress is re-armed and the cache request is sent again without a new cloud scan; any other
     * state runs a full start.
     */
    private void resumeRestoreOperation() {
        int state = BNRUtils.getCurrentState(mContext);
        if (state == 12 || state == 11) {
            // The downloaded size is only logged; the to-download size becomes the progress
            // maximum.
            long downaloaded = DBHelper.getInstance(mContext).getDownloadedItemSize();
            long toDownalod = DBHelper.getInstance(mContext).getToDownlaodSize();
            LOG.f(TAG, "downaloaded ,  toDownalod " + downaloaded + " " + toDownalod);
            MetaManager.getInstance(mContext).setMaxRestoreProgress(toDownalod);
            // initCloudProgress sets the same maximum again and reports a current total of zero,
            // so progress restarts from zero against the to-download size.
            initCloudProgress(toDownalod);
            downloadContentToTEMP();
        } else {
            startRestore();
        }
    }


    /**
     * Clears any earlier restore first (the table, the default folders and the restore fields in
     * the meta manager), so the scan below starts from empty counts.
     */
    private void startRestoreOperation() throws KnoxBNRException {
        DBHelper.getInstance(mContext).clearRestoreTable();
        BNRUtils.deleteDefaultFolders();

        MetaManager.getInstance(mContext).setMaxRestoreProgress(0);
        MetaManager.getInstance(mContext).resetRestoreFlag();
        MetaManager.getInstance(mContext).clear();
        MetaManager mMetaManager = MetaManager.getInstance(mContext);

        // When the meta manager asks for the notes app and it is not installed, the existing
        // package is installed for the current user through the package service reached by
        // reflection; any failure is only printed and the restore goes on.
        if (MetaManager.getInstance(mContext).toInstallSamsungNotes()) {
            if (!mMetaManager.isInstalledApplication("com.samsung.android.app.notes")) {
                try {
                    LOG.f(TAG, "[Install Started] ? " + BNRUtils.getPackageAbbrevation("com.samsung.android.app.notes", "\\.") );
                    LOG.i(TAG, "[Install Started] ? " + "com.samsung.android.app.notes");

                    IPackageManagerReflection.installExistingPackageAsUser
                            (ServiceManagerReflection.getService("package"), "com.samsung.android.app.notes", ReflectionUtil.getMyUserId());
                    LOG.f(TAG, "[Install finished] ? " + BNRUtils.getPackageAbbrevation("com.samsung.android.app.notes" , "\\.") );
                    LOG.i(TAG, "[Install finished] ? " + "com.samsung.android.app.notes");

                } catch (RemoteException | ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                    e.printStackTrace();
                }

            }
        }

        try {
            // The policy is fetched only when apps are selected. blackList must be set here
            // because the content scan and the local package filter both read it, and a policy map
            // without a "black_list" key leaves it null.
            if(mSelection!=null && mSelection.contains("APK")) {
                LOG.f(TAG,"Policy api called");
                String ctid= CommonUtil.generateCTID(10);
                policyList=CloudSDK.getPolicyList(ctid);
                blackList=policyList.get("black_list");
            }

            // Fills the restore tables and selectedApplications, and returns the byte total of
            // everything queued.
            long total = getRestoreContent();

            // Nothing matched the selection: the types present in the backup are sent with
            // response 217 and no download starts.
            if (total == 0) {
                Bundle bundle = new Bundle();
                bundle.putStringArrayList(SELECTED_APPS_LIST, selectedApplications);
                BNRManager.getInstance(KnoxBNRApplication.getAppContext()).sendResponse(217, bundle);
            } else if (total > 0) {
                // Package lists are gathered only for app restores, after the blacklist is known
                // and before the download begins.
                if (mSelection != null && mSelection.contains("APK")) {
                    LOG.f(TAG, "APP is selected for Restore");
                    getAllapksListFromContainer(mContext);
                    getPackagesInstalledInLocalDevice();
                }
                initCloudProgress(total);
                downloadContentToTEMP();
            }
        } catch (KnoxBNRException e) {
            e.printStackTrace();
            BNRManager.getInstance(KnoxBNRApplication.getAppContext()).sendResponse(11, null);
        }
    }

    /**
     * Arms progress for a download of total bytes: the maximum and the buffer limit both become
     * total, updates are enabled and the byte counter is zeroed. For example, a total of 5,000,000
     * gives a maximum and a limit of 5,000,000 and a reported current_total of 0.
     */
    private void initCloudProgress(long total) {
        MetaManager.getInstance(mContext).setMaxRestoreProgress(total);
        MetaManager.getInstance(mContext).setBufferLimit(total);
        MetaManager.getInstance(mContext).setIsupdateProgress(true);

        BNRManager.getInstance(KnoxBNRApplication.getAppContext()).
                sendResponse(203, null);
        // The counter is reset after response 203 and before response 206 reports zero progress.
        MetaManager.getInstance(mContext).setByteToUpdate(0);


        Bundle bundle = new Bundle();
        bundle.putLong("current_total", 0);
        BNRManager.getInstance(mContext).sendResponse(206, bundle);

    }

    @Override
    public void run() {
        // Codes 3, 1, 2 and 5 map to resume, start, cancel and size query; any other value ends
        // the thread without a response.
        if (mAction == 3) {
            resumeRestoreOperation();
        } else if (mAction == 1) {
            startRestore();
        } else if (mAction == 2) {
            cancelRestore();
        } else if (mAction == 5) {
            getRestoreContentSize();
        }
    }

    private void init() {

        // A fresh id from generateCTID(10) identifies this authentication call and also tags its
        // log lines.
        String ctid= CommonUtil.generateCTID(10);
        String tag=TAG+ "_[" + ctid + "]";

        int result;
        try {
             // A non-zero result, or an exception from preparation, becomes an exception with code
             // 305. Because init declares no throws clause, that exception type is unchecked, and
             // startRestore's catch handles it.
             result = RelayTask.prepareAuthInformation(tag,mContext,ctid);

            if(result!=0) {
                throw new KnoxBNRException(305);
            }
        } catch (KnoxBNRException e) {
          throw new KnoxBNRException(305);
        }

    }

    /**
     * Cancels the restore and clears the temporary cache folders.
     */

    private void cancelRestore() {
        // Network requests for the meta manager's CID and the download manager are stopped before
        // the restore table and both cache folders are emptied, which keeps running transfers from
        // writing after the clean-up. Every restore field is then reset, and response 12 is sent.
        LOG.f(TAG, "[cancelling restore operation]");
        NetworkUtil.cancelRequestes(MetaManager.getInstance(mContext).getCID());
        DownloadManager.getInstance().requestDeInit();
        DBHelper.getInstance(mContext).clearRestoreTable();
        BNRUtils.clearDirectory(BNRUtils.CLOUD_CACHE_PATH);
        BNRUtils.clearDirectory(BNRUtils.CLOUD_CACHE_PATH_INTERNAL);
        MetaManager.getInstance(mContext).setMaxRestoreProgress(0);
        MetaManager.getInstance(mContext).resetRestoreFlag();
        MetaManager.getInstance(KnoxBNRApplication.getAppContext()).clear();
        MetaManager.getInstance(mContext).setIsupdateProgress(false);
        // State 0 is neither 11 nor 12, so a later resume runs a full start.
        BNRUtils.setCurrentState(mContext, 0);
        BNRManager.getInstance(KnoxBNRApplication.getAppContext()).sendResponse(12, null);
    }


    private void startRestore() {

        // Resets per-restore status in the meta manager: processed source -1, error status 0, no
        // failed apps and no layout restore in progress.
        MetaManager.getInstance(KnoxBNRApplication.getAppContext()).setProcessedSource(-1);
        MetaManager.getInstance(KnoxBNRApplication.getAppContext()).setErrorStatus(0);
        MetaManager.getInstance(KnoxBNRApplication.getAppContext()).getFailedAppsRestoreList().clear();
        MetaManager.getInstance(KnoxBNRApplication.getAppContext()).setAppLayoutRestoreInProgress(false);

        LOG.f(TAG, "[Start Restore], KnoxBnR App version 1.2.52");

        // A chosen device starts a restore; without one, the device list is fetched and stored
        // instead.
        if (mRestoreDevice != null) {

            BNRUtils.saveToPreferences(mContext, "restoredevicedirectory",
                    mRestoreDevice.deviceID());

            try {
                // Each start with a device begins with an empty policy map; blackList keeps its
                // value until an app restore fetches a new policy.
                policyList=new HashMap<>();
                BNRUtils.createNoMediaFile();
                startRestoreOperation();
            } catch (KnoxBNRException e) {
                // Failures that escape startRestoreOperation end as response 11.
                BNRManager.getInstance(mContext).sendResponse(11, null);
            }
        } else {
            // Both device-list calls share one transaction id.
            String ctid = CommonUtil.generateCTID(10);
            ArrayList<BackupDetails> deviceList = new ArrayList<BackupDetails>();
            Bundle bundle;
            try {

                // init must succeed before the lists are fetched; its exception is caught below
                // and reported as response 101.
                init(); // prepare auth information

                ArrayList<BackupDetails> list = (ArrayList<BackupDetails>) CloudSDK.getDeviceList
                        (ctid, false);

                // A HashSet lets the secure-folder list merge without duplicates, using
                // BackupDetails' own equality.
                Set<BackupDetails> s = new HashSet<BackupDetails>(list);
                if (MetaManager.getInstance(mContext).isSecureFolder()) {
                    ArrayList<BackupDetails> listForSF = (ArrayList<BackupDetails>) CloudSDK
                            .getDeviceList(ctid, true);

                    // Merging through the set loses order, so the merged list is sorted by
                    // BackupDetails' natural order, while the plain list is stored in the order
                    // the server returned.
                    for (BackupDetails b : listForSF) {
                        s.add(b);
                    }

                    deviceList = new ArrayList<BackupDetails>(s);
                    Collections.sort(deviceList);

                    MetaManager.getInstance(mContext).setBackupDetails(deviceList);

                } else {
                    MetaManager.getInstance(mContext).setBackupDetails(list);
                }
                bundle = new Bundle();
                // Response 100 carries an empty bundle; the list itself is left in the meta
                // manager.
                BNRManager.getInstance(mContext).sendResponse(100, bundle);
            } catch (KnoxBNRException e) {
                e.printStackTrace();
                BNRManager.getInstance(mContext).sendResponse(101, null);
            }
        }
    }

    private void downloadContentToTEMP() {
        // Hands the download to the cache handler. The flag is true when the device name contains
        // "secure" in any case; for example, a name "SECURE 2" gives true.
        CacheHandler.makeCacheRequest(mContext, mRestoreDevice.getKnoxName().toLowerCase()
                .contains("Secure".toLowerCase()));
    }


    /**
     * Builds the restore plan. It lists the device's backed-up files, writes a restore_ops row for
     * each file whose type matches the selection, and adds restore_app_ops rows for an APK's data
     * archive and icon. It returns the summed sizes of all rows written.
     */
    private long getRestoreContent() throws KnoxBNRException {
        long totalSize = 0;
        String ctid = CommonUtil.generateCTID(10);
        String cid = MetaManager.getInstance(mContext).getCID();
        ArrayList<KnoxBnRObject> files = new ArrayList<>();

        // A device named with "secure" is read under the meta manager's CID and app CID, each only
        // when listed in its CID info; other devices use the two fixed IDs the same way. The first
        // call's list replaces the empty one and the second call's files are appended.
        if (mRestoreDevice.getKnoxName().toLowerCase().contains("Secure".toLowerCase())) {

            if (mRestoreDevice.getCidInfo().contains(cid)) {
                files = (ArrayList<KnoxBnRObject>) CloudSDK.restore(ctid, cid, mRestoreDevice);
            }

            if (mRestoreDevice.getCidInfo().contains(MetaManager.getInstance(mContext).getAPPCID
                    ())) {
                ArrayList<KnoxBnRObject> appFiles = (ArrayList<KnoxBnRObject>) CloudSDK.restore
                        (ctid, MetaManager.getInstance(mContext).getAPPCID(), mRestoreDevice);
                if (appFiles != null && !appFiles.isEmpty()) {
                    files.addAll(appFiles);

                }
            }

        } else {
            if (mRestoreDevice.getCidInfo().
                    contains("SODXoSK9kF")) {
                files = (ArrayList<KnoxBnRObject>) CloudSDK.restore(ctid, "SODXoSK9kF", mRestoreDevice);
            }
            if (mRestoreDevice.getCidInfo().
                    contains("QDY60wFYYn")) {
                ArrayList<KnoxBnRObject> appFiles = (ArrayList<KnoxBnRObject>) CloudSDK.restore
                        (ctid, "QDY60wFYYn", mRestoreDevice);
                if (appFiles != null && !appFiles.isEmpty()) {
                    files.addAll(appFiles);

                }
            }
        }


        // Maps an APK's backup path to its package name for install; it is stored in the meta
        // manager only when non-empty.
        Map<String, String> applicationList = new HashMap<String, String>();
        // Cleared so that each scan reports only this device's types.
        selectedApplications.clear();
        if (files != null && files.size() > 0) {
            // Each selection entry is matched below as a substring of a file's upper-cased type.
            ArrayList<String> selection = (ArrayList<String>) mSelection.getSelection();

            for (KnoxBnRObject file : files) {
                String serverFileId = file.getDataKey();
                int revision = file.getRevision();
                String localPath = file.getFilePath();
                String mimeOrAppType = file.getMimeType().toUpperCase(Locale.getDefault());
                long size = file.getSize();
                String hash = file.getHash();
                // APK rows keep this empty path unless the blacklist branch below sets one.
                String tempPath = "";
                long dateTaken = file.getDateTaken();

                if (mimeOrAppType != null) {
                    // Calendar and contacts go to the internal cache folder, and notes and all
                    // other non-APK types to the other cache folder, each under the backup file's
                    // own name.
                    if (mimeOrAppType.equalsIgnoreCase("CALENDAR") ||
                            mimeOrAppType.equalsIgnoreCase("CONTACTS")) {
                        tempPath = BNRUtils.CLOUD_CACHE_PATH_INTERNAL + BNRUtils
                                .getFileNameFromPath(localPath);
                    } else if (mimeOrAppType.equalsIgnoreCase("SAMSUNGNOTE")) {
                        tempPath = BNRUtils.CLOUD_CACHE_PATH + BNRUtils.getFileNameFromPath
                                (localPath);
                    } else if (mimeOrAppType.equalsIgnoreCase("APK")) {
                        // For an APK, the stored revision is the app's version code, which the
                        // blacklist check compares against.
                        revision = file.getAPKObject().getVersionCode();
                        String packageName = file.getAPKObject().getPackageName();
                        // An empty or null blacklist revision drops the file from the plan. A
                        // revision above the version code gives the APK a cache path and keeps it
                        // for install, e.g. "20" with version 15. A revision at or below it, e.g.
                        // "10" with 15, keeps the row but adds no install entry. An APK not on the
                        // list is kept for install.
                        if (blackList != null && blackList.containsKey(packageName)) {
                            String blackListRevision = blackList.get(packageName);
                            if (blackListRevision != null && !blackListRevision.isEmpty()) {

                                int _blackListRevision = Integer.parseInt(blackListRevision);

                                if (_blackListRevision > revision) {
                                    tempPath = BNRUtils.CLOUD_CACHE_PATH + packageName + ".apk";
                                    //build the application  list here..

                                    applicationList.put(localPath, packageName);
                                }
                            } else {
                                LOG.f(TAG, "[APK Blacklisted], Revision ? " + packageName + " ," +
                                        blackListRevision);
                                continue;
                            }
                        } else {
                            applicationList.put(localPath, packageName);
                        }
                    } else {
                        tempPath = BNRUtils.CLOUD_CACHE_PATH + BNRUtils.getFileNameFromPath
                                (localPath);
                    }

                    // Added before the selection check, so the list names every type present,
                    // selected or not, except dropped APKs.
                    if (!selectedApplications.contains(mimeOrAppType)) {
                        selectedApplications.add(mimeOrAppType);
                    }

                    // The first matching selection entry queues the file and breaks, so a file is
                    // counted once even when several entries match. For example, type "IMAGE/JPEG"
                    // of 500 bytes with selection ["IMAGE"] adds one row and 500 to the total.
                    for (int i = 0; i < selection.size(); i++) {
                        // Documents are also matched by their file path
                        if (mimeOrAppType.contains(selection.get(i)) || (selection.get(i).equals("DOCUMENTS") && DBUtils.isDocument(localPath))) {
                            // That settings type is skipped unless the BNRUtils metadata flag is
                            // on.
                            if ("KNOX_SETTINGS".equals(mimeOrAppType)
                                    && !BNRUtils.KNOX_SETTINGS_KIES_INTERFACE_METADATA) {
                                break;
                            }

                            // The last argument repeats the local path; the app rows below pass
                            // this APK's path in that position, which links them to this row.
                            DBHelper.getInstance(mContext).insertRestoreTable("restore_ops",
                                    localPath, serverFileId, revision, tempPath, mimeOrAppType, size, hash, dateTaken, localPath);

                            // An app's data archive (.tar) and icon (.icon) go to the internal
                            // cache under the package name, and their sizes join the total so that
                            // progress covers them.
                            if ("APK".equals(mimeOrAppType)) {
                                KnoxBnRObject dataObject = null;
                                if (file.getAPKObject().getAppDataFile() != null) {
                                    dataObject = file.getAPKObject().getAppDataFile();
                                    String appDataTempPath = BNRUtils.CLOUD_CACHE_PATH_INTERNAL +
                                            file.getAPKObject().getPackageName() + ".tar";

                                    DBHelper.getInstance(mContext).insertRestoreTable("restore_app_ops"
                                            , dataObject.getFilePath()
                                            , dataObject.getDataKey()
                                            , dataObject.getRevision()
                                            , appDataTempPath
                                            , dataObject.getMimeType().toUpperCase(Locale
                                                    .getDefault())
                                            , dataObject.getSize()
                                            , dataObject.getHash()
                                            , dataObject.getDateTaken()
                                            , localPath);
                                    totalSize = totalSize + dataObject.getSize();
                                }

                                if (file.getAPKObject().getAppIconFile() != null) {

                                    dataObject = file.getAPKObject().getAppIconFile();
                                    String appIconTempPath = BNRUtils.CLOUD_CACHE_PATH_INTERNAL +
                                            file.getAPKObject().getPackageName() + ".icon";

                                    DBHelper.getInstance(mContext).insertRestoreTable("restore_app_ops"
                                            , dataObject.getFilePath()
                                            , dataObject.getDataKey()
                                            , dataObject.getRevision()
                                            , appIconTempPath
                                            , dataObject.getMimeType().toUpperCase(Locale
                                                    .getDefault())
                                            , dataObject.getSize()
                                            , dataObject.getHash()
                                            , dataObject.getDateTaken()
                                            , localPath);
                                    totalSize = totalSize + dataObject.getSize();
                                }
                            }

                            totalSize = totalSize + size;
                            break;
                        }
                    }
                }
            }


            // A scan that finds no apps for install leaves the map held by the meta manager
            // unchanged.
            if (applicationList != null && !applicationList.isEmpty()) {
                MetaManager.getInstance(mContext).setAAPlicationInfo(applicationList);

            }
        }
        return totalSize;
    }


    /**
     * This method will fetch  all applications from the container
     *
     * @param context
     */
    private void getAllapksListFromContainer(Context context) {
        LOG.d(TAG, "KnoxBackup getAllapksListFromContainer");
        // Clears the container path lists and the app-data package list, then takes the
        // container's apps from APPBackup with the current policy map and records each package
        // name with its version code.
        com.samsung.knox.bnr.MetaManager.getInstance(mContext).getContainerApkPathList().clear();
        com.samsung.knox.bnr.MetaManager.getInstance(context).getApkPathList().clear();
        com.samsung.knox.bnr.MetaManager.getInstance(KnoxBNRApplication.getAppContext
                ()).getPackagesListForAppDataRestore().clear();
        APPBackup appBNR = new APPBackup(mContext);
        Map<String, ApplicationInfo> info = appBNR.appBackup(policyList);
        HashMap<String, String> applicationsList = new HashMap<>();

        if (info != null && !info.isEmpty()) {


            HashMap<String, Integer> appsList = new HashMap<>();
            for (Map.Entry<String, ApplicationInfo> entry : info.entrySet()) {
                ApplicationInfo appInfo = entry.getValue();
                PackageManager pm = context.getPackageManager();
                PackageInfo pInfo;
                int versionCode = 0;

                try {
                    // A package the package manager cannot find is still recorded, with version
                    // code 0.
                    pInfo = pm.getPackageInfo(appInfo.packageName, PackageManager
                            .GET_SIGNATURES);
                    versionCode = pInfo.versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                applicationsList.put(appInfo.packageName, appInfo.packageName);
                appsList.put(appInfo.packageName, versionCode);
            }
            // Set only when appBackup returned apps; otherwise the earlier container list is not
            // replaced.
            MetaManager.getInstance(mContext).setContainerApkList(appsList);
        }
    }

    /**
     * This method will fetch all packages installed in Local device (Personal Container).
     */
    private void getPackagesInstalledInLocalDevice() {
        // Collects user-installed packages of this device with their version code and source path;
        // if the list is null or empty, nothing is cleared or replaced.
        List<PackageInfo> pInfo = ReflectionUtil.getAllApksFromDevice(KnoxBNRApplication
                .getAppContext());

        if (pInfo != null && !pInfo.isEmpty()) {

            com.samsung.knox.bnr.MetaManager.getInstance(mContext).getUserZeroPackagesList()
                    .clear();
            com.samsung.knox.bnr.MetaManager.getInstance(mContext).getApkSourcePath().clear();

            HashMap<String, Integer> appList = new HashMap<String, Integer>();
            HashMap<String, String> apkSourcePathList = new HashMap<String, String>();

            for (PackageInfo pkg : pInfo) {

                // A package is kept only if it is neither a system app nor an updated system app,
                // and is not on the fixed BNRUtils exclusion list.
                if (((pkg.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 &&
                        (pkg.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)
                                == 0 &&
                        !BNRUtils.BNR_BLACKLIST_APPS.contains(pkg.applicationInfo.packageName))) {
                    // When no policy blacklist was fetched, blackList is null and every such
                    // package is added.
                    if (blackList == null || !blackList.containsKey(pkg
                            .applicationInfo.packageName)) {
                        // Both maps are keyed by package name, so the last entry for a repeated
                        // name wins.
                        appList.put(pkg.packageName, pkg.versionCode);
                        apkSourcePathList.put(pkg.packageName, pkg.applicationInfo.sourceDir);
                    }
                }
            }
            MetaManager.getInstance(mContext).setUserZeroPackagesList(appList);
            MetaManager.getInstance(mContext).setApkSourcePath(apkSourcePathList);
        }
    }

    /**
     * Sizes a device's backup by content type without touching the restore tables. It uses the
     * same file listing as a restore, records per-type sizes in the selected BackupDetails and
     * sends the list of types as response 102.
     */
    private void getRestoreContentSize() {
        String ctid = CommonUtil.generateCTID(10);
        String cid = MetaManager.getInstance(mContext).getCID();
        ArrayList<String> selection = null;
        List<BackupDetails> backupdetail = null;
        try {

            ArrayList<KnoxBnRObject> files = new ArrayList<>();

            // Same CID choice as getRestoreContent: secure-named devices use the meta manager's
            // two CIDs, others the two fixed IDs, each only when present in the device's CID info.
            if (mRestoreDevice.getKnoxName().toLowerCase().contains("Secure".toLowerCase())) {

                if (mRestoreDevice.getCidInfo().contains(cid)) {
                    files = (ArrayList<KnoxBnRObject>) CloudSDK.restore(ctid, cid, mRestoreDevice);
                }

                if (mRestoreDevice.getCidInfo().contains(MetaManager.getInstance(mContext).getAPPCID
                        ())) {
                    ArrayList<KnoxBnRObject> appFiles = (ArrayList<KnoxBnRObject>) CloudSDK
                            .restore(ctid, MetaManager.getInstance(mContext).getAPPCID(),
                                    mRestoreDevice);
                    if (appFiles != null && !appFiles.isEmpty()) {
                        files.addAll(appFiles);
                    }
                }

            } else {
                if (mRestoreDevice.getCidInfo().
                        contains("SODXoSK9kF")) {
                    files = (ArrayList<KnoxBnRObject>) CloudSDK.restore(ctid, "SODXoSK9kF", mRestoreDevice);
                }

                if (mRestoreDevice.getCidInfo().
                        contains("QDY60wFYYn")) {
                    ArrayList<KnoxBnRObject> appFiles = (ArrayList<KnoxBnRObject>) CloudSDK.restore
                            (ctid, "QDY60wFYYn", mRestoreDevice);
                    if (appFiles != null && !appFiles.isEmpty()) {
                        files.addAll(appFiles);

                    }
                }
            }

            if (files != null && files.size() > 0) {

                MetaManager m = MetaManager.getInstance(mContext);
                backupdetail = m.getBackupDetails();

                // With no stored device list, nothing is updated and no response is sent.
                if (backupdetail != null) {

                    selection = new ArrayList<>();

                    BackupDetails bd = backupdetail.get(m.getSelectedDeviceIndex(mContext));

                    // The entry's size map is emptied first, so sizes from an earlier query are
                    // not added twice.
                    bd.clearSizeMap();

                    for (KnoxBnRObject file : files) {

                        String mimeOrAppType = file.getMimeType().toUpperCase(Locale.getDefault());

                        long size = file.getSize();
                        if (mimeOrAppType != null) {

                            // Types fold into categories by the first key that matches in this
                            // order, so the order decides a type containing two keys. For example,
                            // "VIDEO/MP4" of 2,000 bytes adds 2,000 to VIDEO. A type matching
                            // nothing and not a document keeps its own name.
                            if (mimeOrAppType.contains("IMAGE")) {
                                mimeOrAppType = "IMAGE";
                            } else if (mimeOrAppType.contains("VIDEO")) {
                                mimeOrAppType = "VIDEO";
                            } else if (mimeOrAppType.contains("AUDIO")) {
                                mimeOrAppType = "AUDIO";
                            } else if (mimeOrAppType.contains("APK")) {
                                mimeOrAppType = "APK";
                            } else if (mimeOrAppType.contains("DAT")) {
                                mimeOrAppType = "DAT";
                            } else if (mimeOrAppType.contains("ICON")) {
                                mimeOrAppType = "ICON";
                            } else if (mimeOrAppType.contains("CAL_SETTINGS")) {
                                mimeOrAppType = "CALENDAR";
                            } else if (mimeOrAppType.contains("CONTACT_SETTINGS")) {
                                mimeOrAppType = "CONTACTS";
                            } else if (DBUtils.isDocument(file.getFilePath())) {
                                mimeOrAppType = "DOCUMENTS";
                            }

                            bd.addFile(mimeOrAppType, size);
                            if (!selection.contains(mimeOrAppType)) {
                                LOG.f(TAG, "[getRestoreContentSize] " + mimeOrAppType);
                                selection.add(mimeOrAppType);
                            }

                        }
                    }

                    // Removing and then adding at the same index puts the updated entry back in
                    // its place before the list is stored again.
                    backupdetail.remove(
                            m.getSelectedDeviceIndex(mContext));
                    backupdetail.add(m.getSelectedDeviceIndex(mContext), bd);
                    m.setBackupDetails(backupdetail);

                    Bundle bundle = new Bundle();
                    // Each category appears once in the list, in order of first appearance.
                    bundle.putStringArrayList("RESTORE_SELECTIONS_LIST", selection);
                    BNRManager.getInstance(mContext).sendResponse(102, bundle);

                }

            } else {
                // An empty listing and a failed call both end as response 103.
                BNRManager.getInstance(mContext).sendResponse(103, null);
            }
        } catch (KnoxBNRException e) {
            e.printStackTrace();
            BNRManager.getInstance(mContext).sendResponse(103, null);
        }
    }

}
