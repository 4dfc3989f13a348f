/*
 * Keeps one SQLite database that tracks backup and restore work. It holds pending-operation tables
 * (backup_ops, backup_app_ops, restore_ops, restore_app_ops), tables of finished uploads (backup,
 * backup_app), two snapshots of the platform media store with three views that diff them, and a
 * log table. A media pass fills media_new from the media provider with populateNewMedia, turns
 * each view into WAITING rows in backup_ops with handleTableView, and copies media_new into
 * media_old with updateMediaOld so the next pass diffs against it. Upload and download code reads
 * WAITING rows through the getters, changes their status and records finished uploads through
 * insertTable. Every method goes through one shared instance and its two handles opened in the
 * constructor, and most getters return open cursors that the caller must close.
 */
package com.samsung.knox.bnr.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.samsung.knox.bnr.BNRUtils;
import com.samsung.knox.bnr.KnoxBNRApplication;
import com.samsung.knox.bnr.auth.common.LOG;
import com.samsung.knox.bnr.backup.BackupAndRestoreConstant;
import com.samsung.knox.bnr.server.data.KnoxBnRObject;

import java.util.ArrayList;
import java.util.List;

/**
 * DBHelper will take care of the DB creation and operation.
 */
public class DBHelper extends SQLiteOpenHelper {

	/**
	 * Built lazily by getInstance and kept in a static field, so every caller shares the same
	 * helper and database handles.
	 */
	private static DBHelper instance = null;

	public static final String AUTHORITY = "knoxbnr";

	/**
	 *  DataBase Details
	 */
	public static final String DB_NAME = "knoxbnr.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which drops
	 * and rebuilds most tables, so pending backup and restore rows are lost.
	 */
	public static final int DB_VERSION = 8;

	/**
	 * Pending uploads, one row per local path, each with a CREATE, UPDATE or DELETE type and a
	 * status that starts as WAITING.
	 */
	public static final String TABLE_BACKUP_OPS = "backup_ops";
	/**
	 * Pending uploads of files that belong to an app package; each row points at its package row
	 * in backup_ops through parent_path.
	 */
	public static final String TABLE_BACKUP_APP_OPS = "backup_app_ops";
	/**
	 * Uploaded items with their cloud ids, marked COMPLETED, or TRASHED once updateTable records a
	 * DELETE. The join queries read it as the baseline for backup_ops.
	 */
	public static final String TABLE_BACKUP = "backup";
	public static final String TABLE_BACKUP_APP = "backup_app";
	/**
	 * Pending downloads; the getters below select rows by status WAITING (still to fetch) or
	 * DOWNLOAD.
	 */
	public static final String TABLE_RESTORE_OPS = "restore_ops";
	public static final String TABLE_RESTORE_APP_OPS = "restore_app_ops";
	/**
	 * Names of the three diff views; MediaCreated, MediaUpdated and MediaDeleted hold their
	 * definitions.
	 */
	public static final String VIEW_MEDIA_UPDATED = "media_updated";
	public static final String VIEW_MEDIA_DELETED = "media_deleted";
	public static final String VIEW_MEDIA_CREATED = "media_created";
	/**
	 * media_old is the snapshot the views compare against: the previous scan copied by
	 * updateMediaOld, or one rebuilt from a server listing by populateMediaOldFromBackupTable.
	 * media_new holds the current scan.
	 */
	public static final String TABLE_MEDIA_OLD = "media_old";
	public static final String TABLE_MEDIA_NEW = "media_new";
	public static final String TABLE_AUTO_BACKUP_LOGS = "auto_backup_logs";

	private static final String TAG = DBHelper.class.getSimpleName();

	/**
	 * Used by onUpgrade, each right before the matching CREATE statement runs again.
	 */
	public static final String DROP_BACKUP_TABLE_OPS = "DROP TABLE IF EXISTS " + TABLE_BACKUP_OPS+";";
	public static final String DROP_BACKUP_APP_TABLE_OPS = "DROP TABLE IF EXISTS " + TABLE_BACKUP_APP_OPS +";";
	public static final String DROP_BACKUP_TABLE = "DROP TABLE IF EXISTS " + TABLE_BACKUP +";";
	public static final String DROP_BACKUP_APP_TABLE = "DROP TABLE IF EXISTS " + TABLE_BACKUP_APP +";";
	public static final String DROP_RESTORE_TABLE = "DROP TABLE IF EXISTS " + TABLE_RESTORE_OPS +";";
	public static final String DROP_MEDIA_NEW = "DROP TABLE IF EXISTS "+TABLE_MEDIA_NEW+";";
	public static final String DROP_MEDIA_OLD = "DROP TABLE IF EXISTS "+TABLE_MEDIA_OLD+";";

	/**
	 * Both handles are opened once in the constructor and reused by every method, so no method
	 * here opens or closes the database itself.
	 */
	private SQLiteDatabase readableDatabase;
	private SQLiteDatabase writableDatabase;

	/**
	 * Asking for both handles here makes onCreate or onUpgrade run while the helper is built
	 * rather than on the first query.
	 */
	private DBHelper(final Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		readableDatabase = this.getReadableDatabase(); // Loading db resource
		writableDatabase = this.getWritableDatabase(); // Loading db resource
	}

	/**
	 * Synchronized so two threads cannot each build a helper. The Context is used only on the
	 * first call; later calls ignore it.
	 */
	public static synchronized DBHelper getInstance(final Context context) {
		if (instance == null) {
			instance = new DBHelper(context);
		}
		return instance;
	}

	/*
	 * Create table and view queries
	 */
	public static final class BackupTableOps {
		/**
		 * local_path is UNIQUE, so a second pending operation for the same path cannot be
		 * inserted, and insertTable's insert then returns -1 without adding a row.
		 */
		public static String getCreateSQL() {
			return "CREATE TABLE IF NOT EXISTS " + TABLE_BACKUP_OPS + " ("
					+ BackupItem._id + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ BackupItem.localPath + " TEXT UNIQUE NOT NULL,"
					+ BackupItem.localLastModified + " INTEGER, "
					+ BackupItem.serverUploadTime + " INTEGER,"
					+ BackupItem.operationType + " TEXT,"
					+ BackupItem.operationStatus + " TEXT,"
					+ BackupItem.mimeOrAppType + " TEXT,"
					+ BackupItem.retryCount + " INTEGER,"
					+ BackupItem.size + " INTEGER,"
					+ BackupItem.cloudFileID + " TEXT,"
					+ BackupItem.dateTaken + " INTEGER,"
					+ BackupItem.revision + " TEXT"
					+ ");";
		}
	}

	/**
	 * Same columns as backup_ops plus itemId. The UNIQUE local_path keeps one completed record per
	 * path, which the OPS-MAIN joins rely on.
	 */
	public static final class BackupTable {
		public static String getCreateSQL() {
			return "CREATE TABLE IF NOT EXISTS " + TABLE_BACKUP + " ("
					+ BackupItem._id + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ BackupItem.localPath + " TEXT UNIQUE NOT NULL,"
					+ BackupItem.localLastModified + " INTEGER, "
					+ BackupItem.serverUploadTime + " INTEGER,"
					+ BackupItem.operationType + " TEXT,"
					+ BackupItem.operationStatus + " TEXT,"
					+ BackupItem.mimeOrAppType + " TEXT,"
					+ BackupItem.retryCount + " INTEGER,"
					+ BackupItem.size + " INTEGER,"
					+ BackupItem.cloudFileID + " TEXT,"
					+ BackupItem.dateTaken + " INTEGER,"
					+ BackupItem.revision + " TEXT,"
					+ BackupItem.itemId + " TEXT"
					+ ");";
		}
	}

	/**
	 * parent_path declares a foreign key to backup_ops.local_path, which ties each app file to the
	 * package entry queried by getCreateBackupAppItems.
	 */
	public static final class BackupAppTableOps {
		public static String getCreateSQL() {
			return "CREATE TABLE IF NOT EXISTS " + TABLE_BACKUP_APP_OPS + " ("
					+ BackupItem._id + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ BackupItem.localPath + " TEXT UNIQUE NOT NULL,"
					+ BackupItem.localLastModified + " INTEGER,"
					+ BackupItem.operationType + " TEXT,"
					+ BackupItem.operationStatus + " TEXT,"
					+ BackupItem.mimeOrAppType + " TEXT,"
					+ BackupItem.retryCount + " INTEGER,"
					+ BackupItem.size + " INTEGER,"
					+ BackupItem.cloudFileID + " TEXT,"
					+ BackupItem.dateTaken + " INTEGER,"
					+ BackupItem.revision + " TEXT,"
					+ BackupItem.itemId + " TEXT,"
					+ BackupItem.parentPath + " TEXT, "
					+ "FOREIGN KEY(" + BackupItem.parentPath + ") REFERENCES " + TABLE_BACKUP_OPS + "(" + BackupItem.localPath + ")"
					+ ");";
		}
	}

	/**
	 * Completed counterpart of backup_app_ops; its parent_path refers to the package row in
	 * backup.
	 */
	public static final class BackupAppTable {
		public static String getCreateSQL() {
			return "CREATE TABLE IF NOT EXISTS " + TABLE_BACKUP_APP + " ("
					+ BackupItem._id + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ BackupItem.localPath + " TEXT UNIQUE NOT NULL,"
					+ BackupItem.localLastModified + " INTEGER,"
					+ BackupItem.operationType + " TEXT,"
					+ BackupItem.operationStatus + " TEXT,"
					+ BackupItem.mimeOrAppType + " TEXT,"
					+ BackupItem.retryCount + " INTEGER,"
					+ BackupItem.size + " INTEGER,"
					+ BackupItem.cloudFileID + " TEXT,"
					+ BackupItem.dateTaken + " INTEGER,"
					+ BackupItem.revision + " TEXT,"
					+ BackupItem.itemId + " TEXT, "
					+ BackupItem.parentPath + " TEXT, "
					+ "FOREIGN KEY(" + BackupItem.parentPath + ") REFERENCES " + TABLE_BACKUP + "(" + BackupItem.localPath + ")"
					+ ");";
		}
	}

	/**
	 * server_path, revision and temp_path are NOT NULL, so an insertRestoreTable call with a null
	 * for any of them fails and the insert returns -1. The _id column name comes from BackupItem
	 * because RestoreItem has none.
	 */
	public static final class RestoreTable {
		public static String getCreateSQL() {
			return "CREATE TABLE IF NOT EXISTS " + TABLE_RESTORE_OPS + " ("
					+ BackupItem._id + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ RestoreItem.localPath + " TEXT UNIQUE NOT NULL,"
					+ RestoreItem.serverPath + " TEXT NOT NULL,"
					+ RestoreItem.revision + " TEXT NOT NULL,"
					+ RestoreItem.tempPath + " TEXT NOT NULL,"
					+ RestoreItem.operationStatus + " TEXT,"
					+ RestoreItem.mimeOrAppType + " TEXT,"
					+ RestoreItem.retryCount + " INTEGER,"
					+ RestoreItem.size + " INTEGER,"
					+ RestoreItem.dateTaken + " INTEGER,"
					+ RestoreItem.hash + " TEXT"
					+ ");";
		}
	}

	/**
	 * Per-app restore entries; parent_path refers to the package row in restore_ops through its
	 * local_path.
	 */
	public static final class RestoreAppTableOps {
		public static String getCreateSQL() {
			return "CREATE TABLE IF NOT EXISTS " + TABLE_RESTORE_APP_OPS + " ("
					+ BackupItem._id + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ RestoreItem.localPath + " TEXT UNIQUE NOT NULL,"
					+ RestoreItem.serverPath + " TEXT NOT NULL,"
					+ RestoreItem.revision + " TEXT NOT NULL,"
					+ RestoreItem.tempPath + " TEXT NOT NULL,"
					+ RestoreItem.operationStatus + " TEXT,"
					+ RestoreItem.mimeOrAppType + " TEXT,"
					+ RestoreItem.retryCount + " INTEGER,"
					+ RestoreItem.size + " INTEGER,"
					+ RestoreItem.dateTaken + " INTEGER,"
					+ RestoreItem.hash + " TEXT, "
					+ RestoreItem.parentPath + " TEXT, "
					+ "FOREIGN KEY(" + RestoreItem.parentPath + ") REFERENCES " + TABLE_RESTORE_OPS + "(" + RestoreItem.localPath + ")"
					+ ");";
		}
	}

	/**
	 * Mirrors the seven columns that getRecordsFromMediaDB reads from the provider, under the same
	 * names, so populateNewMedia can copy provider rows in whole. Because _id is UNIQUE, a row
	 * whose _id is already present is rejected.
	 */
	public static final class MediaNew {
		public static String getCreateSQL() {
			return "CREATE TABLE IF NOT EXISTS " + TABLE_MEDIA_NEW + " ("
					+ MediaDB.id + " INTEGER UNIQUE NOT NULL,"
					+ MediaDB.data + " TEXT,"
					+ MediaDB.size + " INTEGER,"
					+ MediaDB.dateAdded + " INTEGER,"
					+ MediaDB.dateModified + " INTEGER,"
					+ MediaDB.dateTaken + " INTEGER,"
					+ MediaDB.mimeType + " TEXT"
					+ ");";
		}
	}

	/**
	 * Same shape as media_new, so the three views can compare the two tables column for column by
	 * _data.
	 */
	public static final class MediaOld {
		public static String getCreateSQL() {
			return "CREATE TABLE IF NOT EXISTS " + TABLE_MEDIA_OLD + " ("
					+ MediaDB.id + " INTEGER UNIQUE NOT NULL,"
					+ MediaDB.data + " TEXT,"
					+ MediaDB.size + " INTEGER,"
					+ MediaDB.dateAdded + " INTEGER,"
					+ MediaDB.dateModified + " INTEGER,"
					+ MediaDB.dateTaken + " INTEGER,"
					+ MediaDB.mimeType + " TEXT"
					+ ");";
		}
	}

	/**
	 * Rows of media_new whose _data path has no match in media_old. For example, /a.jpg in the
	 * current scan but absent from the last snapshot appears here.
	 */
	public static final class MediaCreated {
		public static String getCreateSQL() {
			return "CREATE VIEW IF NOT EXISTS " + VIEW_MEDIA_CREATED + " AS SELECT * FROM " + TABLE_MEDIA_NEW
					+ " WHERE NOT EXISTS ( SELECT * FROM " + TABLE_MEDIA_OLD
					+ " WHERE " + TABLE_MEDIA_OLD + "."+MediaDB.data+"=" + TABLE_MEDIA_NEW + "."+MediaDB.data+");";
		}
	}

	/**
	 * Paths present in both tables whose date_modified differs. For example, old 100 and new 150
	 * is listed, while equal values are not. A change in size alone does not show up.
	 */
	public static final class MediaUpdated {
		public static String getCreateSQL() {
			return "CREATE VIEW IF NOT EXISTS " + VIEW_MEDIA_UPDATED + " AS SELECT * FROM " + TABLE_MEDIA_NEW
					+ " WHERE EXISTS ( SELECT * FROM " + TABLE_MEDIA_OLD
					+ " WHERE " + TABLE_MEDIA_OLD + "."+MediaDB.data+"=" + TABLE_MEDIA_NEW + "."+MediaDB.data+" AND " + TABLE_MEDIA_OLD+"."+MediaDB.dateModified+"!="+ TABLE_MEDIA_NEW +"."+MediaDB.dateModified+");";
		}
	}

	/**
	 * Rows of media_old with no matching path in media_new. The columns come from the old
	 * snapshot, because the files are gone from the scan.
	 */
	public static final class MediaDeleted {
		public static String getCreateSQL() {
			return "CREATE VIEW IF NOT EXISTS " + VIEW_MEDIA_DELETED + " AS SELECT * FROM " + TABLE_MEDIA_OLD
					+ " WHERE NOT EXISTS ( SELECT * FROM " + TABLE_MEDIA_NEW
					+ " WHERE " + TABLE_MEDIA_OLD + "."+MediaDB.data+"=" + TABLE_MEDIA_NEW + "."+MediaDB.data+");";
		}
	}

	/**
	 * Runs only when the database file is first created. Every statement uses IF NOT EXISTS, so
	 * running one twice is harmless.
	 */
	@Override
	public void onCreate(final SQLiteDatabase db) {
		db.execSQL(BackupTableOps.getCreateSQL());
		db.execSQL(BackupAppTableOps.getCreateSQL());
		db.execSQL(AutoBackupLogs.getCreateSQL());
		db.execSQL(BackupTable.getCreateSQL());
		db.execSQL(BackupAppTable.getCreateSQL());
		db.execSQL(RestoreTable.getCreateSQL());
		db.execSQL(RestoreAppTableOps.getCreateSQL());
		db.execSQL(MediaNew.getCreateSQL());
		db.execSQL(MediaOld.getCreateSQL());
		db.execSQL(MediaCreated.getCreateSQL());
		db.execSQL(MediaUpdated.getCreateSQL());
		db.execSQL(MediaDeleted.getCreateSQL());
	}

	/**
	 * Ignores both version numbers. Any upgrade drops and recreates backup_ops, backup_app_ops,
	 * backup, backup_app, restore_ops, media_new and media_old, losing their rows.
	 * auto_backup_logs and restore_app_ops are created only if absent, and the views are not
	 * touched.
	 */
	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		db.execSQL(DROP_BACKUP_TABLE_OPS);
		db.execSQL(BackupTableOps.getCreateSQL());
		db.execSQL(DROP_BACKUP_APP_TABLE_OPS);
		db.execSQL(BackupAppTableOps.getCreateSQL());
		db.execSQL(AutoBackupLogs.getCreateSQL());
		db.execSQL(RestoreAppTableOps.getCreateSQL());
		db.execSQL(DROP_BACKUP_TABLE);
		db.execSQL(BackupTable.getCreateSQL());
		db.execSQL(DROP_BACKUP_APP_TABLE);
		db.execSQL(BackupAppTable.getCreateSQL());
		db.execSQL(DROP_RESTORE_TABLE);
		db.execSQL(RestoreTable.getCreateSQL());
		db.execSQL(DROP_MEDIA_NEW);
		db.execSQL(MediaNew.getCreateSQL());
		db.execSQL(DROP_MEDIA_OLD);
		db.execSQL(MediaOld.getCreateSQL());
	}

	/**
	 * Removes all DELETE operations for the given type when it has no CREATE or UPDATE
	 * entries and no local items.
	 * @param mimeType
	 */

	public void removeAllDeleteBackupOperations(final String mimeType) {
		// Removes pending DELETE rows for one category only when backup_ops has no CREATE or
		// UPDATE rows of that category and media_new has no local items for it.
		Cursor c = null;
		String datatype = "";
		int numberOfItems = 0;

		// Fill the datatype
		switch (mimeType) {
		// Each category becomes a SQL fragment on mime_app_type. DOCUMENTS also matches on
		// substrings anywhere in local_path, so /x/notes.txt, or any path containing 'doc', counts
		// as a document.
		case "AUDIO":
			datatype = "mime_app_type LIKE '%AUDIO%'";
			break;
		case "IMAGE":
			datatype = "mime_app_type LIKE '%IMAGE%'";
			break;
		case "VIDEO":
			datatype = "mime_app_type LIKE '%VIDEO%'";
			break;
		case "DOCUMENTS":
			datatype = "(mime_app_type = 'DOCUMENTS' OR "
					+ "local_path like '%doc%' OR " 
					+ "local_path like '%docx%' OR "
					+ "local_path like '%hwp%' OR " 
					+ "local_path like '%pdf%' OR " 
					+ "local_path like '%ppt%' OR "
					+ "local_path like '%pptx%' OR " 
					+ "local_path like '%xks%' OR " 
					+ "local_path like '%gul%' OR "
					+ "local_path like '%txt%' OR " 
					+ "local_path like '%xlsx%' OR " 
					+ "local_path like '%xls%' OR "
					+ "local_path like '%html%' OR " 
					+ "local_path like '%htm%')";
			break;
		// Any other value, for example CONTACTS, leaves backup_ops untouched. A null mimeType
		// throws NullPointerException at the switch.
		default:
			return;
		}

		//Check is there any CREATE and UPDATE entry present in backup_ops for given mimeType
		String selection = "(" + BackupItem.operationType + "='"
				+ "CREATE" + "' OR " + BackupItem.operationType
				+ "='" + "UPDATE" + "') AND " + datatype;

		// Only the number of matches matters, so only _id is fetched; getCount is read once
		// moveToFirst confirms there is at least one row.
		c = readableDatabase.query(TABLE_BACKUP_OPS, new String[] { BackupItem._id },
				selection, null, null, null, null);

		if (c != null) {
			if (c.moveToFirst()) {
				numberOfItems = c.getCount();
			}
			c.close();
		}

		LOG.f(TAG, "[removeAllDeleteBackupOperations], Number of item  : " + numberOfItems);

		// Example: backup_ops holds 3 IMAGE DELETE rows and no IMAGE CREATE or UPDATE rows. If
		// media_new also has no rows for IMAGE, all 3 DELETE rows are removed; if either query
		// finds a row, nothing is deleted.
		if (numberOfItems==0) {
			LOG.f(TAG, "There is no CREATE and UPDATE entry for " + mimeType);
			int count = 0;
			// I need all media item locally which is there in storage, using filesystem path
			final ArrayList<String> forMimeType = new ArrayList<String>();
			forMimeType.add(mimeType);

			// Where clause and bind arguments come from DBUtils for this one category and are
			// applied to media_new, the current local scan.
			final String where = DBUtils.formSelection(forMimeType);
			final String[] args = DBUtils.formArguments(forMimeType);

			// Now check if there are any local item for this media
			c = readableDatabase.query(DBHelper.TABLE_MEDIA_NEW, null, where,
					args, null, null, null);

			if (c != null) {
				if (c.moveToFirst()) {
					// Number of item present locally
					count = c.getCount();
				}
				c.close();
			}

			LOG.f(TAG, "[removeAllDeleteBackupOperations], count : " + count);

			// Reuses the same category fragment, so the delete targets the same category the first
			// query tested.
			selection = "" + BackupItem.operationType + "='" + "DELETE"
					+ "' AND " + datatype;

			// With no CREATE or UPDATE entry and no local items for the given mime type, remove all the delete entries if any
			if (count==0) {
				final int deleted = writableDatabase.delete(TABLE_BACKUP_OPS, selection, null);
				LOG.d(TAG, "Deleted : " + deleted);
			}
		}
	}

	/**
	 *  Insert entry into BackUp table
	 * @param tableName
	 * @param localPath
	 * @param localLastModified
	 * @param mimeOrAppType
	 * @param size
	 * @param operationType
	 * @param cloudFileID
	 * @param revisionID
	 * @param itemId
	 * @param dateTaken
	 * @param parentPath
	 */
	public void insertTable(final String tableName, final String localPath,
			final long localLastModified, final String mimeOrAppType,
			final long size, final String operationType, final String cloudFileID,
			final String revisionID, final String itemId, final long dateTaken, final String parentPath) {

		// Fills the columns every backup table has; tableName then decides the status and the
		// extra columns. A name outside the four tables gets only these common values.
		final ContentValues cv = new ContentValues();
		cv.put(BackupItem.localPath, localPath);
		cv.put(BackupItem.localLastModified, localLastModified);
		cv.put(BackupItem.operationType, operationType);
		cv.put(BackupItem.mimeOrAppType, mimeOrAppType);
		cv.put(BackupItem.size, size);
		cv.put(BackupItem.dateTaken, dateTaken);
		cv.put(BackupItem.revision, revisionID);
		// Pending tables start WAITING with zero retries; the cloudFileID and itemId arguments are
		// not stored for them.
		if (tableName.equals(TABLE_BACKUP_OPS)) {
			cv.put(BackupItem.operationStatus, "WAITING");
			cv.put(BackupItem.retryCount, 0);
		} else if (tableName.equals(TABLE_BACKUP)) {
			cv.put(BackupItem.operationStatus, "COMPLETED");
			cv.put(BackupItem.cloudFileID, cloudFileID);
			cv.put(BackupItem.itemId, itemId);
		} else if (tableName.equals(TABLE_BACKUP_APP_OPS)) {
			cv.put(BackupItem.operationStatus, "WAITING");
			cv.put(BackupItem.retryCount, 0);
			cv.put(BackupItem.parentPath, parentPath);
		} else if (tableName.equals(TABLE_BACKUP_APP)) {
			cv.put(BackupItem.operationStatus, "COMPLETED");
			cv.put(BackupItem.cloudFileID, cloudFileID);
			cv.put(BackupItem.itemId, itemId);
			cv.put(BackupItem.parentPath, parentPath);
		}
		// When local_path already exists, insert returns -1 instead of throwing. The result is
		// ignored, so the existing row is kept unchanged.
		writableDatabase.insert(tableName, null, cv);
	}

	//Update an entry of the given table; the status follows the operation type
	public void updateTable(final String tableName, final String localPath,
			final long localLastModified, final long size,
			final String operationType, final String cloudFileID,
			final String revision, final String itemId) {
		LOG.d("KnoxBNR", "updateTable for -" + localPath);
		// local_path is unique in every backup table, so at most one row is changed.
		final String selection = BackupItem.localPath + " = ?";
		final String[] args = { localPath };

		final ContentValues cv = new ContentValues();
		cv.put(BackupItem.localLastModified, localLastModified);
		cv.put(BackupItem.size, size);
		cv.put(BackupItem.operationType, operationType);
		cv.put(BackupItem.cloudFileID, cloudFileID);
		cv.put(BackupItem.revision, revision);

		// CREATE or UPDATE marks the row COMPLETED and DELETE marks it TRASHED; any other type
		// leaves the status as it was. A null operationType throws NullPointerException.
		if (operationType.equals("UPDATE")
				|| operationType.equals("CREATE")) {
			cv.put(BackupItem.operationStatus, "COMPLETED");

		} else if (operationType.equals("DELETE")) {
			cv.put(BackupItem.operationStatus, "TRASHED");
		}

		// itemId is written only for the two completed tables, because backup_ops has no such
		// column.
		if (tableName.equals(TABLE_BACKUP) || tableName.equals(TABLE_BACKUP_APP)
				) {
			cv.put(BackupItem.itemId, itemId);
		}

		writableDatabase.update(tableName, cv, selection, args);
	}

	/**
	 * Sets one column for rows whose selectinColumnName equals the given value; localPath is just
	 * that value, whatever column it is matched against. Table and column names are joined into
	 * the SQL and only the value is bound.
	 */
	public void updateColumnValue(final String tableName, final String columnName,
			final String selectinColumnName, final String localPath,
			final String newValue) {
		LOG.d("KnoxBNR", "updateOperation for -" + localPath);
		final ContentValues cv = new ContentValues();
		final String selection = selectinColumnName + " = ?";
		final String[] args = { localPath };
		cv.put(columnName, newValue);

		writableDatabase.update(tableName, cv, selection, args);
	}

	/**
	 *  Entry for Restore table
	 * @param tableName
	 * @param localPath
	 * @param serverPath
	 * @param revision
	 * @param tempPath
	 * @param mimeOrAppType
	 * @param size
	 * @param hash
	 * @param dateTaken
	 * @param parentPath
	 */
	public void insertRestoreTable(final String tableName, final String localPath,
			final String serverPath, final int revision, final String tempPath,
			final String mimeOrAppType, final long size, final String hash, final long dateTaken,
			final String parentPath) {

		// New downloads start WAITING with zero retries. revision arrives as an int but is stored
		// in a TEXT column.
		final ContentValues cv = new ContentValues();
		cv.put(RestoreItem.localPath, localPath);
		cv.put(RestoreItem.serverPath, serverPath);
		cv.put(RestoreItem.tempPath, tempPath);
		cv.put(RestoreItem.operationStatus, "WAITING");
		cv.put(RestoreItem.mimeOrAppType, mimeOrAppType);
		cv.put(RestoreItem.retryCount, 0);
		cv.put(RestoreItem.revision, revision);
		cv.put(RestoreItem.size, size);
		cv.put(RestoreItem.hash, hash);
		cv.put(RestoreItem.dateTaken, dateTaken);

		// Only restore_app_ops has parent_path, so it is added just for that table.
		if(tableName.equals(TABLE_RESTORE_APP_OPS))
		{
			cv.put(RestoreItem.parentPath, parentPath);
		}

		// id is the new row id, or -1 when the insert fails, for example on a duplicate
		// local_path.
		final long id = writableDatabase.insert(tableName, null, cv);
		LOG.d(TAG, "  insertRestoreTable " + id);
	}

	/**
	 * Returns every WAITING row whatever its operation type; the caller must close the cursor.
	 */
	public Cursor getBackupItems() {
		final String selection = BackupItem.operationStatus + "='"
				+ "WAITING" + "'";

		final Cursor c = readableDatabase.query(TABLE_BACKUP_OPS, null, selection,
				null, null, null, null);

		return c;
	}

	/**
	 * Inner join with backup by path, so each pending UPDATE carries the cloudFileID of its
	 * earlier upload. An UPDATE row with no matching backup row is left out.
	 */
	public Cursor getUpdateBackupItems() {
		final String updateQuery = "SELECT OPS."+BackupItem.localPath+" , OPS."+BackupItem.localLastModified+
				" , OPS."+BackupItem._id+" , OPS."+BackupItem.mimeOrAppType+" , OPS."+BackupItem.size+" , OPS."+BackupItem.revision+
				" , MAIN."+BackupItem.cloudFileID+" FROM " +TABLE_BACKUP_OPS+ " OPS INNER JOIN "+TABLE_BACKUP+" MAIN ON OPS."
				+BackupItem.localPath+" = "+ " MAIN."+BackupItem.localPath+" WHERE OPS."+BackupItem.operationStatus+ " = "+"'"
				+ "WAITING"+"'"+ " AND OPS."+BackupItem.operationType+" = "+"'"
				+ "UPDATE"+"'"+";";

		final Cursor cursor = readableDatabase.rawQuery(updateQuery, null);

		return cursor;
	}

	/**
	 * Unlike getUpdateBackupItems, there is no join, so UPDATE rows that have no backup record are
	 * included.
	 */
	public Cursor getUpdatePendingEntries() {
		final String selection = BackupItem.operationStatus + "='"
				+ "WAITING" + "' AND " + BackupItem.operationType
				+ " = " + "'" + "UPDATE" + "'";

		final Cursor c = readableDatabase.query(TABLE_BACKUP_OPS, null, selection,
				null, null, null, null);

		return c;
	}

	/**
	 * Pending CREATE rows of backup_ops with all columns.
	 */
	public Cursor getCreateBackupItems() {
		final String selection = BackupItem.operationStatus + "='"
				+ "WAITING" + "' AND " + BackupItem.operationType
				+ " = " + "'" + "CREATE" + "'";

		final Cursor c = readableDatabase.query(TABLE_BACKUP_OPS, null, selection,
				null, null, null, null);
		return c;
	}

	/**
	 * Pending CREATE rows of one package's app files. String.valueOf turns a null apkpath into the
	 * text "null", which is then bound as an ordinary value.
	 */
	public Cursor getCreateBackupAppItems(final String apkpath) {
		final String selection = BackupItem.operationStatus + "='"
				+ "WAITING" + "' AND " + BackupItem.operationType
				+ " = " + "'" + "CREATE" + "' AND " + BackupItem.parentPath + " = ?";
		final String[] args = { String.valueOf(apkpath) };

		final Cursor c = readableDatabase.query(TABLE_BACKUP_APP_OPS, null, selection,
				args, null, null, null);
		return c;
	}

	/**
	 * All log rows with no ORDER BY, so their order is whatever SQLite returns.
	 */
	public Cursor getAutoBackupLogs() {
		final Cursor c = readableDatabase.query(TABLE_AUTO_BACKUP_LOGS, null, null,
				null, null, null, null);
		return c;
	}

	/**
	 * Same join as getUpdateBackupItems but for DELETE rows; the cloudFileID from backup
	 * identifies which server file to remove. No revision column is selected.
	 */
	public Cursor getDeleteBackupItems() {
		final String deleteQuery = "SELECT OPS."+BackupItem.localPath+" , OPS."+BackupItem.localLastModified+
				" , OPS."+BackupItem._id+" , OPS."+BackupItem.mimeOrAppType+" , OPS."+BackupItem.size+
				" , MAIN."+BackupItem.cloudFileID+" FROM " +TABLE_BACKUP_OPS+ " OPS INNER JOIN "+TABLE_BACKUP+" MAIN ON OPS."
				+BackupItem.localPath+" = "+ " MAIN."+BackupItem.localPath+" WHERE OPS."+BackupItem.operationStatus+ " = "+"'"
				+ "WAITING"+"'"+ " AND OPS."+BackupItem.operationType+" = "+"'"
				+ "DELETE"+"'"+";";

		final Cursor cursor = readableDatabase.rawQuery(deleteQuery, null);

		return cursor;
	}

	/**
	 * The table name is joined into the query, so this works on any table that has
	 * operation_status and operation_type columns.
	 */
	public Cursor getDeletePendingEntries(final String tablename) {
		final String selection = BackupItem.operationStatus + "='"
				+ "WAITING" + "' AND " + BackupItem.operationType
				+ " = " + "'" + "DELETE" + "'";

		final Cursor c = readableDatabase.query(tablename, null, selection,
				null, null, null, null);

		return c;
	}

	/**
	 * Completed records that updateTable has marked TRASHED after a DELETE.
	 */
	public Cursor getTrashedItems() {
		final String selection = BackupItem.operationStatus + "='"
				+ "TRASHED" + "' AND " + BackupItem.operationType
				+ " = " + "'" + "DELETE" + "'";

		final Cursor c = readableDatabase.query(TABLE_BACKUP, null, selection, null, null, null, null);

		return c;
	}

	/**
	 * Returns the first value of column for the row whose local_path matches, or null when no row
	 * matches or the query returns no cursor.
	 */
	public String getColumnValue(final String path_package, String column,
			final String tableName) {
		String cachedPath = null;
		final String where = BackupItem.localPath + "= ?";
		final String[] args = { path_package };
		final Cursor c = readableDatabase.query(tableName,
				new String[] { column }, where, args, null, null, null, null);

		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				cachedPath = c.getString(0);
			}
			c.close();
		}
		return cachedPath;
	}

	/**
	 * Downloads still to be fetched, with all columns.
	 */
	public Cursor getRestoreItems() {

		final String selection = RestoreItem.operationStatus + "='"
				+ "WAITING" + "'";
		final Cursor c = readableDatabase.query(TABLE_RESTORE_OPS, null, selection,
				null, null, null, null);
		return c;
	}

	/**
	 * Adds up size over rows with status DOWNLOAD and returns 0 when there are none. Example: two
	 * rows of 1000 and 2500 bytes give 3500.
	 */
	public long getDownloadedItemSize() {
		long currentSize = 0;
		final String selection = RestoreItem.operationStatus + "='" + "DOWNLOAD" + "'";
		final Cursor c = readableDatabase.query(TABLE_RESTORE_OPS, null, selection, null, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					currentSize = currentSize + c.getLong(c.getColumnIndex(RestoreItem.size)); 
				}while(c.moveToNext());
			}
			c.close();
		}
		return currentSize;
	}

	/**
	 * Same summation over WAITING rows, giving the bytes still to download.
	 */
	public long getToDownlaodSize() {
		long currentSize = 0;
		final String selection = RestoreItem.operationStatus + "='" + "WAITING" + "'";
		final Cursor c = readableDatabase.query(TABLE_RESTORE_OPS, null, selection, null, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					currentSize = currentSize + c.getLong(c.getColumnIndex(RestoreItem.size));
				} while (c.moveToNext());
			}
			c.close();
		}
		return currentSize;
	}

	/**
	 * @return All backed files size in Bytes
	 */
	public long getAllBackupItemSize() {
		// Total bytes still to upload: sizes of WAITING CREATE and UPDATE rows in both pending
		// tables, plus a fixed amount for each delete.
		final String column = BackupItem.size;
		long totalSize = 0;

		// One selection serves both pending tables, because they share these columns.
		String selection = BackupItem.operationStatus + "='"
				+ "WAITING" + "' AND ("+BackupItem.operationType+" = "
				+ "'" + "CREATE" + "' OR "+BackupItem.operationType+" = "
				+ "'" + "UPDATE" + "')"; 

		Cursor c = readableDatabase.query(TABLE_BACKUP_OPS, null, selection, null, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					totalSize = totalSize + c.getLong(c.getColumnIndex(column)); 
				}while(c.moveToNext());
			}
			c.close();
		}

		c = readableDatabase.query(TABLE_BACKUP_APP_OPS, null, selection, null, null, null, null);
		if (c != null) {
			if(c.moveToFirst()) {
				do {
					totalSize = totalSize + c.getLong(c.getColumnIndex(column));
				} while (c.moveToNext());
			}
			c.close();
		}

		int deleteCount = 0;

		// Counts pending DELETE rows of backup_ops only; backup_app_ops is not counted here.
		c = getDeletePendingEntries(TABLE_BACKUP_OPS);
		if (c != null) {
			deleteCount = c.getCount();
			c.close();
		}

		int trashedCount = 0;
		c = getTrashedItems();
		if (c != null) {
			trashedCount = c.getCount();
			c.close();
		}
		//Each pending delete and trashed item counts as 1 KB, as its size is not known.
		totalSize += (deleteCount+trashedCount) * 1024L;

		// Example: WAITING files of 3000 and 5000 bytes, one app file of 2000, two pending deletes
		// and one trashed row give 10000 + 3 * 1024 = 13072. The L suffix keeps the multiplication
		// in long.
		return totalSize;
	}

	/**
	 * LIKE '%IMAGE%' matches the type as a substring and, in SQLite, ignores ASCII case.
	 */
	public Cursor getDownloadedImageItems() {
		final String selection = RestoreItem.operationStatus + "='"
				+ "DOWNLOAD" + "' AND " + RestoreItem.mimeOrAppType
				+ " LIKE '%IMAGE%'";
		final Cursor c = readableDatabase.query(TABLE_RESTORE_OPS, null, selection, null, null, null, null);
		return c;
	}

	/**
	 * Downloaded rows whose type contains VIDEO.
	 */
	public Cursor getDownloadedVideoItems() {
		final String selection = RestoreItem.operationStatus + "='"
				+ "DOWNLOAD" + "' AND " + RestoreItem.mimeOrAppType
				+ " LIKE '%VIDEO%'";
		final Cursor c = readableDatabase.query(TABLE_RESTORE_OPS, null, selection, null, null, null, null);
		return c;
	}

	/**
	 * A downloaded row counts as a document when its type is DOCUMENTS or its local_path contains
	 * one of the listed extensions anywhere, the same test removeAllDeleteBackupOperations uses on
	 * backup_ops.
	 */
	public Cursor getDownloadedDocumentItems() {
		final String selection = RestoreItem.operationStatus + "='" + "DOWNLOAD" + "' AND (" + RestoreItem.mimeOrAppType + " = 'DOCUMENTS' OR " 
				+ RestoreItem.localPath + " like '%doc%' OR " 
				+ RestoreItem.localPath + " like '%docx%' OR " 
				+ RestoreItem.localPath + " like '%hwp%' OR " 
				+ RestoreItem.localPath + " like '%pdf%' OR " 
				+ RestoreItem.localPath + " like '%ppt%' OR "  
				+ RestoreItem.localPath + " like '%pptx%' OR " 
				+ RestoreItem.localPath + " like '%xks%' OR " 
				+ RestoreItem.localPath + " like '%gul%' OR " 
				+ RestoreItem.localPath + " like '%txt%' OR " 
				+ RestoreItem.localPath + " like '%xlsx%' OR " 
				+ RestoreItem.localPath + " like '%xls%' OR " 
				+ RestoreItem.localPath + " like '%html%' OR " 
				+ RestoreItem.localPath + " like '%htm%')";
		final Cursor c = readableDatabase.query(TABLE_RESTORE_OPS, null, selection, null, null, null, null);
		return c;
	}

	/**
	 * Downloaded rows whose type contains AUDIO.
	 */
	public Cursor getDownloadedAudioItems() {
		final String selection = RestoreItem.operationStatus + "='" + "DOWNLOAD" + "' AND " + RestoreItem.mimeOrAppType + " LIKE '%AUDIO%'";
		final Cursor c = readableDatabase.query(TABLE_RESTORE_OPS, null, selection, null, null, null, null);
		return c;
	}

	/**
	 * LIKE without wildcards matches only the whole word, ignoring ASCII case.
	 */
	public Cursor getDownloadedSnoteItems() {
		final String selection = RestoreItem.operationStatus + "='" + "DOWNLOAD" + "' AND " + RestoreItem.mimeOrAppType + " like 'SNOTE'";
		final Cursor c = readableDatabase.query(TABLE_RESTORE_OPS, null, selection, null, null, null, null);
		return c;
	}

	/**
	 * Status must be DOWNLOAD. The parenthesised OR list starts with the document tests of
	 * getDownloadedDocumentItems and adds tests for the image, video and audio types.
	 */
	public Cursor getDownloadedMedia() {
		final String selection = RestoreItem.operationStatus + "='" + "DOWNLOAD" + "' AND (" + RestoreItem.mimeOrAppType + " = 'DOCUMENTS' OR " 
				+ RestoreItem.localPath + " like '%doc%' OR " 
				+ RestoreItem.localPath + " like '%docx%' OR " 
				+ RestoreItem.localPath + " like '%hwp%' OR " 
				+ RestoreItem.localPath + " like '%pdf%' OR " 
				+ RestoreItem.localPath + " like '%ppt%' OR "  
				+ RestoreItem.localPath + " like '%pptx%' OR " 
				+ RestoreItem.localPath + " like '%xks%' OR " 
				+ RestoreItem.localPath + " like '%gul%' OR " 
				+ RestoreItem.localPath + " like '%txt%' OR " 
				+ RestoreItem.localPath + " like '%xlsx%' OR " 
				+ RestoreItem.localPath + " like '%xls%' OR " 
				+ RestoreItem.localPath + " like '%html%' OR " 
				+ RestoreItem.localPath + " like '%htm%' OR " + RestoreItem.mimeOrAppType+ " LIKE '%IMAGE%' OR " + RestoreItem.mimeOrAppType+ " LIKE '%VIDEO%' OR " + RestoreItem.mimeOrAppType+ " LIKE '%AUDIO%' OR " + RestoreItem.mimeOrAppType+ ")";
		final Cursor c = readableDatabase.query(TABLE_RESTORE_OPS, null, selection, null, null, null, null);
		return c;
	}

	/**
	 * Contacts and their settings are picked up together, so the restore side receives both kinds
	 * in one cursor.
	 */
	public Cursor getDownloadedContacts() {
		final String selection = RestoreItem.operationStatus + "='"
				+ "DOWNLOAD" + "' AND (" + RestoreItem.mimeOrAppType
				+ " = 'CONTACTS' OR " + RestoreItem.mimeOrAppType +" = 'CONTACT_SETTINGS')";
		final Cursor c = readableDatabase.query(TABLE_RESTORE_OPS, null, selection, null, null, null, null);
		return c;
	}

	/**
	 * Calendar entries and calendar settings together, all with DOWNLOAD status.
	 */
	public Cursor getDownloadedCalendar() {
		final String selection = RestoreItem.operationStatus + "='"
				+ "DOWNLOAD" + "' AND (" + RestoreItem.mimeOrAppType
				+ " = 'CALENDAR' OR " + RestoreItem.mimeOrAppType +" = 'CAL_SETTINGS')";
		final Cursor c = readableDatabase.query(TABLE_RESTORE_OPS, null, selection, null, null, null, null);
		return c;
	}

	/**
	 * Exact type match, unlike the LIKE filters used for media.
	 */
	public Cursor getDownloadedNote() {
		final String selection = RestoreItem.operationStatus + "='"
				+ "DOWNLOAD" + "' AND " + RestoreItem.mimeOrAppType
				+ " = 'SAMSUNGNOTE'";
		final Cursor c = readableDatabase.query(TABLE_RESTORE_OPS, null, selection, null, null, null, null);
		return c;
	}

	/**
	 * Downloaded rows of type MEMO.
	 */
	public Cursor getDownloadedMemo() {
		final String selection = RestoreItem.operationStatus + "='"
				+ "DOWNLOAD" + "' AND " + RestoreItem.mimeOrAppType
				+ " = 'MEMO'";
		final Cursor c = readableDatabase.query(TABLE_RESTORE_OPS, null, selection, null, null, null, null);
		return c;
	}

	/**
	 * Downloaded rows of type KNOX_SETTINGS.
	 */
	public Cursor getDownloadedKnoxSettings() {
		final String selection = RestoreItem.operationStatus + "='"
				+ "DOWNLOAD" + "' AND " + RestoreItem.mimeOrAppType
				+ " = 'KNOX_SETTINGS'";
		final Cursor c = readableDatabase.query(TABLE_RESTORE_OPS, null, selection, null, null, null, null);
		return c;
	}

	/**
	 * Downloaded app layout rows, the type that getAPKorAppLayout also counts.
	 */
	public Cursor getDownloadedAppLayoutFile() {
		final String selection = RestoreItem.operationStatus + "='" + "DOWNLOAD" + "' AND " + RestoreItem.mimeOrAppType + " = 'APK_LAYOUT'";
		final Cursor c = readableDatabase.query(TABLE_RESTORE_OPS, null, selection, null, null, null, null);
		return c;
	}

	/**
	 *  Used for checking Entry for local item in a table
	 * @param localPath the full path for the file.
	 * @return true if the path exists.
	 */
	public boolean alreadyExists(final String localPath, final String tableName) {
		// Matches by local_path and then compares the first row's path again in Java, so the
		// result is true only for an exact, case-sensitive equal string.
		final String selection = BackupItem.localPath + "= ?";
		final String[] args = { localPath };
		final Cursor c = readableDatabase.query(tableName, null, selection, args, null, null, null);

		if (c != null) {
			if (c.moveToFirst()) {
				System.out.println("Cursor count:" + c.getCount());
				final String path = c.getString(c.getColumnIndex(BackupItem.localPath));
				if (localPath.equals(path)) {
					c.close();
					return true;
				}
			}
			c.close();
		}
		return false;
	}

	/**
	 * Used to check whether a path exists.
	 * @param path the full path for the file.
	 * @return true if the path exists.
	 */
	public boolean alreadyMediaExists(final String path) {

		// Checks media_old only; updateMediaOld uses it to choose between update and insert.
		final String selection = MediaDB.data + "= ?";
		final String[] args = { path };
		final Cursor c = readableDatabase.query(TABLE_MEDIA_OLD, null, selection, args, null, null, null);

		if (c != null) {
			if (c.moveToFirst()) {
				System.out.println("Cursor count:" + c.getCount());
				final String old_path = c.getString(c.getColumnIndex(MediaDB.data));
				if (path.equals(old_path)) {
					c.close();
					return true;
				}
			}
			c.close();
		}
		return false;
	}

	/**
	 * Used to update Media Old table with Media New table
	 */
	public void updateMediaOld() {

		// Upserts every media_new row into media_old by _data path; media_old rows with no
		// counterpart in media_new are kept. datetaken is not copied. Sizes are read with getInt,
		// and rows from populateNewMedia stay below 1073741824 bytes, which fits an int (max
		// 2147483647).
		LOG.d("KnoxBNR", "UpdateMediaNew");

		Cursor c = readableDatabase.query(TABLE_MEDIA_NEW, null, null, null, null, null, null);

		try {
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				// One transaction for the whole batch: an exception before
				// setTransactionSuccessful makes endTransaction roll back every write.
				writableDatabase.beginTransaction();
				try {
				for (int i = 0; i < c.getCount(); i++) {

					ContentValues cv = new ContentValues();
					final String path = c.getString(c.getColumnIndex(MediaDB.data));
					final String selection = MediaDB.data + " = ?";
					final String[] args = { path };

					cv.put(MediaDB.id, c.getInt(c.getColumnIndex(MediaDB.id)));
					cv.put(MediaDB.data, c.getString(c.getColumnIndex(MediaDB.data)));
					cv.put(MediaDB.dateModified, c.getInt(c.getColumnIndex(MediaDB.dateModified)));
					cv.put(MediaDB.mimeType, c.getString(c.getColumnIndex(MediaDB.mimeType)));
					cv.put(MediaDB.dateAdded, c.getInt(c.getColumnIndex(MediaDB.dateAdded)));
					cv.put(MediaDB.size, c.getInt(c.getColumnIndex(MediaDB.size)));

					// Chooses between update and insert by path, because _data is what the views
					// compare and only _id is UNIQUE in media_old.
					if (alreadyMediaExists(path)) {
						writableDatabase.update(TABLE_MEDIA_OLD, cv, selection, args);
					} else {
						writableDatabase.insert(TABLE_MEDIA_OLD, null, cv);
					}
					// The loop counts to getCount itself, so the cursor must be advanced by hand
					// on each pass.
					c.moveToNext();
				}
				writableDatabase.setTransactionSuccessful();
				} finally {
					writableDatabase.endTransaction();
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Deletes backup rows whose given column equals path; the column name is joined into the SQL
	 * and only the value is bound.
	 */
	public void deleteBackedUpTableEntry(final String columnName, final String path) {

		LOG.f(TAG, "DbHelper:deleteUploadedItem from :" + TABLE_BACKUP + " for "+ columnName + " = "+ path);

		final String selection = columnName + "= ?";
		final String[] args = { path };

		writableDatabase.delete(TABLE_BACKUP, selection, args);

	}

	/**
	 * Same delete as deleteBackedUpTableEntry, but on a table chosen by the caller.
	 */
	public void deleteOPSBackedUpTableEntry(final String columnName,
			final String path, final String tablename) {

		LOG.f(TAG, "DbHelper:deleteUploadedItem from :" + tablename + " for "+ columnName + " = "+ path);

		final String selection = columnName + "= ?";
		final String[] args = { path };

		writableDatabase.delete(tablename, selection, args);
	}

	/**
	 * Generic delete by one column value; the column name comes from where and is joined into the
	 * SQL.
	 */
	public void deleteUploadedItem(final String tableName, final String where,
			final String path) {

		LOG.f(TAG, "DbHelper:deleteUploadedItem from :" + tableName);
		LOG.d(TAG," for "+ path);

		final String selection = where + "= ?";
		final String[] args = { path };

		writableDatabase.delete(tableName, selection, args);
	}

	/**
	 * Returns the number of rows changed, which is 0 when the path is not in restore_ops.
	 * restore_app_ops is not touched.
	 */
	public int updateDownloadedItem(final String localPath, final String operationFlag) {
		LOG.f(TAG, "updateDownloadedItem "+localPath);

		final String selection = RestoreItem.localPath + "=?";
		final String[] args = { localPath};
		final ContentValues cv = new ContentValues();
		cv.put(RestoreItem.operationStatus, operationFlag);
		return writableDatabase.update(TABLE_RESTORE_OPS, cv, selection, args);
	}

	/**
	 * A row is removed only when both path and hash match, so a re-listed file with a new hash
	 * keeps its row.
	 */
	public void deleteRestoreItem(final String path, final String hash) {

		LOG.d(TAG, "deleteRestoreItem for "+ path);

		final String selection = RestoreItem.localPath + "= ? AND " + RestoreItem.hash + " = ?";

		final int delete = writableDatabase.delete(TABLE_RESTORE_OPS, selection, new String[] { path,hash });
		LOG.d(TAG, "Deletion result - "+delete);
	}

	/**
	 * Returns the size column of the first matching row, or 0 when nothing matches.
	 */
	public long getSize(final String tableName,
			final String selectionItem, final String localOrCloudPath) {
		long size = 0;
		System.out.println("getSize for " + localOrCloudPath);
		final String selection = selectionItem + "= ?";
		final String[] args = { localOrCloudPath };

		final Cursor c = readableDatabase.query(tableName, null, selection, args, null, null, null);
		if (c != null) {

			if (c.moveToFirst()) {
				size = c.getLong(c.getColumnIndex(BackupItem.size));
			}
			c.close();
		}
		return size;
	}

	/**
	 * Empties both restore tables. A SQLiteException is printed and swallowed, so if the first
	 * delete throws, the second is not run.
	 */
	public void clearRestoreTable() {
		try {
			writableDatabase.delete(TABLE_RESTORE_OPS, null, null);
			writableDatabase.delete(TABLE_RESTORE_APP_OPS, null, null);
		} catch (final SQLiteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Empties only the two pending backup tables; backup and backup_app keep their records.
	 */
	public void clearBackupOpsTable() {
		try {
			writableDatabase.delete(TABLE_BACKUP_OPS, null, null);
			writableDatabase.delete(TABLE_BACKUP_APP_OPS, null, null);
		} catch (final SQLiteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The id is compared as quoted text, and SQLite's integer affinity on _id turns '5' into 5 for
	 * the comparison. isTrashed matters only together with isBackup: true and true checks backup,
	 * isBackup alone checks backup_ops, and anything else checks restore_ops.
	 */
	public boolean exists(final int id, final boolean isBackup, final boolean isTrashed) {
		final String selection = "_id='" + id + "'";

		String tablename = "";

		if (isBackup && isTrashed) {
			tablename = TABLE_BACKUP;
		} else if (isBackup) {
			tablename = TABLE_BACKUP_OPS;
		} else {
			tablename = TABLE_RESTORE_OPS;
		}

		final Cursor c = readableDatabase.query(tablename, null, selection, null, null, null, null);

		if (c != null) {

			if (c.moveToFirst()) {
				c.close();
				return true;
			}
			c.close();
		}

		return false;
	}

	/**
	 * Query media database and populate Media db
	 * to identify the new, deleted and updated items.
	 */
	public boolean populateNewMedia(final ArrayList<String> selections) {
		// Returns true when at least one file of 1 GiB or more was skipped.
		boolean fileExceedsSize = false;
		final Cursor c = getRecordsFromMediaDB(selections);
		if (c != null) {
			if (c.getCount() > 0) {
				final List<ContentValues> list = new ArrayList<ContentValues>();
				c.moveToFirst();
				do {
					//Empty files and files of 1 GB or more are skipped
					final long size = c.getLong(c.getColumnIndex(MediaDB.size));
					final long dateTaken = c.getLong(c.getColumnIndexOrThrow(MediaDB.dateTaken));
					// 1073741824 is 1024^3 bytes. Example: size 0 is skipped without setting the
					// flag, 2147483648 is skipped and sets it, and 5000 is kept.
					if (size > 0 && size < 1073741824L) {
						final ContentValues values = new ContentValues();
						DatabaseUtils.cursorRowToContentValues(c, values);
						// dateTaken is read with getColumnIndexOrThrow, so a cursor without that
						// column throws instead of storing a wrong value.
						values.put(MediaDB.dateTaken, dateTaken);
						list.add(values);
					} else {
						if (size >= 1073741824L) {
							fileExceedsSize = true;
						}
						LOG.f(TAG, " Skipped :"+c.getString(c.getColumnIndex(MediaDB.data)));
					}
				} while (c.moveToNext());

				// Inserts run after the cursor loop and outside a transaction. A row whose _id
				// already exists in media_new returns -1 and is not added, so media_new is
				// expected to be emptied with clearNewTable before a scan.
				for (final ContentValues cv : list) {
					final long insert = writableDatabase.insert(TABLE_MEDIA_NEW, null, cv);
					LOG.f(TAG, " [Total Media Item] , " + insert);
				}
			}
			c.close();
		}
		return fileExceedsSize;
	}

	/**
	 * Uses the application context rather than the Context the helper was built with.
	 */
	private ContentResolver getContentResolver() {
		return KnoxBNRApplication.getAppContext().getContentResolver();
	}

	/**
	 * Main function for get records from Media database.
	 * @param selections
	 * @return
	 */
	private Cursor getRecordsFromMediaDB(final ArrayList<String> selections) {

		// Queries the provider with exactly the columns media_new stores, filtered by the DBUtils
		// selection. The result may be null, and callers check for it.
		String where = DBUtils.formSelection(selections);
		String[] args = DBUtils.formArguments(selections);

		final Cursor c = getContentResolver().query(
				BackupAndRestoreConstant.mediaUri,
				new String[] {
						MediaDB.id, MediaDB.data, MediaDB.size,
						MediaDB.dateAdded, MediaDB.dateModified,
						MediaDB.mimeType, MediaDB.dateTaken }, where, args, null);

		return c;
	}

	/**
	 * Retrieve all the records from the View and insert it into the table/
	 * @param viewName
	 * @param selections
	 */
	public void handleTableView(final String viewName, final ArrayList<String> selections) {

		LOG.f(TAG, "[handleTableView], View ? "+viewName);

		String operationType;

		// Any name other than the created and updated views maps to DELETE, which is how
		// media_deleted is handled.
		if(viewName.equals(VIEW_MEDIA_CREATED)){
			operationType = "CREATE";
		}else if(viewName.equals(VIEW_MEDIA_UPDATED)){
			operationType = "UPDATE";
		}else{
			operationType = "DELETE";
		}

		final Cursor c = internalGetMediaRecords(viewName, selections);

		if (c != null) {
			LOG.f(TAG, "Item in view -" + viewName +" count ? "+c.getCount());
			if (c.moveToFirst()) {
				do {
					// Each view row becomes a WAITING row in backup_ops with revision "1" and no
					// cloud id. If the path already has a pending row, the insert is rejected by
					// UNIQUE local_path and the earlier operation stays.
					insertTable(TABLE_BACKUP_OPS,
							c.getString(c.getColumnIndex(MediaDB.data)),
							c.getInt(c.getColumnIndex(MediaDB.dateModified)),
							DBUtils.getDataTypeFromMimeType(c),
							c.getLong(c.getColumnIndex(MediaDB.size)),
							operationType, null, "1", null, c.getLong(c.getColumnIndex(MediaDB.dateTaken)), null);
				} while (c.moveToNext());
			}
			c.close();
		}
	}

	/**
	 * Main function for get records from system database.
	 * @param viewName
	 * @param selections
	 * @return
	 */
	private Cursor internalGetMediaRecords(final String viewName, final ArrayList<String> selections) {

		// Applies the same DBUtils filter as the provider query, but to a local view.
		String where = DBUtils.formSelection(selections);
		String[] args = DBUtils.formArguments(selections);

		final Cursor c = readableDatabase.query(viewName, null, where, args, null, null, null);
		return c;
	}

	/**
	 * Clears the current scan so populateNewMedia can insert without _id conflicts.
	 */
	public void clearNewTable() {
		writableDatabase.execSQL("DELETE FROM " + TABLE_MEDIA_NEW);
	}

	/**
	 * Clears the previous snapshot, for example before populateMediaOldFromBackupTable rebuilds
	 * it.
	 */
	public void clearOldTable() {
		writableDatabase.execSQL("DELETE FROM " + TABLE_MEDIA_OLD);
	}

	/**
	 * Removes all completed records from both backup tables.
	 */
	public void clearBackupTable() {
		writableDatabase.execSQL("DELETE FROM " + TABLE_BACKUP);
		writableDatabase.execSQL("DELETE FROM " + TABLE_BACKUP_APP);
	}

	/**
	 * Rebuilds media_old rows from objects listed on the server, so the views can compare the next
	 * local scan against what is already backed up.
	 */
	public void populateMediaOldFromBackupTable(final List<KnoxBnRObject> bfos) {
		if (bfos != null) {
			Cursor cursor = null;
			long id;
			long autoinc = 1000000L;
			//Ids for items missing locally start 1000000 above the largest local media id
			cursor = getContentResolver().query(BackupAndRestoreConstant.mediaUri, new String[] { "MAX(" + MediaDB.id + ")" }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// Example: if the largest local id is 523, the first server item missing
					// locally gets 1000523 and the next 1000524. If the provider returns no
					// cursor, numbering starts at 1000000.
					autoinc += cursor.getLong(0);
				}
				cursor.close();
			}

			for (final KnoxBnRObject bfo : bfos) {
				// Skips the eight non-file types, which have no media store entry.
				if (!bfo.getMimeType().equals("KNOX_SETTINGS") 
						&& !bfo.getMimeType().equals("CONTACT_SETTINGS")
						&& !bfo.getMimeType().equals("CAL_SETTINGS") 
						&& !bfo.getMimeType().equals("APK_LAYOUT")
						&& !bfo.getMimeType().equals("CALENDAR")
						&& !bfo.getMimeType().equals("SAMSUNGNOTE")
						&& !bfo.getMimeType().equals("CONTACTS")
						&& !bfo.getMimeType().equals("MEMO")) {
					// Reuses the provider's _id when the file exists locally; otherwise a
					// generated id avoids clashing with real ids under media_old's UNIQUE _id. If
					// the provider returns no cursor, the item is skipped.
					cursor = getContentResolver().query(BackupAndRestoreConstant.mediaUri, new String[] { MediaDB.id }, MediaDB.data + "=?", new String[] { bfo.getFilePath() }, null);
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							id = cursor.getLong(0);
						} else {
							id = autoinc;
							autoinc++;
						}

						final ContentValues values = new ContentValues();
						values.put(MediaDB.id, id);
						values.put(MediaDB.data, bfo.getFilePath());
						// The server timestamp is used for both date_added and date_modified, so
						// MediaUpdated compares it with the provider's date_modified on the next
						// scan.
						values.put(MediaDB.dateAdded, bfo.getTimestamp());
						values.put(MediaDB.size, bfo.getSize());
						values.put(MediaDB.dateModified, bfo.getTimestamp());
						values.put(MediaDB.mimeType, bfo.getMimeType());
						// Insert only, no update: if this _id is already in media_old, the insert
						// returns -1 and the old row stays.
						writableDatabase.insert(TABLE_MEDIA_OLD, null, values);
						if (cursor != null) {
							cursor.close();
						}
					}
				}
			}
		}
	}

	/**
	 * Deletes by the _data column, so tableName must be a table that has it, such as media_new or
	 * media_old. The path is bound and the table name is joined into the SQL.
	 */
	public void executeDeleteSql(final String path_package, final String tableName) {
		final String[] args = { path_package };
		writableDatabase.execSQL("DELETE FROM " + tableName + " WHERE " + tableName + "." + MediaDB.data + " = ? ;", args);
	}

	/**
	 * backupType 1 excludes APK rows, 2 keeps only APK rows, and any other value returns every
	 * non-DELETE row. Under SQL NULL rules, a row with a NULL mime_app_type is dropped when either
	 * filter applies.
	 */
	public Cursor getAllDeltaBackupItems(final int backupType) {
		String selection = BackupItem.operationType+"!='"+"DELETE"+"'";

		if (backupType == 1) {
			selection += " And "+BackupItem.mimeOrAppType+" != 'APK'";
		} else if (backupType ==2) {
			selection += " And "+BackupItem.mimeOrAppType+" = 'APK'";
		}

		final Cursor c = readableDatabase.query(TABLE_BACKUP_OPS, null, selection, null, null, null, null);
		return c;
	}

	/**
	 * Returns the app files attached to one package path in the given table.
	 */
	public Cursor getAppDataForAPK(final String parentPath, final String tableName) {
		final String selection = BackupItem.parentPath+"=?";
		final String[] args = { parentPath };

		final Cursor c = readableDatabase.query(tableName, null, selection, args, null, null, null);
		return c;
	}

	/**
	 * Completed records with no pending operation for the same path, that is, items unchanged
	 * since the last backup.
	 */
	public Cursor getDeltaForCommit() {
		final String updateQuery = "SELECT * "
				+ " FROM "+TABLE_BACKUP+" MAIN "
				+"WHERE NOT EXISTS( SELECT * FROM "+TABLE_BACKUP_OPS+" OPS WHERE OPS."+BackupItem.localPath+"= MAIN."+BackupItem.localPath+" );";

		final Cursor cursor = readableDatabase.rawQuery(updateQuery, null);
		return cursor;
	}

	/**
	 * Same as getDeltaForCommit, limited to APK records.
	 */
	public Cursor getDeltAPK() {
		final String updateQuery = "SELECT * "
				+ " FROM "+TABLE_BACKUP+" MAIN "
				+"WHERE MAIN."+BackupItem.mimeOrAppType+" = 'APK' AND "
				+" NOT EXISTS( SELECT * FROM "+TABLE_BACKUP_OPS+" OPS WHERE OPS."+BackupItem.localPath+"= MAIN."+BackupItem.localPath+" );";

		final Cursor cursor = readableDatabase.rawQuery(updateQuery, null);
		return cursor;
	}

	/**
	 * Counts restore_ops rows of type APK or APK_LAYOUT in any status; the result is 0 when there
	 * are none.
	 */
	public int getAPKorAppLayout() {
		final String selection = RestoreItem.mimeOrAppType + " = 'APK_LAYOUT' OR " + RestoreItem.mimeOrAppType + " = "+ "'" + "APK" +"'";
		int count = 0;
		final Cursor c = readableDatabase.query(TABLE_RESTORE_OPS, null, selection, null, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				count = c.getCount();
			}
			c.close();
		}
		return count;
	}

	/**
	 * Column names match the provider's, so cursorRowToContentValues in populateNewMedia produces
	 * keys that line up with media_new's columns.
	 */
	public static final class MediaDB {
		/**
		 * The unique ID for a row.
		 * Type: INTEGER (long)
		 */
		public static final String id = "_id";
		/**
		 * File path.
		 * Type: TEXT
		 */
		public static final String data = "_data";
		/**
		 * Size of files.
		 * Type: INTEGER
		 */
		public static final String size = "_size";
		/**
		 * DateAdded.
		 * Type: INTEGER
		 */
		public static final String dateAdded = "date_added";
		/**
		 * DateModified.
		 * Type: INTEGER
		 */
		public static final String dateModified = "date_modified";
		/**
		 * mimeType.
		 * Type: TEXT
		 */
		public static final String mimeType = "mime_type";
		
		/**
		 * Read from the provider and stored in media_new; updateMediaOld does not copy it into
		 * media_old.
		 */
		public static final String dateTaken = "datetaken";
	}

	/**
	 * Column names shared by all four backup tables; each CREATE statement uses the subset it
	 * needs.
	 */
	public static final class BackupItem {
		/**
		 * Unique identifier for table.
		 * Type: INTEGER (long)
		 */
		public static final String _id = "_id";
		/**
		 * Local path of the file.
		 * Type: TEXT
		 */
		public static final String localPath = "local_path";
		/**
		 * Local Last Modified date of the file.
		 * Type: INTEGER (long)
		 */
		public static final String localLastModified = "local_last_modified";
		/**
		 * Server Upload Time of the file.
		 * Type: INTEGER (long)
		 */
		public static final String serverUploadTime = " server_upload_time";

		/**
		 * The operation type, Create, Update or Delete.
		 * Type: TEXT
		 */
		public static final String operationType = "operation_type";
		/**
		 * Current operation status, it can be WAITING, COMPLETED or TRASHED
		 * Type: TEXT
		 */
		public static final String operationStatus = "operation_status";
		/**
		 * Mime type or app type of the item
		 * Type: TEXT
		 */
		public static final String mimeOrAppType = "mime_app_type";
		/**
		 * Number of retries used to upload a file
		 * Type: INTEGER (long)
		 */
		public static final String retryCount = "retry_count";
		/**
		 * Size of the file
		 * Type: INTEGER (long)
		 */
		public static final String size = "size";
		/**
		 * Cloud file id of the file.
		 * Type: TEXT
		 */
		public static final String cloudFileID = "cloudFileID";

		public static final String dateTaken = "datetaken";

		/**
		 * Stored as TEXT; handleTableView always writes "1" for rows built from the media views.
		 */
		public static final String revision = "revision";
		
		public static final String itemId = "itemId";

		public static final String parentPath = "parent_path";
	}

	/**
	 * Column names of the restore tables
	 *
	 */
	public static final class RestoreItem {

		/**
		 * The full path of the local file
		 * Type: TEXT
		 */
		public static final String localPath = "local_path";

		/**
		 * The full path of the file in server
		 * Type: TEXT
		 */
		public static final String serverPath = "server_path";

		/**
		 * The Revision of the file in server
		 * Type: TEXT
		 */
		public static final String revision = "revision";

		/**
		 * The temporary path of the file which is present in local memory
		 * Type: TEXT
		 */
		public static final String tempPath = "temp_path";

		/**
		 * The operation status, it can be DOWNLOAD, WAITING
		 * Type: TEXT
		 */
		public static final String operationStatus = "operation_status";

		/**
		 * The file mimeType or appType
		 * Type: TEXT
		 */
		public static final String mimeOrAppType = "mime_app_type";

		/**
		 * Number of retries used to download a file
		 * Type: INTEGER (long)
		 */
		public static final String retryCount = "retry_count";

		/**
		 * Size of the file
		 * Type: INTEGER (long)
		 */
		public static final String size = "size";

		public static final String dateTaken = "datetaken";

		public static final String hash = "hash";

		public static final String parentPath = "parent_path";

	}
	
	/**
	 * timestamp is TEXT, so the cutoff in deleteExpiredLogs is a text comparison against the
	 * date() result.
	 */
	public static final class AutoBackupLogs {
		
		public static String getCreateSQL() {
			return "CREATE TABLE IF NOT EXISTS " + TABLE_AUTO_BACKUP_LOGS + " ("
					+ AutoBackupLog._id + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ AutoBackupLog.timeStamp + " TEXT,"
					+ AutoBackupLog.text + " TEXT"
					+ ");";
		}
	}
	
	public static final class AutoBackupLog {
		
		public static final String _id = "_id";
		
		public static final String timeStamp = "timestamp";
		
		public static final String text = "text";  
	}

	/**
	 * Stores the time as text from BNRUtils.getDateFormat, then prunes old rows on every insert.
	 */
	public void insertToAutoBackupLogTable(final long timeStamp, final String text) {
		final ContentValues cv = new ContentValues();
		cv.put(AutoBackupLog.timeStamp, BNRUtils.getDateFormat(timeStamp));
		cv.put(AutoBackupLog.text, text);
		writableDatabase.insert(TABLE_AUTO_BACKUP_LOGS, null, cv);
		deleteExpiredLogs();
	}

	/**
	 * Deletes 7 days older logs.
	 */
	public void deleteExpiredLogs() {
		// date('now','-7 day') gives a YYYY-MM-DD text in UTC. Rows whose timestamp text sorts at
		// or below it are removed, so which rows go depends on the format BNRUtils.getDateFormat
		// produces.
		final String sql = "DELETE FROM " + TABLE_AUTO_BACKUP_LOGS + " WHERE "
				+ AutoBackupLog.timeStamp + " <= date('now','-7 day')"; 
		writableDatabase.execSQL(sql);
	}

}
