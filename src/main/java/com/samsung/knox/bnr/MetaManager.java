/*
 * Holds the backup and restore state for the whole process in one instance that is created on
 * first use. That state covers the data sources with their label resources and package names, the
 * selected device, and the cached device list, which is persisted in shared preferences. It also
 * covers the progress counters with their size units, and flags and collections that other
 * components set and read. The constructor reads the secure folder and sub-user flags before
 * building the source lists, because the split of those lists depends on the secure folder flag.
 * Progress text is built from state set by three methods: setProgressNumberparams reads the unit
 * flag stored by computeMax and the value scaled by setProgressParams.
 */
package com.samsung.knox.bnr;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.samsung.knox.bnr.auth.common.CommonUtil;
import com.samsung.knox.bnr.auth.common.LOG;
import com.samsung.knox.bnr.server.data.BackupDetails;
import com.samsung.knox.bnr.ui.CustomBackupItemPreference;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MetaManager {

    private static final String TAG = "MetaManager";
    /**
     * The single shared instance, created by getInstance. setCurrentProgress and
     * getAppNameOnRestoringProgress read this field rather than this, so they assume the instance
     * came from getInstance.
     */
    private static MetaManager mMetaManager = null;
    private boolean isHideClicked;
    /**
     * The value -1 means no index has been loaded yet, and getSelectedDeviceIndex then falls back
     * to the stored preference.
     */
    private int mSelectedDeviceIndex = -1;
    /**
     * setCurrentProgress treats -1 as a backup and any other value as a restore when it picks
     * which maximum to raise.
     */
    private int mAction = 0;
    private int backupType = 0;
    private Context mContext;
    private long bytesToUpdate = 0;
    /**
     * Static, yet rebuilt by every initValidEntryList call, so a list taken from a getter before a
     * rebuild is no longer the one the getters return afterwards.
     */
    private static List<String> mSourceList;
    private static List<String> mSourceRestoreList;
    private static HashMap<String, Integer> mSourceResIDmap = null;
    private HashMap<String, CustomBackupItemPreference> mSourcePreferenceMap = null;
    private long totalDownalod = 0;
    /**
     * One percent of the value last given to setBufferLimit, truncated to a whole number.
     */
    private long bufferLimit = 0;
    private List<BackupDetails> mBackupDetailsList = null;
    private boolean isChargerConnected = false;
    private boolean operationFail = false;
    private boolean networkFailed = false;
    private boolean autoBackUpState = false;
    private Handler mHandler = null;
    private boolean serviceActive = false;
    /**
     * Static count kept apart from the instance, read and written only through the static
     * accessors.
     */
    private static int lockedNotes = 0;
    private boolean deleteProgress = false;
    private boolean isupdateProgress = false;
    private int errorCode = 0;
    private boolean isAppLayoutRestoreInProgress = false;
    private List<String> restoreSelectionList = null;
    private long maxBackupProgress = 0;
    private long maxRestoreProgress = 0;
    /**
     * Maximum in the scaled unit, printed after the slash by setProgressNumberparams. Callers set
     * it through its setter, and computeMax does not touch it.
     */
    private float maxRelativeBackupProgress = 0;
    private float maxRelativeRestoreProgress = 0;
    /**
     * Unit flag stored by computeMax: 0 selects the kb label, 1 the mb label, and any other value
     * the gb label.
     */
    private int backupDimensionUnit = 0;
    private int restoreDimensionUnit = 0;
    /**
     * Shared by backup and restore. It holds the raw value after setCurrentProgress and the scaled
     * value after setProgressParams, so both reset methods zero it.
     */
    private float currentProgress = 0;

    /**
     * Index-aligned with mResourceList and BNRUtils.PACKAGES: entry i of each array describes the
     * same source. Adding, removing or reordering an entry has to be done in all three at once.
     */
    public static final String[] mAppList = new String[]{"CONTACTS", "CALENDAR", "MEMO",
            "SNOTE", "IMAGE", "VIDEO", "AUDIO", "SAMSUNGNOTE", "DOCUMENTS", "APK",
            "KNOX_SETTINGS"};
    public static final String KNOX_SETTINGS = "KNOX_SETTINGS";
    public static final String SAMSUNG_NOTE = "SAMSUNGNOTE";

    /**
     * Label resource for each source. The SAMSUNGNOTE label is chosen once, when the class loads,
     * from a feature check.
     */
    private static final int[] mResourceList = {R.string.contacts, R.string.calendar,
            R.string.memo, R.string.note, R.string.photos, R.string.videos,
            R.string.audio, BNRUtils.isSecBrandAsGalaxy("CscFeature_Common_ReplaceSecBrandAsGalaxy") ?
            R.string.samsungnote_jpn : R.string.samsungnote, R.string.documents,
            R.string.application_list, R.string.knox_settings};

    private List<String> installableApksList = new ArrayList<String>();
    private HashMap<String, Integer> apksPath = new HashMap<String, Integer>();
    private HashMap<String, String> applicationList = new HashMap<String, String>();
    private HashMap<String, Integer> userZeroPackageList = new HashMap<String, Integer>();

    private HashMap<String, String> apkSourcePath = new HashMap<String, String>();
    private List<String> packagesListForAppDataRestore = new ArrayList<String>();

    private ArrayList<String> failedAppsRestoreList = new ArrayList<String>();
    private boolean isSecureFolder = false;
    private ArrayList<String> selection = null;

    private boolean sameDevice = false;

    private HashMap<String, String> mSourcePackageMap = null;
    private int processApp = -1;
    private boolean isSubUserBackupSupported = false;
    private boolean isAPKSourceSupported = false;
    private boolean toInstallSamsungNotes = false;
    private String currentAppBeingRestored = null;

    /**
     * Keeps the application context, so the long-lived singleton holds no activity. The secure
     * folder flag must be set before initValidEntryList runs, because that method reads it to
     * split the source lists.
     */
    private MetaManager(Context context) {
        mContext = context.getApplicationContext();
        LOG.i(TAG, "KnoxBNRApp : Start MetaManager ");
        setSecureFolder();
        setSubUserBackupSupported();
        initValidEntryList();
    }

    private HashMap<String, String> vCardSet = new HashMap<String, String>();

    public static int getLockedNotes() {
        return lockedNotes;
    }

    public static void setLockNotes(int lockSamsungNotes) {
        lockedNotes = lockSamsungNotes;
    }

    public boolean isAppLayoutRestoreInProgress() {
        return isAppLayoutRestoreInProgress;
    }

    public void setAppLayoutRestoreInProgress(boolean appLayoutRestoreInProgress) {
        isAppLayoutRestoreInProgress = appLayoutRestoreInProgress;
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. The context argument is
     * used only on the first call, and later calls ignore it.
     */
    public static synchronized MetaManager getInstance(Context context) {
        if (mMetaManager == null) {
            mMetaManager = new MetaManager(context);
        }
        return mMetaManager;
    }

    public ArrayList<String> getRestoreSelection() {
        return selection;
    }

    public void setRestoreSelection(ArrayList<String> array) {
        selection = array;
    }

    /**
     * Also zeroes currentProgress, which restore shares, so calling this during a restore clears
     * the restore's current value.
     */
    public void resetBackupFlag() {
        currentProgress = 0;
        maxBackupProgress = 0;
        backupDimensionUnit = 0;
        maxRelativeBackupProgress = 0;
    }

    public void resetRestoreFlag() {
        currentProgress = 0;
        restoreDimensionUnit = 0;
        maxRestoreProgress = 0;
        maxRelativeRestoreProgress = 0;
    }

    public long getMaxBackupProgress() {
        return maxBackupProgress;
    }

    public void setMaxBackupProgress(long progress) {
        maxBackupProgress = progress;
    }

    public long getMaxRestoreProgress() {
        return maxRestoreProgress;
    }

    public void setMaxRestoreProgress(long progress) {
        maxRestoreProgress = progress;
    }

    public float getMaxRelativeBackupProgress() {
        return maxRelativeBackupProgress;
    }

    public void setMaxRelativeBackupProgress(float progress) {
        maxRelativeBackupProgress = progress;
    }

    public float getMaxRelativeRestoreProgress() {
        return maxRelativeRestoreProgress;
    }

    public void setMaxRelativeRestoreProgress(float progress) {
        maxRelativeRestoreProgress = progress;
    }

    public int getBackupSizeFlag() {
        return backupDimensionUnit;
    }

    public void setBackupSizeFlag(int flag) {
        backupDimensionUnit = flag;
    }

    public int getRestoreSizeFlag() {
        return restoreDimensionUnit;
    }

    public void setRestoreSizeFlag(int flag) {
        restoreDimensionUnit = flag;
    }

    public float getCurrentProgress() {
        return currentProgress;
    }

    /**
     * Raises the stored maximum when the new progress exceeds it: the backup maximum when the
     * action is -1, and the restore maximum otherwise. Example: with action -1, a maximum of 100
     * and progress 150.7, the stored maximum becomes 150 after truncation to long, and
     * currentProgress becomes 150.7.
     */
    public void setCurrentProgress(float progress) {
        float max = 0;
        if (mMetaManager.getAction() == -1) {
            max = mMetaManager.getMaxBackupProgress();
        } else {
            max = mMetaManager.getMaxRestoreProgress();
        }
        if (progress > max) {
            if (mMetaManager.getAction() == -1) {
                mMetaManager.setMaxBackupProgress((long) progress);
            } else {
                mMetaManager.setMaxRestoreProgress((long) progress);
            }
        }
        currentProgress = progress;
    }

    public List<String> getSourceList() {
        return mSourceList;
    }

    public List<String> getSourceRestoreList() {
        return mSourceRestoreList;
    }

    public HashMap<String, String> getSourcePackageMap() {
        return mSourcePackageMap;
    }

    /**
     * Unboxes the map value, so a source not listed in mAppList gives null and throws
     * NullPointerException.
     */
    public int getResID(String source) {
        return mSourceResIDmap.get(source);
    }

    public void initValidEntryList() {
        LOG.d(TAG, "initValidEntryList");
        mSourceList = new ArrayList<String>();
        mSourceRestoreList = new ArrayList<String>();
        mSourceResIDmap = new HashMap<String, Integer>();
        mSourcePackageMap = new HashMap<String, String>();
        // Reads BNRUtils.PACKAGES by the same index, so that array must have at least as many
        // entries as mAppList or the loop throws.
        for (int i = 0; i < mAppList.length; i++) {
            mSourceList.add(mAppList[i]);
            mSourceResIDmap.put(mAppList[i], mResourceList[i]);
            mSourcePackageMap.put(mAppList[i], BNRUtils.PACKAGES[i]);
        }

        // Computed before the split below, which needs it together with the secure folder flag.
        isAPKSourceSupported = BNRUtils.isDreamOrAbove();
        LOG.f(TAG, "isDreamDevice" + isAPKSourceSupported + " isSecureFolder :" + isSecureFolder);
        // Restore keeps every source; backup drops either the memo sources or the APK source
        if (isSecureFolder && isAPKSourceSupported || mSourceList == null || mSourceResIDmap == null) {
            mSourceRestoreList.addAll(mSourceList);
            mSourceList.remove("MEMO");
            mSourceList.remove("SNOTE");
        } else {
            mSourceRestoreList.addAll(mSourceList);
            mSourceList.remove("APK");
        }
    }

    /**
     * Returns true only when the package exists and its application is enabled. An unknown package
     * prints the stack trace and yields false.
     */
    public boolean isInstalledApplication(final String packageName) {
        final PackageManager pm = mContext.getPackageManager();
        if (pm != null) {
            try {
                final PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                if (pi != null && pi.applicationInfo.enabled) {
                    return true;
                }
            } catch (final PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public long getByteToUpdate() {
        return bytesToUpdate;
    }

    public void setByteToUpdate(final long value) {
        bytesToUpdate = value;
    }

    public long getTotalDownaloded() {
        return totalDownalod;
    }

    public void setTotalDownaloded(float totalCurrent) {
        // Truncates any fraction, so 1023.9 is stored as 1023.
        totalDownalod = (long) totalCurrent;
    }

    public long getBufferLimit() {
        return bufferLimit;
    }

    /**
     * Example: a value of 250 gives 2, because 2.5 is truncated. clear passes 0, which gives 0.
     */
    public void setBufferLimit(final long value) {
        bufferLimit = (long) (value * 0.01);
        LOG.d(TAG, " setBufferLimit for UI update, bufferLimit : " + bufferLimit + " value : "
                + value
        );
    }

    public void setIsupdateProgress(final boolean value) {
        isupdateProgress = value;
    }

    public boolean isupdateProgress() {
        return isupdateProgress;
    }

    public void setSelectedIndex(final Context context, final int index) {
        mSelectedDeviceIndex = index;
        BNRUtils.saveToPreferences(context, "RESTORE_INDEX", String.valueOf(index));
    }

    /**
     * Lazily restores the index saved by setSelectedIndex. While the field is still -1, whether
     * because nothing is stored or because -1 was saved, each call reads preferences again.
     */
    public int getSelectedDeviceIndex(final Context context) {
        if (mSelectedDeviceIndex == -1) {
            final String str = BNRUtils.getFromSharedPreferences(
                                           context, "RESTORE_INDEX");
            if (str != null) {
                mSelectedDeviceIndex = Integer.parseInt(str);
            }
        }
        return mSelectedDeviceIndex;
    }

    public int getAction() {
        return mAction;
    }

    public void setAction(final int action) {
        mAction = action;
    }

    /**
     * Returns the cached list, or else parses the JSON that setBackupDetails stored under
     * DEVICE_LIST. While the cache stays null, every call parses again. Synchronized with
     * setBackupDetails so a reader never sees the two steps of a write half done.
     */
    public synchronized List<BackupDetails> getBackupDetails() {
        if (mBackupDetailsList != null) {
            return mBackupDetailsList;
        } else {
            final Type type = new TypeToken<List<BackupDetails>>() { }.getType();
            final Gson gson = new Gson();
            mBackupDetailsList = gson.fromJson(BNRUtils.getFromSharedPreferences(
                                   mContext, "DEVICE_LIST"), type);
            return mBackupDetailsList;
        }
    }

    /**
     * Caches the list and writes its JSON form under the same key that getBackupDetails reads, so
     * a fresh instance can rebuild the list from preferences.
     */
    public synchronized void setBackupDetails(final List<BackupDetails> detailslist) {
        mBackupDetailsList  = detailslist;
        final Gson gson     = new Gson();
        final String gsonString = gson.toJson(mBackupDetailsList);
        BNRUtils.saveToPreferences(mContext, "DEVICE_LIST", gsonString);
    }

    public boolean isChargerConnected() {
        return isChargerConnected;
    }

    public void setChargerConnected(final boolean status) {
        isChargerConnected = status;
    }

    public boolean getOperationFailValue() {
        return operationFail;
    }

    public void setOperationFail(final boolean value) {
        operationFail = value;
    }

    public boolean getNetworkFailState() {
        return networkFailed;
    }

    public void setNetworkFailState(boolean value) {
        networkFailed = value;
    }

    public int getErrorStatus() {
        return errorCode;
    }

    public void setErrorStatus(final int value) {
        errorCode = value;
    }

    public boolean getAutoBackupState() {
        return autoBackUpState;
    }

    public void setAutoBackupState(final boolean value) {
        autoBackUpState = value;
    }

    public boolean getHideClicked() {
        return isHideClicked;
    }

    public void setHideClicked(final boolean value) {
        isHideClicked = value;
    }

    public Handler getHandler() {
        return mHandler;
    }

    public void setHandler(final Handler handler) {
        mHandler = handler;
    }

    public boolean getServiceActive() {
        return serviceActive;
    }

    public void setServiceActive(boolean value) {
        serviceActive = value;
    }

    public boolean isDeleteInProgess() {
        return deleteProgress;
    }

    public void setDeleteInProgess(final boolean value) {
        deleteProgress = value;
    }

    /**
     * Resets the state of a single operation. The processed source goes back to -1, the value
     * meaning no source, and the buffer limit becomes 0.
     */
    public void clear() {
        setIsupdateProgress(false);
        setCurrentProgress(0);
        setByteToUpdate(0);
        setBufferLimit(0);
        setDeleteInProgess(false);
        setProcessedSource(-1);
    }

    public List<String> getRestoreSelectionList() {
        return restoreSelectionList;
    }

    /**
     * Stores a copy, so later changes to the caller's list do not reach it. A null argument makes
     * addAll throw NullPointerException.
     */
    public void setRestoreSelectionList(List<String> selection) {
        restoreSelectionList = new ArrayList<String>();
        restoreSelectionList.addAll(selection);
    }

    public HashMap<String, String> getAAPlicationInfo() {
        return applicationList;
    }

    /**
     * Empties the previous map before swapping in the new one, so any caller still holding the old
     * map sees it cleared. The argument must be a HashMap, or the cast throws ClassCastException.
     */
    public void setAAPlicationInfo(final Map<String, String> info) {
        if (applicationList != null) {
            applicationList.clear();
        }
        applicationList = (HashMap<String, String>) info;
    }

    public HashMap<String, String> getApkSourcePath() {
        return apkSourcePath;
    }

    /**
     * Uses the same clear-then-replace pattern as setAAPlicationInfo, with the same HashMap
     * requirement.
     */
    public void setApkSourcePath(final Map<String, String> info) {
        if (apkSourcePath != null) {
            apkSourcePath.clear();
        }
        apkSourcePath = (HashMap<String, String>) info;
    }

    public boolean isSecureFolder(){
        return isSecureFolder;
    }

    /**
     * Public, so calling it again re-reads the flag, but the source lists built in the constructor
     * are not rebuilt unless initValidEntryList runs again.
     */
    public void setSecureFolder(){
        isSecureFolder = CommonUtil.isSecureFolder();
    }

    /**
     * Returns one of two fixed IDs, chosen by the secure folder flag.
     */
    public String getCID() {
        return isSecureFolder() ? "sGanX5w6uw" : "SODXoSK9kF";
    }

    /**
     * Makes the same secure folder choice as getCID, between a second pair of IDs.
     */
    public String getAPPCID() {
        return isSecureFolder() ?
                "ES8ZMw4yQs" : "QDY60wFYYn";
    }

    /**
     * Divides by 1024 at most twice and records how many times in the unit flag, then raises
     * results at or below 1 to 1. Examples: 5,000,000 becomes 4882.8 and then 4.77 with flag 2;
     * 500 stays 500 with flag 0; 0.5 becomes 1 with flag 0. Returns {max, flag} and stores the
     * flag for backup or restore.
     */
    public float[] computeMax(float max, boolean isBackup) {
        int dimensionFlag = 0;
        if (max >= 1024) {
            max = max / 1024;
            dimensionFlag = 1;
            if (max >= 1024) {
                max = max / 1024;
                dimensionFlag = 2;
            }
        }

        if (max <= 1) {
            max = 1;
        }

        if (isBackup) {
            setBackupSizeFlag(dimensionFlag);
        } else {
            setRestoreSizeFlag(dimensionFlag);
        }
        float[] array = {max, dimensionFlag};
        return array;
    }

    /**
     * Scales raw progress by the given unit flag and stores the result in currentProgress.
     * Example: 3,145,728 with dimension 2 gives 3.0, and with dimension 1 gives 3072.0. Any other
     * dimension leaves the value unscaled.
     */
    public float setProgressParams(final float progress, final int dimension) {
        currentProgress = progress;
        if (dimension == 1) {
            currentProgress = progress / 1024;
        } else if (dimension == 2) {
            currentProgress = progress / (1024 * 1024);
        }
        return currentProgress;
    }

    /**
     * Builds the text "current/max" from currentProgress and the relative maximum, both in the
     * unit stored by computeMax. With unit 0 both values are truncated to whole numbers with the
     * kb label. Otherwise both get two decimals in the default locale. Example: unit 1, current
     * 1.5 and max 4.77 give "1.50" + mb + "/4.77" + mb.
     */
    public String setProgressNumberparams(final boolean isBackup) {
        String progressParam = null;
        if (isBackup) {
            if (backupDimensionUnit == 0) {
                progressParam = (int) currentProgress + KnoxBNRApplication.getAppContext().getString(R.string.kb) + "/"
                        + (int) (getMaxRelativeBackupProgress()) + KnoxBNRApplication.getAppContext().getString(R.string.kb);
            } else {
                String unit = null;
                if (backupDimensionUnit == 1) {
                    unit = KnoxBNRApplication.getAppContext().getString(R.string.mb);
                } else {
                    unit = KnoxBNRApplication.getAppContext().getString(R.string.gb);
                }

                progressParam = String.format(Locale.getDefault(), "%.2f", currentProgress)
                        + unit + "/"
                        + String.format(Locale.getDefault(), "%.2f", getMaxRelativeBackupProgress())
                        + unit;
            }
        } else {
            if (restoreDimensionUnit == 0) {
                progressParam = (int) currentProgress + KnoxBNRApplication.getAppContext().getString(R.string.kb) + "/"
                        + (int) (getMaxRelativeRestoreProgress()) + KnoxBNRApplication.getAppContext().getString(R.string.kb);
            } else {
                String unit = null;
                if (restoreDimensionUnit == 1) {
                    unit = KnoxBNRApplication.getAppContext().getString(R.string.mb);
                } else {
                    unit = KnoxBNRApplication.getAppContext().getString(R.string.gb);
                }

                progressParam = String.format(Locale.getDefault(), "%.2f", currentProgress)
                        + unit + "/"
                        + String.format(Locale.getDefault(), "%.2f", getMaxRelativeRestoreProgress())
                        + unit;
            }
        }
        LOG.f(TAG, progressParam);
        return progressParam;
    }

    public List<String> getApkPathList() {
        return installableApksList;
    }

    /**
     * Appends only when the path is absent, so the list keeps insertion order without duplicates.
     */
    public void setApkPathList(final String apkPath) {
        if (!installableApksList.contains(apkPath)) {
            installableApksList.add(apkPath);
        }
    }

    public HashMap<String, Integer> getContainerApkPathList() {
        return apksPath;
    }

    /**
     * Replaces the map reference without clearing the old map, unlike the other map setters.
     */
    public void setContainerApkList(final HashMap<String, Integer> info) {
        apksPath = info;
    }

    public HashMap<String, Integer> getUserZeroPackagesList() {
        return userZeroPackageList;
    }

    /**
     * Clears the old map and then replaces it, as the other map setters do; the argument must be a
     * HashMap.
     */
    public void setUserZeroPackagesList(final Map<String, Integer> info) {
        if (userZeroPackageList != null) {
            userZeroPackageList.clear();
        }
        userZeroPackageList = (HashMap<String, Integer>) info;
    }

    public boolean isSameDeviceSelected() {
        return sameDevice;
    }

    public void setSameDeviceSelected(boolean value) {
        sameDevice = value;
    }

    public List<String> getPackagesListForAppDataRestore() {
        return packagesListForAppDataRestore;
    }

    /**
     * Skips duplicates, so each package name appears once, in the order it was first added.
     */
    public void setPackagesListForAppDataRestore(final String apkPath) {
        if (!packagesListForAppDataRestore.contains(apkPath)) {
            packagesListForAppDataRestore.add(apkPath);
        }

    }

    public String getCurrentRestoringApp() {
        return currentAppBeingRestored;
    }

    public void setCurrentRestoringApp(final String appName) {
        currentAppBeingRestored = appName;
    }

    /**
     * The loop only logs the source name that matches the stored resource ID. The return value is
     * processApp unchanged, or -1 when no source is set.
     */
    public synchronized int getProcessedSource() {
        if (processApp != -1) {
            for (int i = 0; i < mResourceList.length; i++) {
                if (mResourceList[i] == processApp) {
                    LOG.f(TAG, "[processApp ] ?" + mAppList[i]);

                    break;
                }
            }
        } else {
            LOG.f(TAG, "[processApp] ? " + processApp);
        }
        return processApp;
    }

    /**
     * Stores a label resource ID from mResourceList, or -1 for none. The loop only logs the
     * matching source name and does not reject unknown IDs.
     */
    public synchronized void setProcessedSource(final int id) {
        if (id != -1) {
            for (int i = 0; i < mResourceList.length; i++) {
                if (mResourceList[i] == id) {
                    LOG.f(TAG, "[SetProcessApp ] ?" + mAppList[i]);
                    break;
                }
            }
        } else {
            LOG.f(TAG, "[SetProcessApp] ? " + id);
        }
        processApp = id;
    }

    public void setSubUserBackupSupported() {
        isSubUserBackupSupported = BNRUtils.isSubUserBackupSupported();
    }

    public boolean isSubUserBackupSupported() {
        return isSubUserBackupSupported;
    }

    public void settoInstallSamsungNotes(boolean value) {
        toInstallSamsungNotes = value;
    }

    public boolean toInstallSamsungNotes() {
        return toInstallSamsungNotes;
    }

    public ArrayList<String> getFailedAppsRestoreList() {
        return failedAppsRestoreList;
    }

    /**
     * Skips names already recorded, so each failed application is listed once.
     */
    public void setFailedAppsRestoreList(final String appName) {
        if (!failedAppsRestoreList.contains(appName)) {
            failedAppsRestoreList.add(appName);
        }
    }

    public int getBackupType(){
        return backupType;
    }

    public void setBackupType(final int backupType){
        this.backupType = backupType;
    }

    /**
     * Returns the name from setCurrentRestoringApp while the application list source is being
     * processed and a name is set. Otherwise it loads the label of the processed source, which
     * needs a valid resource ID rather than -1.
     */
    public String getAppNameOnRestoringProgress() {
        return (mMetaManager.getProcessedSource() == R.string.application_list
                && mMetaManager.getCurrentRestoringApp() != null)
                ? mMetaManager.getCurrentRestoringApp()
                : mContext.getString(mMetaManager.getProcessedSource());
    }

    public void setSourcePreferenceMap(HashMap<String, CustomBackupItemPreference> value) {
        mSourcePreferenceMap = value;
    }

    public HashMap<String, CustomBackupItemPreference> getSourcePreferenceMap() {
        return mSourcePreferenceMap;
    }

}
