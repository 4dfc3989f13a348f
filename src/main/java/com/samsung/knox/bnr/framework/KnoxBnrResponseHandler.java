/*
 * Turns the JSON body of a string response into either a KnoxBNRException or a call to the
 * subclass. The "rcode" field picks the outcome: 0 and 415 go to handleSCloudResponse, and every
 * other value is mapped to an exception code. Because it extends StringResponseHandler, it only
 * ever receives bodies for HTTP statuses 200, 400, 308 and 500.
 */
package com.samsung.knox.bnr.framework;

import com.samsung.knox.bnr.KnoxBNRApplication;
import com.samsung.knox.bnr.auth.common.CommonUtil;
import com.samsung.knox.bnr.auth.common.KnoxBNRException;
import com.samsung.knox.bnr.auth.common.LOG;
import com.samsung.knox.bnr.auth.data.AuthDataManager;
import com.samsung.knox.bnr.auth.result.AuthControl;
import com.samsung.knox.bnr.framework.network.NetworkUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * {@link NetworkUtil.StringResponseHandler} for handling SCloud REST API response <br>
 * Check Response Code(R code) and Throw Appropriate Exception<br>
 * 
 */
public abstract class KnoxBnrResponseHandler extends NetworkUtil.StringResponseHandler {
    private final static String TAG = "KnoxBnrResponseHandler";

    @Override
    public void handle(int statusCode, String data) {

        JSONObject jObject;
        try {
            jObject = new JSONObject(data);
            // optInt gives 0 when "rcode" is missing or not numeric, so such a body is treated
            // like rcode 0 and passed to the subclass.
            final int rCode = jObject.optInt("rcode");
            if (rCode == 19008) {

                // Expired access token: new auth information is fetched synchronously before this
                // request fails.
                String ctid = CommonUtil.generateCTID(10);
                LOG.e(TAG, "access token is expired... request new auth values.. [CTID] : " + ctid);
                AuthControl authC = new AuthControl();
                authC.getAuthInformation(KnoxBNRApplication.getAppContext(), ctid);

                LOG.f(TAG, "request new auth values.. finished - [CTID] : " + ctid);
                // Whichever branch is taken, the current request ends in an exception: 322 if the
                // refreshed auth data is valid, 305 if it is not.
                if (AuthDataManager.getInstance().isValidAuthInformation()) {
                    throw new KnoxBNRException(322, data);
                } else {
                    throw new KnoxBNRException(305, data);
                }
            } else if (rCode == 20003) {
                throw new KnoxBNRException(311, data);
            } else if ((rCode == 31002)
                    || (rCode == 32006)) {
                throw new KnoxBNRException(319, data);
            } else if (rCode == 20000) {
                throw new KnoxBNRException(416, data);
            } else if (rCode == 109301) {
                throw new KnoxBNRException(414, data);
            } else if (rCode == 0 || rCode == 415) {
                LOG.f(TAG, "RCODE =" + rCode);
                handleSCloudResponse(rCode, jObject);
            } else {                
                // Any rcode not listed above becomes 315.
                throw new KnoxBNRException(315, data);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            LOG.e(TAG, "handleSCloudResponse err : " + data, e);
            // Covers a body that is not valid JSON and any JSONException thrown by
            // handleSCloudResponse, since that call is inside this try.
            throw new KnoxBNRException(304, e);
        }

    }

    /**
     * To handle S Cloud REST API response<br>
     * R code was already checked,
     * 
     * @param rCode
     * @param jObject
     * @throws JSONException
     */
    public abstract void handleSCloudResponse(int rCode, JSONObject jObject) throws JSONException;

}
