package com.samsung.knox.bnr.framework.network;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Collects one REST request (method, headers, timeout, payload) and runs it through
 * {@link NetworkUtil}. Every setter returns the same builder.
 */
public class HttpRequestBuilder {

    private static final String CONTENT_TYPE = "Content-Type";

    private final HttpRequestData mRequest;

    private HttpRequestBuilder(String requestCode, String url) {
        mRequest = new HttpRequestData(requestCode, url);
    }

    /**
     * The request code groups the request for {@link NetworkUtil#cancelRequestes(String)}. The
     * config's headers and timeout are applied here, so later calls can override them.
     */
    public static HttpRequestBuilder create(String requestCode, String url, HttpRequestConfig config) {
        return config.configure(new HttpRequestBuilder(requestCode, url));
    }

    /**
     * GET when never called.
     */
    public HttpRequestBuilder setMethod(String method) {
        mRequest.mMethod = method;
        return this;
    }

    /**
     * A header added twice keeps the last value.
     */
    public HttpRequestBuilder addHeader(String name, String value) {
        mRequest.mHeaders.put(name, value);
        return this;
    }

    /**
     * Used as both the connect and the read timeout, in milliseconds.
     */
    public HttpRequestBuilder setRequestTimeout(int timeout) {
        mRequest.mTimeout = timeout;
        return this;
    }

    /**
     * The body is sent as UTF-8. The content type is used only when no Content-Type header is
     * added.
     */
    public HttpRequestBuilder setPayload(String contentType, String body) {
        mRequest.mBody = body.getBytes(StandardCharsets.UTF_8);
        setDefaultContentType(contentType);
        return this;
    }

    /**
     * The stream is read while the request is sent, so it must stay open until execute returns.
     * Each chunk written is reported as transferred(time in ms, bytes of the chunk).
     */
    public HttpRequestBuilder setPayload(String contentType, InputStream body,
            NetworkUtil.DataTransferProgressListener progressListener) {
        mRequest.mBodyStream = body;
        mRequest.mProgressListener = progressListener;
        setDefaultContentType(contentType);
        return this;
    }

    /**
     * Sends the request on the calling thread and passes the response to the handler.
     */
    public void execute(NetworkUtil.NetworkResponseHandler handler) {
        NetworkUtil.execute(mRequest, handler);
    }

    private void setDefaultContentType(String contentType) {
        if (!mRequest.mHeaders.containsKey(CONTENT_TYPE)) {
            mRequest.mHeaders.put(CONTENT_TYPE, contentType);
        }
    }
}
