/*
 * Hook that lets an implementation add headers or settings to a request builder and return it.
 */
package com.samsung.knox.bnr.framework.network;

public interface HttpRequestConfig {

    public HttpRequestBuilder configure(HttpRequestBuilder basicRequestBuilder);

}
