/*
 * Worker thread that authenticates, asks the cloud for the used quota of the stored CID, and posts
 * the result under the key "quota" as response 214. It posts 215 when authentication or the quota
 * call throws.
 */
package com.samsung.knox.bnr.server;

import android.content.Context;
import android.os.Bundle;

import com.samsung.knox.bnr.BNRManager;
import com.samsung.knox.bnr.MetaManager;
import com.samsung.knox.bnr.auth.RelayTask;
import com.samsung.knox.bnr.auth.common.CommonUtil;
import com.samsung.knox.bnr.auth.common.KnoxBNRException;
import com.samsung.knox.bnr.cloud.CloudSDK;
import com.samsung.knox.bnr.server.data.QuotaDetails;

/**
 Thread class which will request cloud to get the quota details for a particular user
 */
public class QuotaRequestThread extends Thread {

    private final Context mContext;
    private static final String TAG = QuotaRequestThread.class.getSimpleName();

    @Override
    public void run() {
        // Created before the try so the failure response can reuse it. On failure it holds no
        // quota, because the quota is added only after the cloud call returns.
        Bundle bundle = new Bundle();
        try {
            init();
            QuotaDetails quotaDetails = CloudSDK.usedQuotaBytes(MetaManager.getInstance(mContext).getCID());
            bundle.putParcelable("quota", quotaDetails);
            BNRManager.getInstance(mContext).sendResponse(214, bundle);
        } catch (KnoxBNRException e) {
            BNRManager.getInstance(mContext).sendResponse(215, bundle);
        }
    }

    public QuotaRequestThread(Context context) {
        mContext = context;
    }

    /**
     * Works like the device-details thread's init(): a non-success result or an exception from
     * preparing authentication becomes FAIL_AUTHENTICATION.
     */
    private void init() {
        String ctid = CommonUtil.generateCTID(10);
        String tag = TAG + "_[" + ctid + "]";
        int result;
        try {
            result = RelayTask.prepareAuthInformation(tag, mContext, ctid);
            if(result != KnoxBnRServiceConstants.ResultCode.RESULT_SUCCESS) {
                throw new KnoxBNRException(KnoxBnRServiceConstants.ResultCode.FAIL_AUTHENTICATION);
            }
        } catch (KnoxBNRException e) {
            throw new KnoxBNRException(KnoxBnRServiceConstants.ResultCode.FAIL_AUTHENTICATION);
        }
    }
}
