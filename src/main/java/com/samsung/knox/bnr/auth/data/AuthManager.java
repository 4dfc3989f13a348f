/*
 * Keeps one process-wide copy of the user id, access token and base URL, and prebuilds the query
 * string that carries the id and token to the API. updateAuthInformation replaces all three values
 * and rebuilds the string under the instance lock, while the getters read the fields without
 * locking.
 */
package com.samsung.knox.bnr.auth.data;

import com.samsung.knox.bnr.auth.common.KnoxBNRException;
import com.samsung.knox.bnr.auth.common.LOG;

public final class AuthManager {
    private static final String TAG = "AuthManager";
    private static AuthManager instance = null;
    private String uid = null;
    private String accessToken = null;
    private String baseUrl = null;
    private String mGetAPIparms = null;
    private String mPutAPIparms = null;

    private AuthManager() {
    }

    synchronized public static AuthManager create() {
        if (instance == null) {

            instance = new AuthManager();
        }
        return instance;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Appends a client id parameter: after an update with user id u1 and token t1, client id c9
     * gives "uid=u1&access_token=t1&cid=c9".
     */
    public String getPutApiParamsWithCid(String clientId) {
        return mPutAPIparms + "&cid=" + clientId;
    }

    public String getPutApiParamsWithoutCid() {
        return mPutAPIparms;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getUid() {
        return uid;
    }

    /**
     * Values are stored as given, including null or empty ones.
     */
    synchronized public void updateAuthInformation(String uid, String accessToken, String baseUrl) throws KnoxBNRException {
        LOG.i(TAG, "updateAuthInformation");
        this.baseUrl = baseUrl;
        this.accessToken = accessToken;
        this.uid = uid;

        mGetAPIparms = "uid=" + this.uid + "&access_token=" + accessToken;
        mPutAPIparms = "uid=" + this.uid + "&access_token=" + accessToken;
    }
}
