/*
 * Backs up and restores the calendar as ICS files through the calendar app's newer actions.
 * startBackup registers a receiver and checks that events or tasks exist. It then sends one
 * request and waits up to 90 seconds for the reply. It returns the file paths from that reply, or
 * null if nothing was requested, the wait timed out or the reply had no list. calendarRestore
 * gathers Calendar_*.ics files from the internal cache, copies and processes them, then sends them
 * to the calendar app in one broadcast.
 */
package com.samsung.knox.bnr.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.samsung.knox.bnr.BNRUtils;
import com.samsung.knox.bnr.KnoxBNRApplication;
import com.samsung.knox.bnr.auth.common.LOG;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CalendarBNRNew {

    private static final String CALENDAR_BACKUP_RESPONSE = "com.samsung.android.calendar.ACTION_RESPONSE_FOR_BACKUP_CALENDAR_ITEMS";

    private static final String CALENDAR_RESTORE_REQUEST = "com.samsung.android.calendar.ACTION_INSERT_FILE_SCHEME_TO_DB";
    public static final String CALENDAR_BACKUP_REQUEST = "com.samsung.android.calendar.ACTION_BACKUP_CALENDAR_DATA";
    private static final String TAG = CalendarBNRNew.class.getSimpleName();

    private Context mContext = null;
    CountDownLatch latch = new CountDownLatch(1);
    /**
     * Static and reset to null at the start of each backup; null is the "no result" value that
     * startBackup returns.
     */
    private static List<String> mBackupFileList;

    private static final String BackupICSFileNameForM = "Calendar_";
    private static final String BackupICSFileExtension = ".ics";

	public CalendarBNRNew(Context context) {
		this.mContext = context;
	}

	public List<String> startBackup() {
		mBackupFileList = null;
		init();
		// Without events or tasks no request is sent and null is returned.
		if (existCalendarData()) {
			Intent intent = new Intent(CALENDAR_BACKUP_REQUEST);
			intent.setPackage(BNRUtils.PACKAGE_CALENDAR);
			LOG.f(TAG, "sending backup intent");
			mContext.sendBroadcast(intent);
			try {
				LOG.i(TAG, "starting to wait");
				boolean latchReturn = latch.await(90000L, TimeUnit.MILLISECONDS);
				// Always unregisters here after the wait, because the receiver in this class never
				// unregisters itself.
				KnoxBNRApplication.getAppContext().unregisterReceiver(mCalendarReceiver);
				LOG.i(TAG, "lock relased" + latchReturn);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
		else {
			KnoxBNRApplication.getAppContext().unregisterReceiver(mCalendarReceiver);
		}
		return mBackupFileList;
	}

    private void init() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CALENDAR_BACKUP_RESPONSE);
        try {
			// Once a data type is added, the filter matches only intents whose MIME type is
			// text/x-vCalendar. A response that carries no type is not delivered.
			intentFilter.addDataType("text/x-vCalendar");
        } catch (IntentFilter.MalformedMimeTypeException e) {
			e.printStackTrace();
        }
        KnoxBNRApplication.getAppContext().registerReceiver(mCalendarReceiver, intentFilter);
    }

    /**
     * Uses the same selections as the older backup: true if either the events query or the tasks
     * query returns rows. Any exception gives false, even if the first query found rows.
     */
    private boolean existCalendarData() {
		boolean ret = false;
		LOG.f(TAG, "existCalendarData() start");
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(Uri.parse("content://com.android.calendar/events/"), new String[] { "_id" },
					"calendar_id=1 AND deleted=0", null, null);

			if (cursor != null) {
				if (cursor.getCount() > 0) {
					ret = true;
				}
				cursor.close();
				cursor = null;
			}

			cursor = mContext.getContentResolver().query(Uri.parse("content://com.android.calendar/syncTasks/"), null, "accountKey=0 AND deleted=0", null,
					null);

			if (cursor != null) {
				if (cursor.getCount() > 0) {
					ret = true;
				}
				cursor.close();
				cursor = null;
			}
		} catch (Exception e) {
			LOG.e(TAG, e.toString());
			ret = false;
		} finally {
			// Closes a cursor that was left open when an exception interrupted the queries.
			if (cursor != null) {
				cursor.close();
			}
		}
		LOG.f(TAG, "existCalendarData() : " + ret);
		return ret;
    }

    private final BroadcastReceiver mCalendarReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LOG.f(TAG, "onReceive : " + action);
			if (action.equals(CALENDAR_BACKUP_RESPONSE)) {
				ArrayList<Uri> result = intent.getParcelableArrayListExtra("response");
				if (result != null) {
					LOG.f(TAG, "backup of calendar items has been success.");
					mBackupFileList = new ArrayList<String>();
					for (Uri uri : result) {
						LOG.d(TAG, uri.getPath());
						mBackupFileList.add(uri.getPath());
					}
				}
				else {
					LOG.f(TAG, "result is null");
				}
			}
			// Counts down for any received intent, even one with a null list, so startBackup stops
			// waiting and returns null.
			latch.countDown();
        }
    };
	
    /**
     * Returns true once a restore broadcast has been sent. That does not confirm the import
     * succeeded.
     */
    public boolean calendarRestore() {
        LOG.f(TAG, "RestoreIcalendar start()");
        if (mContext == null) {
            LOG.e(TAG, "RestoreIcalendar() _context == null");
        } else {
            try {

                ArrayList<String> targets = new ArrayList<String>();
                File calendarBackupDir = new File(BNRUtils.CLOUD_CACHE_PATH_INTERNAL);
                if (calendarBackupDir.exists() && calendarBackupDir.isDirectory()) {
                    File[] files = calendarBackupDir.listFiles(new FileFilter() {

                        @Override
                        public boolean accept(File candidate) {
                            String strFileName = candidate.getName();
                            // Accepts only names that both start with "Calendar_" and end with
                            // ".ics".
                            if (!TextUtils.isEmpty(strFileName) && (strFileName.startsWith(BackupICSFileNameForM) && strFileName.endsWith(BackupICSFileExtension))) {
                                return true;
                            } else {
                                return false;
                            }
                        }
                    });

                    if (files != null) {
                        for (File file : files) {
                            if (file.isFile()) {
                                String path = CalendarManager.copyCalendarFileToES(file.getPath(), mContext);
                                File targetFile = new File(path);
                                // The copied path is added without checking that the file exists.
                                targets.add(Uri.fromFile(targetFile).toString());
                            }
                        }
                    }
                } else {
                    LOG.e(TAG, "no ICS file");
                }
                if (!targets.isEmpty()) {

                    CalendarManager.getInstance(mContext).processTargetFiles(targets);
                    
                    if (!targets.isEmpty()) {
                        Intent intent = new Intent();
                        intent.setAction(CALENDAR_RESTORE_REQUEST);
                        intent.setPackage(BNRUtils.PACKAGE_CALENDAR);
                        // All URIs travel as strings in a single broadcast, under "uri" with type
                        // text/x-vCalendar.
                        intent.putStringArrayListExtra("uri", targets);
                        intent.setType("text/x-vCalendar");
                        this.mContext.sendBroadcast(intent);
                    }

                    return true;
                }
            } catch (Exception e) {
                // An exception is logged and falls through to return false.
                LOG.f(TAG, e.toString());;
            }
        }
        return false;
    }
}
