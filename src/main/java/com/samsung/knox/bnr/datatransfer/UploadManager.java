/*
 * Process-wide upload manager created lazily on the first getInstance call. Its pool has 3 core
 * threads (maximum 4, unused with the unbounded queue) and pause support, and it accepts every
 * request with empty hooks.
 */
package com.samsung.knox.bnr.datatransfer;

import com.samsung.knox.bnr.request.ICloudRequest;

public class UploadManager extends DataTransferManager {
    
    private static UploadManager instance = null;

    private UploadManager() {
    	super(3, 4, true);
    }

    public static synchronized UploadManager getInstance() {
        if (instance == null) {
            instance = new UploadManager();
        }
        return instance;
    }

    private static synchronized void release() {
        if (instance != null) {
            instance = null;
        }
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    /**
     * Shuts the pool down, then clears the singleton so getInstance builds a fresh one.
     */
    public void requestDeInit() {
        this.deInit();
        release();
    }

    @Override
    public void doNotify() {
    }

    @Override
    public void beforeDoPut(ICloudRequest req) {
    }

    @Override
    public boolean isProcessible(ICloudRequest req) {
        return true;
    }
}
