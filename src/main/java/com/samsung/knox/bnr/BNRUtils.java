/*
 * Static helpers for the backup and restore flow: they build a per-device directory id, pick the
 * container package and metadata key, check connectivity, free storage and installed packages, and
 * read or write flags in the private "Settings" preferences file. Several constants are computed
 * once when the class loads, including cache paths built from the application context and package
 * names read through ReflectionUtil, so KnoxBNRApplication.getAppContext() must already return a
 * context before any member is touched. isSemDevice() is checked again on each call to choose
 * which reflective ReflectionUtil variant runs. Getters and setters meet only through the shared
 * preference keys, and each getter's default decides what an unset flag means.
 */
package com.samsung.knox.bnr;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.reflection.IPackageManagerReflection;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.UserManager;
import android.os.reflection.ServiceManagerReflection;
import android.provider.BaseColumns;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.samsung.knox.bnr.auth.common.CommonUtil;
import com.samsung.knox.bnr.auth.common.LOG;
import com.samsung.knox.bnr.backup.BackupAndRestoreConstant;
import com.samsung.knox.bnr.util.ReflectionUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class BNRUtils {

    /**
     * Returns true when Build.VERSION declares a public field named SEM_INT; only the field's
     * presence is tested, never its value, and a missing field makes getField return null.
     */
    public static final boolean isSemDevice() {
        return getField(Build.VERSION.class, "SEM_INT") != null;
    }

    /**
     * Looks up a public field, inherited ones included, by name through reflection; returns null
     * when baseClass is null or the field is missing or blocked, logging only in the last two
     * cases.
     */
    public static Field getField(Class<?> baseClass, String fieldName) {
        Field field = null;
        try {
            if (baseClass != null) {
                field = baseClass.getField(fieldName);
            }
        } catch (NoSuchFieldException | SecurityException e) {
            LOG.d(TAG, "Cannot load field: " + e.getMessage());
        }

        return field;
    }

    /**
     * The Unicode bidi controls LRE and PDF bracket text so that it stays left-to-right inside a
     * right-to-left layout; unicodeWrap is where they are applied.
     */
    private static final char LRE = '\u202A'; // Left-To-Right Embedding
    private static final char PDF = '\u202C'; // Pop Directional Formatting

    /**
     * Every preference file in this class is opened with this private mode, so only this app's
     * user id can read it.
     */
    private static final int MODE = Context.MODE_PRIVATE;
    public static final String TAG = "KnoxBNR";
    public static final String PERSONA_KNOXII = "KNOX II";
    public static final String PERSONA_KNOX = "KNOX";
    public static final String PERSONA_SECURE = "secure-folder";
    public static final String SECURE_FOLDER_PACKAGE_NAME = "com.samsung.knox.securefolder";
    public static final String KNOX_PACKAGE_NAME = "com.sec.knox.containeragent2";
    public static final String APPS_LAYOUT_FILE = "securefolderapps.az";
    public static final String KNOX_SETTINGS_FILE = "knoxsettings.az";
    public static final String SECURE_FOLDER_FILE = "securefoldersettings.az";
    public static final String CONTACTS_SETTINGS_FILE = "meta_data.txt";
    public static final String CALENDAR_SETTINGS_FILE = "CalendarPreferences.json";
    /**
     * External storage paths are resolved once at class load, so a later change of the storage
     * root is not picked up until the process restarts.
     */
    public static final String CLOUD_CACHE_PATH = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/KnoxRestore/";
    public static final String CLOUD_CACHE_PATH_NOTE = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/SamsungNotes/SamsungNote/";
    public static final String CLOUD_CACHE_PATH_SNOTE_DREAM = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/SamsungNotes/SNote3/";
    public static final String CLOUD_CACHE_PATH_MEMO_DREAM = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/SamsungNotes/NMemo/";
    /**
     * These internal paths call getAppContext() during static initialisation; a null context at
     * that moment would make the class fail to load.
     */
    public static final String CLOUD_CACHE_PATH_INTERNAL = KnoxBNRApplication.getAppContext().getFilesDir() + "/KnoxRestore/";
    public static final String BACKUP_CACHE_PATH_INTERNAL = KnoxBNRApplication.getAppContext().getFilesDir() + "/KnoxBackup/";
    public static final String CONTAINER_NAME = "secure";
    public static final String USER_SECURE = "Secure";
    public static final String TAG_CSCFEATURE_CONTACT_REPLACEPACKAGEAS = "CscFeature_Contact_ReplacePackageAs";
    public static final String PACKAGE_MEMO = "com.samsung.android.app.memo";
    public static final String PACKAGE_SNOTE = "com.samsung.android.snote";
    public static final String PACKAGE_SAMSUNGNOTE = "com.samsung.android.app.notes";
    public static final String PACKAGE_KNOX_BNR = "com.samsung.knox.bnr";
    /**
     * Static fields and blocks run in source order, so this runs before the metadata block below
     * and before PACKAGE_CALENDAR and PACKAGE_CONTACTS, which PACKAGES further down also relies
     * on.
     */
    public static final String PACKAGE_CONTAINER_AGENT = getContainerPackageName();
    /**
     * Filled once by the static block below and left false when the settings package or its
     * meta-data flag is missing; it is not final, so other code may overwrite it.
     */
    public static boolean KNOX_SETTINGS_KIES_INTERFACE_METADATA;

    static {
        // Reads the boolean meta-data flag of the settings package named in
        // BackupAndRestoreConstant once at class load; a missing package is logged and handled as
        // "flag absent".
        Bundle appBundle = null;
        PackageManager packageManager = KnoxBNRApplication.getAppContext().getPackageManager();
        ApplicationInfo info = null;
        if (packageManager != null) {
            try {
                info = packageManager.getApplicationInfo(BackupAndRestoreConstant.KNOX_SETTINGS_PACKAGE_NAME, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                LOG.f(TAG, "[Catch]Knox Settings package is not found");
            }
        }

        // Either the PackageManager was null or the lookup threw, so no ApplicationInfo exists to
        // read from.
        if (info == null) {
            KNOX_SETTINGS_KIES_INTERFACE_METADATA = false;
            LOG.f(TAG, "[if]Knox Settings Metadata: " + KNOX_SETTINGS_KIES_INTERFACE_METADATA);
        } else {
            appBundle = info.metaData;
            // metaData is null when the manifest declares no meta-data, so the key lookup is
            // skipped and the default false is kept.
            if (appBundle == null) {
                KNOX_SETTINGS_KIES_INTERFACE_METADATA = false;
            } else {
                KNOX_SETTINGS_KIES_INTERFACE_METADATA = appBundle.getBoolean(BackupAndRestoreConstant.KNOX_SETTINGS_IMPLEMENT_KIES_INTERFACE, false);
            }
            LOG.f(TAG, "[else]Knox Settings Metadata: " + KNOX_SETTINGS_KIES_INTERFACE_METADATA);
        }
    }

    /**
     * Both names come from ReflectionUtil feature lookups, evaluated once here after the static
     * block and before PACKAGES uses them.
     */
    public static final String PACKAGE_CALENDAR = getCalendarPackageName();
    public static final String PACKAGE_CONTACTS = getContactsPackageName();
    public static final String KNOX_METADATA = "knoxsettings_implement_kies_interface";
    public static final String SECURE_FOLDER_METADATA = "secure_folder_settings_implement_kies_interface";
    /**
     * Eleven entries with PACKAGE_KNOX_BNR appearing five times; any caller that reads by index
     * depends on this exact order, not just on which packages are listed.
     */
    protected static final String[] PACKAGES = {
            PACKAGE_CONTACTS,
            PACKAGE_CALENDAR,
            PACKAGE_MEMO,
            PACKAGE_SNOTE,
            PACKAGE_KNOX_BNR,
            PACKAGE_KNOX_BNR,
            PACKAGE_KNOX_BNR,
            PACKAGE_SAMSUNGNOTE,
            PACKAGE_KNOX_BNR,
            PACKAGE_KNOX_BNR,
            PACKAGE_CONTAINER_AGENT
    };

    public static final String KNOXAPPDATA = "KnoxAppData";
    public static final String RESTORE_DEVICE_DIR = "restoredevicedirectory";
    public static final String BACKUP_TIME = "BACKUP_TIME";
    public static final String CURRENT_STATE = "CURRENT_STATE";
    public static final String RESTORE_DEVICE_INDEX = "RESTORE_INDEX";
    public static final String RESTORE_DEVICE_LIST = "DEVICE_LIST";
    public static final String AUTO_BACKUP_PREF_NAME = "AutoBackupSettings";
    public static final String PREF_NAME = "Settings";
    private static final String LOCKED_NOTE = "isLock";
    /**
     * Both note queries below run against this content URI, the authority with the path "sdoc"
     * appended.
     */
    public static final Uri SNOTE_AUTHORITY_URI = Uri
            .parse("content://com.samsung.android.app.notes.count");
    public static final Uri SNOTE_CONTENT_URI = Uri.withAppendedPath(
            SNOTE_AUTHORITY_URI, "sdoc");

    public static final String BEGIN = "BEGIN";
    public static final String END = "END";
    /**
     * CRLF line ending, used between the BEGIN and END markers in dummyContent.
     */
    public static final String ENDING = "\r\n";
    public static final String BRAND_TYPE = "CscFeature_Common_ReplaceSecBrandAsGalaxy";

    /**
     * Values match what NetworkInfo.getTypeName() returns for Wi-Fi and mobile; getNetworkTypeName
     * compares against WIFI with contains.
     */
    public interface NETWORK_TYPE_NAME {
        public static final String UNKNOWN = "UNKNOWN";
        public static final String WIFI = "WIFI";
        public static final String MOBILE = "MOBILE";
    }

    public interface TRIGGER_TYPE_NAME {
        public static final String USER = "user";
        public static final String SYSTEM = "system";
    }

    /**
     * String tags naming backup item types; FILEBNR_SUPPORTED_MIMETYPE at the end of the class
     * collects a subset of them.
     */
    public final static class AppAndMediaType {

        public static final String APP_ICON = "ICON";
        public static final String APP_APK = "APK";
        public static final String APP_DATA = "DAT";
        public static final String APP_LAYOUT_FILE = "APK_LAYOUT";

        public static final String MEDIA_IMAGE = "IMAGE";
        public static final String MEDIA_VIDEO = "VIDEO";
        public static final String MEDIA_AUDIO = "AUDIO";
        public static final String MEDIA_SNOTE = "SNOTE";
        public static final String MEDIA_DOCS = "DOCUMENTS";
        public final static String APP_CONTACT = "CONTACTS";
        public final static String APP_CALENDAR = "CALENDAR";
        public final static String APP_SETTINGS = "KNOX_SETTINGS";
        public final static String CONTACT_SETTINGS_FILE = "CONTACT_SETTINGS";
        public final static String CALENDAR_SETTINGS_FILE = "CAL_SETTINGS";
        public static final String APP_MEDIA_NOTE = "SAMSUNGNOTE";
        public static final String APP_MEMO = "MEMO";
    }

    /**
     * Example: "12/01 10:30" becomes LRE + "12/01 10:30" + PDF, so the digits and separators keep
     * their order in an RTL locale.
     */
    public static String unicodeWrap(String input) {
        return LRE + input + PDF;
    }

    /**
     * Formats with the user's system date and time patterns, joined by a space and then
     * direction-wrapped; time is epoch milliseconds.
     */
    public static String getDate(long time) {
        DateFormat dateFormat = android.text.format.DateFormat
                .getDateFormat(KnoxBNRApplication.getAppContext());
        DateFormat timeFormat = android.text.format.DateFormat
                .getTimeFormat(KnoxBNRApplication.getAppContext());
        String timeString = dateFormat.format(new Date(time)) + " "
                + timeFormat.format(new Date(time));
        return unicodeWrap(timeString);
    }

    /**
     * Fixed 24-hour pattern in the default time zone and locale, for example 0 in a UTC zone gives
     * "1970-01-01 00:00:00"; a new formatter is built on each call, so no formatter instance is
     * shared between threads.
     */
    public static String getDateFormat(long time) {
        Date date = new Date(time);
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String finalDateFormat = formatter.format(date);
        return finalDateFormat;
    }

    /**
     * Builds a stable per-device, per-user name: the first non-empty source among the telephony
     * device id, the ril.serialnumber property and the Wi-Fi MAC, followed by the user name,
     * hashed into a name-based UUID in upper case; returns null when every source is empty or no
     * user name exists.
     */
    public static String getUUIDForDirectory(Context ctx) {
        String uuidName = null;
        TelephonyManager teleMgtr = (TelephonyManager) ctx
                .getSystemService(Context.TELEPHONY_SERVICE);
        String uuidString = teleMgtr.getDeviceId();
        // Each fallback runs only when the previous source is null or empty; if all three are
        // empty the method returns null before the user name is read.
        if ((uuidString == null) || (uuidString.isEmpty())) {
            uuidString = ReflectionUtil
                    .getSystemProperty("ril.serialnumber");
            if ((uuidString == null) || (uuidString.isEmpty())) {
                uuidString = getMAC();
                if ((uuidString == null) || (uuidString.isEmpty())) {
                    return uuidName;
                }
            }
        }
        // Appending the user name gives each user on the same device a different UUID for the same
        // hardware id.
        String userName = getUserName();
        if (userName != null) {
            StringBuilder secureTag = new StringBuilder();
            secureTag.append(uuidString).append(userName);
            uuidString = secureTag.toString();
        } else {
            return uuidName;
        }

        byte[] nameArray = null;
        try {
            nameArray = uuidString.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // UUID.nameUUIDFromBytes makes a type 3 UUID from an MD5 hash, so equal input bytes always
        // produce the same id; the English locale keeps the upper-casing independent of the device
        // language.
        UUID uniqueName = UUID.nameUUIDFromBytes(nameArray);
        uuidName = uniqueName.toString().toUpperCase(Locale.ENGLISH);
        return uuidName;
    }

    /**
     * Secure Folder on API 23 or lower uses KNOX_PACKAGE_NAME, on anything newer
     * SECURE_FOLDER_PACKAGE_NAME; every non-Secure-Folder container uses KNOX_PACKAGE_NAME.
     * getMetaData mirrors this choice for the meta-data key.
     */
    public static String getContainerPackageName() {
        String storePackageName;
        if (CommonUtil.isSecureFolder()) {
            // Security folder
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                storePackageName = KNOX_PACKAGE_NAME;
            } else {
                storePackageName = SECURE_FOLDER_PACKAGE_NAME;
            }
        } else {
            LOG.f(TAG, "It is knox container");
            storePackageName = KNOX_PACKAGE_NAME;
        }
        return storePackageName;
    }

    /**
     * Same branch structure as getContainerPackageName, so the key chosen here always belongs to
     * the package chosen there on the same device.
     */
    public static String getMetaData() {
        String metaData;
        if (CommonUtil.isSecureFolder()) {
            // Security folder
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                metaData = KNOX_METADATA;
            } else {
                metaData = SECURE_FOLDER_METADATA;
            }
        } else {
            LOG.f(TAG, "It is knox data");
            metaData = KNOX_METADATA;
        }
        return metaData;
    }

    /**
     * Reads the MAC from the current Wi-Fi connection info; returns null only when no connection
     * info is available.
     */
    private static String getMAC() {
        WifiManager wifiMan = (WifiManager) KnoxBNRApplication.getAppContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        if (wifiInf != null) {
            return wifiInf.getMacAddress();
        }
        return null;
    }

    /**
     * Removes the backup "other" directory and the three cache directories together with their
     * contents; missing ones are just logged.
     */
    public static void deleteDefaultFolders() {
        clearDirectory(BackupAndRestoreConstant.BackupOtherDir);
        clearDirectory(BNRUtils.CLOUD_CACHE_PATH);
        clearDirectory(BNRUtils.CLOUD_CACHE_PATH_INTERNAL);
        clearDirectory(BNRUtils.BACKUP_CACHE_PATH_INTERNAL);
    }

    /**
     * Depth-first delete: each subdirectory is emptied through recursion before its own delete,
     * because File.delete fails on a non-empty directory; the root path itself is removed last.
     */
    public static void clearDirectory(String path) {
        File temp = new File(path);
        if (temp.exists()) {
            LOG.d(TAG, "Temp exisits");
            File[] files = temp.listFiles();
            if (files != null) {
                if (files.length > 0) {
                    for (File file : files) {
                        // The recursive call also deletes the subdirectory at its end, so the
                        // file.delete() that follows returns false for it and nothing is logged.
                        if (file.isDirectory()) {
                            clearDirectory(file.getAbsolutePath());
                        }
                        boolean delete = file.delete();
                        if (delete) {
                            LOG.d(TAG, "File Deleted- " + file.getName());
                        }
                    }
                }
            }
            // Runs even when listFiles returned null or an empty array, so an empty directory or a
            // plain file at this path is still removed.
            boolean result = temp.delete();
            LOG.d(TAG, "Temp exisits::Delete:" + result);
        } else {
            LOG.d(TAG, "No Temp exisits");
        }
    }

    /**
     * True only when the active network is Wi-Fi or mobile and that type reports connected or
     * connecting; Ethernet, VPN or other active types return false.
     */
    public static boolean isConnected(Context context) {
        boolean value = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo info;
            try {
                info = connectivityManager.getActiveNetworkInfo();
            } catch (Exception e) {
                return value;
            }
            if (info == null) {
                return value;
            }
            // The per-type NetworkInfo is fetched again rather than using info, so both the active
            // network and its type-level state must agree before true is returned.
            int networkType = info.getType();
            if (networkType == ConnectivityManager.TYPE_WIFI) {
                NetworkInfo wifi = connectivityManager
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wifi != null && wifi.isConnectedOrConnecting()) {
                    value = true;
                }
            } else if (networkType == ConnectivityManager.TYPE_MOBILE) {
                NetworkInfo mobile = connectivityManager
                        .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (mobile != null && mobile.isConnectedOrConnecting()) {
                    value = true;
                }
            }
        }
        return value;
    }

    /**
     * Same checks as isConnected, limited to the mobile case: true only when the active network is
     * mobile and connected or connecting.
     */
    public static boolean isConnectedMobile(Context context) {
        boolean value = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo info;
            try {
                info = connectivityManager.getActiveNetworkInfo();
            } catch (Exception e) {
                return value;
            }
            if (info == null) {
                return value;
            }
            int networkType = info.getType();
            if (networkType == ConnectivityManager.TYPE_MOBILE) {
                NetworkInfo mobile = connectivityManager
                        .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (mobile != null && mobile.isConnectedOrConnecting()) {
                    value = true;
                }
            }
        }
        return value;
    }

    /**
     * Walks every network and returns the type name of the last connected one, except that a Wi-Fi
     * match stops the loop; UNKNOWN when nothing is connected or no ConnectivityManager exists.
     */
    public static String getNetworkTypeName(Context context) {
        String result = NETWORK_TYPE_NAME.UNKNOWN;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = null;
        if (cm != null) {
            networks = cm.getAllNetworks();
        }
        if (cm != null && networks != null) {
            for (Network nw : networks) {
                NetworkInfo info = cm.getNetworkInfo(nw);
                if (info != null && info.isConnected()) {
                    result = info.getTypeName();
                    // Example: networks [MOBILE connected, WIFI connected] give "WIFI"; [WIFI
                    // connected, MOBILE connected] stop at the first and also give "WIFI"; [MOBILE
                    // connected] alone gives "MOBILE".
                    if (result.contains(NETWORK_TYPE_NAME.WIFI)) {
                        // Return as soon as we get wifi connection.
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Free bytes on external storage as available blocks times block size, for example 1000 blocks
     * of 4096 bytes gives 4096000; -1 means the StatFs query failed.
     */
    public static long getAvailableStorage() {
        long available = -1L;
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
                    .getPath());
            available = stat.getAvailableBlocksLong()
                    * stat.getBlockSizeLong();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return available;
    }

    /**
     * Rewrites the user-id part of an absolute path to the calling user's id; the path must begin
     * with "/" and have at least three segments after it, so that index 3 of the split exists.
     */
    public static String getUserLocalPath(String localPath) {
        StringBuffer userPath = new StringBuffer();
        LOG.d(TAG, "backup server path:" + localPath);
        // Example: "/data/user/0/pkg/files/a".split("/") gives ["", "data", "user", "0", "pkg",
        // "files", "a"]; index 3 becomes the current id, for example 10, and the result is
        // "/data/user/10/pkg/files/a".
        String[] pathParts = localPath.split("/");
        // Replace the user id segment of the path with the current user's id
        pathParts[3] = "" + ReflectionUtil.getMyUserId();
        // Starts at 1 to skip the empty first element produced by the leading "/"; each remaining
        // part is rejoined with a single "/".
        for (int i = 1; i < pathParts.length; i++) {
            userPath.append("/").append(pathParts[i]);
        }
        LOG.d(TAG, "Final user local path:" + userPath.toString());
        return userPath.toString();
    }

    /**
     * Returns only the entries equal to one of the five media tags, keeping input order and
     * duplicates; for example ["CONTACTS", "IMAGE", "AUDIO"] gives ["IMAGE", "AUDIO"].
     */
    public static ArrayList<String> isMediaSelectedForBackup(ArrayList<String> selection) {
        ArrayList<String> mediaList = new ArrayList<String>();
        for (String option : selection) {
            if (option.equals(AppAndMediaType.MEDIA_IMAGE)) {
                mediaList.add(AppAndMediaType.MEDIA_IMAGE);
            } else if (option.equals(AppAndMediaType.MEDIA_VIDEO)) {
                mediaList.add(AppAndMediaType.MEDIA_VIDEO);
            } else if (option.equals(AppAndMediaType.MEDIA_AUDIO)) {
                mediaList.add(AppAndMediaType.MEDIA_AUDIO);
            } else if (option.equals(AppAndMediaType.MEDIA_DOCS)) {
                mediaList.add(AppAndMediaType.MEDIA_DOCS);
            } else if (option.equals(AppAndMediaType.MEDIA_SNOTE)) {
                mediaList.add(AppAndMediaType.MEDIA_SNOTE);
            }
        }
        return mediaList;
    }

    /**
     * Returns the text after the last "/"; with no "/", lastIndexOf gives -1 and start 0, so the
     * whole string comes back. Example: "/a/b.txt" gives "b.txt", and "/a/" gives an empty string.
     */
    public static String getFileNameFromPath(String localPath) {
        int start = localPath.lastIndexOf("/") + 1;
        String fileName = null;
        if (start >= 0 && start <= localPath.length()) {
            fileName = localPath.substring(start);
        }
        return fileName;
    }

    /**
     * An unset key counts as allowed, so mobile data may be used until the user turns it off
     * through saveMobileDataPreference.
     */
    public static boolean getMobileDataPreference(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE);
        return prefs.getBoolean("mobile_data_usage", true);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * read right after this sees the new value.
     */
    public static void saveMobileDataPreference(Context context, boolean val) {
        SharedPreferences mpref = context.getSharedPreferences(PREF_NAME, MODE);
        SharedPreferences.Editor editor = mpref.edit();
        editor.putBoolean("mobile_data_usage", val);
        editor.apply();
    }

    /**
     * Stores a string in the shared "Settings" file; getFromSharedPreferences reads the same key
     * back and returns null when it was never saved.
     */
    public static void saveToPreferences(Context context, String key,
                                         String value) {
        SharedPreferences mpref = context.getSharedPreferences(PREF_NAME, MODE);
        SharedPreferences.Editor editor = mpref.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Keys are stored as "SELECTED_" + key, for example "SELECTED_CONTACTS", so they cannot
     * collide with the other flags in the same file.
     */
    public static void saveSelectionBackup(Context context, String key, boolean val) {
        SharedPreferences mpref = context.getSharedPreferences(PREF_NAME, MODE);
        SharedPreferences.Editor editor = mpref.edit();
        String KEY = "SELECTED_" + key;
        editor.putBoolean(KEY, val);
        editor.apply();

    }

    /**
     * Default true: an item that was never toggled counts as selected for backup.
     */
    public static boolean getSelectionBackup(Context context, String key) {
        SharedPreferences mpref = context.getSharedPreferences(PREF_NAME, MODE);
        String KEY = "SELECTED_" + key;
        boolean ret = mpref.getBoolean(KEY, true);
        return ret;
    }

    public static String getFromSharedPreferences(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE);
        return prefs.getString(key, null);
    }

    /**
     * The first_* flags all default to true, so a fresh install reports "first" until the matching
     * setter stores false.
     */
    public static boolean isFirstBackup(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, MODE);
        return prefs.getBoolean("first_backup", true);
    }

    public static boolean isFirstBackupAttempt(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, MODE);
        return prefs.getBoolean("first_backup_attempt", true);
    }

    /**
     * Defaults to false, unlike the first_* flags: the fetch counts as done only after
     * setFetchingLastBackupDate(true).
     */
    public static boolean isFetchingLastBackupDateCompleted(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, MODE);
        return prefs.getBoolean("fetch_last_backup_date_completed", false);
    }

    public static boolean isFirstRestoreAttempt(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, MODE);
        return prefs.getBoolean("first_restore_attempt", true);
    }

    public static void setFirstBackup(Context context, boolean val) {
        SharedPreferences mpref = context.getSharedPreferences(PREF_NAME, MODE);
        SharedPreferences.Editor editor = mpref.edit();
        editor.putBoolean("first_backup", val);
        editor.apply();
    }

    public static void setFirstBackupAttempt(Context context, boolean val) {
        SharedPreferences mpref = context.getSharedPreferences(PREF_NAME, MODE);
        SharedPreferences.Editor editor = mpref.edit();
        editor.putBoolean("first_backup_attempt", val);
        editor.apply();
    }

    public static void setFetchingLastBackupDate(Context context, boolean val) {
        SharedPreferences mpref = context.getSharedPreferences(PREF_NAME, MODE);
        SharedPreferences.Editor editor = mpref.edit();
        editor.putBoolean("fetch_last_backup_date_completed", val);
        editor.apply();
    }

    public static void setFirstLoginAttempt(Context context, boolean val) {
        SharedPreferences mpref = context.getSharedPreferences(PREF_NAME, MODE);
        SharedPreferences.Editor editor = mpref.edit();
        editor.putBoolean("first_login_attempt", val);
        editor.apply();
    }

    public static boolean isFirstLoginAttempt(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, MODE);
        return prefs.getBoolean("first_login_attempt", true);
    }

    public static void setFirstRestoreAttempt(Context context, boolean val) {
        SharedPreferences mpref = context.getSharedPreferences(PREF_NAME, MODE);
        SharedPreferences.Editor editor = mpref.edit();
        editor.putBoolean("first_restore_attempt", val);
        editor.apply();
    }

    /**
     * Stored as an int under CURRENT_STATE; getCurrentState returns 0 when nothing was saved, so 0
     * also stands for "no state recorded".
     */
    public static void setCurrentState(Context context, int val) {
        SharedPreferences mpref = context.getSharedPreferences(PREF_NAME, MODE);
        SharedPreferences.Editor editor = mpref.edit();
        editor.putInt(CURRENT_STATE, val);
        editor.apply();
    }

    public static int getCurrentState(Context context) {
        SharedPreferences mpref = context.getSharedPreferences(PREF_NAME, MODE);
        int value = mpref.getInt(CURRENT_STATE, 0);
        return value;
    }

    /**
     * The key is BACKUP_TIME + "_" + key, for example "BACKUP_TIME_CALENDAR";
     * getBackupCompletionTime builds the same key and returns 0 when it is absent.
     */
    public static void setBackupCompletionTime(Context context, String key,
                                               long val) {
        SharedPreferences mpref = context.getSharedPreferences(PREF_NAME, MODE);
        SharedPreferences.Editor editor = mpref.edit();
        String KEY = BACKUP_TIME + "_" + key;
        editor.putLong(KEY, val);
        editor.apply();
    }

    public static long getBackupCompletionTime(Context context, String key) {
        SharedPreferences mpref = context.getSharedPreferences(PREF_NAME, MODE);
        long value = 0;
        String KEY = BACKUP_TIME + "_" + key;
        value = mpref.getLong(KEY, 0);
        return value;
    }

    /**
     * Kept in the separate "AutoBackupSettings" file, so clearPreference(PREF_NAME, ...) leaves it
     * alone; getAutoBackupStatus defaults to false.
     */
    public static void setAutoBackupStatus(Context context, boolean val) {
        SharedPreferences mpref = context.getSharedPreferences(AUTO_BACKUP_PREF_NAME, MODE);
        SharedPreferences.Editor editor = mpref.edit();
        editor.putBoolean("auto_backup", val);
        editor.apply();
    }

    public static boolean getAutoBackupStatus(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(AUTO_BACKUP_PREF_NAME, MODE);
        return prefs.getBoolean("auto_backup", false);
    }

    /**
     * Reads the same "backup_time" key that setLastBackupTime writes; 0 means no backup time was
     * ever saved.
     */
    public static long getLastBackupTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE);
        return prefs.getLong("backup_time", 0);
    }

    public static void setLastBackupTime(Context context, long backupTime) {
        SharedPreferences mpref = context.getSharedPreferences(PREF_NAME, MODE);
        SharedPreferences.Editor editor = mpref.edit();
        editor.putLong("backup_time", backupTime);
        editor.apply();
    }

    /**
     * Reads a long from "Settings" with default 0; as with any SharedPreferences getter, a key
     * stored with another type makes getLong throw ClassCastException.
     */
    public static long loadPreference(String key, Context context) {
        return getSharedPreferences(PREF_NAME, MODE, context).getLong(key, 0);
    }

    public static SharedPreferences getSharedPreferences(String name, int mode, Context context) {
        return context.getSharedPreferences(name, mode);
    }

    /**
     * Removes every key in the named file with one asynchronous apply; the mode is always this
     * class's private MODE.
     */
    public static void clearPreference(String name, Context context) {
        SharedPreferences prefs = getSharedPreferences(name, MODE, context);
        prefs.edit().clear().apply();
    }

    /**
     * True when at least one broadcast receiver is registered for the calendar backup action;
     * sPlannerOLDReceiverExists runs the same check for an older action string.
     */
    public static boolean sPlannerReceiverExists(Context context) {

        boolean value = false;
        Intent intent = new Intent();
        String ACTION = "com.samsung.android.calendar.ACTION_BACKUP_CALENDAR_DATA";
        intent.setAction(ACTION);
        List<ResolveInfo> resolveInfoList = null;
        PackageManager packageManage = context.getPackageManager();
        if (packageManage != null) {
            resolveInfoList = packageManage
                    .queryBroadcastReceivers(intent, 0);
        }
        if (resolveInfoList != null && resolveInfoList.size() > 0) {
            value = true;
        }
        return value;
    }

    /**
     * Identical to sPlannerReceiverExists except for the action it queries, which lets a caller
     * tell the two calendar receiver kinds apart.
     */
    public static boolean sPlannerOLDReceiverExists(Context context) {
        boolean value = false;
        Intent intent = new Intent();
        String ACTION = "com.sec.android.calendar.ACTION_VCAL";
        intent.setAction(ACTION);
        List<ResolveInfo> resolveInfoList = null;
        PackageManager packageManage = context.getPackageManager();
        if (packageManage != null) {
            resolveInfoList = packageManage
                    .queryBroadcastReceivers(intent, 0);
        }
        if (resolveInfoList != null && resolveInfoList.size() > 0) {
            value = true;
        }
        return value;
    }

    /**
     * Name of the user this process runs as, from UserManager; null when the service is
     * unavailable.
     */
    public static String getUserName() {
        String value = null;
        UserManager mgtr = (UserManager) KnoxBNRApplication
                .getAppContext().getSystemService(Context.USER_SERVICE);
        if (mgtr != null) {
            value = mgtr.getUserName();
        }
        return value;
    }

    /**
     * Creates an empty ".nomedia" file in CLOUD_CACHE_PATH so the media scanner skips that
     * directory; returns true when it already exists, and false when creation fails, for example
     * when the directory itself is missing and createNewFile throws.
     */
    public static boolean createNoMediaFile() {
        boolean value = true;
        try {
            String noMediaPath = BNRUtils.CLOUD_CACHE_PATH + ".nomedia";
            File localFile = new File(noMediaPath);
            if (!localFile.exists()) {
                value = localFile.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
            value = false;
        }
        return value;
    }

    /**
     * Starts from the user name and, on API 23 and above, asks ReflectionUtil for a replacement
     * name; on older releases it asks only when the user name is exactly "KNOX" or "KNOX II". Any
     * null replacement falls back to the user name.
     */
    public static String getKnoxName() {
        String knoxName = BNRUtils.getUserName();
        LOG.d(TAG, "Knox Name - " + knoxName);
        String original;
        // Above API 23 and at exactly 23 the lookups differ only in the ReflectionUtil call used;
        // below 23 the boolean argument tells the L lookup which of the two persona names matched.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            // Check Secure Folder existence for andriod N
            original = ReflectionUtil.getMyKnoxNameForAndroidN();
            LOG.d(TAG, "Androi N - is MyKnox?" + original);
            original = (original == null ? knoxName : original);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            // Check Secure Folder existence for andriod M
            original = ReflectionUtil.getMyKnoxNameForAndroidM();
            LOG.d(TAG, "Androi M - is MyKnox?" + original);
            original = (original == null ? knoxName : original);
        } else {
            // Check Secure Folder existence for andriod L
            if (BNRUtils.PERSONA_KNOX.equals(knoxName)) {
                LOG.d(TAG, "Knox1 enabled");
                original = ReflectionUtil.getMyKnoxNameForAndroidL(true);
                LOG.d(TAG, "Knox1 is MyKnox?" + original);
                original = (original == null ? knoxName : original);
            } else if (BNRUtils.PERSONA_KNOXII.equals(knoxName)) {
                LOG.d(TAG, "Knox2 enabled");
                original = ReflectionUtil.getMyKnoxNameForAndroidL(false);
                LOG.d(TAG, "Knox2 is MyKnox?" + original);
                original = (original == null ? knoxName : original);
            } else {
                original = knoxName;
            }
        }
        // Only the first "KNOX" is changed. Example: "My KNOX" gives strIndex 3, substring(4, 7)
        // "NOX" lowercases to "nox", and the result is "My K" + "nox" = "My Knox".
        String resultText = original;
        // Turn "KNOX" into "Knox" by lowercasing the letters after the first one.
        if (resultText != null && resultText.contains("KNOX")) {
            int strIndex = resultText.indexOf("KNOX");
            String modifiedString = resultText.substring(strIndex + 1, strIndex + 4).toLowerCase(Locale
                    .getDefault()) + resultText.substring(strIndex + 4);
            resultText = resultText.substring(0, strIndex + 1) + modifiedString;
        }
        return resultText;
    }

    /**
     * Returns the localised container_name string when the name, lowercased, contains "secure";
     * otherwise returns the getKnoxName result unchanged.
     */
    public static String getTranslatedContainerName() {
        String userName = getKnoxName();
        LOG.f(TAG, "Container Name " + userName);
        if (userName.toLowerCase(Locale.getDefault()).contains(CONTAINER_NAME)) {
            return KnoxBNRApplication
                    .getAppContext().getString(R.string.container_name);
        }
        return userName;
    }

    /**
     * From API 24 the configuration holds a LocaleList and its first entry is the primary locale;
     * older releases expose the single locale field.
     */
    public static Locale getCurrentLocale() {
        Locale mLocale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mLocale = KnoxBNRApplication.getAppContext().getResources().getConfiguration().getLocales().get(0);
        } else {
            mLocale = KnoxBNRApplication.getAppContext().getResources().getConfiguration().locale;
        }
        return mLocale;
    }

    /**
     * On API 24 and above the mode flag is required; FROM_HTML_MODE_LEGACY matches the behaviour
     * of the one-argument call used on older releases.
     */
    public static Spanned fromHtml(String source) {
        final Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(source);
        }
        return result;
    }

    /**
     * Only the reflected method name differs between the two device kinds; if the class or method
     * is missing at runtime the error is logged and false is returned.
     */
    public static boolean isReachToDataLimit(Context aContext) {
        boolean isMobilePolicyDataEnabled = false;
        try {
            String mbDataEnabledString = "isMobilePolicyDataEnable";
            if (BNRUtils.isSemDevice()) {
                mbDataEnabledString = "semIsMobilePolicyDataEnabled";
            }

            isMobilePolicyDataEnabled = ReflectionUtil.isReachToDataLimit(aContext, mbDataEnabledString);
        } catch (NoClassDefFoundError | NoSuchMethodError e) {
            LOG.e(TAG, "getStringCscFeature : " + Log.getStackTraceString(e));
        }
        return isMobilePolicyDataEnabled;
    }

    /**
     * Same pattern as isReachToDataLimit: chooses the data service state method name by device
     * kind and answers false when linking fails.
     */
    public static boolean isNoSignal(Context aContext) {
        boolean isNoSignal = false;
        try {

            String dataServiceStateString = "getDataServiceState";
            if (BNRUtils.isSemDevice()) {
                dataServiceStateString = "semGetDataServiceState";
            }

            isNoSignal = ReflectionUtil.isNoSignal(aContext, dataServiceStateString);
        } catch (NoClassDefFoundError | NoSuchMethodError e) {
            LOG.e(TAG, "getStringCscFeature : " + Log.getStackTraceString(e));
        }
        return isNoSignal;
    }

    /**
     * Calls the variant that matches the device kind; a missing class or method leaves the result
     * false, meaning "data not off".
     */
    public static boolean isMobileDataOff(Context aContext) {
        boolean isMobileDataOff = false;
        try {
            if (BNRUtils.isSemDevice()) {
                isMobileDataOff = ReflectionUtil.isSEMMobileDataOff(aContext);
            } else {
                isMobileDataOff = ReflectionUtil.isMobileDataOff(aContext);
            }
        } catch (NoClassDefFoundError | NoSuchMethodError e) {
            LOG.e(TAG, "getStringCscFeature : " + Log.getStackTraceString(e));
        }
        return isMobileDataOff;
    }

    /**
     * Maps a generic string id to a variant for the device: the China checks come first, then
     * either the isGalaxyBrand or the VZW table, then the tablet table; an id no table matches is
     * returned unchanged.
     */
    public static int getStringId(int requestedStringId) {
        String modelNumber = android.os.Build.MODEL;
        String BrandTypeData = BRAND_TYPE;
        boolean isGalaxyBrand = isSecBrandAsGalaxy(BrandTypeData);
        LOG.f(TAG, "isGalaxyBrand : " + " " + isGalaxyBrand + " " + "modelNumber: " + modelNumber);

        // Because this block returns first, a China tablet gets auto_backup_dialog_message_chn_tab
        // for auto_backup_dialog_message and never reaches the generic tablet variant.
        if (BNRUtils.isChinaModel()) {
            // chinaModel Specific Handling
            switch (requestedStringId) {
                case R.string.connection_via_mobile_dialog_body:
                    if (isTabletModel()) {
                        return R.string.connection_via_mobile_dialog_body_china_tablet;
                    }
                    return R.string.connection_via_mobile_dialog_body_china;
                case R.string.auto_backup_dialog_message:
                    if (isTabletModel()) {
                        return R.string.auto_backup_dialog_message_chn_tab;
                    }
                    return R.string.auto_backup_dialog_message_chn;
                default:
                    break;
            }
        }

        // The two tables exclude each other: the VZW table is consulted only when the brand
        // feature is false. Example: samsung_cloud on a VZW phone maps to
        // pref_samsung_account_storage.
        if (isGalaxyBrand) {
            //Galaxy EUR and JPN Brand Specific Handling
            switch (requestedStringId) {
                case R.string.samsung_cloud:
                    return R.string.samsung_cloud_brandname_jpn;
                case R.string.samsung_account:
                    return R.string.samsung_account_jpn;
                case R.string.samsungnote:
                    return R.string.samsungnote_jpn;
                case R.string.add_account_details:
                    return R.string.add_account_details_jpn;
                default:
                    break;
            }
        } else {
            //VZW String Handling
            if (BNRUtils.isVZWPhone()) {
                switch (requestedStringId) {
                    case R.string.cloud_usage:
                        return R.string.cloud_usage_vzw;
                    case R.string.calculating_cloudusage:
                        return R.string.calculating_cloudusage_vzw;
                    case R.string.samsung_cloud:
                        return R.string.pref_samsung_account_storage;
                    default:
                        break;
                }
            }
        }

        // Reached only when no earlier table returned. Example: on a tablet that is neither a
        // China model nor brand-matched, restore_desc becomes restore_desc_tablet.
        if (isTabletModel()) {
            //Tablet String handling
            switch (requestedStringId) {
                case R.string.auto_backup_dialog_message:
                    return R.string.auto_backup_dialog_message_tablet;
                case R.string.connection_via_mobile_dialog_body:
                    return R.string.connection_via_mobile_dialog_body_tablet;
                case R.string.network_not_available:
                    return R.string.network_not_available_tablet;
                case R.string.restore_desc:
                    return R.string.restore_desc_tablet;
                case R.string.not_enough_space_msg:
                    return R.string.not_enough_space_msg_tablet;
                case R.string.knoxsettings_desc:
                    return R.string.knoxsettings_desc_tablet;
                case R.string.device_and_os_difference_description_phone:
                    return R.string.device_and_os_difference_description_tablet;
                default:
                    break;
            }
        }

        return requestedStringId;
    }

    /**
     * Reads the brand feature flag through whichever ReflectionUtil variant fits the device;
     * linkage errors are logged and give false.
     */
    public static boolean isSecBrandAsGalaxy(String aFeature) {
        boolean isGalaxyFeature = false;
        try {
            if (BNRUtils.isSemDevice()) {
                isGalaxyFeature = ReflectionUtil.getSemCscFeatureForBrandType(aFeature);
            } else {
                isGalaxyFeature = ReflectionUtil.getCscFeatureForBrandType(aFeature);
            }
        } catch (NoClassDefFoundError | NoSuchMethodError e) {
            LOG.e(TAG, "getStringCscFeature : " + Log.getStackTraceString(e));
        }
        return isGalaxyFeature;
    }

    /**
     * Tries three system properties in order and moves on whenever a value is null or empty; any
     * exception is swallowed and a null result becomes "", so callers never receive null.
     */
    public static String readOMCSalesCode() {
        String sales_code = "";
        try {
            sales_code = ReflectionUtil.getSystemProperty("persist.omc.sales_code");
            // The condition is true for null or for an empty string; only a non-empty value stops
            // the fallback.
            if (sales_code != null && sales_code.isEmpty() || sales_code == null)
                sales_code = ReflectionUtil.getSystemProperty("ro.csc.sales_code");
            if (sales_code != null && sales_code.isEmpty() || sales_code == null)
                sales_code = ReflectionUtil.getSystemProperty("ril.sales_code");
        } catch (Exception e) {
        }
        if (sales_code == null)
            sales_code = "";
        return sales_code;
    }

    /**
     * True only when the sales code is exactly "VZW" and the default locale string is exactly
     * "en_US"; any other language on such a device gives false.
     */
    public static boolean isVZWPhone() {
        boolean useVZWLanguage = false;
        String salesCode = readOMCSalesCode();
        if (salesCode != null && "VZW".equals(salesCode)) {
            useVZWLanguage = Locale.getDefault().toString().equals("en_US");
        }
        return useVZWLanguage;
    }

    /**
     * True when ro.build.characteristics contains "tablet" anywhere in its value; a missing
     * property gives false.
     */
    public static boolean isTabletModel() {
        boolean ret = false;
        String deviceType = ReflectionUtil.getSystemProperty("ro.build.characteristics");
        if (deviceType != null && deviceType.contains("tablet")) {
            ret = true;
        }
        return ret;
    }

    /**
     * Splits with delimitter as a regular expression, as String.split does, and keeps two leading
     * characters of each part longer than two, one character of a part of exactly two, and drops
     * parts of one character or fewer. Example with "\\.": "com.example.app.x" gives ".co.ex.ap".
     */
    public static String getPackageAbbrevation(String packageName, String delimitter) {
        if (packageName != null && !packageName.isEmpty()) {
            StringBuffer shortPkgName = new StringBuffer();
            String[] dataName = packageName.split(delimitter);
            for (int i = 0; i < dataName.length; i++) {
                if (dataName[i].length() > 2)
                    shortPkgName.append(".").append(dataName[i].substring(0, 2));
                else if (dataName[i].length() > 1)
                    shortPkgName.append(".").append(dataName[i].substring(0, 1));
            }
            packageName = shortPkgName.toString();
        }
        return packageName;
    }

    /**
     * Keeps only the first char, for example "Contacts" gives "C"; null or empty input is returned
     * as it is.
     */
    public static String getAPPNameAbbrevation(String appName) {
        if (appName != null && !appName.isEmpty())
            appName = appName.subSequence(0, 1).toString();
        return appName;
    }

    private static final String SEM_PLATFORM_INT = "SEM_PLATFORM_INT";
    private static final String DREAM_VERSION_CODE = "80100";

    /**
     * True when Build.VERSION has a SEM_PLATFORM_INT field whose value is at least 80100; a
     * missing field or a failed read gives false.
     */
    public static boolean isDreamOrAbove() {
        boolean ret = false;
        Field semPlatformInt = getField(Build.VERSION.class, SEM_PLATFORM_INT);
        if (semPlatformInt != null) {
            try {
                LOG.f(TAG, " " + SEM_PLATFORM_INT + " Version : " + semPlatformInt.getInt(null));

                // The field is static, so getInt takes null as its instance argument.
                if (semPlatformInt.getInt(null) >= Integer.parseInt(DREAM_VERSION_CODE)) {
                    ret = true;
                }
            } catch (IllegalAccessException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Check if current device supports sub-user backup - Container Backup
     *
     * @return true if sub-user backup is supported
     */
    public static boolean isSubUserBackupSupported() {
        boolean supported = ReflectionUtil.isBackupSupported(KnoxBNRApplication.getAppContext());
        LOG.f(TAG, "[isSubUserBackupSupported ] ? " + supported);
        return supported;
    }

    /**
     * Reads the integer meta-data "BackupRestoreSupport" of the calendar package; 2 or more means
     * settings can be backed up. A missing key gives -1 and false, and absent meta-data throws a
     * NullPointerException that is caught, also giving false.
     */
    public static boolean isCalendarSettingsSupported() {
        boolean calendarSettingsSupported = false;
        Bundle appBundle = null;
        PackageManager packageManager = KnoxBNRApplication.getAppContext().getPackageManager();
        ApplicationInfo info = null;
        if (packageManager != null) {
            try {
                info = packageManager.getApplicationInfo(getCalendarPackageName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        if (info != null) {
            try {
                appBundle = info.metaData;
                int calAppVersion = appBundle.getInt("BackupRestoreSupport", -1);
                LOG.f(TAG, "calendar app version: " + calAppVersion);
                if (calAppVersion >= 2) {
                    calendarSettingsSupported = true;
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return calendarSettingsSupported;
    }

    /**
     * Compares the installed package's versionCode against 310707013; a package that is not
     * installed is logged and gives false.
     */
    public static boolean isContactSettingsSupported() {
        boolean contactsettingssupported = false;
        try {
            PackageManager pm = KnoxBNRApplication.getAppContext().getPackageManager();
            PackageInfo pi = pm.getPackageInfo("com.samsung.android.contacts", 0);
            int version = pi.versionCode;
            LOG.f(TAG, "Contacts app version: " + version);
            if (version >= 310707013) {
                contactsettingssupported = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return contactsettingssupported;
    }

    /**
     * Checks ro.csc.countryiso_code for "CN" first and, only if that fails, ro.csc.country_code
     * for "china", both case-insensitively.
     */
    private static boolean isChinaModel() {
        boolean isChinaModel = false;
        String countryCode = ReflectionUtil.getSystemProperty("ro.csc.countryiso_code");
        if (((countryCode != null) && (countryCode.equalsIgnoreCase("CN")))) {
            isChinaModel = true;
            LOG.f(TAG, "ChinaModel(CN) - " + isChinaModel);
        } else {
            countryCode = ReflectionUtil.getSystemProperty("ro.csc.country_code");
            if ((countryCode != null) && (countryCode.equalsIgnoreCase("china"))) {
                isChinaModel = true;
                LOG.f(TAG, "ChinaModel(china) - " + isChinaModel);
            }
        }
        return isChinaModel;
    }

    /**
     * Queries the package service for another user through reflection; GET_UNINSTALLED_PACKAGES
     * makes it return info even when the package is not installed for that user, and any exception
     * yields null.
     */
    public static PackageInfo getPackagesInfoAsUser(String packageName, int userId) {
        PackageInfo pi = null;
        try {
            pi = IPackageManagerReflection.getPackageInfo(ServiceManagerReflection.getService("package"),
                    packageName, PackageManager.GET_UNINSTALLED_PACKAGES, userId);
        } catch (Exception e) {
        }
        return pi;
    }

    /**
     * Info can exist for a package that is not installed for this user (see
     * getPackagesInfoAsUser), so FLAG_INSTALLED decides; a null result means false.
     */
    public static boolean isAppAvailableInUser(String pkgName, int userId) {
        PackageInfo packageInfo = null;
        boolean appInstalled = false;
        packageInfo = getPackagesInfoAsUser(pkgName, userId);
        if (packageInfo == null) {
            LOG.f(TAG, "app installed " + appInstalled);
            return appInstalled;
        } else {
            ApplicationInfo aInfo = packageInfo.applicationInfo;
            if ((aInfo.flags & ApplicationInfo.FLAG_INSTALLED) != 0) {
                appInstalled = true;
            }
            LOG.f(TAG, "app installed " + appInstalled);
            return appInstalled;
        }
    }

    /**
     * Creates the parent directories if needed, then writes dummyContent to the file only when the
     * file does not exist yet; an existing file is left untouched.
     */
    public static void writeToFile(final String filePath) {
        final File dummyFile = new File(filePath);
        final String text = dummyContent();
        String dir = filePath.trim();
        // Example: "/sdcard/x/a.vcf" gives the directory "/sdcard/x"; a bare name with no
        // separator gets a null directory and no mkdirs call.
        if (dir.contains(File.separator)) {
            dir = dir.substring(0, dir.lastIndexOf(File.separator));
        } else {
            dir = null;
        }

        if (dir != null) {
            final File fileDir = new File(dir);
            if (!fileDir.exists()) {
                // create the directory
                fileDir.mkdirs();
                LOG.d(TAG, "Directory created");
            }
        }

        // Save text on dummy file
        FileWriter writer = null;
        BufferedWriter bw = null;

        // createNewFile returns false when another process creates the file first, which is logged
        // instead of writing.
        if (!dummyFile.exists()) {
            try {
                if (dummyFile.createNewFile()) {
                    writer = new FileWriter(dummyFile);
                    bw = new BufferedWriter(writer);
                    writer.write(text);
                    bw.flush();
                } else {
                    LOG.f(TAG, "Dummy file is not get created");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Both the buffered writer and the underlying FileWriter are closed here on every
                // path, whether writing succeeded or threw.
                try {
                    if (bw != null) {
                        bw.close();
                    }
                    if (writer != null) {
                        writer.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            LOG.f(TAG, filePath + " already exist");
        }
    }

    /**
     * Produces "BEGIN:" + CRLF + "END:" with no trailing line ending.
     */
    private static String dummyContent() {
        // Feed vCard text
        StringBuilder vCardBuilder = new StringBuilder();

        // Starting
        vCardBuilder.append(BNRUtils.BEGIN).append(":").append(BNRUtils.ENDING);
        // Ending
        vCardBuilder.append(BNRUtils.END).append(":");

        return vCardBuilder.toString();
    }

    /**
     * Keeps the configured contacts package unless it is the stock "com.android.contacts"; in that
     * case the CSC replace-package feature takes over, and an empty feature value brings back the
     * stock name.
     */
    private static String getContactsPackageName() {
        String contactsPackageName = getContactPackage();
        if ("com.android.contacts".equals(contactsPackageName)) {
            String contactCscfeature = getContactCscFeature(TAG_CSCFEATURE_CONTACT_REPLACEPACKAGEAS);
            if ("".equals(contactCscfeature)) {
                contactCscfeature = "com.android.contacts";
            }
            contactsPackageName = contactCscfeature;
        }
        return contactsPackageName;
    }

    /**
     * Reads the contacts package floating feature through the variant for this device kind, with
     * "com.android.contacts" as the fallback value.
     */
    public static String getContactPackage() {
        String packageName;
        if (BNRUtils.isSemDevice()) {
            packageName = ReflectionUtil.getSemFloatingFeature("SEC_FLOATING_FEATURE_CONTACTS_CONFIG_PACKAGE_NAME",
                    "com.android.contacts");
        } else {
            packageName = ReflectionUtil.getFloatingFeature("SEC_FLOATING_FEATURE_CONTACTS_CONFIG_PACKAGE_NAME",
                    "com.android.contacts");
        }
        return packageName;
    }

    /**
     * Returns whatever the chosen ReflectionUtil variant gives; getContactsPackageName treats an
     * empty string as "no override".
     */
    public static String getContactCscFeature(String aFeature) {
        String contatCscFeatureValue = "";
        if (BNRUtils.isSemDevice()) {
            contatCscFeatureValue = ReflectionUtil.getSemCscFeature(aFeature);
        } else {
            contatCscFeatureValue = ReflectionUtil.getCscFeature(aFeature);
        }
        return contatCscFeatureValue;

    }

    /**
     * Same lookup as getContactPackage but for the calendar package, with "com.android.calendar"
     * as the fallback value.
     */
    public static String getCalendarPackageName() {
        String packageName;
        if (BNRUtils.isSemDevice()) {
            packageName = ReflectionUtil.getSemFloatingFeature("SEC_FLOATING_FEATURE_CALENDAR_CONFIG_PACKAGE_NAME",
                    "com.android.calendar");
        } else {
            packageName = ReflectionUtil.getFloatingFeature("SEC_FLOATING_FEATURE_CALENDAR_CONFIG_PACKAGE_NAME",
                    "com.android.calendar");
        }
        return packageName;
    }

    /**
     * Counts rows flagged as locked at SNOTE_CONTENT_URI and passes the count to
     * MetaManager.setLockNotes; a failed or null query records 0.
     */
    public static void checkforLockedSamsungNotes(Context mContext) {
        LOG.f(TAG, "[checkforLockedSamsungNotes count]");
        int count = 0;
        Cursor cursor = null;
        try {
            // Produces the selection isLock='1', matching rows whose lock column equals 1.
            String selection = LOCKED_NOTE + "='" + 1 + "'";

            try {
                cursor = mContext.getContentResolver().query(SNOTE_CONTENT_URI,
                        new String[]{BaseColumns._ID}, selection, null, null);
                if (cursor != null) {
                    LOG.d(TAG, "cursor not null");
                    count = cursor.getCount();
                }
                LOG.f(TAG, "[Locked notes count] ? " + count);
            } catch (Exception ex) {
                LOG.f(TAG, "[Locked notes] ? " + ex.getMessage());
            }
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
        }
        // Runs after the cursor is closed and even when the query threw, so MetaManager always
        // receives a count.
        MetaManager.setLockNotes(count);
    }

    /**
     * True when the notes provider returns at least one row; a null cursor or any query exception
     * gives false.
     */
    public static boolean isExistSamsungNote(Context mContext) {
        Cursor cursor = null;
        boolean snoteStatus = false;
        try {
            try {
                cursor = mContext.getContentResolver().query(SNOTE_CONTENT_URI,
                        new String[]{BaseColumns._ID}, null, null, null);
                int count = 0;
                if (cursor == null) {
                    // The finally block below still runs on this early return, so a cursor is
                    // never left open on any exit.
                    return false;
                }
                count = cursor.getCount();
                if (count > 0) {
                    snoteStatus = true;
                }
            } catch (Exception ex) {
                LOG.f(TAG, "[isExistSNote] ? " + ex.getMessage());
            }
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
        }
        return snoteStatus;
    }

    /**
     * Eight type tags from AppAndMediaType, added once in the static block that follows; the list
     * is a public mutable ArrayList.
     */
    public static final ArrayList<String> FILEBNR_SUPPORTED_MIMETYPE = new ArrayList<String>();

    static {
        FILEBNR_SUPPORTED_MIMETYPE.addAll(Arrays.asList(AppAndMediaType.APP_CALENDAR,
                AppAndMediaType.APP_CONTACT, AppAndMediaType.CALENDAR_SETTINGS_FILE, AppAndMediaType.CONTACT_SETTINGS_FILE, AppAndMediaType.APP_SETTINGS, AppAndMediaType.APP_LAYOUT_FILE, AppAndMediaType.APP_MEMO, AppAndMediaType.APP_MEDIA_NOTE));

    }

    /**
     * Two public mutable package lists, both filled once in the static block below; the second
     * holds partial names, several ending in a dot.
     */
    public static final ArrayList<String> BNR_BLACKLIST_APPS = new ArrayList<String>();
    public static final ArrayList<String> BNR_BLACKLIST_APPS_OTHERCOMPANYS = new ArrayList<String>();

    static {
        BNR_BLACKLIST_APPS.addAll(Arrays.asList(PACKAGE_KNOX_BNR, "com.sec.enterprise.knox.cloudmdm.smdms.agent.global.myknox",
                "com.sec.knox", "com.sec.enterprise.knox.express", "com.samsung.knox.myknoxfeedback"));
        BNR_BLACKLIST_APPS_OTHERCOMPANYS.addAll(Arrays.asList("com.lge." , "com.lg." , "com.lgu.","com.lguplus.", "lgt.call", "com.uplus" , "com.mnet.app" ,
                "com.htc." , "com.sony." , "com.sonyericsson." , "com.vivo."));
    }

}
