/*
 * Wraps one cached-file download as an ICloudRequest. execute hands the request to
 * CacheHandler.doCache, and each callback passes it back to CacheHandler, with onFailure also
 * passing the error code captured by a failed execute. The KnoxBnRObject supplies the path, mime
 * type, revision and data key that those handlers read, and ctid and cid are carried along
 * unchanged.
 */
package com.samsung.knox.bnr.request;

import com.samsung.knox.bnr.auth.common.KnoxBNRException;
import com.samsung.knox.bnr.auth.common.LOG;
import com.samsung.knox.bnr.datatransfer.CacheHandler;
import com.samsung.knox.bnr.server.data.KnoxBnRObject;

/**
 * Class representing file download, creating bnr object for download file and
 * updating data in DB after file is completely downloaded
 */
public class CacheRequest implements ICloudRequest {

	private KnoxBnRObject backupFileObject;
	private final String ctid;
	private final String cid;
	private int request_id;
	/**
	 * This stays 0 unless execute catches a KnoxBNRException, so onFailure reports 0 if it is
	 * called without a failed execute.
	 */
	private int errorCode = 0;
	private String TAG = CacheRequest.class.getSimpleName();

	public CacheRequest(KnoxBnRObject bnrObject, int requestID, String ctID,
			String cID) {
		this.request_id = requestID;
		this.ctid = ctID;
		this.backupFileObject = bnrObject;
		this.cid = cID;
	}

	public KnoxBnRObject getBackupFileObject() {
		return backupFileObject;
	}

	public String getMimeOrAppType() {
		return this.backupFileObject.getMimeType();
	}

	public int getRequestID() {
		return request_id;
	}

	public String getLocalPath() {
		return this.backupFileObject.getFilePath();
	}

	public String getRevision() {
		// Concatenating with an empty string turns the revision into text whatever its type, e.g.
		// 7 becomes "7".
		return "" + this.backupFileObject.getRevision();
	}

	public String getCtid() {
		return ctid;
	}

	public String getCid() {
		return cid;
	}

	/**
	 * Executes the request
	 */
	@Override
	public boolean execute() {
		boolean isExecutedSuccessfully = true;
		try {
			CacheHandler.doCache(this);
		} catch (KnoxBNRException e) {
			LOG.f(TAG, "Exception while caching -- " + e.toString());
			e.printStackTrace();
			isExecutedSuccessfully = false;
			// The exception's own code is kept here so that onFailure can hand it to
			// CacheHandler.onFailure.
			errorCode = e.getExceptionCode();
		}
		return isExecutedSuccessfully;
	}

	/**
	 * Updates db on download file success
	 */
	@Override
	public void onSuccess() {
		// download success from cloud
		CacheHandler.onSuccess(this);
	}

	@Override
	public void onFailure() {
		CacheHandler.onFailure(this, errorCode);
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + ":"
				+ backupFileObject.getDataKey();
	}
}
