/*
 * Holds the constants that backup and restore code shares: intent actions, file names, calendar
 * content URIs, storage paths, permission strings and request codes. Integer codes are grouped
 * into nested interfaces and classes for actions, backup types, results, transfer states and
 * dialogs. Several fields are computed once when the class loads, from BNRUtils, external storage
 * and MediaStore. AutoBackupUtil uses AUTOBACKUP_START, AUTOBACKUP_STOP and Action.ACTION_BACKUP
 * from here.
 */
package com.samsung.knox.bnr.backup;

import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.samsung.knox.bnr.BNRUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class BackupAndRestoreConstant {

	/* Package names */
	public static final String KNOX_SETTINGS_PACKAGE_NAME = BNRUtils.getContainerPackageName();
	/**
	 * Both this and the package name above are read from BNRUtils during class initialization and
	 * keep those values afterwards.
	 */
	public static final String KNOX_SETTINGS_IMPLEMENT_KIES_INTERFACE = BNRUtils
			.getMetaData();

	/* Common broadcast */
	public static final String AUTOBACKUP_START = "com.samsung.knox.bnr.AutoBackup_Start";
	/**
	 * AUTOBACKUP_START is the action of the alarm intent that starts AutoBackupService, and the
	 * same string must be used to cancel it; AUTOBACKUP_STOP asks a running service to end its
	 * session.
	 */
	public static final String AUTOBACKUP_STOP = "com.samsung.knox.bnr.AutoBackup_Stop";

	/* Knox application extensions */
	public static final String APP_DATA_FILE_EXTENSION = "tar";
	/**
	 * Extensions are stored without a leading dot.
	 */
	public static final String APP_ICON_FILE_EXTENSION = "icon";

	/* Backup file names */
	public static final String BackupVCFFileName = "contactbackup.vcf";
	public static final String BackupVCSFileName = "event.vcs";
	public static final String BackupVTSFileName = "task.vts";

	/* Calendar content URIs */
	public static final String URI_DB_VCS = "content://com.android.calendar/events/";
	/**
	 * Both calendar URIs end in a slash, so appending an id forms an item URI.
	 */
	public static final String URI_DB_VTS = "content://com.android.calendar/syncTasks/";
	public static final String dummyName = "dummy";

	/* External storage directory */
	public static final String BackupOtherDir = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/knoxbackupfile/";
	/**
	 * BackupOtherDir is built from the external storage path at class load and ends in a slash,
	 * and this URI addresses the external volume's files table.
	 */
	public static final Uri mediaUri = MediaStore.Files.getContentUri("external");

	/* Others */
	public static final int KILOBYTE = 1024;
	public static final long DEL_INCREMENT = 1024L;
	public static final int KVS_SERVER_STORAGE_FULL = 20003;

	/**
	 * The list is mutable and public, filled once by the static block below.
	 */
	public static final ArrayList<String> FMM_PACKAGE = new ArrayList<String>();
	static {
		// Adds two package names in this order.
		FMM_PACKAGE.addAll(Arrays.asList("com.sfbnr.fmmsimulationapp","com.samsung.android.fmm"));
	}
	
	/**
	 * Permission request codes
	 */
	public static final int PERMISSION_REQUEST_CODE_MANUAL_BACKUP = 1001;
	/**
	 * Request codes 1001 to 1003 and 1005 are distinct, so a permission result can be matched to
	 * its request.
	 */
	public static final int PERMISSION_REQUEST_CODE_AUTO_BACKUP = 1002;
	public static final int PERMISSION_REQUEST_CODE_RESTORE_PREF = 1003;
	public static final int PERMISSION_REQUEST_CODE_GET_ACCOUNTS = 1005;
	
	/**
	 * Permissions used by BNR
	 */
	public static final String BNR_APP_PERMISSION = "com.samsung.knox.bnr.permission.ACCESS";
	/**
	 * Permission strings the app checks or declares for access.
	 */
	public static final String BNR_SMARTSWITCH_PERMISSION = "com.wssnps.permission.COM_WSSNPS";

	public static final String RESTORE_SELECTIONS_LIST = "RESTORE_SELECTIONS_LIST";

	/*
	 * Samsung Account Auth
	 */
	public interface SAMSUNG_ACCOUNT_AUTH {
		/**
		 * Codes 1 to 4 for what to open after account authentication; interface fields are
		 * implicitly public, static and final.
		 */
		static final int OPEN_BACKUP_MENU = 1;
		static final int OPEN_RESTORE_MENU = 2;
		static final int OPEN_DELETE_MENU = 3;
		static final int NO_ACTION = 4;
	}

	/**
	 * Constants related to Operations action and action Identifier
	 */
	public interface OperationActions {

		public static final String APPLICATION_PACKAGE_NAME = "com.samsung.knox.bnr";

		/**
		 * Each broadcast action string is prefixed with the application package name.
		 */
		public static final String ACTION_BACKUP_COMPLETED = "com.samsung.knox.bnr.ACTION_BACKUP_COMPLETED";

		public static final String ACTION_RESTORE_COMPLETED = "com.samsung.knox.bnr.ACTION_RESTORE_COMPLETED";

		public static final String ACTION_BACKUP_CANCELLED = "com.samsung.knox.bnr.ACTION_BACKUP_CANCELLED";

		public static final String ACTION_RESTORE_CANCELLED = "com.samsung.knox.bnr.ACTION_RESTORE_CANCELLED";

		public static final String ACTION_LASTBACKUP_TIME_UPDATED = "com.samsung.knox.bnr.ACTION_LASTBACKUP_TIME_UPDATED";

		public static final String ACTION_BACKUP_FAILED = "com.samsung.knox.bnr.ACTION_BACKUP_FAILED";

		public static final String ACTION_RESTORE_FAILED = "com.samsung.knox.bnr.ACTION_RESTORE_FAILED";

	}

	/**
	 * Customer id for various apps
	 * 
	 */
	public interface Cid {
		public static final String KNOX_CID = "KNOX_CID_PLACEHOLDER";
		public static final String KNOX_APP_CID = "KNOX_APP_CID_PLACEHOLDER";
		public static final String SECURE_CID = "SECURE_CID_PLACEHOLDER";

		// Customer ID
		public static final String SECURE_APP_CID = "SECURE_APP_CID_PLACEHOLDER";

	}

	/**
	 * Action identifier received from UI
	 * 
	 */
	public interface Action {

		/**
		 * ACTION_BACKUP is -1, outside the 0 to 7 range of the others, and stopAutoBackupService
		 * compares MetaManager.getAction() against it.
		 */
		static final int ACTION_NONE = 0;

		static final int ACTION_RESTORE = 1;

		static final int ACTION_CANCEL = 2;

		static final int ACTION_RESUME = 3;

		static final int ACTION_RESTORE_GET_DETAILS = 4;

		static final int ACTION_RESTORE_GET_SIZE = 5;

		static final int ACTION_DEVICE_SELECTED = 6;

		static final int ACTION_FMM_BACKUP = 7;

		static final int ACTION_BACKUP = -1;
	}

	// Type of backup handled by BNR
	public interface BackupType {

		/**
		 * These values 100 to 102 overlap with Result codes 100 to 102, so a value's meaning
		 * depends on which group it is read against.
		 */
		static final int MANUAL_BACKUP = 100;

		static final int AUTO_BACKUP = 101;

		static final int FMM_BACKUP = 102;

	}

	/**
	 * Results send back to UI from service (service generated)
	 */
	static public interface Result {

		/**
		 * Get-details and get-size results come in completed and failed pairs at 100 to 103.
		 */
		static final int ACTION_GETDETAILS_COMPLETED = 100;

		static final int ACTION_GETDETAILS_FAILED = 101;

		static final int ACTION_GETSIZE_COMPLETED = 102;

		static final int ACTION_GETSIZE_FAILED = 103;

		static final int ACTION_UPDATE_BACKUP_PROGRESS = 202;

		static final int ACTION_UPDATE_PROGRESS_DIALOG = 203;

		/**
		 * Backup outcomes use 0 to 4 and restore outcomes 10 to 12, keeping the two ranges apart.
		 */
		static final int ACTION_BACKUP_COMPLETED = 0;

		static final int ACTION_RESTORE_COMPLETED = 10;

		static final int ACTION_BACKUP_FAILED = 1;

		static final int ACTION_RESTORE_FAILED = 11;

		static final int ACTION_RESTORE_COMPLETE_DIALOG = 204;

		static final int ACTION_UPDATE_RESTORE_PROGRESS = 206;

		static final int ACTION_BACKUP_CANCEL_COMPLETED = 3;

		static final int ACTION_RESTORE_CANCEL_COMPLETED = 12;

		/**
		 * Shares the value -1 with Action.ACTION_BACKUP; the groups are separate namespaces.
		 */
		static final int ERROR_CODE_EXCEPTION = -1;

		static final int ACTION_CANCEL_NOTIFICATION = 210;

		static final int ACTION_BACKUP_FINISH_DIALOG = 211;

		static final int ACTION_NO_SERVER_STORAGE = 2;

		static final int ACTION_NO_BACKUP_DATA = 4;

		static final int ACTION_DELETE_SUCCESS = 212;

		static final int ACTION_DELETE_FAILURE = 213;

		static final int ACTION_QUOTA_SUCCESS = 214;

		static final int ACTION_QUOTA_FAILURE = 215;

		static final int ACTION_NETWORK_CONNECTED = 216;

		static final int ACTION_NO_APPS_AVAILABLE = 217;

		static final int ACTION_COLLECT_DATA = 218;

		static final int ACTION_RESTORE_DATA = 219;

		static final int ACTION_CURRENT_DEVICE_DETAILS_SUCCESS = 220;

		static final int ACTION_CURRENT_DEVICE_DETAILS_FAILED = 221;

		static final int FAIL_NO_PERMISSION = 320;

		static final int FAIL_AUTHENTICATION = 305;

		static final int FAIL_OTHER = 309;

		static final int PACKAGE_INSTALLATION_FAIL = 998;

	}

	/*
	 * Progress states of upload and download
	 * 
	 */

	public interface State {
		/**
		 * Upload states run 1 to 4, delete failure is 8 and download states are 11 and 12.
		 */
		static final int STATE_NONE = 0;

		static final int STATE_UPLOAD_INIT_START = 1;

		static final int STATE_UPLOAD_INIT_FAILED = 2;

		static final int STATE_UPLOAD_START = 3;

		static final int STATE_UPLOAD_FAILED = 4;

		static final int STATE_DELETE_FAILED = 8;

		static final int STATE_DOWNLOAD_START = 11;

		static final int STATE_DOWNLOAD_FAILED = 12;
	}

	/*
	 * Intents
	 */
	public interface INTENT {
		/**
		 * Platform action string broadcast when network connectivity changes.
		 */
		static final String CONNECTIVITY_CHANGED = "android.net.conn.CONNECTIVITY_CHANGE";

	}

	/**
	 * UI message identifier and its code
	 */

	public static final class Dialog {

		/**
		 * Declaration order does not follow the numbers: 13 is declared before 10 and 12.
		 */
		public static final int NETWORK_FLIGHT_MODE = 1;

		public static final int NETWORK_MOBILEDATA_OFF = 2;

		public static final int NETWORK_ROAMING_ON = 3;

		public static final int NETWORK_ROAMING_OFF = 4;

		public static final int NETWORK_DATAUSAGE_LIMIT = 5;

		public static final int NETWORK_NO_SIGNAL = 7;

		public static final int NETWORK_MOBLIEDATA_WARNING = 8;

		public static final int NO_NETWORK = 9;

		public static final int CALENDAR_PERMISSION_ERROR = 13;
		
		public static final int ALLOW_APP_INSTALLATION = 10;
		
		public static final int SAMSUNG_NOTES_MIGRATION = 12;
	}

	/**
	 * Unlike the interfaces above, these final classes need public written explicitly on each
	 * field.
	 */
	public static final class DialogAction {

		public static final int POSITIVE_CLICK = 1;
		public static final int NEGATIVE_CLICK = 2;
	}
	
	public static final class Operations {
		public static final String OP_DELETE = "DELETE";
	}

}
