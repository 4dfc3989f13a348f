/*
 * Shared string keys and numeric codes for the backup service's cloud exchanges. Top-level
 * constants name request parameters, HTTP header names, and quota, device, image-metadata and list
 * fields. Nested interfaces group URL path pieces, operation codes, result codes and size limits.
 * Members of an interface are implicitly public, static and final, so the explicit modifiers add
 * nothing, and implementing classes can use the names unqualified.
 */
package com.samsung.knox.bnr.server;

public interface KnoxBnRServiceConstants {

	// Request params
	public static final String CID_PARM = "cid";
	/**
	 * These strings are literal keys. Renaming a constant only affects source code, but changing
	 * its value changes the key every user sends or reads.
	 */
	public static final String DID_PARM = "did";
	public static final String REVISION = "revision";
	public static final String TS = "ts";
	public static final String SDK_VERSION = "pkg_ver";
	public static final String BACKUP_TIME = "backup_time";
	public static final String COUNT = "count";
	public static final String ALIAS = "alias";
	public static final String APP = "app";
	public static final String SIGNATURE = "signature";
	public static final String APP_NAME = "app_name";
	public static final String KNOX_NAME = "knox_name";
	public static final String DATE = "date";
	/**
	 * TYPE and META_CONTENT_TYPE hold the same value, "type", while COUNT is "count" and COUNT_2
	 * is "cnt". Pick a constant by the exact key a payload uses, not by its name.
	 */
	public static final String TYPE = "type";
	public static final String BACKUP_DATA = "backup_data";
	public static final String APP_KEY = "app_key";
	public static final String IS_WIDGET = "is_widget";
	public static final String MODIFIED_TIME = "mtime";
	public static final String PATH = "path";
	public static final String CTID_PARM = "ctid";
	public static final String PACKAGE_NM = "pkg_nm";
	public static final String PACKAGE_CD = "pkg_cd";
	public static final String FILE_ID = "file_id";
	public static final String X_SC_APP_ID = "x-sc-appid";
	public static final String UPLOAD_TOKEN = "upload_token";
	public static final String CREATE_UPLOAD_TOKEN = "create_upload_token";
	public static final String FILE_LIST = "file_list";
	public static final String COUNT_2 = "cnt";
	public static final String LIST = "list";
	public static final String CHECKSUM = "checksum";
	public static final String STATE = "state";
	public static final String ID = "id";
	public static final String DEVICE_ID_PARM = "device_id";
	public static final String DELETE_DEVICE_ID = "del_device_id";
	public static final String RESTORE_DEVICE_ID = "restore_device_id";
	public static final String CLIENT_DID = "client_did";

	// content
	public static final String CONTENT_TYPE = "Content-Type";
	public static final String CONTENT_LENGTH = "Content-Length";
	/**
	 * CONTENT_RANGE holds the HTTP request header name "Range", whereas CONTENT_RANGE2 is an
	 * underscore key rather than a header name.
	 */
	public static final String CONTENT_RANGE = "Range";
	public static final String CONTENT_RANGE2 = "content_range";
	public static final String META_CONTENT_TYPE = "type";
	public static final String FILE = "file";
	public static final String NEXT = "next";

	// QUOTA
	public static final String QUOTA_INFO = "quota_info";
	public static final String TOTAL_INFO = "total_info";
	public static final String USAGE_INFO = "usage_info";
	public static final String QUOTA_USED = "quota_bytes_used";
	public static final String INCLUDE_ITEM = "include_items";
	public static final String ITEM_LIST = "item_list";
	public static final String ITEM_DATA = "item_data";

	// DEVICE DETAILS
    public static final String KNOX_UNAME = "knox1";
    public static final String COUNTRY = "country";
    public static final String MODEL_NAME = "model";
    public static final String TIMESTAMP = "timestamp";
    public static final String SVC = "svc";
    
    //EXIF
    public static final String HEIGHT = "height";
    public static final String WIDTH = "width";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String DATE_TAKEN = "datetaken";
    public static final String ORIENTATION = "orientation";
    
    public static final String SECURE_FOLDER_NAME = "secure_folder_name";
    
    //CATEGORY
    public static final String START = "start";
    public static final String SIZE = "size";
    public static final String HASH = "hash";
    
    //Blacklist
    public static final String BLACKlIST = "black_list";
    public static final String WHITELIST = "white_list";
    public static final String PACKAGENAME = "package_name";

	// Operation base URL
	public interface API {
		/**
		 * Pieces that end in a slash can be followed by another piece, while ITEMS and the upload
		 * and download names end a path. For example, BACKUP_API_V2 + KNOX_APP + META_SET
		 * concatenates to "/backup/v2/knox_app/set/". POLICY and QUOTA are complete paths with no
		 * trailing slash.
		 */
		public static final String BACKUP_API_V1 = "/backup/v1/";
		public static final String BACKUP_API_V2 = "/backup/v2/";
		public static final String POLICY = "/policy/v1/service";
		public static final String QUOTA = "/quota/v3/usage";
		public static final String KNOX_APP = "knox_app/";
		public static final String KNOX = "knox/";
		public static final String SECURE = "secure/";
		public static final String SECURE_APP = "secure_app/";
		public static final String ITEMS = "items";
		public static final String FILE_UPLOAD_CHECK = "upload_check";
		public static final String FILE_DOWNLOAD = "download";
		public static final String FILE_UPLOAD = "upload";
		public static final String META_SET = "set/";
		public static final String META_LIST = "list/";
		public static final String COMMIT = "commit/";
		public static final String DELETE = "delete/";
		public static final String RESTORE = "restore/";

	}

	// API operation code
	public interface API_CODE {
		/**
		 * The codes are distinct values from 706 to 716 with 707 absent, and they are not declared
		 * in numeric order (708 follows 709). Compare against the named constant, never against a
		 * position or range.
		 */
		public static final int UPLOAD_CHECK = 706;
		public static final int DOWNLOAD_FILE = 709;
		public static final int UPLOAD_FILE_TOKEN = 708;
		public static final int SET = 712;
		public static final int COMMIT = 711;
		public static final int RESTORE = 713;
		public static final int DELETE = 710;
		public static final int LIST = 714;
		public static final int QUOTA = 715;
		public static final int BLACKlIST = 716;
	}

	// Result code
	public interface ResultCode {
		/**
		 * Success is 0 and every failure code below is nonzero, so callers such as the threads'
		 * init() test with != RESULT_SUCCESS.
		 */
		public static final int RESULT_SUCCESS = 0;

		/********************* Server Error Result ***********************/
		public static final int FAIL_HTTP = 303;
		public static final int FAIL_JSON = 304;
		public static final int FAIL_AUTHENTICATION = 305;
		public static final int FAIL_SERVER_STORAGE_FULL = 311;
		public static final int FAIL_SERVER_ERR = 315;
		public static final int FAIL_SERVER_ERROR = 415;
		public static final int FAIL_INVALID_REVISION = 414;
		public static final int FAIL_TIME_DIFFERENCE = 416;
		public static final int FAIL_NO_DEVICE_UUID = 417;

		/********************* FILE IO ERROR ******************************/
		public static final int FAIL_FILE_IO = 312;

		/********************* Server Response ******************************/
		public static final int FAIL_RESOURCE_NOT_EXISTS = 319;

		/********************* Client Error Result ***********************/
		public static final int FAIL_NETWORK = 324;
		public static final int FAIL_AND_RETRY = 322;
		public static final int SSL_ERROR = 323;
		public static final int FAIL_HTTP_TIMEOUT = 321;
		public static final int IO_ERROR_CODE_EXCEPTION = 327;
		public static final int CAL_PERMISSION_ERROR = 325;

	}

	public interface SIZES {
		/**
		 * 1024 * 1024 * 1024 is computed in int arithmetic, giving 1,073,741,824, which stays
		 * below Integer.MAX_VALUE (2,147,483,647) before widening to long. A 2 GB value written
		 * the same way would overflow, unless one factor is a long literal.
		 */
		public static final long ONE_GB = 1024 * 1024 * 1024;
		public static final long MIN_SIZE = 0;

	}

}
