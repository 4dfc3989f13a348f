/*
 * Server side of the remote backup Binder interface, relaying requests and events between one
 * registered client callback and the SFFMMBackup service. registerCallBack accepts a caller only
 * when SFRemoteBackupConstant.FMM_PACKAGE contains its package name. It then stores the callback,
 * fetches the application context and builds an SFFMMBackup bound to this object. startBackup,
 * cancelBackup and getCloudUsage each send an intent with its own action to the SFFMMBackup
 * service. Events come back through the OperationObserver methods, which forward to the stored
 * callback or log when none is set. Registration must come first, since it is the only place
 * mContext and mSFFMMBackup are assigned.
 */
package com.samsung.knox.bnr.remotebackup;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.samsung.knox.bnr.KnoxBNRApplication;
import com.samsung.knox.bnr.auth.common.LOG;
import com.samsung.knox.bnr.remotebackup.util.SFRemoteBackupConstant;

import java.util.ArrayList;
import java.util.List;

public class SFBNRRemoteBackup extends ISFBNRRemoteBackup.Stub implements OperationObserver {

    private static final String TAG = SFBNRRemoteBackup.class.getSimpleName();
    /**
     * The single client callback. A new registration replaces it and unRegisterCallBack sets it to
     * null.
     */
    ISFBackupCallBack mSFCallBackFMM = null;
    /**
     * Created by setUP on each successful registration, so it is null until the first one.
     */
    private SFFMMBackup mSFFMMBackup = null;
    private Context mContext = null;

    @Override
    public List<RemoteBackupItem> getBackupItems() throws RemoteException {

        // Returns null when no client has registered yet, and the Stub sends that null to the
        // caller as a null list.
        LOG.f(TAG, "[SFBNR]-FMM getBackupItems Called");
        List<RemoteBackupItem> backupList = null;
        if (mSFFMMBackup != null) {
            LOG.f(TAG, "[SFBNR]-FMM, mSFFMMBackup != NULL ");
            backupList = mSFFMMBackup.supportedBackupItems();
        }
        return backupList;
    }

    @Override
    public boolean registerCallBack(ISFBackupCallBack callBackFMM, String packageName,
            boolean isProgressNeeded) throws RemoteException {
        boolean isRegisterSuccess = false;
        // The package check gates every assignment below. A rejected caller changes no state and
        // gets false.
        if (SFRemoteBackupConstant.FMM_PACKAGE.contains(packageName)) {
            LOG.f(TAG,"[SFBNR]-FMM,  Registered called successfully");
            mSFCallBackFMM = callBackFMM;
            mContext = KnoxBNRApplication.getAppContext();
            // Builds a new SFFMMBackup on each successful registration, replacing any earlier one.
            setUP();
            isRegisterSuccess = true;
        }
        return isRegisterSuccess;
    }

    @Override
    public boolean unRegisterCallBack(String packageName) throws RemoteException {
        boolean unRegisterSuccess = false;
        if (SFRemoteBackupConstant.FMM_PACKAGE.contains(packageName)) {
            LOG.f(TAG,"[SFBNR]-FMM UnRegister Successfully");
            // Only the callback is cleared. mContext and mSFFMMBackup remain from the last
            // registration, so service intents can still be sent.
            mSFCallBackFMM = null;
            unRegisterSuccess = true;
        } else {
            LOG.f(TAG,"[SFBNR]-FMM, Unregister call does not get success");
        }
        return unRegisterSuccess;
    }

    @Override
    public boolean startBackup(List<String> sourceList, boolean isUrgent) throws RemoteException {
        LOG.f(TAG, "[SFBNR]-FMM Backup Called");
        // The intent targets the SFFMMBackup component, using mContext, which only a successful
        // registerCallBack assigns.
        Intent mIntent = new Intent(mContext, SFFMMBackup.class);
        mIntent.setAction("fmm_start_backup");
        // The list is cast to ArrayList, which is the type the extra requires.
        mIntent.putStringArrayListExtra("fmm_source_list", (ArrayList<String>) sourceList);
        mIntent.putExtra("fmm_urgent_request", isUrgent);
        mContext.startService(mIntent);
        // Returns true once the intent is handed off. The result does not say whether the backup
        // itself succeeded.
        return true;
    }

    @Override
    public void cancelBackup() throws RemoteException {
        LOG.f(TAG, "[SFBNR]-FMM CancelBackup Called");
        Intent mIntent  = new Intent(mContext, SFFMMBackup.class);
        // Like startBackup, this only dispatches an action to the SFFMMBackup service and returns
        // without waiting for the cancellation.
        mIntent.setAction("fmm_cancel_backup");
        mContext.startService(mIntent);
    }

    @Override
    public void getCloudUsage() throws RemoteException {
        LOG.f(TAG, "[SFBNR]-FMM getCloudUsage Called");
        Intent mIntent  = new Intent(mContext, SFFMMBackup.class);
        // The usage result does not return from this call. Only onGetUsage below forwards a
        // RemoteDataUsage to the client.
        mIntent.setAction("fmm_get_quota_usage");
        mContext.startService(mIntent);
    }

    @Override
    public int getBackupStatus() throws RemoteException {
        return 0;
    }

    @Override
    public boolean isSFBNRSupported() throws RemoteException {
        return false;
    }

    @Override
    public void onLocalOpStart(String categoryList) throws RemoteException {
        // Each handler copies the field once, so the null check and the call use the same
        // reference even if unRegisterCallBack clears the field in between.
        ISFBackupCallBack callBack = mSFCallBackFMM;
        if (callBack == null) {
            LOG.i(TAG, "onOpStart : mSFCallBackFMM is null");
        } else {
            callBack.onLocalBackup(categoryList);
        }
    }

    @Override
    public void onProgressUpdate(float progress) throws RemoteException {
        ISFBackupCallBack callBack = mSFCallBackFMM;
        if (callBack == null) {
            LOG.i(TAG, "onProgressUpdate : SFCallBackFMM is null");
        } else {
            // The cast truncates toward zero, so a progress of 42.9 reaches the client as 42.
            callBack.onBackupProgress((long) progress);
        }
    }

    @Override
    public void onOpComplete() throws RemoteException {
        ISFBackupCallBack callBack = mSFCallBackFMM;
        if (callBack == null) {
            LOG.i(TAG, "onOpComplete : SFCallBackFMM is null");
        } else {
            callBack.onBackupComplete();
        }
    }

    @Override
    public void onOpCancelComplete() throws RemoteException {
        ISFBackupCallBack callBack = mSFCallBackFMM;
        if (callBack == null) {
            LOG.i(TAG, "onOpCancelComplete : SFCallBackFMM is null");
        } else {
            callBack.onCancelComplete();
        }
    }

    @Override
    public void onOpFail(String AppNameStamp, int errorCode) throws RemoteException {
        ISFBackupCallBack callBack = mSFCallBackFMM;
        if (callBack == null) {
            LOG.i(TAG, "onOpFail : SFCallBackFMM is null");
        } else {
            // Passes the caller's string and error code through unchanged to onOPFailed.
            callBack.onOPFailed(AppNameStamp, errorCode);
        }
    }

    @Override
    public void onOpStart(int opID, String source) throws RemoteException {
        ISFBackupCallBack callBack = mSFCallBackFMM;
        if (callBack == null) {
            LOG.i(TAG, "onOpStart : SFCallBackFMM is null");
        } else {
            callBack.onOPStart(opID, source);
        }
    }

    @Override
    public void onGetUsage(RemoteDataUsage bundle) throws RemoteException {
        ISFBackupCallBack callBack = mSFCallBackFMM;
        if (callBack == null) {
            LOG.i(TAG, "onGetUsage : SFCallBackFMM is null");
        } else {
            callBack.onGetUsage(bundle);
        }
       }

    /**
     * Hands this object, as the OperationObserver, to the new SFFMMBackup.
     */
    private void setUP() {
        mSFFMMBackup = new SFFMMBackup(this);
    }
}
