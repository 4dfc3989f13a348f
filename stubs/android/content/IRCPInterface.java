// Stand-in for the device vendor's framework interface of this name (not on a stock device): members the app's reflection helpers call.
package android.content;

import android.os.Bundle;
import android.os.RemoteException;

import com.samsung.android.knox.SemIRCPCallback;

import java.util.List;

public interface IRCPInterface {
    void cancel(long threadId) throws RemoteException;

    String getErrorMessage(int errorId) throws RemoteException;

    boolean isFileExist(String path, int containerId) throws RemoteException;

    Bundle getFileInfo(String path, int containerId) throws RemoteException;

    long copyFiles(int srcContainerId, List<String> srcFilePaths, int destContainerId, List<String> destFilePaths,
            SemIRCPCallback callback) throws RemoteException;

    long moveFiles(int srcContainerId, List<String> srcFilePaths, int destContainerId, List<String> destFilePaths,
            SemIRCPCallback callback) throws RemoteException;
}
