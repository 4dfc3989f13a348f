package com.samsung.knox.bnr.framework;

import android.content.Context;

import com.samsung.knox.bnr.auth.common.KnoxBNRException;

/**
 * Callbacks for a client request: progress reports while it runs, then either onFinished or
 * throwException.
 */
public interface IStatusListener {
    /**
     * Called when request of client is finished
     * @param context
     * @param tag of request
     * @param requestType
     * @param requestCode
     * @param responseData
     */
    public void onFinished(Context context, String tag, int requestType, int requestCode, Object responseData);

    /**
     * Called periodically while doing transfer operation
     * @param deviceObjectPath
     * @param percent
     * @param rate
     */
    public void onProgress(String deviceObjectPath, int percent, float rate);

	public void requestResume();

	public void requestPause();

	/**
	 * Reports a failed request as an exception rather than through onFinished.
	 */
	public void throwException(Context context, String clientTag, int requestType, KnoxBNRException exception);

    public void checkAndLog(int type, String log, String message);
}
