package com.samsung.knox.bnr.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.reflection.AccountManagerReflection;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.reflection.ContentProviderReflection;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.UserHandle;
import android.os.reflection.PersonaPolicyManagerReflection;
import android.os.reflection.UserHandleReflection;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.samsung.android.knox.container.reflection.KnoxConfigurationTypeReflection;
import com.samsung.android.knox.container.reflection.KnoxContainerManagerReflection;
import com.samsung.knox.bnr.KnoxBNRApplication;
import com.samsung.knox.bnr.auth.common.LOG;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Reaches hidden framework members and the vendor's device framework by name. A missing class or
 * member gives the value the callers treat as "not there" instead of an exception, since BNRUtils
 * calls some of these from its static initialiser. Only maybeAddUserId declares exceptions, and
 * only backupAppData and restoreAppData throw, when the framework call itself fails.
 */
public class ReflectionUtil {

    private static final String TAG = ReflectionUtil.class.getSimpleName();

    private static final int USER_OWNER = 0;
    private static final String ACCOUNT_TYPE = "com.osp.app.signin";
    private static final String PERSONA_SERVICE = "persona";

    private static final String SYSTEM_PROPERTIES = "android.os.SystemProperties";
    private static final String SEM_CSC_FEATURE = "com.samsung.android.feature.SemCscFeature";
    private static final String CSC_FEATURE = "com.sec.android.app.CscFeature";
    private static final String SEM_FLOATING_FEATURE = "com.samsung.android.feature.SemFloatingFeature";
    private static final String FLOATING_FEATURE = "com.samsung.android.feature.FloatingFeature";
    private static final String SEM_PERSONA_MANAGER = "com.samsung.android.knox.SemPersonaManager";
    private static final String PERSONA_MANAGER = "android.os.PersonaManager";

    // Vendor members of BackupManager that write and read the app data of packages as a stream.
    private static final String BACKUP_APP_DATA = "semBackupAppData";
    private static final Class<?>[] BACKUP_APP_DATA_TYPES = {ParcelFileDescriptor.class, String[].class, String.class, int.class};
    private static final String RESTORE_APP_DATA = "semRestoreAppData";
    private static final Class<?>[] RESTORE_APP_DATA_TYPES = {ParcelFileDescriptor.class, String.class};

    private static final Class<?>[] NO_TYPES = {};

    public static int getMyUserId() {
        try {
            return UserHandleReflection.myUserId();
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOG.e(TAG, "getMyUserId", e);
            return USER_OWNER;
        }
    }

    public static UserHandle getMyUserHandle() {
        return Process.myUserHandle();
    }

    public static Uri maybeAddUserId(Uri uri, int userId) throws ClassNotFoundException, NoSuchMethodException,
            IllegalAccessException, InvocationTargetException {
        return ContentProviderReflection.maybeAddUserId(uri, userId);
    }

    /**
     * "" when the property is unset or cannot be read.
     */
    public static String getSystemProperty(String key) {
        String value = (String) invoke(SYSTEM_PROPERTIES, null, "get", new Class<?>[]{String.class}, key);
        return value == null ? "" : value;
    }

    /**
     * The owner's account of the account app, or null when there is none.
     */
    public static Account getAccountTypeAsUser() {
        try {
            Account[] accounts = AccountManagerReflection.getAccountsByTypeAsUser(
                    AccountManager.get(KnoxBNRApplication.getAppContext()), ACCOUNT_TYPE, UserHandle.of(USER_OWNER));
            return (accounts != null && accounts.length > 0) ? accounts[0] : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOG.e(TAG, "getAccountTypeAsUser", e);
            return null;
        }
    }

    /**
     * The container type of this user ("secure-folder" for a Secure Folder). "" when the
     * framework has no persona service, so the device ID can still be made.
     */
    public static String getCurrentContainerTypeForN(Context context) {
        return getContainerType(context, SEM_PERSONA_MANAGER);
    }

    public static String getCurrentContainerTypeForM(Context context) {
        return getContainerType(context, PERSONA_MANAGER);
    }

    private static String getContainerType(Context context, String personaClass) {
        String type = (String) invoke(personaClass, context.getSystemService(PERSONA_SERVICE), "getPersonaType",
                new Class<?>[]{int.class}, getMyUserId());
        return type == null ? "" : type;
    }

    /**
     * The name of this container's configuration type, or null when there is none.
     */
    public static String getMyKnoxNameForAndroidN() {
        try {
            return KnoxConfigurationTypeReflection.getName(
                    KnoxContainerManagerReflection.getConfigurationType(getMyUserId()));
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOG.e(TAG, "getMyKnoxName", e);
            return null;
        }
    }

    public static String getMyKnoxNameForAndroidM() {
        return getMyKnoxNameForAndroidN();
    }

    /**
     * Knox 1 containers have no configuration type, so they get null.
     */
    public static String getMyKnoxNameForAndroidL(boolean isKnox1) {
        return isKnox1 ? null : getMyKnoxNameForAndroidN();
    }

    /**
     * methodName is the framework's "is policy data enabled" member; the limit is reached when it
     * says false.
     */
    public static boolean isReachToDataLimit(Context context, String methodName) {
        return isTelephonyFlagOff(context, methodName);
    }

    /**
     * methodName is the framework's "data service state" member; anything but in service is no
     * signal.
     */
    public static boolean isNoSignal(Context context, String methodName) {
        Integer state = (Integer) invoke(TelephonyManager.class.getName(), context.getSystemService(Context.TELEPHONY_SERVICE),
                methodName, NO_TYPES);
        return state != null && state != ServiceState.STATE_IN_SERVICE;
    }

    public static boolean isSEMMobileDataOff(Context context) {
        return isTelephonyFlagOff(context, "semIsDataEnabled");
    }

    public static boolean isMobileDataOff(Context context) {
        return isTelephonyFlagOff(context, "isDataEnabled");
    }

    // True only when the member exists and answers false.
    private static boolean isTelephonyFlagOff(Context context, String methodName) {
        Boolean enabled = (Boolean) invoke(TelephonyManager.class.getName(), context.getSystemService(Context.TELEPHONY_SERVICE),
                methodName, NO_TYPES);
        return enabled != null && !enabled;
    }

    public static boolean getSemCscFeatureForBrandType(String feature) {
        return Boolean.TRUE.equals(invokeOnInstance(SEM_CSC_FEATURE, "getBoolean", new Class<?>[]{String.class}, feature));
    }

    public static boolean getCscFeatureForBrandType(String feature) {
        return Boolean.TRUE.equals(invokeOnInstance(CSC_FEATURE, "getBoolean", new Class<?>[]{String.class}, feature));
    }

    public static String getSemCscFeature(String feature) {
        String value = (String) invokeOnInstance(SEM_CSC_FEATURE, "getString", new Class<?>[]{String.class}, feature);
        return value == null ? "" : value;
    }

    public static String getCscFeature(String feature) {
        String value = (String) invokeOnInstance(CSC_FEATURE, "getString", new Class<?>[]{String.class}, feature);
        return value == null ? "" : value;
    }

    public static String getSemFloatingFeature(String feature, String defaultValue) {
        String value = (String) invokeOnInstance(SEM_FLOATING_FEATURE, "getString",
                new Class<?>[]{String.class, String.class}, feature, defaultValue);
        return value == null ? defaultValue : value;
    }

    public static String getFloatingFeature(String feature, String defaultValue) {
        String value = (String) invokeOnInstance(FLOATING_FEATURE, "getString",
                new Class<?>[]{String.class, String.class}, feature, defaultValue);
        return value == null ? defaultValue : value;
    }

    /**
     * Container app data can be backed up when the framework has the app data backup member.
     */
    public static boolean isBackupSupported(Context context) {
        try {
            BackupManager.class.getMethod(BACKUP_APP_DATA, BACKUP_APP_DATA_TYPES);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * The packages installed for the owner, with their application info.
     */
    public static List<PackageInfo> getAllApksFromDevice(Context context) {
        return context.getPackageManager().getInstalledPackages(0);
    }

    /**
     * With meta-data; null when the package is not installed for that user.
     */
    public static ApplicationInfo getApplicationInfoAsUser(String packageName, int userId) {
        PackageManager pm = KnoxBNRApplication.getAppContext().getPackageManager();
        return (ApplicationInfo) invoke(PackageManager.class.getName(), pm, "getApplicationInfoAsUser",
                new Class<?>[]{String.class, int.class, int.class}, packageName, PackageManager.GET_META_DATA, userId);
    }

    /**
     * Writes the app data of the packages to fd. Does nothing without the framework member; a
     * failing call throws IllegalStateException.
     */
    public static void backupAppData(Context context, ParcelFileDescriptor fd, String[] packages, String password,
            int flags) {
        callBackupManager(context, BACKUP_APP_DATA, BACKUP_APP_DATA_TYPES, fd, packages, password, flags);
    }

    public static void restoreAppData(Context context, ParcelFileDescriptor fd, String password) {
        callBackupManager(context, RESTORE_APP_DATA, RESTORE_APP_DATA_TYPES, fd, password);
    }

    private static void callBackupManager(Context context, String methodName, Class<?>[] types, Object... args) {
        Method method;
        try {
            method = BackupManager.class.getMethod(methodName, types);
        } catch (NoSuchMethodException e) {
            LOG.f(TAG, "No " + methodName + " on this framework");
            return;
        }
        try {
            method.invoke(new BackupManager(context), args);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException(methodName + " failed", e);
        }
    }

    /**
     * Never null: empty when there is no policy.
     */
    public static List<String> getDisallowedPackagesByPolicy() {
        return getSecureFolderPolicy("DisallowPackage");
    }

    public static List<String> getAllowedPackagesByPolicy() {
        return getSecureFolderPolicy("AllowPackage");
    }

    private static List<String> getSecureFolderPolicy(String key) {
        List<String> packages = null;
        try {
            packages = PersonaPolicyManagerReflection.getSecureFolderPolicy(
                    KnoxBNRApplication.getAppContext().getSystemService(PERSONA_SERVICE), key, getMyUserId());
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOG.d(TAG, "No " + key + " policy: " + e);
        }
        return packages == null ? new ArrayList<String>() : packages;
    }

    /**
     * Packages an MDM keeps for itself; null when there are none.
     */
    public static String[] getmdmPackages() {
        return (String[]) invoke(SEM_PERSONA_MANAGER, KnoxBNRApplication.getAppContext().getSystemService(PERSONA_SERVICE),
                "getMdmPackages", new Class<?>[]{int.class}, getMyUserId());
    }

    /**
     * Packages approved for this container; null when there are none.
     */
    public static String[] getContainerApprovedPackagesList() {
        return (String[]) invoke(SEM_PERSONA_MANAGER, KnoxBNRApplication.getAppContext().getSystemService(PERSONA_SERVICE),
                "getContainerApprovedPackagesList", new Class<?>[]{int.class}, getMyUserId());
    }

    /**
     * Calls a public method of className on receiver (null for a static one). Null when the class,
     * member or receiver is missing or the call throws.
     */
    private static Object invoke(String className, Object receiver, String methodName, Class<?>[] types,
            Object... args) {
        try {
            return Class.forName(className).getMethod(methodName, types).invoke(receiver, args);
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOG.d(TAG, "Cannot call " + className + "." + methodName + ": " + e);
            return null;
        }
    }

    // For the feature classes, whose values sit on the object their static getInstance() returns.
    private static Object invokeOnInstance(String className, String methodName, Class<?>[] types, Object... args) {
        Object instance = invoke(className, null, "getInstance", NO_TYPES);
        return instance == null ? null : invoke(className, instance, methodName, types, args);
    }
}
