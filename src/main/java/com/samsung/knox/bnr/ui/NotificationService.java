/*
 * Runs a started, unbound service that mirrors backup and restore progress in the status bar. A
 * start intent does one of three things: it cancels all notifications, it posts a heads-up prompt,
 * or it posts the first progress notification from values held by MetaManager. After that, result
 * codes from the StatusReceiver registered in onCreate drive onResponse, which updates
 * MetaManager, broadcasts completion or failure, and replaces the foreground notification. The
 * shared mBuilder is rebuilt by each show method and then edited by updateNotificationProgress, so
 * progress updates reach the screen only after a show method has created it.
 */
package com.samsung.knox.bnr.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.samsung.knox.bnr.BNRManager;
import com.samsung.knox.bnr.BNRUtils;
import com.samsung.knox.bnr.KnoxBNRApplication;
import com.samsung.knox.bnr.MetaManager;
import com.samsung.knox.bnr.R;
import com.samsung.knox.bnr.StatusReceiver;
import com.samsung.knox.bnr.auth.common.LOG;

public class NotificationService extends Service implements StatusReceiver.ResponseListener {

	private static final String TAG = NotificationService.class.getSimpleName();
	
	/**
	 * ID of the foreground notification, reused by every progress, per-app, success and failure
	 * notification so that each one replaces the last.
	 */
	public static final int NOTIFICATION_ID = 1;
	/**
	 * Posted through notify rather than startForeground, so it can sit beside the foreground
	 * notification; cancelAll clears both.
	 */
	public static final int HEADS_UP_NOTIFICATION_ID = 2;
	
	NotificationManager notificationMgr;	
	/**
	 * Builder of the current foreground notification; each show method replaces it, and
	 * updateNotificationProgress edits whichever builder was made last.
	 */
	NotificationCompat.Builder mBuilder;
	
	/**
	 * Framework builder used only for the heads-up prompt.
	 */
	Notification.Builder Builder;
	
	/**
	 * Read from the restore start intent and passed to KnoxActivity when a restore fails.
	 */
	private boolean selectFragment = false;
	private MetaManager mMetaManager;
	BNRManager bnrManager;
	
	StatusReceiver mReceiver;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		mMetaManager = MetaManager.getInstance(NotificationService.this);
	    // Set to active here and to inactive in onDestroy, so the flag follows the service's
	    // lifetime.
	    mMetaManager.setServiceActive(true);
		
		// The Handler is created on the thread running onCreate, which for a service is the main
		// thread.
		mReceiver = new StatusReceiver(new Handler());
		mReceiver.setReceiver(this);
		
		bnrManager = BNRManager.getInstance(this);
		// Registered under the simple class name; onDestroy removes it with the same key, so the
		// two calls must use matching keys.
		bnrManager.setReceiver(getClass().getSimpleName(), mReceiver);
		
	}
	
	private void cancelExistingNotification() {
		notificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // cancelAll clears every notification this app posted, including the heads-up prompt, not
        // only NOTIFICATION_ID.
        notificationMgr.cancelAll();
    }


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
	    if (intent != null) {
	        // Sent by the close action of the heads-up prompt; the service stops once the
	        // notifications are gone.
	        if(intent.getAction() != null && intent.getAction().equals("CANCEL_NOTIFICATION")) {
	            cancelExistingNotification();
	            stopSelf();
	        } else if (intent.getAction() != null && intent.getAction().equals("com.samsung.knox.securefolder.BNR_PACKAGE_ADDED")) {
	            showHeadsUpNotification();
	        } else {
    	        // A missing extra is treated as a backup.
    	        boolean ops = intent.getBooleanExtra("is_Backup", true);
    	        int action = mMetaManager.getAction();
    	        LOG.f(TAG, "operation action state: "+action);
    	        // Action -1 is a backup and 1 is a restore (see onTaskRemoved); 0 means nothing is
    	        // running, so a start while idle posts nothing.
    	        if(action != 0) {
    	            
    	            if(ops)
    	                showNotification(mMetaManager.getCurrentProgress(),true, mMetaManager.getMaxRelativeBackupProgress());
    	            else {
    	                selectFragment = intent.getBooleanExtra("select_fragment", false);
    	                showNotification(mMetaManager.getCurrentProgress(),false, mMetaManager.getMaxRelativeRestoreProgress());
    	            }
    	        }
	        }
	    }
	    // START_NOT_STICKY means the system does not recreate the service after killing it unless
	    // a new start intent arrives; progress values are kept in MetaManager, not here.
	    return START_NOT_STICKY;
	}

	
	/**
	 * Posts a prompt with a start action that opens MainActivity with from_heads_up set, and a
	 * close action that sends CANCEL_NOTIFICATION back to this service. Priority 1 (PRIORITY_HIGH)
	 * together with DEFAULT_ALL sound and vibration is what lets it show as a heads-up.
	 */
	public void showHeadsUpNotification() {
	    notificationMgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	    Builder = new Notification.Builder(KnoxBNRApplication.getAppContext());
	    Intent resultIntent = new Intent(NotificationService.this, MainActivity.class);
	    resultIntent.putExtra("from_heads_up", true);
	    PendingIntent resultPendingIntent = PendingIntent.getActivity(NotificationService.this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    
	    Intent cancelNotification = new Intent(KnoxBNRApplication.getAppContext(), NotificationService.class);
	    cancelNotification.setAction("CANCEL_NOTIFICATION");
	    // FLAG_UPDATE_CURRENT keeps one PendingIntent for this component and request code 0, and
	    // refreshes its extras on each call.
	    PendingIntent cancelNotifPendingIntent = PendingIntent.getService(NotificationService.this, 0, cancelNotification, PendingIntent.FLAG_UPDATE_CURRENT);
	    
	    String summary = getString(R.string.heads_up_notif_summary);
	    String sCloud = getString(BNRUtils.getStringId(R.string.samsung_cloud));
	    // The summary resource is a format string with one placeholder, filled with the cloud
	    // service name.
	    summary = String.format(summary, sCloud);
	    
	    Icon ic = Icon.createWithResource(KnoxBNRApplication.getAppContext(), R.drawable.stats_notify_bnr);
	    
	    Notification.Action action = new Notification.Action.Builder(ic, getString(R.string.text_start),resultPendingIntent).build();
	    Notification.Action action2 = new Notification.Action.Builder(ic, getString(R.string.text_close),cancelNotifPendingIntent).build();
	    
	    Builder.setContentTitle(getString(R.string.heads_up_notif_title))
               .setContentText(summary)
               .setPriority(1)
               .setDefaults(Notification.DEFAULT_ALL)
               .setSmallIcon(R.drawable.stats_notify_bnr)
               .setContentIntent(PendingIntent.getActivity(NotificationService.this, 0, resultIntent, 0))
               .addAction(action2)
               .addAction(action)
               .setStyle(new Notification.BigTextStyle().bigText(summary))
               .setAutoCancel(true);
	    
       // Posted with notify, not startForeground, so this prompt does not make the service
       // foreground.
       notificationMgr.notify(HEADS_UP_NOTIFICATION_ID, Builder.build());
	}
    
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Runs when the app's task is swiped away: the progress notification is dropped and the
        // running operation is cancelled, a backup at -1 and a restore at 1; at 0 nothing is
        // cancelled.
        LOG.i("KnoxBNR", "onTaskRemoved - cancel the current operation ");
        notificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationMgr.cancel(NOTIFICATION_ID);
        if (mMetaManager.getAction() == -1) {
            bnrManager.cancelBackup();
        } else if(mMetaManager.getAction() == 1) {
            bnrManager.cancelRestore();
        }
        super.onTaskRemoved(rootIntent);
    }
	   
	  /**
	   * Signals the UI by sending an empty Message to the Handler that MetaManager holds; if no
	   * Handler is set, nothing is sent.
	   */
	  private void sendUIUpdateEvent() {
	        Handler messenger = mMetaManager.getHandler();
	        if (messenger != null) {
	            Message msg = Message.obtain();
	            messenger.sendMessage(msg);
	            LOG.i("NotificationService", "send Message");
	        }
	    }
	
	/**
	 * Dispatches on the result code. The completion and failure branches reset MetaManager,
	 * broadcast the outcome and replace the progress notification with a final one. Codes 202,
	 * 203, 204, 206 and 211 only move the progress bar, and 218 and 219 show per-app notices.
	 */
	@Override
	public void onResponse(int ResultCode, Bundle result) {
	    LOG.f(TAG, "Service:ResultCode : " + ResultCode + " Action  :" + mMetaManager.getAction());
        notificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        float finalMax;
        float finalProgressf;
        if(ResultCode == 10) {
            // restore completed
            Intent i = new Intent();
            i.setAction("com.samsung.knox.bnr.ACTION_RESTORE_COMPLETED");
            sendBroadcast(i);
            // The action is set to 0 before the success notice is shown, so
            // updateNotificationProgress ignores any progress update that arrives later.
            mMetaManager.setAction(0);
            mMetaManager.resetRestoreFlag();
            mMetaManager.clear();
            notificationMgr.cancel(NOTIFICATION_ID);
            BNRUtils.saveMobileDataPreference(this, false);
            showSuccessNotification(false);
            mMetaManager.setHideClicked(false);
            sendUIUpdateEvent();
        } else if(ResultCode == 11) {
            // restore failed
            Intent i = new Intent();
            i.setAction("com.samsung.knox.bnr.ACTION_RESTORE_FAILED");
            sendBroadcast(i);
            // The rest of this branch runs only while a restore is still recorded; a failure that
            // arrives after the action was reset is broadcast and nothing else happens.
            if (mMetaManager.getAction() == 1) {
                mMetaManager.setAction(0);
                notificationMgr.cancel(NOTIFICATION_ID);
                MetaManager.getInstance(KnoxBNRApplication.getAppContext()).setOperationFail(true);
                mMetaManager.resetRestoreFlag();
                mMetaManager.clear();
                BNRUtils.saveMobileDataPreference(this, false);
                showFailureNotification(false);
                sendUIUpdateEvent();
            }
        } else if(ResultCode == 0) {
            // backup completed
            Intent i = new Intent();
            i.setAction("com.samsung.knox.bnr.ACTION_BACKUP_COMPLETED");
            sendBroadcast(i);
            
            mMetaManager.setAction(0);
            mMetaManager.resetBackupFlag();
            mMetaManager.clear();
            notificationMgr.cancel(NOTIFICATION_ID);
            BNRUtils.saveMobileDataPreference(this, false);
            showSuccessNotification(true);
            mMetaManager.setHideClicked(false);
            sendUIUpdateEvent();
        } else if(ResultCode == 1) {
            // backup failed
            Intent i = new Intent();
            i.setAction("com.samsung.knox.bnr.ACTION_BACKUP_FAILED");
            sendBroadcast(i);
            LOG.d("KnoxBNR", "Notification service Backup fail- request cancel");
            // This branch posts no notification. The failure notice comes from the code 3 branch,
            // and only while the action is still -1.
            BNRManager.getInstance(KnoxBNRApplication.getAppContext()).cancelBackup();
        } else if (ResultCode == 203) {
            // Total size is known: set up the progress maximum.
            int action = MetaManager.getInstance(KnoxBNRApplication.getAppContext()).getAction();
            float[] returnData;
            float[] restoreData;
            long size = 0;
            if (action == -1) {
                // Example: a maximum of 10,485,760 becomes 10240 after dividing by 1024, one
                // percent adds 102, and size becomes 10342. A maximum of 50,000 becomes 48, whose
                // one percent truncates to 0 and is raised to 1, giving 49.
                size = mMetaManager.getMaxBackupProgress() / 1024L;
                
                // pad the maximum by one percent, at least one unit
                int addition = (int) (0.01f * size);
                if (addition <= 0)
                    addition = 1;
                size = size + addition;
                
                // computeMax returns an array: index 0 is the bar maximum, and index 1 goes into
                // the same argument of setProgressParams that the size flag fills in the 202 and
                // 206 branches.
                returnData = mMetaManager.computeMax(size, true);
                finalMax = returnData[0];
                
                mMetaManager.setMaxRelativeBackupProgress(finalMax);
                // The title changes only if a progress notification already exists; otherwise the
                // progress update below does nothing either.
                if (mBuilder != null && notificationMgr != null) {
                    mBuilder.setContentTitle(getString(R.string.backup_progress_msg));
                }
                
                finalProgressf = mMetaManager.setProgressParams(0, (int)returnData[1]);
                updateNotificationProgress(finalProgressf, finalMax, true);
            } else if (action == 1) {
                // Unlike the backup branch, the restore maximum is not padded.
                size = mMetaManager.getMaxRestoreProgress() / 1024L;
                
                restoreData = mMetaManager.computeMax(size, false);
                finalMax = restoreData[0];
             
                mMetaManager.setMaxRelativeRestoreProgress(finalMax);
                if (mBuilder != null && notificationMgr != null) {
                    mBuilder.setContentTitle(getString(R.string.downloading_backup_data));
                }
                finalProgressf = mMetaManager.setProgressParams(0,(int)restoreData[1]);
                updateNotificationProgress(finalProgressf,finalMax,false);
                
            }
            
        } else if(ResultCode == 206) {
            // restore progress
            final float progress = result.getFloat("current_total");
            finalMax = mMetaManager.getMaxRelativeRestoreProgress();
            // Divided by 1024 like the maximum in the 203 branch, so progress and maximum are on
            // the same scale.
            float finalProgress = progress / 1024f;
            int restoreSizeFlag = mMetaManager.getRestoreSizeFlag();
            float percentCalculate = mMetaManager.setProgressParams(finalProgress, restoreSizeFlag);
            updateNotificationProgress(percentCalculate, finalMax, false);
            
        } else if(ResultCode == 202) {
            // backup progress
            final long progress = result.getLong("current_total");
            finalMax = mMetaManager.getMaxRelativeBackupProgress();
            int backupSizeFlag = mMetaManager.getBackupSizeFlag();
            float finalProgress = progress / 1024f;
            float percentCalculate = mMetaManager.setProgressParams(finalProgress, backupSizeFlag);
            updateNotificationProgress(percentCalculate, finalMax,true);
        } else if(ResultCode == 211 || ResultCode == 204) {
            // fill the progress bar to its maximum
            float finalCurrent;
            // With no operation recorded, the maximum is 0 and the bar is set to 0 of 0; every
            // action other than -1 is shown as a restore.
            int action = MetaManager.getInstance(KnoxBNRApplication.getAppContext()).getAction();
            if(action == -1) {
                finalMax = mMetaManager.getMaxRelativeBackupProgress();
            } else if(action == 1) {
                finalMax = mMetaManager.getMaxRelativeRestoreProgress();
            } else
                finalMax = 0;
            finalCurrent = finalMax;
            mMetaManager.setCurrentProgress(finalCurrent);
            updateNotificationProgress(finalCurrent, finalMax,(action == -1)? true : false);
        } else if(ResultCode == 4) {
            // Clears the operation and stops the service without a final notice; stopping the
            // service leads to onDestroy, which cancels all notifications.
            mMetaManager.setAction(0);
            BNRUtils.saveMobileDataPreference(this, false);
            sendUIUpdateEvent();
            notificationMgr.cancel(NOTIFICATION_ID);
            stopSelf();
        } else if(ResultCode == 210) {
            // Removes every notification, including the heads-up prompt, and then stops the
            // service.
            cancelExistingNotification();
            stopSelf();
        } else if(ResultCode == 3) {
            // backup cancelled
            mMetaManager.resetBackupFlag();
            mMetaManager.clear();
            Intent i = new Intent();
            i.setAction("com.samsung.knox.bnr.ACTION_BACKUP_CANCELLED");
            sendBroadcast(i);
            LOG.d("KnoxBNR", "Notification service - Action backup cancel completed");
            
            // The failure notice appears only if a backup is still recorded; otherwise the cancel
            // is only broadcast and the flags reset above.
            int action = MetaManager.getInstance(KnoxBNRApplication.getAppContext()).getAction();
            if (action == -1) {
                LOG.d("KnoxBNR", "Notification service Backup fail- Cancel completed");
                mMetaManager.setAction(0);
                notificationMgr.cancel(NOTIFICATION_ID);
                MetaManager.getInstance(KnoxBNRApplication.getAppContext()).setOperationFail(true);
                BNRUtils.saveMobileDataPreference(this, false);
                showFailureNotification(true);
                sendUIUpdateEvent();
            }            
        } else if(ResultCode == 218) {
            int appNameResId = result.getInt("appNameResId");
            int action = MetaManager.getInstance(KnoxBNRApplication.getAppContext()).getAction();
            if (action == -1) {
                // The per-app notice is shown only during a backup, and the app name comes from a
                // string resource id in the result.
                showLocalBNRNotification(true, getString(appNameResId));
            }
        } else if(ResultCode == 219) {
            int appNameResId = result.getInt("appNameResId");
            int action = MetaManager.getInstance(KnoxBNRApplication.getAppContext()).getAction();
            if (action == 1) {
                // An app name in the result takes precedence; the resource id is used only when
                // the name is null or empty.
                String appName = result.getString("appName");
                if(appName == null || appName.isEmpty()) {
                    appName = getString(appNameResId);
                }
                showLocalBNRNotification(false, appName);
            }
        }

	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is not supported; the service is driven only by start intents and receiver
		// callbacks.
		return null;
	}
	
	/**
	 * Builds a new progress notification and makes the service foreground with it. A maximum of 0
	 * means the size is not known yet, so the bar is indeterminate; otherwise it is determinate.
	 * In both cases, when MetaManager reports a source being processed (any id other than -1), the
	 * title names that app instead of showing overall progress.
	 */
	private void showNotification(float current, boolean isBackup, float finalMax) {
		notificationMgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		mBuilder= new NotificationCompat.Builder(KnoxBNRApplication.getAppContext());

		String paramString;
		if(finalMax != 0) {
		    
		    if(isBackup) {
	                
                    int resID = mMetaManager.getProcessedSource();
                    if (resID != -1) {
                        // The id is a string resource for the app being collected; setProgress(0,
                        // 0, false) hides the bar for this title.
                        mBuilder.setContentTitle(getString(R.string.collecting_data, getString(resID)))
                        .setProgress(0, 0, false)
                        .setSmallIcon(R.drawable.stats_notify_bnr)
                        .setOngoing(true)
                        .setAutoCancel(true);                        
                    }
                    
                    
                    if (resID == -1) {
                    paramString = mMetaManager.setProgressNumberparams(true);
		            // setProgress takes ints, so the float values are multiplied by 100 to keep
		            // two decimals: a maximum of 12.5 and a current value of 3.25 become 1250 and
		            // 325.
		            mBuilder.setContentTitle(isBackup ? getString(R.string.backup_progress_msg) : getString(R.string.downloading_backup_data))
		            .setContentText(paramString)
		            .setProgress((int)(100 * finalMax), (int)(100 * current), false)
		            .setSmallIcon(R.drawable.stats_notify_bnr)
		            .setOngoing(true)
		            .setAutoCancel(true);
                    }
	            } else {
                    
	                if (mMetaManager.getProcessedSource() != -1) {
	                    String appName = mMetaManager.getAppNameOnRestoringProgress();
	                    mBuilder.setContentTitle(getString(R.string.restoring_data_local, appName))
                        .setProgress(0, 0, false)
                        .setSmallIcon(R.drawable.stats_notify_bnr)
                        .setOngoing(true)
                        .setAutoCancel(true);
	                } else {
                        paramString = mMetaManager.setProgressNumberparams(false);                            
	                    mBuilder.setContentTitle(isBackup ? getString(R.string.backup_progress_msg) : getString(R.string.downloading_backup_data))
	                    .setContentText(paramString)
	                    .setProgress((int)(100 * finalMax), (int)(100 * current), false)
	                    .setSmallIcon(R.drawable.stats_notify_bnr)
	                    .setOngoing(true)
	                    .setAutoCancel(true);
	                }   
	            }
		 } else {
		        // Default title while the size is still unknown and no app is being processed.
		        String noti = getString(R.string.connecting_to_server);
		        int id = mMetaManager.getProcessedSource();
		        String appName = null;
	            if(isBackup) {
	                if(id != -1) {
	                    noti = getString(R.string.collecting_data, getString(id));
	                }
	            } else {
	                if(id != -1) {
	                    appName = mMetaManager.getAppNameOnRestoringProgress();
	                    noti = getString(R.string.restoring_data_local, appName);
	                }
	            }
	            LOG.f(TAG, "Processed App " );
	            // Indeterminate bar, because no maximum is known yet.
	            mBuilder.setContentTitle(noti)
				.setSmallIcon(R.drawable.stats_notify_bnr)
				.setProgress(0, 0, true)
				.setOngoing(true)
				.setAutoCancel(true);
			}
		
		Intent notifyIntent = new Intent(NotificationService.this, KnoxActivity.class);
		if(isBackup)
			notifyIntent.putExtra("is_backup", true);
		else
			notifyIntent.putExtra("is_backup", false);
		notifyIntent.putExtra("from_notification", true);
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
		// request code, so the latest is_backup value is the one delivered.
		PendingIntent notifyPendingIntent =PendingIntent.getActivity(KnoxBNRApplication.getAppContext(), 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	
		mBuilder.setContentIntent(notifyPendingIntent);
				
		// Calling startForeground again with the same ID replaces the visible notification and
		// keeps the service in the foreground.
		startForeground(NOTIFICATION_ID, mBuilder.build());
	}
	

	/**
	 * Replaces the progress notification with a completion notice whose tap opens KnoxActivity
	 * with is_backup. The failed-apps list is checked for backups as well as restores.
	 */
	private void showSuccessNotification(boolean isBackup) {
		LOG.f(TAG, " showSuccessNotification ");
		
		notificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mBuilder= new NotificationCompat.Builder(KnoxBNRApplication.getAppContext());
		Intent i = new Intent(NotificationService.this, KnoxActivity.class);
		i.putExtra("is_backup", isBackup);
		
		// Example: two failed apps give the plural description, one gives the singular one, and
		// zero gives the plain completion title.
		int sizeOfList = mMetaManager.getFailedAppsRestoreList().size();
		
		if(sizeOfList > 0) {
			mBuilder.setContentTitle(getString(R.string.could_not_restore_apps))	
			.setContentText(sizeOfList > 1 ? getString(R.string.could_not_restore_apps_desc)
					: getString(R.string.could_not_restore_app_desc_one_app));
		} else {
			mBuilder.setContentTitle(isBackup ? getString(R.string.backup_complete) : getString(R.string.data_restored));
		}
		
		mBuilder.setSmallIcon(R.drawable.stats_notify_bnr)
		.setContentIntent(PendingIntent.getActivity(NotificationService.this, 0, i, 0))
		.setAutoCancel(true);
		startForeground(NOTIFICATION_ID, mBuilder.build());	
	
	}
	
	/**
	 * Shows which app is being collected or restored, with an indeterminate bar; codes 218 and 219
	 * call it.
	 */
	private void showLocalBNRNotification(boolean isBackup, String appName) {
        LOG.f(TAG, " showLocalBNRNotification ");
        
        notificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(KnoxBNRApplication.getAppContext());
        Intent i = new Intent(NotificationService.this, KnoxActivity.class);
        i.putExtra("is_backup", isBackup);
        i.putExtra("from_notification", true);
        
        mBuilder.setContentTitle(isBackup ? getString(R.string.collecting_data, appName)
                : getString(R.string.restoring_data_local, appName))
            .setSmallIcon(R.drawable.stats_notify_bnr)
            .setProgress(0, 0, true)
            .setOngoing(true)
            .setContentIntent(PendingIntent.getActivity(NotificationService.this, 0, i, 0))
            .setAutoCancel(true);
        
        startForeground(NOTIFICATION_ID, mBuilder.build()); 
    }
    
    
	/**
	 * Posts an ongoing failure notice whose tap opens KnoxActivity with title, message and
	 * isNetworkFail extras. The message depends on connectivity as checked at the moment this
	 * runs.
	 */
	private void showFailureNotification(boolean isBackup) {
		LOG.f(TAG, " showFailureNotification ");
		notificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mBuilder= new NotificationCompat.Builder(KnoxBNRApplication.getAppContext());
		
		if(mMetaManager.getErrorStatus() == 325) {
		    // calendar permission error

		    mBuilder.setContentTitle(isBackup ? getString(R.string.calender_error_backup)
		                   : getString(R.string.calender_error_restore))
		            .setContentText(getString(R.string.calender_permission_error_msg))
		            .setSmallIcon(R.drawable.stats_notify_bnr)
            		.setOngoing(true)
            		.setContentIntent(PendingIntent.getActivity(NotificationService.this, 0, new Intent(), 0));

		} else {

	        mBuilder.setContentTitle(isBackup ? getString(R.string.could_not_backup)
	                : getString(R.string.could_not_restore))
	                .setContentText(!BNRUtils.isConnected(this) ? getString(R.string.network_not_available_dialog_body)
	                : (isBackup ? getString(R.string.unknow_error) : getString(R.string.unknow_error_restore)))
	                .setSmallIcon(R.drawable.stats_notify_bnr)
	                .setOngoing(true)
	                .setContentIntent(PendingIntent.getActivity(NotificationService.this, 0, new Intent(), 0));

		}
		
		Intent i = new Intent(NotificationService.this, KnoxActivity.class);
		if(isBackup) {
			i.putExtra("is_backup", true);
			i.putExtra("title", getString(R.string.backup_failed_dialog_header));
			if (!BNRUtils.isConnected(this)) {
				i.putExtra("isNetworkFail", true);
				// The network failure is recorded in MetaManager as well as in the intent.
				mMetaManager.setNetworkFailState(true);
				i.putExtra("message", getString(R.string.network_not_available_dialog_body));
			} else {
				i.putExtra("isNetworkFail", false);
				i.putExtra("message", getString(R.string.unknow_error));
			}
		} else {
			i.putExtra("is_backup", false);
			// Passes on the select_fragment flag saved from the restore start intent.
			i.putExtra("select_fragment", selectFragment);
			i.putExtra("title", getString(R.string.restore_failed_dialog_header));
			if (!BNRUtils.isConnected(this)) {
				i.putExtra("isNetworkFail", true);
				mMetaManager.setNetworkFailState(true);
				i.putExtra("message", getString(R.string.network_not_available_dialog_body));
			} else {
				i.putExtra("isNetworkFail", false);
				i.putExtra("message", getString(R.string.unknow_error_restore));
			 }
		}
		
		
		i.putExtra("failure", true);
		i.putExtra("from_notification", true);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// This PendingIntent replaces the content intent set with an empty Intent above.
		PendingIntent notifyPendingIntent =PendingIntent.getActivity(KnoxBNRApplication.getAppContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		
		mBuilder.setContentIntent(notifyPendingIntent);
		startForeground(NOTIFICATION_ID, mBuilder.build());
	}	
	
	/**
	 * Edits the shared builder in place and posts it again. Updates are dropped while no operation
	 * is recorded, or before a show method has created the builder.
	 */
	private void updateNotificationProgress(float progress, float max, boolean isBackup) {
		if(mMetaManager.getAction() != 0 && mBuilder != null && notificationMgr != null) {
			
		    String value = mMetaManager.setProgressNumberparams(isBackup);
		    mBuilder.setContentText(value);
			mBuilder.setProgress((int)(max * 100), (int)(progress * 100), false);
			startForeground(NOTIFICATION_ID, mBuilder.build());
		}
	}
	
	
	@Override
	public void onDestroy() {
	    LOG.f(TAG, "Service:onDestroy");
	    mMetaManager.setServiceActive(false);
	    
		// Cancels every notification from this app, including any success or failure notice and
		// the heads-up prompt.
		cancelExistingNotification();
		bnrManager.removeReceiver(getClass().getSimpleName());
		super.onDestroy();
	}
}
