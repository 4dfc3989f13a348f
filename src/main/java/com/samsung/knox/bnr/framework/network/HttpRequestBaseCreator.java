/*
 * Configuration that returns the builder unchanged, adding no headers or timeout.
 */
package com.samsung.knox.bnr.framework.network;

public class HttpRequestBaseCreator implements HttpRequestConfig {

    @Override
    public HttpRequestBuilder configure(HttpRequestBuilder basicRequestBuilder) {
        return basicRequestBuilder;
    }

}
