/*
 * Event contract for backup operations: start, local start, progress, completion, cancellation,
 * failure and usage results. SFBNRRemoteBackup implements it and forwards each event to its
 * registered remote callback.
 */
package com.samsung.knox.bnr.remotebackup;

import android.os.RemoteException;

interface OperationObserver {
    public void onProgressUpdate(float progress) throws RemoteException;
    public void onOpStart(int opID, String opType) throws RemoteException;
    public void onLocalOpStart(String categoryList) throws RemoteException;
    public void onOpComplete() throws RemoteException;
    public void onOpCancelComplete() throws RemoteException;
    public void onOpFail(String opType, int errCode) throws RemoteException;
    public void onGetUsage(RemoteDataUsage usage) throws RemoteException;
}
