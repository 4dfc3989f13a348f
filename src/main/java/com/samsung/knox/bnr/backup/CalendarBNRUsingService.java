/*
 * Backs up and restores calendar data by driving a calendar app through a bound Messenger service
 * and permission-protected broadcasts. Backup checks the calendar provider, pings the app, binds
 * to its service to request an export and can also ask by broadcast for a settings file. Restore
 * gathers .ics files, unpacking .az archives, shares them as content URIs and reports
 * isRestoreSuccess. Each flow blocks on a CountDownLatch that the main-looper handler and the
 * broadcast receiver count down, one step per awaited reply, so the public start methods must run
 * off the main thread or the replies cannot arrive before the wait times out.
 */
package com.samsung.knox.bnr.backup;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.samsung.knox.bnr.BNRUtils;
import com.samsung.knox.bnr.KnoxBNRApplication;
import com.samsung.knox.bnr.MetaManager;
import com.samsung.knox.bnr.auth.common.LOG;
import com.samsung.knox.bnr.util.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CalendarBNRUsingService {

    private static final String TAG = CalendarBNRUsingService.class.getSimpleName();

    /**
     * Extra keys for the settings request broadcasts; the receiver reads RESULT, ERR_CODE,
     * REQ_SIZE and SOURCE back from the replies.
     */
    private static final String SESSION_EXTRAS = "SESSION_KEY";
    private static final String ACTION_EXTRAS = "ACTION";
    private static final String PATH_EXTRAS = "SAVE_PATH";
    private static final String SECURITY_LEVEL_EXTRAS = "SECURITY_LEVEL";
    private static final String RESULT = "RESULT";
    private static final String ERR_CODE = "ERR_CODE";
    private static final String REQ_SIZE = "REQ_SIZE";
    private static final String SOURCE_EXTRAS = "SOURCE";

    /**
     * Restore picks up files whose names start with this prefix and end in .ics, or any file
     * ending in .az.
     */
    private static final String BackupICSFileNameForM = "Calendar_";
    private static final String BackupICSFileExtension = ".ics";
    private static final String BackupAZFileExtension = ".az";

    /**
     * Ping sent to the calendar package before binding; the reply action is registered by init
     * before the ping goes out.
     */
    private static final String WAKE_UP_ACTION = "com.samsung.android.intent.action.PING";
    public static final String WAKE_UP_ACTION_RESPONSE_PING_CALENDAR = "com.samsung.android.intent.action.RESPONSE_PING_CALENDAR";

    public static final String KIES_SECURE_FOLDER_INTENT_REQUEST_BACKUP_CALENDAR_SETTINGS
        = "com.samsung.knox.securefolder.REQUEST_BACKUP_CALENDAR_SETTINGS";
    public static final String KIES_SECURE_FOLDER_INTENT_RESPONSE_BACKUP_CALENDAR_SETTINGS
        = "com.samsung.knox.securefolder.RESPONSE_BACKUP_CALENDAR_SETTINGS";
	public static final String KIES_SECURE_FOLDER_INTENT_REQUEST_RESTORE_CALENDAR_SETTINGS
        = "com.samsung.knox.securefolder.REQUEST_RESTORE_CALENDAR_SETTINGS";
    public static final String KIES_SECURE_FOLDER_INTENT_RESPONSE_RESTORE_CALENDAR_SETTINGS
        = "com.samsung.knox.securefolder.RESPONSE_RESTORE_CALENDAR_SETTINGS";

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected.
     */
    Messenger mService = null;

    /**
     * Holds the bindService return value; doUnbindService only unbinds while it is true and then
     * clears it, so a second call does nothing.
     */
    private boolean mIsBound = false;

    /**
     * Message codes sent to the service; its replies come back to mHandler with the same what
     * values.
     */
    public static final int IMPORT_CALENDAR_DATA = 0;
    public static final int EXPORT_CALENDAR_DATA = 1;

    /**
     * targets holds file URIs of the .ics files to restore, and targetsURI the FileProvider
     * content URIs built from them and sent to the service. mBackupFile maps "CALENDAR" to
     * exported or placeholder files and "CAL_SETTINGS" to the settings file, and is what
     * startBackup returns.
     */
    ArrayList<String> targets = new ArrayList<String>();
    ArrayList<String> targetsURI = new ArrayList<String>();
    HashMap<String, ArrayList<String>> mBackupFile = new HashMap<String, ArrayList<String>>();

    /**
     * Replaced before each wait; its count equals the number of replies still expected, and every
     * reply path counts it down once.
     */
    CountDownLatch latch = null ;

    /**
     * Chooses the message onServiceConnected sends and whether a settings success adds a file or
     * sets isRestoreSuccess.
     */
    private boolean isBackup = true;
    private boolean isSettingSupported = false;
    private boolean isRestoreSuccess = false;

    private Context mContext;
    private String packageName = "";
    /**
     * Stays 100 until a settings reply carrying this package as SOURCE arrives.
     */
    private int broadcast_result = 100;

    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle b;
            switch (msg.what) {
                case EXPORT_CALENDAR_DATA:
                    b = (Bundle) msg.obj;
                    // A result_code of 0 is success; any files already under "CALENDAR" are
                    // appended to the reply list. Example: reply [a.ics] plus placeholder
                    // [Calendar_dummyTask.ics] gives [a.ics, Calendar_dummyTask.ics].
                    int result = b.getInt("result_code");
                    if (result == 0) {
                        LOG.f(TAG, "Success:  Backup Response from Calendar application");
                        ArrayList<String> mBackupFileList = b.getStringArrayList("uri");
                        if (mBackupFile != null && mBackupFile.containsKey("CALENDAR")) {
                            mBackupFileList.addAll(mBackupFile.get("CALENDAR"));
                        }
                        mBackupFile.put("CALENDAR", mBackupFileList);
                    } else {
                        LOG.f(TAG, "Faliure : Backup Response from Calendar application : " + b.getString("message"));
                    }

                    // Counting down on failure too lets the waiting thread return early instead of
                    // running to its timeout.
                    if (latch != null){
                        latch.countDown();
                    }
                    else{
                        LOG.f(TAG, "LAtch is null");
                    }
                    doUnbindService();
                    break;

                case IMPORT_CALENDAR_DATA:
                    b = (Bundle) msg.obj;
                    int result2 = b.getInt("result_code");
                    if (result2 == 0) {
                        // The settings receiver only ever sets this to true, so a failed service
                        // reply followed by a successful settings reply ends as success, while the
                        // reverse order ends as failure.
                        isRestoreSuccess = true;
                        LOG.f(TAG, "Success:  Resotre Response from Calendar application");
                    } else {
                        isRestoreSuccess = false;
                        LOG.f(TAG, "Faliure : Resotre Response from Calendar application : " + b.getString("message"));
                    }

                    if (latch != null){
                        latch.countDown();
                    }
                    else{
                        LOG.f(TAG, "LAtch is null");
                    }
                    doUnbindService();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    /**
     * Put into replyTo so the service answers go to mHandler.
     */
    final Messenger mMessenger = new Messenger(mHandler);

    ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {

            LOG.f(TAG, "Service connected");
            mService = new Messenger(service);
            if (mService != null) {
                // Backup sends a bare export message; restore grants permissions first so
                // targetsURI is filled before it is placed in the bundle.
                if (isBackup) {
                    Message msg = Message.obtain(null, EXPORT_CALENDAR_DATA);
                    msg.replyTo = mMessenger;
                    try {
                        mService.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                } else {
                    grantURIPermission(targets);
                    Message msg = Message.obtain(null, IMPORT_CALENDAR_DATA);
                    Bundle b = new Bundle();
                    b.putStringArrayList("uri", targetsURI);
                    msg.obj = b;
                    msg.replyTo = mMessenger;
                    try {
                        mService.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                }
            }

        }

        // The latch is not counted down here, so a wait in progress runs to its timeout.
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };

    /**
     * MetaManager.getInstance is called only for its effect with this context. The Boolean
     * arguments are unboxed, so null throws a NullPointerException.
     */
    public CalendarBNRUsingService(Context ctx, Boolean isBackup, Boolean isSettingSupported) {
        mContext = ctx;
        this.isBackup = isBackup;
        MetaManager.getInstance(ctx);
        this.packageName = BNRUtils.PACKAGE_CALENDAR;
        this.isSettingSupported = isSettingSupported;
    }

    /**
     * Registers on the application context, accepting only senders that hold the access
     * permission; each registration is undone by unregisterReceiver from the receiver or a timeout
     * path.
     */
    private void init(String action) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(action);
        KnoxBNRApplication.getAppContext().registerReceiver(mStatusReceiver, filter, "com.samsung.knox.bnr.permission.ACCESS", null);
    }

    /**
     * Explicit bind to the calendar package's service with BIND_AUTO_CREATE; true only means the
     * bind request was accepted, and the request is sent later from onServiceConnected.
     */
    boolean doBindService() {
        LOG.f(TAG, "Called Do bind Service");
        Intent serviceInt = new Intent();
        serviceInt.setClassName(packageName, "com.android.calendar.icalendar.service.ICalService");
        return KnoxBNRApplication.getAppContext().bindService(serviceInt, mConnection, Context.BIND_AUTO_CREATE);
    }


    /**
     * The response receiver is registered before the broadcast so a fast reply is not missed; the
     * path extra points at the cloud cache directory holding the restored files.
     */
    public void startCalendarSettingsRestore() {
        init(KIES_SECURE_FOLDER_INTENT_RESPONSE_RESTORE_CALENDAR_SETTINGS);
        Intent restoreIntent = new Intent();
        restoreIntent.setAction(KIES_SECURE_FOLDER_INTENT_REQUEST_RESTORE_CALENDAR_SETTINGS);
        restoreIntent.putExtra(PATH_EXTRAS, BNRUtils.CLOUD_CACHE_PATH);
        restoreIntent.putExtra(SOURCE_EXTRAS, mContext.getPackageName().toString());
        restoreIntent.putExtra(ACTION_EXTRAS, 0);
        restoreIntent.putExtra(SESSION_EXTRAS, "1234");
        restoreIntent.putExtra(SECURITY_LEVEL_EXTRAS, 0);
        mContext.sendBroadcast(restoreIntent, "com.samsung.knox.bnr.permission.ACCESS");
        LOG.f(TAG, "send restore broadcast to CALENDAR team for settings file");
    }

    /**
     * Its reply counts down the one-count latch the caller sets before calling this.
     */
    void sendWakeUpCall() {
        LOG.f(TAG, "[SendWakeUpCall] ");
        Intent intentPing = new Intent();
        intentPing.setAction(WAKE_UP_ACTION);
        intentPing.setPackage(packageName);
        this.init(WAKE_UP_ACTION_RESPONSE_PING_CALENDAR);
        mContext.sendBroadcast(intentPing);
        LOG.f(TAG, "[SendWakeUpCall] Send Broadcast");
    }

    /**
     * Guarding on mIsBound avoids calling unbindService for a connection that is not bound, which
     * the platform rejects with IllegalArgumentException.
     */
    void doUnbindService() {
        LOG.f(TAG, "doUnbindService ? " + mIsBound);
        if (mIsBound) {
            if (mService != null) {

            }
            KnoxBNRApplication.getAppContext().unbindService(mConnection);
			mIsBound = false;
        }
    }

    /**
     * Asks the calendar app to write its settings into BackupOtherDir; on success the receiver
     * records CalendarPreferences.json from that directory.
     */
    public void getCalendarSettingsFile() {
        this.init(KIES_SECURE_FOLDER_INTENT_RESPONSE_BACKUP_CALENDAR_SETTINGS);
        LOG.f(TAG, "[Broadcast] ? for calendar settings file");
        Intent backupIntent = new Intent();
        backupIntent.setAction(KIES_SECURE_FOLDER_INTENT_REQUEST_BACKUP_CALENDAR_SETTINGS);
        backupIntent.putExtra(PATH_EXTRAS, BackupAndRestoreConstant.BackupOtherDir);
        backupIntent.putExtra(SOURCE_EXTRAS, mContext.getPackageName().toString());
        backupIntent.putExtra(SESSION_EXTRAS, "1234");
        backupIntent.putExtra(ACTION_EXTRAS, 0);
        backupIntent.putExtra(SECURITY_LEVEL_EXTRAS, 0);
        mContext.sendBroadcast(backupIntent, "com.samsung.knox.bnr.permission.ACCESS");
        LOG.f(TAG, "send Backup broadcast to CALENDAR team for settings file");
    }


    /**
     * Waits up to 10 seconds for the ping reply, then binds. Example: data present, settings
     * supported and bind accepted gives a latch of 2 and a 120 second wait; only one of the two
     * gives 1 and 90; neither skips waiting. Placeholder files from existCalendarData stay in the
     * map even if no reply comes.
     */
    public HashMap<String, ArrayList<String>> startBackup(){

        boolean isCalendarExist  = existCalendarData();

        LOG.f(TAG, "[StartBackup], isCalendarExist ?" + isCalendarExist + " isSettingSupported ?  " + isSettingSupported);
        if(isCalendarExist) {
            latch = new CountDownLatch(1);
            sendWakeUpCall();
            awaitAndUnBind(10);
            mIsBound = doBindService();
            LOG.f(TAG, " DoBindService :" + mIsBound );
            if(isSettingSupported && mIsBound) {
                latch = new CountDownLatch(2);
                getCalendarSettingsFile();
                awaitAndUnBind(120);
            }else if(isSettingSupported || mIsBound){
                latch = new CountDownLatch(1);
                if(isSettingSupported){
                    getCalendarSettingsFile();
                }
                awaitAndUnBind(90);
            }
        }else{
            if(isSettingSupported){
                latch = new CountDownLatch(1);
                getCalendarSettingsFile();
                awaitAndUnBind(90);
            }else {
                LOG.f(TAG, "Calendar data is empty and Setting file is not present");
            }
        }

        LOG.f(TAG, "[StartBackup] End " + ((mBackupFile != null) ? "" + mBackupFile.size() : "mBackupFile is null"));
        return mBackupFile;

    }

    /**
     * A normal countdown returns here without cleanup, leaving unbind and unregister to the
     * callbacks; the await result is only logged.
     */
    private void awaitAndUnBind(long time) {
        Boolean latchReturn = false;
        try {
            // A timeout or an interrupt unbinds and unregisters here.
            latchReturn = latch.await(time, TimeUnit.SECONDS);
            if (!latchReturn) {
                doUnbindService();
                unregisterReceiver();
            }
        } catch (InterruptedException e) {
            doUnbindService();
            unregisterReceiver();
            e.printStackTrace();
        }
        LOG.f(TAG, "lock relased" + latchReturn);
    }

    /**
     * Two provider queries: undeleted events of calendar_id 1 and undeleted tasks with accountKey
     * 0. Either one non-empty makes the result true, and each empty one writes a placeholder file
     * stored under "CALENDAR". Example: 0 events and 3 tasks return true with
     * [Calendar_dummyEvent.ics]. A null cursor adds neither, and any exception returns false.
     */
    private boolean existCalendarData() {
        LOG.d(TAG, "existCalendarData() start");
        Cursor cursor = null;
        boolean ret = false;
        ArrayList<String> dummyfiles = new ArrayList<String>();
        try {

            cursor = mContext.getContentResolver().query(Uri.parse("content://com.android.calendar/events/"), new String[] { "_id" },
                    "calendar_id=1 AND deleted=0", null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    ret = true;
                }
                else{
                    // No events: back up an empty placeholder file instead
                    LOG.f(TAG, "Creating Dummy File");
                    String fileName = BNRUtils.BACKUP_CACHE_PATH_INTERNAL + "Calendar_dummyEvent.ics";
                    BNRUtils.writeToFile(fileName);
                    dummyfiles.add(fileName);
                }
                cursor.close();
                cursor = null;
            }

            cursor = mContext.getContentResolver().query(Uri.parse("content://com.android.calendar/syncTasks/"), null,
                    "accountKey=" + 0 + " AND deleted=0", null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    ret = true;
                }
                else{
                    LOG.f(TAG, "Creating Dummy File");
                    String fileName = BNRUtils.BACKUP_CACHE_PATH_INTERNAL +  "Calendar_dummyTask.ics";
                    BNRUtils.writeToFile(fileName);
                    dummyfiles.add(fileName);
                }
                cursor.close();
                cursor = null;
            }

            if(dummyfiles != null && dummyfiles.size() >0){
                LOG.f(TAG, "Dummy File Size :" + dummyfiles.size());
                mBackupFile.put("CALENDAR", dummyfiles);
            }

        } catch (Exception e) {
            LOG.e(TAG, e.toString());
            ret = false;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        LOG.d(TAG, "existCalendarData() : " + ret);
        return ret;
    }



    /**
     * Collects restore targets, then runs the same ping, bind and wait sequence as startBackup
     * with restore messages. Returns isRestoreSuccess in every case, false unless a reply set it.
     */
    public boolean startCalendarRestore(){

        LOG.d(TAG, "RestoreIcalendar start()");

        if(mContext == null){
            LOG.e(TAG, "RestoreIcalendar() _context == null");
            return isRestoreSuccess;
        }


        File targetPath = new File(BNRUtils.CLOUD_CACHE_PATH_INTERNAL);
        if (targetPath.exists() && targetPath.isDirectory()) {
            File[] targetFiles = targetPath.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    String name_s = file.getName();
                    // By Java precedence this accepts names that are non-empty, start with
                    // Calendar_, end in .ics and lack "dummy", or any name ending in .az.
                    return !TextUtils.isEmpty(name_s) && name_s.startsWith(BackupICSFileNameForM) && name_s.endsWith(BackupICSFileExtension) && !name_s.contains("dummy")|| name_s.endsWith(BackupAZFileExtension);
                }
            });

            if (targetFiles != null) {
                for (File temp : targetFiles) {
                    File icsFileTemp = null;
                    String _getName = temp.getName();
                    //Here Create a file from either .az or .ics file
                    if(_getName.endsWith(BackupAZFileExtension)){
                        // The archive name is the text before the first dot plus .zip. Example:
                        // "Calendar_a.az" becomes "Calendar_a.zip", while "Calendar_1.2.az"
                        // becomes "Calendar_1.zip".
                        String zipFileName = _getName.substring(0, _getName.indexOf(".")) + ".zip";
                        String ret = FileUtils.extractTargetFile(BNRUtils.CLOUD_CACHE_PATH_INTERNAL, "1234", zipFileName, _getName);
                        // An extracted file is kept only when the returned path ends in .ics and
                        // names a regular file.
                        if(ret != null && ret.endsWith(".ics")){
                            icsFileTemp = new File(ret);
                            if (icsFileTemp.isFile()) {
                                targets.add(Uri.fromFile(icsFileTemp).toString());
                            }
                        }else{
                            LOG.e(TAG, "extractTargetFile failed");
                        }
                    }else {
                        //Here use the .ics file directly
                        if (temp.isFile()) {
                            targets.add(Uri.fromFile(temp).toString());
                        }
                    }
                }
            }
        } else {
            LOG.e(TAG, "no ICS file");
        }

        if (!targets.isEmpty()) {
            // The list is checked again after processTargetFiles, and an empty list at that point
            // is treated as every entry being a duplicate, so only settings are restored.
            CalendarManager cm = CalendarManager.getInstance(mContext);
            cm.processTargetFiles(targets);
            if(!targets.isEmpty()){
                latch = new CountDownLatch(1);
                sendWakeUpCall();
                awaitAndUnBind(10);
                mIsBound = doBindService();
                LOG.f(TAG, " DoBindService :" + mIsBound );
                if(isSettingSupported && mIsBound) {
                    latch = new CountDownLatch(2);
                    startCalendarSettingsRestore();
                    awaitAndUnBind(120);
                }else if (isSettingSupported || mIsBound) {
                    latch = new CountDownLatch(1);
                    if(isSettingSupported){
                        startCalendarSettingsRestore();
                    }
                    awaitAndUnBind(90);
                }
            }else{
                LOG.f(TAG, "All Calendar Data entry was duplicate");
                if(isSettingSupported) {
                    latch = new CountDownLatch(1);
                    startCalendarSettingsRestore();
                    awaitAndUnBind(90);
                }
            }
        } else{
            if(isSettingSupported) {
                latch = new CountDownLatch(1);
                startCalendarSettingsRestore();
                awaitAndUnBind(90);
            }else {
                LOG.f(TAG, "Target List is empty and Setting file is not present");
                // Neither files nor settings to restore, so no wait is started.
                return isRestoreSuccess;
            }
        }
        return isRestoreSuccess;
    }


    /**
     * Each file URI is turned back into a path; missing files are skipped, and the rest get a
     * content URI under the app's FileProvider authority and a read grant for the calendar
     * package. targetsURI is appended to, not cleared.
     */
    private void grantURIPermission(List<String> targets) {
        for (String file : targets) {
            file = Uri.parse(file).getPath();
            File actualFile = new File(file);
            if (actualFile.exists()) {
                Uri uri = FileProvider.getUriForFile(mContext, "com.samsung.knox.bnr.fileprovider", actualFile);
                targetsURI.add(uri.toString());
                System.out.println(" parse uri " + uri);
                mContext.grantUriPermission(this.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

            }
        }
    }

    /**
     * Handles both settings response actions and the ping reply.
     */
    private final BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LOG.f(TAG,"received response from" + action);

            if (action.equals(KIES_SECURE_FOLDER_INTENT_RESPONSE_BACKUP_CALENDAR_SETTINGS)
                    || action.equals(KIES_SECURE_FOLDER_INTENT_RESPONSE_RESTORE_CALENDAR_SETTINGS)) {
                // Absent extras default to 100, so a reply without RESULT counts as a failure.
                int result = intent.getIntExtra(RESULT, 100);
                int err_code = intent.getIntExtra(ERR_CODE, 100);
                int req_size = intent.getIntExtra(REQ_SIZE, 100);
                String source = intent.getStringExtra(SOURCE_EXTRAS);
                String finResult = RESULT + ":" + result + " " + ERR_CODE + ":" + err_code + " "
                        + REQ_SIZE + ":" + req_size + " " + SOURCE_EXTRAS + ":" + source;
                LOG.f(TAG,finResult);
                // Only responses that echo this package as SOURCE are taken.
                if (source == null || !source.equals(mContext.getPackageName())) {
                    return;
                }
                broadcast_result = result;

                // An error code of 4 records error status 325 in MetaManager and lets the reply
                // continue.
                if (err_code == 4) {
                    LOG.f(TAG,"Storage Permission not present");
                    Bundle b = new Bundle();
                    b.putBoolean("isBackup", isBackup);
                    MetaManager.getInstance(mContext).setErrorStatus(325);

                }
                if (broadcast_result == 0 && isBackup) {
                    ArrayList<String> settingFile = new ArrayList<String>();
                    settingFile.add(BackupAndRestoreConstant.BackupOtherDir + "CalendarPreferences.json");
                    mBackupFile.put("CAL_SETTINGS", settingFile);
                }else if(broadcast_result == 0 && !isBackup){
                    isRestoreSuccess = true;
                }
                // Unregistering before the countdown keeps the receiver from being active once the
                // waiting thread resumes.
                unregisterReceiver();
                if (latch != null){
                    latch.countDown();
                }
                else{
                    LOG.f(TAG, "LAtch is null");
                }

            } else if (action.equals(WAKE_UP_ACTION_RESPONSE_PING_CALENDAR)) {
                // The ping reply only releases the short wait in the caller; the bind follows
                // afterwards.
                unregisterReceiver();
                if (latch != null) {
                    latch.countDown();
                }
            }

        }
    };

    /**
     * Called from the receiver and from timeout paths, so it may run when nothing is registered;
     * the IllegalArgumentException the platform throws then is caught.
     */
    private void unregisterReceiver() {
        if (mStatusReceiver != null) {
            try {
                KnoxBNRApplication.getAppContext().unregisterReceiver(mStatusReceiver);
                LOG.f(TAG,"unregister the receiver");
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

}
