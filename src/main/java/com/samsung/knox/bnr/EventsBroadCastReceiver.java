/*
 * Handles four broadcasts: account sign-out and sign-in, boot completion, and an emergency-state
 * change. On sign-out with no account left, it clears metadata, resets the action and, on a
 * background thread, cancels pending requests for both IDs, sends result 210 to the registered
 * receivers and de-initializes BNRManager. It then shows a failure toast for an interrupted backup
 * or restore and clears auth data. On Android N and later, sign-in and sign-out are passed on to
 * another package. Boot restarts the auto-backup scheduler when auto backup is enabled and the
 * scheduler is not already running.
 */
package com.samsung.knox.bnr;

import android.accounts.Account;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import com.samsung.knox.bnr.auth.common.CommonUtil;
import com.samsung.knox.bnr.auth.common.LOG;
import com.samsung.knox.bnr.auth.data.AuthDataManager;
import com.samsung.knox.bnr.autobackup.AutoBackupScheduler;
import com.samsung.knox.bnr.autobackup.AutoBackupUtil;
import com.samsung.knox.bnr.framework.network.NetworkUtil;
import com.samsung.knox.bnr.remotebackup.util.SFRemoteBackupConstant;
import com.samsung.knox.bnr.ui.NotificationService;
import com.samsung.knox.bnr.util.ReflectionUtil;

public class EventsBroadCastReceiver extends BroadcastReceiver {
	private static final String TAG = EventsBroadCastReceiver.class
			.getSimpleName();

	private Context mContext = null;

	public EventsBroadCastReceiver() {
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {

		String action = intent.getAction();
		// Stored because sendIntentToFMMClient and isMyServiceRunning read mContext instead of
		// taking a context parameter.
		mContext = context;

		LOG.f(TAG, "onReceive: " + action);

		switch (action) {

		case "com.samsung.account.SAMSUNGACCOUNT_SIGNOUT_COMPLETED": {
			Account account = CommonUtil.getSamsungAccount(context);
			// The sign-out broadcast is ignored while getSamsungAccount still returns an account.
			if (account != null) {
				LOG.f(TAG,
						"account signed out - there is an account.. ignore signed out intent - "
								+ context.getPackageName());
			} else {
				MetaManager.getInstance(KnoxBNRApplication.getAppContext())
						.clear();
				// The previous action is read before it is reset to 0, so the toasts below can
				// tell which operation was interrupted.
				int currentaction = MetaManager.getInstance(context).getAction();
				MetaManager.getInstance(context).setAction(
						0);
				// Cancelling requests and de-initializing run off the broadcast thread. The toasts
				// and the auth clearing below do not wait for that thread to finish.
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							NetworkUtil.cancelRequestes(MetaManager.getInstance(
									context).getAPPCID());
							NetworkUtil.cancelRequestes(MetaManager.getInstance(
									context).getCID());

							// Result 210 reaches every receiver registered with BNRManager before
							// requestDeInit clears settings, folders and tables.
							BNRManager.getInstance(
									KnoxBNRApplication.getAppContext())
									.sendResponse(
											210,
											null);
							BNRManager
									.getInstance(KnoxBNRApplication.getAppContext())
									.requestDeInit();

						} catch (final Exception e) {

							e.printStackTrace();
						}

					}
				});
				thread.start();
				// -1 marks a backup and 1 a restore, the same action codes EventsReceiverService
				// checks. Any other value shows no toast.
				if(currentaction == -1){
					Toast.makeText(
							KnoxBNRApplication.getAppContext(),
							mContext.getString(R.string.backup_failed_dialog_header),
							Toast.LENGTH_SHORT).show();
				}else if(currentaction == 1){
					Toast.makeText(
							KnoxBNRApplication.getAppContext(),
							mContext.getString(R.string.restore_failed_dialog_header),
							Toast.LENGTH_SHORT).show();
				}
				
				AuthDataManager.getInstance().clear();
				
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					sendIntentToFMMClient("com.samsung.knox.bnr.SAMSUNGACCOUNT_SIGNOUT_COMPLETED");
				}
			}

			break;
		}

		case "com.samsung.account.SAMSUNGACCOUNT_SIGNIN_COMPLETED": {
			LOG.f(TAG, "SIGN_IN_COMPLETED");
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				sendIntentToFMMClient("com.samsung.knox.bnr.SAMSUNGACCOUNT_SIGNIN_COMPLETED");
			}
			break;
		}
		
		case Intent.ACTION_BOOT_COMPLETED :
			// Checked first so that a scheduler that is already running is not started a second
			// time.
			boolean isServiceRunning = isMyServiceRunning(AutoBackupScheduler.class);
			LOG.f(TAG, "Start auto backup service status"
                    + BNRUtils.getAutoBackupStatus(KnoxBNRApplication.getAppContext())
                    + "and " + isServiceRunning);
			if (BNRUtils.getAutoBackupStatus(KnoxBNRApplication.getAppContext())
			        && (!isServiceRunning)) {
			           AutoBackupUtil.startAutoBackupManager(KnoxBNRApplication.getAppContext());
			}

			break;
			
		case "com.samsung.intent.action.EMERGENCY_STATE_CHANGED":
			
			// Only reason 2 cancels the notification; the extra defaults to 0 when it is missing.
			final int MPSM_MODE_ENABLING = 2;
			
			int reason = intent.getIntExtra("reason", 0);
			LOG.f(TAG, "MPSM MODE reason: " + reason);
			
			if (reason == MPSM_MODE_ENABLING) {
				Intent notifyIntent = new Intent(context,
						NotificationService.class);

				notifyIntent.setAction("CANCEL_NOTIFICATION");
				context.startService(notifyIntent);
			}
			
			break;

		default:
			LOG.f(TAG, "Not handled Intent");
		}

	}

	private void sendIntentToFMMClient(String action) {
		Intent i = new Intent();
		i.setAction(action);
		// Addressed explicitly to the second entry of FMM_PACKAGE, delivered as the current user,
		// and received only by holders of the given permission.
		i.setPackage(SFRemoteBackupConstant.FMM_PACKAGE.get(1));
		mContext.sendBroadcastAsUser(i, ReflectionUtil.getMyUserHandle(),
				"com.sec.pcw.device.permission.PROTECT_SYSTEM");

		LOG.f(TAG, " Intent Sent to FMM Client ? " + action);
	}

	private boolean isMyServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Scans every running service and matches on the fully qualified class name.
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

}
