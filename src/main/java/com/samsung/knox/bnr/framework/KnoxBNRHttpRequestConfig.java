/*
 * Provides one shared request configuration, reachable only through KNOX_HTTP_BNR_CONFIG because
 * the constructor is private. configure stamps each builder with a User-Agent built from device
 * build fields, an app id header and a fixed timeout. The header strings are computed once, at
 * class load.
 */
package com.samsung.knox.bnr.framework;

import android.os.Build;

import com.samsung.knox.bnr.framework.network.HttpRequestBuilder;
import com.samsung.knox.bnr.framework.network.HttpRequestConfig;

public class KnoxBNRHttpRequestConfig implements HttpRequestConfig {

    private static final String APP_ID_HEADER = "x-sc-appid";
    private static final String APP_ID = "YOUR_APP_ID";
    private static final String USER_AGENT_N = "User-Agent";

    /**
     * The OS release and SDK level are read from Build when the class loads, not per request.
     */
    private static final String DETAIL = "; sw=" + Build.VERSION.RELEASE + "; android sdk=" + Build.VERSION.SDK_INT + "; "
            + "KNOX BNR=1.2.52";

    private static final String USER_AGENT = Build.MODEL + "; " + Build.DISPLAY + DETAIL;
    /**
     * 60 * 1000 = 60000 milliseconds.
     */
    private static final int CONNECTION_TIMEOUT_60 = 60 * 1000;

    public static final HttpRequestConfig KNOX_HTTP_BNR_CONFIG = new KnoxBNRHttpRequestConfig(CONNECTION_TIMEOUT_60);

    private int mTimeout;

    private KnoxBNRHttpRequestConfig(int timeout) {
        mTimeout = timeout;
    }

    @Override
    public HttpRequestBuilder configure(HttpRequestBuilder basicRequestBuilder) {

        basicRequestBuilder.addHeader(USER_AGENT_N, USER_AGENT);
        basicRequestBuilder.addHeader(APP_ID_HEADER, APP_ID);
        // The same builder is changed in place and returned, so calls can be chained.
        basicRequestBuilder.setRequestTimeout(mTimeout);

        return basicRequestBuilder;
    }

}
