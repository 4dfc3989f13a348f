/*
 * Forwards container file operations to an IRCPInterface obtained from a SemPersonaManager:
 * existence checks, file info, copy, move, cancel and error text. The interface is cached in a
 * static field on the first getInstance call. Later calls reuse it regardless of which manager
 * they pass. Each forwarding method calls getInstance first so the field is set before it is read.
 * Copy and move turn the caller's SemRcpCallback into the SemIRCPCallback that the interface
 * expects, using SemRcpCallbackReflection.getChild.
 */
package android.content.reflection;

import android.content.IRCPInterface;
import android.os.Bundle;
import android.os.RemoteException;

import com.samsung.android.knox.SemIRCPCallback;
import com.samsung.android.knox.SemPersonaManager;
import com.samsung.android.knox.SemRcpCallback;
import com.samsung.android.knox.reflection.SemRcpCallbackReflection;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

/**
 * 리플렉션
 */
public class IRCPInterfaceReflection {

    /**
     * Shared by all callers and assigned only in getInstance; it stays null until the first
     * successful fetch.
     */
    private static IRCPInterface mIRCPInterface = null;

    public static Object getInstance(SemPersonaManager mPersona) throws IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException,
    SecurityException {
        // Lazy fetch: if getRCPInterface returns null, the field stays null and the next call
        // tries again.
        if (mIRCPInterface == null) {
            mIRCPInterface = mPersona.getRCPInterface();
        }
        return mIRCPInterface;
    }

    public static void cancel(SemPersonaManager mPersona, long threadId) throws RemoteException, NoSuchMethodException,
            SecurityException, IllegalAccessException, IllegalArgumentException,
    InvocationTargetException {
        // The return value is discarded; the call only fills the static field that the next line
        // reads.
        IRCPInterfaceReflection.getInstance(mPersona); 
        mIRCPInterface.cancel(threadId);
    }

    public static String getErrorMessage(SemPersonaManager mPersona, int errorId) throws NoSuchMethodException, SecurityException,
            IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, RemoteException {
        IRCPInterfaceReflection.getInstance(mPersona);
        return mIRCPInterface.getErrorMessage(errorId);
    }

    public static boolean isFileExist(SemPersonaManager mPersona, String path, int containerId)
            throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException,
    InvocationTargetException, RemoteException {
        IRCPInterfaceReflection.getInstance(mPersona);
        return mIRCPInterface.isFileExist(path, containerId);
    }

    public static Bundle getFileInfo(SemPersonaManager mPersona, String path, int containerId) throws NoSuchMethodException,
            SecurityException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException {
        // Unlike the other forwarding methods, this one prints a RemoteException and returns null
        // instead of propagating it.
        try {
            IRCPInterfaceReflection.getInstance(mPersona);
            return mIRCPInterface.getFileInfo(path, containerId);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static long copyFiles(SemPersonaManager mPersona, int srcContainerId, List<String> srcFilePaths, int destContainerId,
            List<String> destFilePaths, SemRcpCallback callback) throws NoSuchMethodException,
            SecurityException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException, ClassNotFoundException, RemoteException {
        IRCPInterfaceReflection.getInstance(mPersona);
        // Returns the long that the interface returns for the copy. The callback is unwrapped
        // through getChild and cast, so a child of another type throws ClassCastException.
        return mIRCPInterface.copyFiles(srcContainerId, srcFilePaths, destContainerId, destFilePaths,
                (SemIRCPCallback) SemRcpCallbackReflection.getChild(callback));
    }

    public static long moveFiles(SemPersonaManager mPersona, int srcContainerId, List<String> srcFilePaths, int destContainerId,
            List<String> destFilePaths, SemRcpCallback callback) throws NoSuchMethodException,
            SecurityException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException, ClassNotFoundException, RemoteException {
        IRCPInterfaceReflection.getInstance(mPersona);
        // Same flow as copyFiles, with the same callback conversion, but it asks the interface to
        // move instead of copy.
        return mIRCPInterface.moveFiles(srcContainerId, srcFilePaths, destContainerId, destFilePaths,
                (SemIRCPCallback) SemRcpCallbackReflection.getChild(callback));
    }

}
