/*
 * Schedules and gates automatic backups. setAutoBackupAlarm checks that auto backup is enabled and
 * that the device is charging, on Wi-Fi and has its screen off. It then turns the last backup time
 * into a delay and arms a wakeup alarm that starts AutoBackupService with the start action.
 * resetAutoBackupAlarm re-arms that alarm after a session, and cancelAutoBackupAlarm removes it by
 * rebuilding an equal PendingIntent. Other helpers start or stop the scheduler service or end the
 * backup service, and the condition checks and chosen delays are written to a log table that
 * dumpState prints.
 */
package com.samsung.knox.bnr.autobackup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;

import com.samsung.knox.bnr.BNRUtils;
import com.samsung.knox.bnr.MetaManager;
import com.samsung.knox.bnr.auth.common.LOG;
import com.samsung.knox.bnr.backup.BackupAndRestoreConstant;
import com.samsung.knox.bnr.db.DBHelper;

import java.io.PrintWriter;
import java.util.Date;

public class AutoBackupUtil {

	private static final String TAG = "AutoBackupUtil";

	/**
	 * Target gap between one backup and the next, measured from the last backup time.
	 */
	private static final long AUTOBACKUP_INTERVAL = 86400000L; // 24 hours

	/**
	 * Shortest delay getNextAutoBackupTriggerTime will return before the offset is added, and also
	 * the retry delay after a failed session.
	 */
	private static final long TIME_TO_START_AUTOBACKUP = 60 * 60 * 1000; // 1hours

	/**
	 * Preference key for an offset added to every delay getNextAutoBackupTriggerTime returns.
	 */
	private static final String TIME_DIFFERENCE = "time_difference";

	/**
	 * Register Alarm to trigger Service for next Auto Backup run
	 * 
	 * @param context
	 *            for loading pref
	 * @param milis
	 *            delay until next backup
	 * @param alarmIntent
	 *            Intent for the service started at the alarm trigger time
	 * 
	 */
	public static void registerAlarm(Context context, long milis,
			Intent alarmIntent) {
		// A null intent schedules nothing and only logs.
		if (alarmIntent == null) {
			LOG.i(TAG, "AlarmIntent Cannot be null.");
			return;
		}

		Date mDate = new Date();
		LOG.d(TAG, "====ALARM REGISTER @===: " + milis / 1000);

		// milis is relative, so it is added to the current wall-clock time; with now = 1,000,000
		// ms and milis = 3,600,000 the alarm fires at 4,600,000.
		long triggerTime = mDate.getTime() + milis;
		// The package is set here and again in cancelAutoBackupAlarm, so both build equal intents.
		alarmIntent.setPackage(context.getPackageName());
		// With request code 0 and FLAG_CANCEL_CURRENT, a previous PendingIntent for an equal
		// intent is cancelled and replaced, so each registration supersedes the pending one.
		PendingIntent mPending = PendingIntent.getService(context, 0,
				alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager mAlarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// RTC_WAKEUP measures wall-clock time and wakes the device, and set() lets the platform
		// defer delivery somewhat.
		mAlarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, mPending);
	}

	/**
	 * Stop auto backup service
	 * 
	 * @param context
	 * 
	 */
	public static void stopAutoBackupService(Context context) {

		LOG.f(TAG, "Auto-backup STOP received...");
		MetaManager metaManager = MetaManager.getInstance(context);
		// When a backup is the current action and the auto-backup state is set, the service is
		// sent the stop action to end the running session; otherwise the service is simply
		// stopped.
		if (metaManager.getAction() == BackupAndRestoreConstant.Action.ACTION_BACKUP
				&& MetaManager.getInstance(context).getAutoBackupState()) {
			Intent uIntentService = new Intent(BackupAndRestoreConstant.AUTOBACKUP_STOP);
			uIntentService.setClass(context, AutoBackupService.class);
			context.startService(uIntentService);
		} else {
			Intent uIntentService = new Intent(context,
					AutoBackupService.class);
			context.stopService(uIntentService); // -> for finish auto backup
													// service
		}
	}

	/*
	 * Start AutoBackup Scheduler.
	 */
	public static void startAutoBackupManager(Context context) {
		LOG.f(TAG, "Start AutoBackupManager.");
		Intent uIntentService = new Intent(context, AutoBackupScheduler.class);
		context.startService(uIntentService);
	}

	/*
	 * Stop AutoBackup Scheduler.
	 */
	public static void stopAutoBackupManager(Context context) {
		LOG.f(TAG, "Stop AutoBackupManager.");
		Intent uIntentService = new Intent(context, AutoBackupScheduler.class);
		context.stopService(uIntentService);
	}

	/**
	 * Set Alarm for Auto Backup Scheduling
	 * 
	 * @param context
	 *            for reading prefs
	 * 
	 */
	public static void setAutoBackupAlarm(Context context) {

		LOG.f(TAG, "[setAutoBackupAlarm]");

		
		// When any condition fails, no alarm is registered and any pending one is left as it is.
		if (checkAutoBackupCondition(context)) {
			long lastBackupTime = BNRUtils.getLastBackupTime(context);

			// The result is a delay from now, which is what registerAlarm expects.
			long triggerTime = getNextAutoBackupTriggerTime(context,
					lastBackupTime);
			Intent alarmIntent = new Intent(BackupAndRestoreConstant.AUTOBACKUP_START);
			alarmIntent.setClass(context, AutoBackupService.class);

			registerAlarm(context, triggerTime, alarmIntent);
		}
	}

	/**
	 * Cancel the pending Auto Backup alarm
	 * 
	 * @param context
	 * 
	 */
	public static void cancelAutoBackupAlarm(Context context) {

		LOG.f(TAG, "cancelAutoBackupAlarm is called. Clear autobackup_alarm. ");

		// This must build the same action, component and package as the registering code, or
		// cancel() will not match the pending alarm.
		Intent alarmIntent = new Intent(BackupAndRestoreConstant.AUTOBACKUP_START);
		alarmIntent.setClass(context, AutoBackupService.class);
		alarmIntent.setPackage(context.getPackageName());

		PendingIntent mPending = PendingIntent.getService(context, 0,
				alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager mAlarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		mAlarmManager.cancel(mPending);
	}

	/**
	 * Get the time for next Auto backup
	 * 
	 * @param context
	 *            for loading pref
	 * @param lastBackupTime
	 *            time of last backup
	 * 
	 * @return difference in time
	 */
	public static long getNextAutoBackupTriggerTime(Context context,
			long lastBackupTime) {
		long triggerTime;

		Date mDate = new Date();

		// Example: a last backup 20 h ago leaves 4 h (14,400,000 ms); one 23.5 h ago leaves 0.5 h,
		// which the check below raises to 1 h, and an overdue time gives a negative value that is
		// raised the same way.
		triggerTime = (lastBackupTime + AUTOBACKUP_INTERVAL) - mDate.getTime();

		if (triggerTime < TIME_TO_START_AUTOBACKUP) {
			triggerTime = TIME_TO_START_AUTOBACKUP;
		}

		LOG.i(TAG, "Next AutoBackupTime, After " + (triggerTime) + " ms");

		DBHelper.getInstance(context).insertToAutoBackupLogTable(
				System.currentTimeMillis(),
				"AutoBackupUtil Next AutoBackupTime, After " + (triggerTime));
		// The offset is added after the one-hour floor is applied, so the floor does not bound the
		// returned value.
		long timeDifference = BNRUtils.loadPreference(
				AutoBackupUtil.TIME_DIFFERENCE, context);
		return triggerTime + timeDifference;

	}

	/**
	 * Reset Auto backup alarm after one auto-backup session
	 * 
	 * @param context
	 *            for loading prefs
	 * @param isSuccessful
	 *            the success of last Backup
	 */
	public static void resetAutoBackupAlarm(Context context,
			boolean isSuccessful) {
		LOG.f(TAG, "[resetAutoBackupAlarm] ");

		// With the auto-backup setting off, nothing is re-armed.
		if (BNRUtils.getAutoBackupStatus(context)) { // check auto backup setting
			long triggerTime;
			// A failed session is retried after one hour only while MetaManager still reports the
			// auto-backup state; otherwise the method returns without an alarm.
			if (!isSuccessful) {
				// set 1hr alarm after autoback failed

				if (!MetaManager.getInstance(context).getAutoBackupState())
					return;

				triggerTime = TIME_TO_START_AUTOBACKUP;
			} else {
				// After success the next run is a full interval from now, and the charging, Wi-Fi
				// and screen conditions are not rechecked here.
				triggerTime = AUTOBACKUP_INTERVAL;

			}

			Intent alarmIntent = new Intent(BackupAndRestoreConstant.AUTOBACKUP_START);
			alarmIntent.setClass(context, AutoBackupService.class);

			registerAlarm(context, triggerTime, alarmIntent);

		}
	}

	/**
	 * Returns true only when auto backup is enabled, the charger and Wi-Fi are connected and the
	 * device is not interactive; when the setting is off it returns false without querying the
	 * rest or logging.
	 */
	public static boolean checkAutoBackupCondition(Context context) {
		boolean ret = false;

		MetaManager metaManager = MetaManager.getInstance(context);

		boolean bAutoBackupEnable = BNRUtils.getAutoBackupStatus(context);
		LOG.i(TAG, "[checkAutoBackupCondition] bAutoBackupEnable : "
				+ bAutoBackupEnable);

		if (bAutoBackupEnable) {
			// Check initial condition before registering alarm
			boolean bChargerConnected = metaManager.isChargerConnected();
			boolean bWifiConnected = checkWifiConnection(context);
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// isInteractive() is true while the screen is on, which blocks scheduling.
			boolean bScreenOn = powerManager.isInteractive();

			if (bChargerConnected && bWifiConnected && !bScreenOn) {
				ret = true;
			}

			// Each evaluation with the setting on is stored in the log table that dumpState reads
			// back.
			DBHelper.getInstance(context).insertToAutoBackupLogTable(
					System.currentTimeMillis(),
					"AutoBackup condition  :  isChargerConnected : "
							+ bChargerConnected + " isWifiConnected : "
							+ bWifiConnected + " isScreenOn : " + bScreenOn);

			LOG.f("AutoBackup condition ",
					": isChargerConnected : " + bChargerConnected
							+ " isWifiConnected : " + bWifiConnected
							+ " isScreenOn : " + bScreenOn);
		}

		return ret;
	}

	/**
	 * Returns true only when a Wi-Fi NetworkInfo exists and reports connected; a device without
	 * Wi-Fi yields null and so false.
	 */
	public static boolean checkWifiConnection(Context context) {

		boolean ret = false;

		ConnectivityManager myConnManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiConnected = myConnManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (wifiConnected != null && wifiConnected.isConnected()) {
			ret = true;
		}

		return ret;
	}
	
	/**
	 * Prints the timestamp and text of each auto-backup log row, prints nothing for a null or
	 * empty cursor, and closes a non-null cursor once it has been read.
	 */
	public static void dumpState(PrintWriter writer, Context context) {
		LOG.f(TAG, "Dumping AutobackupService");
		Cursor c = DBHelper.getInstance(context).getAutoBackupLogs();
	    if (c != null) {
	        if (c.moveToFirst()) {
	            do {
	                writer.print("timeStamp: ");
	                writer.println(c.getString(c.getColumnIndex("timestamp")));
	                writer.print("text: ");
	                writer.println(c.getString(c.getColumnIndex("text")));
	            } while (c.moveToNext());
	        }
	        c.close();
	    }
    }

}
