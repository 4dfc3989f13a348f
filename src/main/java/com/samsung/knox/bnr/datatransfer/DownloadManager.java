/*
 * Process-wide download manager created lazily on the first getInstance call. Its pool has 3 core
 * threads and pause support, and it accepts every request, never pauses itself, and only logs each
 * request before queuing it.
 */
package com.samsung.knox.bnr.datatransfer;

import com.samsung.knox.bnr.auth.common.LOG;
import com.samsung.knox.bnr.request.ICloudRequest;

public class DownloadManager extends DataTransferManager {

    private static DownloadManager instance = null;

    private DownloadManager() {
        super(3, 5, true);
    }

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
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
     * Shuts the pool down first, then clears the singleton so the next getInstance builds a new
     * manager and pool.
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
        LOG.d("KnoxBNR", "DownloadManager : Put!! " + req);
    }

    @Override
    public boolean isProcessible(ICloudRequest req) {
        return true;
    }
}
