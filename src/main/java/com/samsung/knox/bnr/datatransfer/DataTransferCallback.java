/*
 * Hooks queried by the pool and the manager: availability before each run, acceptance before
 * queuing.
 */
package com.samsung.knox.bnr.datatransfer;

import com.samsung.knox.bnr.request.ICloudRequest;

interface DataTransferCallback {
    public boolean isAvailable();

    public boolean isProcessible(ICloudRequest req);
}
