/*
 * Provides one shared DataTransferManager for server operations, built lazily by getInstance. It
 * accepts every request, since isAvailable and isProcessible return true unconditionally. The
 * hooks only log before a put or do nothing on notify. requestDeInit runs the parent teardown and
 * then clears the shared instance, so the next getInstance call constructs a fresh manager.
 */
package com.samsung.knox.bnr.datatransfer;

import com.samsung.knox.bnr.auth.common.LOG;
import com.samsung.knox.bnr.request.ICloudRequest;

/**
 * Data Transfer class to perform server related operations
 */
public class ServerOperationManager extends DataTransferManager {
    private static ServerOperationManager instance = null;
    private ServerOperationManager() {
        super(2, 2, true);
    }

    public static ServerOperationManager getInstance() {
        if (instance == null) {
            instance = new ServerOperationManager();
        }
        return instance;
    }

    @Override
    public void beforeDoPut(ICloudRequest request) {
    	LOG.d("KnoxBNR", "ServerOperationManager : Put!! "  + request);
    }

    @Override
    public void doNotify() {
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isProcessible(ICloudRequest request) {
        return true;
    }

    /**
     * Calls the deinit function of the parent DataTransferManager
     */
    public void requestDeInit() {
        super.deInit();
        // Clearing the static field lets a later getInstance build a new manager rather than reuse
        // the deinitialised one.
        release();
    }
    private static void release() {
        ServerOperationManager.instance = null;
    }

}
