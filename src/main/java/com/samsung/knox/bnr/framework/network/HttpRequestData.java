package com.samsung.knox.bnr.framework.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request as {@link HttpRequestBuilder} collected it. {@link NetworkUtil} turns it into a
 * connection with build and stores a redirect target with setURL.
 */
class HttpRequestData {

    private static final int BUFFER_SIZE = 1024 * 128;

    private final String mRequestCode;
    private String mURL;

    String mMethod = "GET";
    final Map<String, String> mHeaders = new LinkedHashMap<String, String>();
    int mTimeout;
    byte[] mBody;
    InputStream mBodyStream;
    NetworkUtil.DataTransferProgressListener mProgressListener;

    HttpRequestData(String requestCode, String url) {
        mRequestCode = requestCode;
        mURL = url;
    }

    String getRequestCode() {
        return mRequestCode;
    }

    String getURL() {
        return mURL;
    }

    void setURL(String url) {
        mURL = url;
    }

    /**
     * Opens the connection and writes the body, leaving the output stream open: NetworkUtil closes
     * it for every method but GET, so output is enabled for all of those, with or without a body.
     * Redirects are not followed, so NetworkUtil sees the 301 or 302 itself.
     */
    HttpURLConnection build() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(mURL).openConnection();
        connection.setRequestMethod(mMethod);
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(mTimeout);
        connection.setReadTimeout(mTimeout);
        for (Map.Entry<String, String> header : mHeaders.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }

        if (!"GET".equals(mMethod)) {
            connection.setDoOutput(true);
            if (mBody != null) {
                connection.setFixedLengthStreamingMode(mBody.length);
                connection.getOutputStream().write(mBody);
            } else if (mBodyStream != null) {
                // The length of a stream is not known, so it goes out in chunks as it is read.
                connection.setChunkedStreamingMode(0);
                OutputStream out = connection.getOutputStream();
                byte[] buffer = new byte[BUFFER_SIZE];
                int readCount;
                while ((readCount = mBodyStream.read(buffer)) > 0) {
                    out.write(buffer, 0, readCount);
                    mProgressListener.transferred(System.currentTimeMillis(), readCount);
                }
            }
        }
        return connection;
    }
}
