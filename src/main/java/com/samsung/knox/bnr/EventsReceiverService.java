/*
 * Listens for connectivity changes on the application context while the service lives and turns
 * them into results for BNRManager's registered receivers. onCreate registers the listener and
 * onDestroy removes it. The field acts as the registration flag, so at most one listener is
 * registered at a time. When the device goes offline, the current MetaManager action picks the
 * failure code: -1 backup, 1 restore, 4 details, 5 size, otherwise a delete in progress. When a
 * usable network returns, 216 is sent.
 */
package com.samsung.knox.bnr;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;

import com.samsung.knox.bnr.auth.common.CommonUtil;
import com.samsung.knox.bnr.auth.common.LOG;

public class EventsReceiverService extends Service {
    private static final String TAG = EventsReceiverService.class.getSimpleName();

    /**
     * Non-null exactly while a listener is registered. unregisterReceiver clears it on success so
     * a later registerReceiver can register again.
     */
    private BroadcastReceiver mConnectionReceiver = null;

    @Override
    public void onCreate() {
        super.onCreate();
        LOG.i(TAG, "onCreate()");
        registerReceiver();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LOG.i(TAG, "onDestroy()");
        unregisterReceiver();
    }

    public void registerReceiver() {
        // Repeated calls do nothing while a listener is held, which prevents duplicate deliveries
        // of each connectivity broadcast.
        if (mConnectionReceiver == null) {
            LOG.i(TAG, "registerReceiver");
            mConnectionReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(final Context context, Intent intent) {
                    String action = intent.getAction();
                    LOG.d(TAG, "onReceive for mConnectionReceiver: " + action);
                    // Only CONNECTIVITY_ACTION is added to the filter, so the else branch only
                    // logs.
                    if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                        // Two outcomes: offline reports
                        // failure; connected over Wi-Fi, or over mobile data when allowed, under
                        // the data limit and not roaming, sends 216.
                        if (!BNRUtils.isConnected(context)) {
                            LOG.f(TAG,
                                    "No wifi or connected to data network - cancel backup/restore - Action ::"
                                            + MetaManager.getInstance(context).getAction());
                            // The branches are tested in order, so a delete in progress is
                            // reported only when the action is none of -1, 1, 4 or 5.
                            if (MetaManager.getInstance(context).getAction() == -1) {
                                LOG.f("KnoxBNR",
                                        "No wifi or connected to data network - cancel backup - send fail response");
                                // A backup failure sends result 1 with errorCode 324 in a Bundle.
                                // Restore (11), details (101), size (103) and delete (309)
                                // failures send no data.
                                Bundle b = new Bundle();
                                b.putInt("errorCode", 324);

                                BNRManager.getInstance(context).sendResponse(
                                        1, b);
                            } else if (MetaManager.getInstance(context).getAction() == 1) {
                                LOG.f("KnoxBNR",
                                        "No wifi or connected to data network - cancel Restore - send fail response");
                                BNRManager.getInstance(context)
                                        .sendResponse(
                                                11,
                                                null);
                            } else if (MetaManager.getInstance(context).getAction() == 4) {
                                LOG.f("KnoxBNR",
                                        "No wifi or connected to data network - cancel get details - send fail response");
                                BNRManager.getInstance(context).sendResponse(
                                        101,
                                        null);
                            } else if (MetaManager.getInstance(context).getAction() == 5) {
                                LOG.f("KnoxBNR",
                                        "No wifi or connected to data network - cancel get Size  - send fail response");
                                BNRManager.getInstance(context).sendResponse(
                                        103,
                                        null);
                            } else if (MetaManager.getInstance(context).isDeleteInProgess()) {
                                LOG.f("KnoxBNR",
                                        "No wifi or connected to data network - MaangeStorage - send fail response");
                                BNRManager.getInstance(context).sendResponse(
                                        309, null);
                            }
                        } else if (BNRUtils.isConnected(context)
                                && ((CommonUtil.isWiFiConnected(context))
                                        || (BNRUtils.getMobileDataPreference(context)
                                                && CommonUtil.isMobileNetWorkConnected(context) && (!BNRUtils
                                                    .isReachToDataLimit(context)) && (!CommonUtil
                                                        .isRoaming(context))))) {
                            // A usable network is available again
                            BNRManager.getInstance(context).sendResponse(
                                    216, null);
                        }
                    } else {
                        LOG.f(TAG, "Not handled Intent");
                    }

                }
            };

            IntentFilter intent = new IntentFilter();
            intent.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // Registered on the application context rather than the service, so unregisterReceiver
            // must use that same context.
            KnoxBNRApplication.getAppContext().registerReceiver(mConnectionReceiver, intent);
        }
    }

    public void unregisterReceiver() {
        LOG.i(TAG, "unregisterReceiver()");
        if (mConnectionReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. The field is cleared only when unregistering succeeds.
            try {
                KnoxBNRApplication.getAppContext().unregisterReceiver(mConnectionReceiver);
                mConnectionReceiver = null;
                LOG.i(TAG, "unregister the receiver");
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only ever started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_NOT_STICKY means the system does not recreate the service after its process is
        // killed until it is started again.
        return START_NOT_STICKY;
    }
}
