/*
 * Holds the constants shared by the remote backup feature. These are an allowlist of FMM package
 * names that is filled once when the class initialises, intent action strings, request action
 * keys, numeric error codes, quota result keys, a permission name and a notification id. The
 * nested interfaces only group these constants, and none of them declares a method.
 */
package com.samsung.knox.bnr.remotebackup.util;

import java.util.ArrayList;
import java.util.Arrays;

public class SFRemoteBackupConstant {
    /**
     * The list is public and mutable, so any caller can add or remove entries. The static block
     * below fills it during class initialisation, which runs on the first access to this field.
     */
    public static final ArrayList<String> FMM_PACKAGE = new ArrayList<String>();
    static {
        FMM_PACKAGE.addAll(Arrays.asList(new String[]{"com.sfbnr.fmmsimulationapp", "com.samsung.android.fmm"}));
    }

    public interface RemoteBackupIntent {
        public static final String SIGN_IN_COMPLETED = "com.samsung.knox.bnr.SAMSUNGACCOUNT_SIGNIN_COMPLETED";
        public static final String SIGN_OUT_COMPLETE = "com.samsung.knox.bnr.SAMSUNGACCOUNT_SIGNOUT_COMPLETED";
    }

    public interface RemoteBackupConstant {
        /**
         * REMOTE_BACKUP_ACTION is a full dotted action name, while the FMM_ keys and
         * REMOTE_CANCEL_ACTION_FROM_BNR below are short lowercase tokens.
         */
        public static final String REMOTE_BACKUP_ACTION = "com.samsung.knox.bnr.remote_backup_request";
        public static final String FMM_START_BACKUP_ACTION = "fmm_start_backup";
        public static final String FMM_CANCEL_BACKUP_ACTION = "fmm_cancel_backup";
        public static final String FMM_URGENT_REQUEST = "fmm_urgent_request";
        public static final String FMM_GET_QUOTA_USAGE = "fmm_get_quota_usage";
        public static final String FMM_SOURCE_LIST = "fmm_source_list";
        public static final String REMOTE_CANCEL_ACTION_FROM_BNR = "fmm_cancel_backup_from_bnr";
    }

    public interface RemoteBackupErrorCode {
        public static final int NO_ERROR = 0;
        public static final int NO_DATA_TO_BACKUP = 301;
        public static final int NO_SERVER_SPACE = 302;
        public static final int PERMISSION_ERROR = 303;
        public static final int APK_ERROR = 304;
        public static final int NO_SELECTION = 305;
        public static final int NO_ONGOING_BACKUP = 306;
        /**
         * The codes do not form one contiguous run: they are 301 to 306, then 324 and 326, so a
         * check over 301–306 alone would not match GENERAL_ERROR or NO_NETWORK.
         */
        public static final int GENERAL_ERROR = 326;
        public static final int NO_NETWORK = 324;
    }

    public interface RemoteQuotaConstant {
        public static final String TOTAL_QUOTA = "total_quota";
        public static final String TOTAL_USAGE = "total_usage";
        public static final String CURRENT_DEVICE_USAGE = "current_device_usage";
        public static final String CONTAINER_USAGE = "container_usage";
    }

    public interface RemotePermission {
        public static final String REMOTE_PERMISSION = "com.sec.pcw.device.permission.PROTECT_SYSTEM";
    }

    public interface RemoteNotification {
        public static final int REMOTE_NOTIFICATION_ID = 3;
    }
}
