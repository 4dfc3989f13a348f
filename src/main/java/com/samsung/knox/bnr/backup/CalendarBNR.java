/*
 * Backs up calendar events and tasks by asking the calendar app to export them, and restores them
 * by sending the saved files back to it. startBackup calls init to register a receiver, then
 * backupVCS and backupVTS query the provider and build request intents with content URIs. It sends
 * those intents and blocks on the latch for up to 90 seconds. The receiver gathers the string
 * responses and, once every expected response has arrived, writes event.vcs and task.vts and
 * releases the latch. The latch starts at one and is never reset, so each instance serves a single
 * backup. calendarRestore copies saved files out of the internal cache and sends one update
 * broadcast per file.
 */
package com.samsung.knox.bnr.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.samsung.knox.bnr.BNRUtils;
import com.samsung.knox.bnr.KnoxBNRApplication;
import com.samsung.knox.bnr.auth.common.LOG;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CalendarBNR {

    private static final String EXTRA_URI = "uri";
    private static final String EXTRA_ISTASK = "isTask";

    private static final String CALENDAR_RESTORE_REQUEST = "com.sec.android.calendar.ACTION_VCAL_UPDATE";
    public static final String CALENDAR_BACKUP_REQUEST = "com.sec.android.calendar.ACTION_VCAL";
    private static final String CALENDAR_BACKUP_RESPONSE = "sec.android.intent.ACTION_VCAL_RESPONSE";

    private static final String TAG = CalendarBNR.class.getSimpleName();

    /**
     * These four fields are static, so they are shared by every instance; the result lists keep
     * their contents until a successful write clears them.
     */
    private static File VCSfile = null;
    private static File VTSfile = null;
    private static ArrayList<String> TotalVCSResults = new ArrayList<String>();
    private static ArrayList<String> TotalVTSResults = new ArrayList<String>();
    private Intent mVCALintentEvent;
    private Intent mVCALintentTask;
    CountDownLatch latch = new CountDownLatch(1);
    private boolean mBackupFailed = false;
    String[] mStrUrisEvent = null;
    String[] mStrUrisTask = null;

    /**
     * Each flag means a response of that kind is still expected: it is set when a request is built
     * and cleared by the receiver.
     */
    private boolean mEventBackup = false;
    private boolean mTaskBackup = false;

    private  FileOutputStream VCSfos = null;
    private  FileOutputStream VTSfos = null;

    private boolean backupedVCSExist = false;
    private boolean backupedVTSExist = false;

    private Context mContext = null;

	public CalendarBNR(Context context) {
		this.mContext = context;
	}

	/**
	 * Returns true only when the calendar app answered within the timeout and every file that was
	 * needed could be written.
	 */
	public boolean startBackup() {
		boolean result = false;
		init();
		mEventBackup = backupVCS();
		mTaskBackup = backupVTS();

		// With no events and no tasks, nothing is sent and the method returns false at once.
		if (mEventBackup || mTaskBackup) {
			if (mEventBackup) {
				LOG.f(TAG, "sending event backup intent");
				mContext.sendBroadcast(mVCALintentEvent);
			}
			if (mTaskBackup) {
				LOG.f(TAG, "sending task backup intent");
				mContext.sendBroadcast(mVCALintentTask);
			}
			try {
				LOG.f(TAG, "starting to wait");
				// await returns true if the receiver counted down within 90 seconds and false on
				// timeout.
				boolean latchReturn = latch.await(90000L, TimeUnit.MILLISECONDS);
				LOG.f(TAG, "lock timed out" + latchReturn);
				// After a complete response the receiver has already unregistered itself and both
				// flags are false, so this runs only on timeout or a partial answer; unregistering
				// twice would throw IllegalArgumentException.
				if (mEventBackup || mTaskBackup) {
					LOG.f(TAG, " mEventBackup " + mEventBackup+ " mTaskBackup " + mTaskBackup);
					KnoxBNRApplication.getAppContext().unregisterReceiver(mCalendarReceiver);
				}
				// For example, a timeout gives false even though no write failed.
				result = latchReturn && !mBackupFailed;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		else {
			KnoxBNRApplication.getAppContext().unregisterReceiver(mCalendarReceiver);
		}

		return result;
	}

    /**
     * Registers on the application context, and must run before the request broadcasts so an early
     * response is not missed.
     */
    private void init() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CALENDAR_BACKUP_RESPONSE);
        KnoxBNRApplication.getAppContext().registerReceiver(mCalendarReceiver, intentFilter);
    }

    private final BroadcastReceiver mCalendarReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            LOG.f(TAG, "onReceive : " + action);
            if (action.equals(CALENDAR_BACKUP_RESPONSE)) {
                boolean isTask = intent.getBooleanExtra("isTask", false);
                ArrayList<String> results = intent.getStringArrayListExtra("response");
                // A null "response" list leaves its flag set, so the method keeps waiting for
                // another answer or the timeout.
                if (results != null) {
                    if (isTask) {
                        LOG.f(TAG, "onReceive : " + results.size() + " isTask :" + isTask);
                        TotalVTSResults.addAll(results);
                        mTaskBackup = false;
                    } else {
                        LOG.f(TAG, "onReceive : " + results.size() + " isTask :" + isTask);
                        TotalVCSResults.addAll(results);
                        mEventBackup = false;
                    }
                }
            }

			// This check runs on every received intent. For example, if only events were
			// requested, mTaskBackup is false from the start, so the first event response triggers
			// the file writes.
			if (mEventBackup == false && mTaskBackup == false) {
				LOG.f(TAG, "unregister the receiver and create VCS and VFC file");
				KnoxBNRApplication.getAppContext().unregisterReceiver(mCalendarReceiver);

				try {
					// Each file is created only when its list is non-empty, so an empty answer
					// leaves no file behind. Tasks are written before events.
					if (TotalVTSResults.size() > 0) {
						CreateCalendarVTSfile();

						// The create methods swallow their exceptions and leave the stream null.
						// That is recorded as a failure, but the latch is still released.
						if (VTSfos == null) {
							LOG.f(TAG, "VTSfos == NULL TotalVTSResults.size() =" + TotalVTSResults.size());
							mBackupFailed = true;
						} else {
							for (int i = 0; i < TotalVTSResults.size(); i++) {
								// The strings are written back to back as UTF-8, with no separator
								// added between them.
								VTSfos.write(TotalVTSResults.get(i).getBytes("UTF-8"));
							}
							TotalVTSResults.clear();
							VTSfos.close();
							VTSfos = null;
							VTSfile = null;

						}
					}
					if (TotalVCSResults.size() > 0) {
						CreateCalendarVCSfile();
						if (VCSfos == null) {
							LOG.i(TAG, "VCSfos == NULL TotalVTSResults.size() =" + TotalVCSResults.size());
							mBackupFailed = true;
						} else {
							for (int i = 0; i < TotalVCSResults.size(); i++) {
								VCSfos.write(TotalVCSResults.get(i).getBytes("UTF-8"));
							}
							TotalVCSResults.clear();
							VCSfos.close();
							VCSfos = null;
							VCSfile = null;
						}
					}
					latch.countDown();
				} catch (IOException e) {
					LOG.e(TAG, e.getMessage());
					e.printStackTrace();
					mBackupFailed = true;
					closeStreams();
					latch.countDown();
				}
			}
        }
    };

    /**
     * Each stream is closed in its own try, so a failure on the first does not skip the second.
     */
    private void closeStreams() {
        try {
            if (VTSfos != null) VTSfos.close();
        } catch (IOException ignored) {
        }
        try {
            if (VCSfos != null) VCSfos.close();
        } catch (IOException ignored) {
        }
        VTSfos = null;
        VCSfos = null;
    }

    private boolean backupVCS() {
		LOG.f(TAG, "BackupVCS() start");
		Cursor cursor = null;
		boolean result;
		try {
			cursor = mContext.getContentResolver().query(Uri.parse("content://com.android.calendar/events/"), new String[] { "_id" },
					"calendar_id=1 AND deleted=0", null, null);

			// A null cursor and an empty cursor are treated the same: there is nothing to request.
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				int size = cursor.getCount();
				mStrUrisEvent = new String[size];
				for (int i = 0; i < size; i++) {
					String lookupKey = cursor.getString(cursor.getColumnIndex("_id"));
					mStrUrisEvent[i] = "content://com.android.calendar/events/" + lookupKey;
					cursor.moveToNext();
				}

				mVCALintentEvent = new Intent(CALENDAR_BACKUP_REQUEST);
				mVCALintentEvent.setPackage(BNRUtils.PACKAGE_CALENDAR);
				mVCALintentEvent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mVCALintentEvent.putExtra(EXTRA_URI, mStrUrisEvent);
				mVCALintentEvent.putExtra(EXTRA_ISTASK, false);
				cursor.close();
				cursor = null;
				LOG.f(TAG, "BackupVCS() end : " + mStrUrisEvent.length);
				result = true;
			} else {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}

				LOG.f(TAG, "No Events in Your Phone");
                result = false;
			}
		} catch (Exception e) {
			if (cursor != null) {
				cursor.close();
			}
			LOG.e(TAG, e.toString());
            result = false;
		}
        return result;
    }

    /**
     * Works like backupVCS but selects tasks with accountKey=0. The projection is null, so every
     * column is fetched, though only _id is read. The intent it builds carries isTask=true.
     */
    private boolean backupVTS() {
		LOG.f(TAG, "BackupVTS() start");
		Cursor cursor = null;
		boolean result;
		try {
			cursor = mContext.getContentResolver().query(Uri.parse("content://com.android.calendar/syncTasks/"), null, "accountKey=0 AND deleted=0", null,
					null);

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				int size = cursor.getCount();
				mStrUrisTask = new String[size];

				for (int i = 0; i < size; i++) {
					String lookupKey = cursor.getString(cursor.getColumnIndex("_id"));
					mStrUrisTask[i] = "content://com.android.calendar/syncTasks/" + lookupKey;
					cursor.moveToNext();
				}

				mVCALintentTask = new Intent(CALENDAR_BACKUP_REQUEST);
				mVCALintentTask.setPackage(BNRUtils.PACKAGE_CALENDAR);
				mVCALintentTask.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mVCALintentTask.putExtra(EXTRA_URI, mStrUrisTask);
				mVCALintentTask.putExtra(EXTRA_ISTASK, true);
				cursor.close();
				cursor = null;
				LOG.f(TAG, "BackupVTS() end : " + mStrUrisTask.length);
				result = true;
			} else {
				if (cursor != null) cursor.close();

				LOG.f(TAG, "No Tasks in Your Phone");
                result = false;
			}
		} catch (Exception e) {
			if (cursor != null) cursor.close();
			LOG.e(TAG, e.toString());
            result = false;
		}
        return result;
    }

    /**
     * The path is the folder string joined directly to "task.vts", so BackupOtherDir must end with
     * a separator. FileOutputStream truncates any existing file.
     */
    private void CreateCalendarVTSfile() {
        File mVTSFolder;
        try {
            mVTSFolder = new File(BackupAndRestoreConstant.BackupOtherDir);
            if (!mVTSFolder.exists()) {
                if (mVTSFolder.mkdirs()) {
                    LOG.d(TAG, "Directory Created");
                }
            }
            VTSfile = new File(BackupAndRestoreConstant.BackupOtherDir + "task.vts");
            VTSfos = new FileOutputStream(VTSfile);
        } catch (Exception e) {
            LOG.e(TAG, "CreateCalendarVTSfile()" + e.getMessage());
        }
    }

    /**
     * Same as CreateCalendarVTSfile but for event.vcs; on failure VCSfos stays as it was, normally
     * null.
     */
    private void CreateCalendarVCSfile() {
        File mVCSFolder;
        try {
            mVCSFolder = new File(BackupAndRestoreConstant.BackupOtherDir);
            if (!mVCSFolder.exists()) {
                if (mVCSFolder.mkdirs()) {
                    LOG.d(TAG, "Directory Created");
                }
            }
            VCSfile = new File(BackupAndRestoreConstant.BackupOtherDir + "event.vcs");
            VCSfos = new FileOutputStream(VCSfile);
        } catch (Exception e) {
            LOG.e(TAG, "CreateCalendarVCSfile()" + e.getMessage());
        }
    }

    /**
     * Looks up the receivers that handle ACTION_VCAL and uses only the first one found. It
     * restores the files in CLOUD_CACHE_PATH_INTERNAL whose names end in task.vts or event.vcs.
     */
    public boolean calendarRestore() {

        LOG.d(TAG, "RestoreVcalendar start()");
        // Reset so that the result reflects only broadcasts sent by this call.
        backupedVCSExist = false;
        backupedVTSExist = false;

        if (mContext == null) {
            LOG.e(TAG, "RestoreVcalendar() _context == null");
            return false;
        }
        try {
            Intent intent = new Intent();
            intent.setAction("com.sec.android.calendar.ACTION_VCAL");

            PackageManager packageManage = mContext.getPackageManager();
            List<ResolveInfo> resolveInfoList = null;
            if (packageManage != null) {
                resolveInfoList = packageManage.queryBroadcastReceivers(intent, 0);
            }
            String info = (resolveInfoList == null) ? "true" : "Size is " + resolveInfoList.size();
            LOG.f("KnoxBNR", info);
            if (resolveInfoList != null && resolveInfoList.size() > 0) {
                ArrayList<String> targets = new ArrayList<String>();
                String name = resolveInfoList.get(0).activityInfo.name;
                String pkg = resolveInfoList.get(0).activityInfo.packageName;

                File calendarBackupDir = new File(BNRUtils.CLOUD_CACHE_PATH_INTERNAL);
                if (calendarBackupDir.exists() && calendarBackupDir.isDirectory()) {
                    File[] files = calendarBackupDir.listFiles(new FileFilter() {

                        @Override
                        public boolean accept(File candidate) {
                            String strFileName = candidate.getName();
                            if (!TextUtils.isEmpty(strFileName) && (strFileName.endsWith("task.vts") || strFileName.endsWith("event.vcs"))) {
                                return true;
                            } else {
                                return false;
                            }
                        }
                    });

                    if (files != null) {
                        for (File file : files) {
                            if (file.isFile()) {
                                LOG.f(TAG, "files are present in internal storage");
                                // The file is copied to the path that copyCalendarFileToES
                                // returns, and it is kept only if the copy exists there.
                                String path = CalendarManager.copyCalendarFileToES(file.getPath(), mContext);
                                File targetFile = new File(path);
                                if (targetFile.exists()) {
                                    targets.add(Uri.fromFile(targetFile).toString());
                                }
                            }
                        }
                    }
                } else {
                    LOG.f(TAG, "Internal folder is not present");
                }

                if (!targets.isEmpty()) {

                    // The targets are processed before any broadcast, and each one is checked
                    // again for existence just before it is sent.
                    CalendarManager.getInstance(mContext).processTargetFiles(targets);
                    for (int idx = 0; idx < targets.size(); idx++) {
                        File fileRestore = new File(Uri.parse(targets.get(idx)).getPath());
                        if (fileRestore.exists()) {

                            // If the first resolved receiver is not in PACKAGE_CALENDAR, nothing
                            // is sent and the method returns false.
                            if (pkg.equalsIgnoreCase(BNRUtils.PACKAGE_CALENDAR)) {

                                Intent vCalIntent = new Intent();
                                vCalIntent.setClassName(pkg, name);
                                vCalIntent.setAction(CALENDAR_RESTORE_REQUEST);
                                vCalIntent.setData(Uri.fromFile(fileRestore));

                                // The MIME type comes from the file name in the URI. A target that
                                // contains neither name gets no broadcast.
                                if (targets.get(idx).contains("event.vcs")) {
                                    backupedVCSExist = true;
                                    vCalIntent.putExtra("type", "text/x-vCalendar");
                                    LOG.f(TAG, "event are present " + backupedVCSExist);
                                    this.mContext.sendBroadcast(vCalIntent);
                                } else if (targets.get(idx).contains("task.vts")) {
                                    backupedVTSExist = true;
                                    vCalIntent.putExtra("type", "text/x-vtodo");
                                    LOG.f(TAG, "task are present " + backupedVTSExist);
                                    mContext.sendBroadcast(vCalIntent);
                                }
                            }
                        }
                    }
                    LOG.f(TAG, "RestoreVcalendar() end");
                    // Non-short-circuit OR: true if at least one broadcast was sent, which does
                    // not confirm that the calendar app restored anything.
                    return backupedVCSExist | backupedVTSExist;
                }
            }
        } catch (Exception e) {
            LOG.e(TAG, e.toString());
            return false;
        }
        // Reached when no receiver resolved or no file was found; both flags are then still false.
        return backupedVCSExist | backupedVTSExist;
    }
}
