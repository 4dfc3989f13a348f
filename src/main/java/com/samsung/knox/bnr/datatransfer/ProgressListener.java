/*
 * Callback contract for transfer progress: onUpdate receives a file path, percentage, rate and one
 * of the status codes declared here.
 */
package com.samsung.knox.bnr.datatransfer;

/**
 * 
 * Interface used to report transfer progress updates
 *
 */
public interface ProgressListener {
    int SC_INTERNAL_SERVER_ERROR = 0;
    int SERVICE_UNAVAILABLE = 1;
    int STATUS_TRANSFER_COMPLETE = 2;
    int STATUS_TRANSFER_ONGOING = 3;
    int STATUS_TRY_TO_START = 4;
    void onUpdate(String filePath, int progress, long rate, int rCode);
}
