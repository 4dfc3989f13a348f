/*
 * Runs backups requested from outside the app as an IntentService: onHandleIntent dispatches
 * start, cancel and quota intents, and outcomes are reported to a shared OperationObserver as
 * result codes. startBackup keeps only requested keys whose package is installed and checks
 * runtime permissions. It then marks the shared MetaManager state (action -1, backup type 102) and
 * hands the selection to BNRManager. BNRManager answers asynchronously through a StatusReceiver
 * registered under this class's simple name, and onResponse turns each status code into
 * notifications and observer calls. If a backup of another type is running, the requested keys are
 * parked, that backup is cancelled, and the cancel-complete response starts the parked request.
 */
package com.samsung.knox.bnr.remotebackup;

import android.Manifest;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.samsung.knox.bnr.BNRManager;
import com.samsung.knox.bnr.BNRUtils;
import com.samsung.knox.bnr.KnoxBNRApplication;
import com.samsung.knox.bnr.MetaManager;
import com.samsung.knox.bnr.R;
import com.samsung.knox.bnr.StatusReceiver;
import com.samsung.knox.bnr.auth.common.CommonUtil;
import com.samsung.knox.bnr.auth.common.LOG;
import com.samsung.knox.bnr.backup.BackupAndRestoreConstant;
import com.samsung.knox.bnr.server.data.QuotaDetails;
import com.samsung.knox.bnr.ui.BackupSelection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * MetaManager's action works as a lock shared with other backups. This class sets it to -1 when it
 * starts a backup, to 2 when it asks for a cancel, and to 0 in clear(). Backup type 102 marks a
 * backup started here, so both values are checked together before acting.
 */
public class SFFMMBackup extends IntentService implements StatusReceiver.ResponseListener {


    private static final String TAG = SFFMMBackup.class.getSimpleName();
    /**
     * Static, so an instance the system builds through the no-argument constructor reports to
     * whichever observer was last passed to the other constructor.
     */
    private static OperationObserver opObs = null;
    private MetaManager mMetaManager;
    private BNRManager bnrManager;
    private Context mContext;
    /**
     * Failure code kept from a code 1 response until the following cancel-complete response
     * reports it; clear() sets it back to 0.
     */
    private int error_code = 0;
    /**
     * Keys waiting to be backed up while another backup is cancelled; the cancel-complete branch
     * of onResponse reads them and then empties the list.
     */
    List<String> backupSourceList = null;
    private StatusReceiver mReceiver;
    private QuotaDetails mQuotaDetails = null;

    public  SFFMMBackup(){
        super(SFRemoteBackupService.class.getSimpleName());
    }

    /**
     * Sets the context, MetaManager and shared observer, but not bnrManager, which only onCreate
     * assigns.
     */
    public SFFMMBackup(OperationObserver opObs) {
        super(SFRemoteBackupService.class.getSimpleName());
        mContext = KnoxBNRApplication.getAppContext();
        mMetaManager = MetaManager.getInstance(mContext);
        this.opObs = opObs;
    }


    /**
     * Keeps, in MetaManager's order, only the keys whose mapped package is installed, and pairs
     * each with its translated title and the last completion time stored for that key.
     */
    protected List<RemoteBackupItem> supportedBackupItems() throws RemoteException{
        List<String> mSourceList = mMetaManager.getSourceList();
        List<RemoteBackupItem> mRemoteSourceList = new ArrayList<>();
        for (String key : mSourceList) {
            LOG.f(TAG,"[SFBNR]- FMM , Backup Item : " + key);
            String packageName = mMetaManager.getSourcePackageMap().get(key);
            boolean isItemSupported = mMetaManager.isInstalledApplication(packageName);
            if (isItemSupported) {
                LOG.f(TAG,"[SFBNR]- FMM , Backup Item : " + key + " installed supported");
                String transName = getTransaltedName(key);
                long lastBackupTime = BNRUtils.getBackupCompletionTime(mContext,key);

                RemoteBackupItem remoteBI = new RemoteBackupItem(key,transName,lastBackupTime);
                mRemoteSourceList.add(remoteBI);
            }
        }
        return mRemoteSourceList;
    }

    /**
     * Registers the receiver before cancelling so the cancel-complete response (code 3) reaches
     * onResponse, where the list parked in backupSourceList is started.
     */
    private void cancelLocalBackup(){
        if (mReceiver == null) {
            mReceiver = new StatusReceiver(new Handler());
        }
        mReceiver.setReceiver(this);
        bnrManager.setReceiver(getClass().getSimpleName(), mReceiver);
        mMetaManager.setAction(2);
        bnrManager.cancelBackup();
    }


    /**
     * Reports exactly one code to the observer: 0 when started, 303 when a permission is missing,
     * 304 when no requested key is installed, 305 for an empty or null list, and otherwise the
     * initial 324. That covers having no network and an action other than 0.
     */
    private void startBackup(final List<String> sourceList, boolean urgentRequest ) {
        int opStarted = 324;
        LOG.f(TAG,"FMM start backup action " +mMetaManager.getAction());

        if(BNRUtils.isConnected(mContext)) {
            LOG.f(TAG,"[SFBNR]- FMM, Connected to Network");
            // A running backup of another type is cancelled first. cancelLocalBackup sets action
            // to 2, so the idle check below starts nothing now and the observer gets 324; the
            // parked keys start when the cancel-complete response arrives.
            if((mMetaManager.getAction() == -1&&
                    mMetaManager.getBackupType()!= 102)) {
                LOG.f(TAG,"Local backup going on , fmm request arrived");
                backupSourceList = sourceList;
                cancelLocalBackup();
            }

            if (mMetaManager.getAction() == 0 ) {
                if (sourceList != null && sourceList.size() > 0) {
                    LOG.f(TAG,"[SFBNR] - FMM, SourceList ? " + sourceList.size());
                    BackupSelection backupSelection = new BackupSelection();

                    // add key to backup selection list
                    for (String key : sourceList) {
                        LOG.f(TAG,"[SFBNR] - FMM, key : " + key);
                        String packageName = mMetaManager.getSourcePackageMap().get(key);
                        boolean isItemSupported = mMetaManager.isInstalledApplication(packageName);
                        if (isItemSupported) {
                            backupSelection.setSelection(key);
                        }
                    }

                    if (backupSelection.getSelection().size() > 0) {
                        boolean isPermissionGranted = checkPermission(backupSelection);
                        LOG.f(TAG,"[SFBNR] - FMM, Permission Granted ? " + isPermissionGranted);
                        if (isPermissionGranted) {
                            // Action and type are set before startBackUp so that later responses
                            // and cancel requests see a running backup of this type, which
                            // cancelBackup and the code 3 branch test for.
                            mMetaManager.setAction(-1);
                            mMetaManager.setBackupType(102);
                            if (mReceiver == null) {
                                mReceiver = new StatusReceiver(new Handler());
                            }
                            mReceiver.setReceiver(this);
                            bnrManager.setReceiver(getClass().getSimpleName(), mReceiver);
                            bnrManager.setSelectionBackup(backupSelection);
                            mMetaManager.setAutoBackupState(false);

                            bnrManager.startBackUp();
                            // Posts the ongoing 0% notification with its cancel button; progress
                            // responses replace it under the same id.
                            showFMMProgressNotification(0);
                            opStarted = 0;
                        }
                        else {
                            opStarted = 303;
                        }
                        LOG.f(TAG,"[SFBNR] - FMM, isBackupStarted ? " + opStarted);
                    } else {
                        LOG.f(TAG,"[SFBNR]- FMM, Selected APK is uninstalled from device");
                        opStarted = 304;
                    }
                } else {
                    LOG.f(TAG,"[SFBNR]- FMM, No item is selected");
                    opStarted = 305;
                }
            }
        }
        try {
            // A RemoteException from the observer is only logged, so a failed report does not undo
            // a backup that has already started.
            opObs.onOpStart(opStarted,"BACKUP");

        }catch (RemoteException re) {
            LOG.f(TAG,"[SFBNR]- FMM,Error Message : " +re.getMessage());
        }
    }

    /**
     * Cancels only a running backup of type 102; any other state is answered with 306 and left
     * untouched. from_fmm picks the feedback: a notification when the cancel came through the
     * fmm_cancel_backup action, a toast when it came from the notification's cancel button.
     */
    public void cancelBackup(boolean from_fmm){
        int opStarted = 306;
        if((mMetaManager.getAction() == -1 &&
                mMetaManager.getBackupType()== 102)){

            if (mReceiver == null) {
                mReceiver = new StatusReceiver(new Handler());
            }
            mReceiver.setReceiver(this);
            bnrManager.setReceiver(getClass().getSimpleName(), mReceiver);
            // Action 2 tells the later code 3 response that this cancel was requested, so it
            // reports onOpCancelComplete instead of a failure.
            mMetaManager.setAction(2);
            bnrManager.cancelBackup();
            if(from_fmm){
                showNotification(getString(R.string.could_not_backup), getString(R.string.remote_backup_cancel));
            }else{
               showToast(getString(R.string.toast_backup_cancelled));
            }
            opStarted = 0;
        }

        try {
            opObs.onOpStart(opStarted,"CANCEL");
        } catch (RemoteException e) {
                e.printStackTrace();
        }
    }

    /**
     * The usage arrives later as code 214 or 215 in onResponse, so the receiver must be registered
     * before the request.
     */
    private void getQuotaUsage(){
        if (mReceiver == null) {
            mReceiver = new StatusReceiver(new Handler());
        }
        mReceiver.setReceiver(this);
        bnrManager.setReceiver(getClass().getSimpleName(), mReceiver);
        bnrManager.requestQuotaUsed();
    }


    @Override
    public void onResponse(int ResultCode, Bundle result) {
        LOG.f(TAG, "onResponse :" + ResultCode + " Action :" + mMetaManager.getAction());

        // Code 0 is the only one reported through onOpComplete; clear() resets the shared state
        // first so another request can start.
        if (ResultCode == 0) {
            LOG.f(TAG, "Backup Completed");
            bnrManager.removeReceiver(getClass().getSimpleName());
            clear();
            try {
                showNotification(getString(R.string.backup_complete), getString(R.string.remote_backup_complete));
                opObs.onOpComplete();
            } catch (RemoteException re) {
                LOG.f(TAG, re.getMessage());
            }
        }else if (ResultCode == 4) {
            // Code 4, nothing to back up, is shown to the user as a completed backup but reported
            // to the observer as failure 301.
            LOG.f(TAG, "No Data available to backup");
            bnrManager.removeReceiver(getClass().getSimpleName());
            clear();
            try {
                showNotification(getString(R.string.backup_complete), getString(R.string.remote_backup_complete));
                opObs.onOpFail("fmm_start_backup",301);
            } catch (RemoteException re) {
                LOG.f(TAG, re.getMessage());
            }
        }else if (ResultCode == 1){
            // A failure does not end the request here. The error code is stored and, unless action
            // is already 2, BNRManager is told to cancel, so the observer hears of the failure
            // from the code 3 branch. For example, a bundle with errorCode 0, or no bundle at all,
            // stores 326, while errorCode 310 stores 310.
            LOG.f(TAG,"Backup failed");
            showNotification(getString(R.string.could_not_backup), getString(R.string.remote_backup_failed));
            mMetaManager.clear();
            mMetaManager.resetBackupFlag();
            if(result != null) {
                int value = result.getInt("errorCode");
                // Zero is replaced so a failure is never stored as 0, the value clear() uses for
                // no failure.
                if(value == 0) value = 326;
                error_code = value;
            }else error_code = 326;

            if(mMetaManager.getAction() != 2) {
                LOG.f(TAG,"[SFBNR]- FMM , Backup Failed, Requested for Cancelling other request");
                BNRManager.getInstance(KnoxBNRApplication.getAppContext()).cancelBackup();
            }

        }else if (ResultCode == 202) {
            // Percentage of the maximum held by MetaManager. For example, current_total 250 with a
            // maximum of 1000 gives 250 / 1000 * 100 = 25.0, which is shown as 25% and sent to the
            // observer as 25.0.
            float totalProgress = result.getLong("current_total");
            float progresYet = (totalProgress / mMetaManager.getMaxBackupProgress() * 100) ;
            LOG.f(TAG,"[SFBNR]- FMM, ACTION_UPDATE_BACKUP_PROGRESS, totalProgress: "+ totalProgress+"  "+progresYet+"  "+ mMetaManager.getMaxBackupProgress());
            int i = (int) progresYet;
            try {
                showFMMProgressNotification(i);
                opObs.onProgressUpdate(progresYet);
            }catch (RemoteException re) {
                LOG.f(TAG,re.getMessage());
            }
        }else if (ResultCode == 203) {
            // Code 203 always reports 0 progress; backupSize is only logged.
            long totalSize = result.getLong("backupSize");
            long progresYet = 0;
            LOG.f(TAG,"[SFBNR]- FMM , ACTION_UPDATE_PROGRESS_DIALOG, totalSize, Percentage ? " + totalSize+ " "+progresYet);

            int i = (int) progresYet ;
            try {
                showFMMProgressNotification(i);
                opObs.onProgressUpdate(progresYet);
            } catch (RemoteException re) {
                LOG.f(TAG,re.getMessage());
            }
        }else if(ResultCode == 218){
            // Code 218 carries a string resource id for the source being collected; it is resolved
            // here and passed to the observer by name.
            LOG.f(TAG,"Collecting Backup data");
            int appNameResId = result.getInt("appNameResId");
            String sourceName = mContext.getString(appNameResId);
            try{
                LOG.f(TAG,"[Local Backup ] ? " + sourceName);
                opObs.onLocalOpStart(sourceName);
            } catch (RemoteException re) {
                LOG.f(TAG,re.getMessage());
            }

        }else if(ResultCode == 211){
            // DO NOTHING....
        }else if (ResultCode == 2) {
            // No server space ends the request at once as failure 302, without the cancel round
            // trip used for code 1.
            LOG.f(TAG, "No Server Space");
            showNotification(getString(R.string.could_not_backup), getString(R.string.remote_backup_failed));
            bnrManager.removeReceiver(getClass().getSimpleName());
            clear();
            try {
                opObs.onOpFail("fmm_start_backup",302);
                showNotification(getString(R.string.could_not_backup), getString(R.string.remote_backup_failed));
            } catch (RemoteException re) {
                LOG.f(TAG, re.getMessage());
            }
        }else if(ResultCode == 3){
            LOG.f(TAG, "Backup Cancel Completed");
            bnrManager.removeReceiver(getClass().getSimpleName());

            // A backup of type 102 ends here. Action 2 means a requested cancel; any other action
            // means the cancel that followed a code 1 failure, which is reported with the stored
            // error_code. The finally block runs clear() even if the observer call throws.
            if(mMetaManager.getBackupType() == 102) {
                try {
                    if (mMetaManager.getAction() == 2) {
                        opObs.onOpCancelComplete();
                    } else {
                        LOG.f(TAG,"error_code " + error_code);
                        opObs.onOpFail("fmm_start_backup", error_code);
                    }
                } catch(RemoteException re){
                    LOG.f(TAG,re.getMessage());
                } finally {
                    clear();
                }
            }else{
                // For another backup type, action 2 matches the cancel that cancelLocalBackup
                // makes for a waiting request. clear() returns action to 0 so startBackup's idle
                // check passes, and then the parked keys are started.
                if(mMetaManager.getAction() == 2){
                    clear();
                    List<String> sourceList = new ArrayList<String>();
                    // sourceList ends up as the same list object as backupSourceList, so the
                    // clear() below empties it only after startBackup has iterated it.
                    sourceList = backupSourceList;
                    if(sourceList != null && !sourceList.isEmpty()){
                        startBackup(sourceList, false);
                    }
                    if(backupSourceList != null){
                        backupSourceList.clear();
                    }
                }
            }
        }else if(ResultCode == 214){
            LOG.f(TAG,"Quota Success");
            mQuotaDetails = result.getParcelable("quota");

            LOG.f(TAG," mQuotaDetails : " + (mQuotaDetails != null) );
            // Quota responses are acted on only when no backup is running or cancelling; otherwise
            // the receiver stays registered and the observer gets no answer.
            if(mMetaManager.getAction() != -1 && mMetaManager.getAction() != 2){
                bnrManager.removeReceiver(getClass().getSimpleName());
                mMetaManager.setAction(0);
                // A null quota parcel gives a null map.
                HashMap<String, Long> usageMap = fillUsageMap(mQuotaDetails);
                RemoteDataUsage usage = new RemoteDataUsage(usageMap);

                LOG.f(TAG," usage ? " + (usageMap != null) );
                try{
                    opObs.onGetUsage(usage);
                }catch (RemoteException re){
                    LOG.f(TAG,re.getMessage());
                }

            }
        }else if(ResultCode == 215){
            LOG.f(TAG,"Quota Failed");
            bnrManager.removeReceiver(getClass().getSimpleName());
            // 324 marks a missing network and 326 any other quota failure, the same codes
            // startBackup and the failure branch use.
            if(!BNRUtils.isConnected(mContext)){
                error_code = 324;
            }else{
                error_code = 326;
            }
            try{
                LOG.f(TAG,"error_code " + error_code);
                opObs.onOpFail("fmm_get_quota_usage",error_code);
            }catch (RemoteException re){
                LOG.f(TAG,re.getMessage());
            }
        }

        LOG.f(TAG, "onResponse End :" + ResultCode + " Action :" + mMetaManager.getAction());

    }

    /**
     * Resets everything a finished request leaves behind: MetaManager state, the stored error
     * code, the mobile data preference, action 0, and both backup cache directories.
     */
    private void clear(){
        mMetaManager.clear();
        error_code = 0;
        mMetaManager.resetBackupFlag();
        BNRUtils.saveMobileDataPreference(KnoxBNRApplication.getAppContext(), false);
        mMetaManager.setAction(0);
        BNRUtils.clearDirectory(BNRUtils.BACKUP_CACHE_PATH_INTERNAL);
        BNRUtils.clearDirectory(BackupAndRestoreConstant.BackupOtherDir);
    }


    /**
     * The system creates the service with the no-argument constructor, so the context and managers
     * are set here. The Handler is tied to the thread running onCreate, which for a service is the
     * main thread.
     */
    public void onCreate(){
        super.onCreate();
        mContext = KnoxBNRApplication.getAppContext();
        mMetaManager = MetaManager.getInstance(mContext);
        bnrManager = BNRManager.getInstance(mContext);

        if (mReceiver == null) {
            mReceiver = new StatusReceiver(new Handler());
        }

    }


    public void onDestroy(){
        LOG.f(TAG,"onDestroy");
        super.onDestroy();
    }
    /**
     * Returns null, so this service can only be started with intents, not bound.
     */
    public IBinder onBind(Intent intent) {return null;}

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String action = intent.getAction();
        LOG.f(TAG,"Action ? " + action);
        if ("fmm_start_backup".equals(action))
        {
            // A missing extra gives a null list, which startBackup answers with 305.
            final List<String> sourceList = intent.getStringArrayListExtra("fmm_source_list");
            final boolean urgentRequest = intent.getBooleanExtra("fmm_urgent_request", false);
            startBackup(sourceList, urgentRequest);

        }else if("fmm_cancel_backup".equals(action)){
            LOG.f(TAG,"FMM Cancel requested from FMM");
            cancelBackup(true);
        }else if("fmm_cancel_backup_from_bnr".equals(action)){
            // Comes from the cancel button of the progress notification; all of this app's
            // notifications are removed before cancelling.
            LOG.f(TAG,"FMM Cancel requested from local device");
            NotificationManager notificationMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationMgr.cancelAll();
            cancelBackup(false);
        }else if("fmm_get_quota_usage".equals(action)){
            getQuotaUsage();
        }
    }

    /**
     * Below API 23 permissions are granted at install, so true is returned. Otherwise the set
     * checked depends on whether MetaManager.mAppList[1] is selected, which adds READ_CALENDAR.
     */
    private boolean checkPermission(BackupSelection backupSelection){
        boolean isPermissionGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (backupSelection.getSelection().contains(MetaManager.mAppList[1])) {
                String[] permissions = new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.READ_CALENDAR,
                        Manifest.permission.GET_ACCOUNTS};

                isPermissionGranted = handleRuntimePermissions(permissions);
            } else {
                String[] permissions = new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.GET_ACCOUNTS};

                isPermissionGranted = handleRuntimePermissions(permissions);
            }
        }
        return isPermissionGranted;
    }

    /**
     * Only checks and never requests: returns false at the first permission not granted, and true
     * for an empty array.
     */
    private boolean handleRuntimePermissions(String[] permissions){

        boolean isPermissionGranted = true;

        for(int index = 0 ; index < permissions.length ; index++ ){
            if ((ContextCompat.checkSelfPermission(mContext, permissions[index])) != PackageManager.PERMISSION_GRANTED) {
                LOG.f(TAG,"[SFBNR]- FMM "+ permissions[index] + " is not granted");
                isPermissionGranted = false;
                break;
            }
        }
        return isPermissionGranted;
    }

    /**
     * Resolves the key's title resource. For the settings key the title follows the container
     * name: a name containing "secure" in any case switches to a separate string, and any other
     * name replaces the fixed word in the title with the translated container name.
     */
    private String getTransaltedName(String key){
        String title = KnoxBNRApplication.getAppContext().getString(mMetaManager.getResID(key));
        if (key.equalsIgnoreCase("KNOX_SETTINGS")) {
            String containerName = BNRUtils.getKnoxName();
            LOG.f(TAG, "Container Name " + containerName);
            if (containerName.toLowerCase().contains("secure")) {
                title = KnoxBNRApplication.getAppContext().getString(R.string.secure_folder_settings);
            }
            else {
                title = title.replace("Knox", BNRUtils.getTranslatedContainerName());
            }
        }
        return title;
    }

    /**
     * Uses id 3, the same id as the progress notification, so it replaces the ongoing progress
     * notification with one that can be dismissed.
     */
    private void showNotification(String title, String msg) {
        NotificationManager notificationManager = (NotificationManager) KnoxBNRApplication
                .getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(KnoxBNRApplication.getAppContext());
        builder.setAutoCancel(true)
                .setContentTitle(title)
                .setStyle(new Notification.BigTextStyle().bigText(msg))
                .setSmallIcon(R.drawable.stats_notify_bnr);
        notificationManager.notify(3, builder.build());
    }

    /**
     * onHandleIntent runs on a worker thread, so the toast is posted to the main looper.
     */
    private void showToast(final String msg){
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(),
                        msg,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Rebuilt on every progress response with the current time. The cancel button sends
     * fmm_cancel_backup_from_bnr back to this service, and request code 0 with FLAG_UPDATE_CURRENT
     * reuses one PendingIntent.
     */
    public void showFMMProgressNotification(int progress) {
        NotificationManager notificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(KnoxBNRApplication.getAppContext());

        String time = DateFormat.format("HH:mm", System.currentTimeMillis()).toString();

        Intent in = new Intent(KnoxBNRApplication.getAppContext(), SFFMMBackup.class);
        in.setAction("fmm_cancel_backup_from_bnr");
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, in,
                PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews remoteViews = new RemoteViews(
                KnoxBNRApplication.getAppContext().getPackageName(), R.layout.custom_notification);
        remoteViews.setImageViewResource(R.id.notif_icon, R.drawable.stats_notify_bnr);
        remoteViews.setTextViewText(R.id.notif_time, time);
        remoteViews.setTextViewText(
                R.id.apphome_app_update_download_noti_download_count_number, "");
        remoteViews.setTextViewText(R.id.notif_text, getString(R.string.remote_backup_progress));
        remoteViews.setTextViewText(R.id.apphome_app_update_download_noti_app_size,progress + "%");
        // A maximum of 100 matches the percentage computed in onResponse; false makes the bar
        // determinate.
        remoteViews.setProgressBar(R.id.notif_progress_bar, 100, progress,
                false);
        remoteViews.setOnClickPendingIntent(R.id.cancel_button, pendingIntent);

        mBuilder.setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.drawable.stats_notify_bnr).setOngoing(true)
                .setContent(remoteViews);

        notificationMgr.notify(3, mBuilder.build());
    }

    /**
     * Returns null when the quota is null. Container usage is looked up by MetaManager's CID, and
     * current device usage by that CID together with this device's id.
     */
    private HashMap<String, Long> fillUsageMap(QuotaDetails mQuotaDetails){
        HashMap<String, Long> usageMap = null;

        if (mQuotaDetails != null) {
            usageMap = new HashMap<String, Long>();
            usageMap.put("total_quota",mQuotaDetails.getQuotaAvailable());
            usageMap.put("total_usage", mQuotaDetails.getTotalQuotaUsage());
            usageMap.put("container_usage", mQuotaDetails.getKnoxQuotaUsage(mMetaManager.getCID()));
            usageMap.put("current_device_usage", mQuotaDetails.getCurrentUsage(mMetaManager.getCID(), CommonUtil.getDeviceID(mContext)));
            LOG.f(TAG,"[SFBNR], QuotaDetail ? : " + usageMap.size());
        }

        return usageMap;
    }
}
