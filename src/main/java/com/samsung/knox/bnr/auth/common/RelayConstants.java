package com.samsung.knox.bnr.auth.common;

import java.util.HashMap;
import java.util.Map;

public class RelayConstants {
    public static final String APPID = "YOUR_CLIENT_ID";
    public static final String APP_KEY = "YOUR_CLIENT_SECRET";

    /*URL for staging*/
    private final static String AUTH_STATIC_URL_STG = "http://stg-service.samsungcloud.com";
   /*URL for production*/
    private final static String AUTH_STATIC_URL = "https://api.samsungcloud.com";
    private final static String AUTH_STATIC_URL_P = "https://api.samsungcloud.com";
    private final static String URL_CN = "https://cn-api.samsungcloud.com";

    public static final String COMMAND = "command";
    public static final String CTID = "ctid";
    public static final String REQUEST_NEW_TOKEN = "request_new_token";
    /**
     * Maps a country code to a server base URL. Only "CHN" is mapped, and this map is filled once
     * in the static block.
     */
    static Map<String, String> urlMap = new HashMap<String, String>();

    static {
        urlMap.put("CHN", RelayConstants.URL_CN);
    }

    /**
     * Unmapped codes, including null, fall back to the default production URL. For example,
     * getUrl("CHN") gives the CN URL and getUrl("KOR") gives the default. The system property
     * "bnr.server.url", when set, is returned for every code.
     */
    public static String getUrl(String countryCode) {
        String authURL = System.getProperty("bnr.server.url", urlMap.get(countryCode));
        if (authURL == null) {
            authURL = RelayConstants.AUTH_STATIC_URL;
        }
        return authURL;
    }

    public interface Commands {
        /**
         * Values for the "command" extra that selects the task step.
         */
        int REQUEST_TOKEN = 0;
        int ACTIVATE = 5;
    }

    public interface API {

        String ACTIVATE = "/user/v3/activate";
    }

    public interface Key {
        String ACCESS_TOKEN = "access_token";
        String USER_ID = "user_id";
        String EXPIRED_ACCESS_TOKEN = "expired_access_token";
        String COUNTRYCODE = "country_code";
        String IS_REGISTER ="register";
    }

    public interface Intents {

        String SIGN_IN_COMPLETED = "com.samsung.account.SAMSUNGACCOUNT_SIGNIN_COMPLETED";
        String SIGN_OUT_COMPLETE = "com.samsung.account.SAMSUNGACCOUNT_SIGNOUT_COMPLETED";
        String PACKAGE_ADDED  = "com.samsung.knox.securefolder.BNR_PACKAGE_ADDED";
        String RESTORE_MEMO_SAMSUNG_NOTES="com.samsung.android.intent.action.REQUEST_RESTORE_SAMSUNGNOTE_SF";
        String MPSM_STATE_CHANGED = "com.samsung.intent.action.EMERGENCY_STATE_CHANGED";
    }

    public interface TOKEN_INFO {
        //These are the result codes for requesting an access token
        int ACCESS_TOKEN_FAILED = 1;
        /**
         * Same value as SUCCESS in RelayTask and the starting code of ResultCode.
         */
        int ACCESS_TOKEN_RECEIVED = -1;

        /**
         * This is a token result code, separate from RELAY_STATUS_CODE.BAD_ACCESS_TOKEN (1007),
         * which is the one prepareAuthInformation checks.
         */
        int BAD_ACCESS_TOKEN = 19008;

        String RESULT_CODE = "result_code";
    }

    //These are the parameter names used with the relay server
    public interface SERVER_CONSTANT {
        String RCODE = "rcode";
        String ACCESS_TOKEN_PARM = "access_token";
        String USER_ID_PARM = "uid";
        String CID_PARM = "cid";
    }

    /**
     * Codes returned by prepareAuthInformation. AUTH_SUCCEEDED is 0 here, while task result codes
     * use -1 for success, so the two sets must not be compared directly.
     */
    public  interface RELAY_STATUS_CODE {
        int AUTH_SUCCEEDED = 0;
        int PROCESS_TIMEOUT = 1;
        int PREPARE_FAILED = 2;
        int FAILED_ACTIVATION = 1005;
        int COUNTRY_CODE_FAILED = 1006;
        int BAD_ACCESS_TOKEN = 1007;
    }
}
