/*
 * Bound service that hands out a remote backup binder only for the remote backup request action.
 */
package com.samsung.knox.bnr.remotebackup;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.samsung.knox.bnr.auth.common.LOG;

public class SFRemoteBackupService extends Service {

    private static final String TAG = SFRemoteBackupService.class.getSimpleName();

    public SFRemoteBackupService() {

    }

    public SFRemoteBackupService(String name) {

    }

    /**
     * Creates a new SFBNRRemoteBackup for each bind that carries the matching action; any other
     * action gets null, so that bind receives no binder.
     */
    public IBinder onBind(Intent intent) {
        IBinder mBinder = null;
        String action = intent.getAction();
        if ("com.samsung.knox.bnr.remote_backup_request".equals(action)) {
            LOG.f(TAG,"[SFBNR] - FMM, Bind request to Backup Service-Service");
            mBinder = new SFBNRRemoteBackup();
        } else {
            LOG.f(TAG, "[SFBNR] - FMM, Bind request Failed");
        }
        return mBinder;
    }

    public void onCreate() {
        super.onCreate();
        LOG.f(TAG, "[SFBNR] - FMM, onCreate");
    }

    public void onDestroy() {
        LOG.f(TAG, "[SFBNR] - FMM, onDestroy");
        super.onDestroy();
    }


    public boolean onUnbind(Intent intent) {
        LOG.f(TAG, "[SFBNR] - FMM, Service unbind");
         return super.onUnbind(intent);
    }
}
