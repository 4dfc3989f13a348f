/*
 * Runs HTTP requests built from HttpRequestData and hands the responses to handler objects. It
 * also tracks live connections by request code so they can be cancelled. execute builds the
 * connection, registers it in REQUEST_MAP, reads the status, chooses the normal or error stream
 * and passes it through extractResponse to the handler. Its finally block then unregisters, closes
 * and disconnects. cancelRequestes disconnects every connection still queued for a code. Only
 * statuses 200, 400, 308 and 500 reach handlers; other statuses and every caught failure surface
 * as KnoxBNRException.
 */
package com.samsung.knox.bnr.framework.network;

import com.samsung.knox.bnr.auth.common.KnoxBNRException;
import com.samsung.knox.bnr.auth.common.LOG;
import com.samsung.knox.bnr.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 
 * Using this class all REST APIs are executed All {@link NetworkResponseHandler} and its subtypes<br>
 * 
 */
public class NetworkUtil {

    private static final String TAG = "NetworkUtil_";

    /**
     * Contents Type <br>
     * For application/json
     */
    public static final String CONTENT_TYPE_JSON = "application/json";

    /**
     * Contents Type <br>
     * For Files
     */
    public static final String CONTENT_OCTET_STREAM = "application/octet-stream";

    /**
     * Held around each compound step on REQUEST_MAP and its queues: get-or-create-then-add,
     * remove-then-drop-if-empty, and drain-then-remove. The map being concurrent does not make
     * those sequences atomic, and the LinkedList queues have no locking of their own.
     */
    private static final Object REQUEST_LOCK = new Object();

    /**
     * One queue per request code; several connections can be in flight under the same code.
     */
    private static final ConcurrentHashMap<String, Queue<HttpURLConnection>> REQUEST_MAP = new ConcurrentHashMap<String, Queue<HttpURLConnection>>();

    /**
     * To handles long-lived REST requests, such as uploading & downloading files. <br>
     * 
     */
    public interface DataTransferProgressListener {

        /**
         * HTTP body (Contents) is transferred.
         * 
         * @param bodyContentlength
         *            total size of HTTP body (Contents)
         * @param transferredCount
         *            transferred size of HTTP body (Contents)
         */
        public void transferred(long bodyContentlength, long transferredCount);
    }

    /**
     * Interface for handling responses from network. <br>
     */
    public interface NetworkResponseHandler {

        /**
         * Handles response. <br>
         * 
         * @param requestCode
         *            request code for categorizing request
         * @param statusCode
         *            HTTP Response Status Code
         * @param contentLength
         *            Content Data's length
         * @param content
         *            Data Stream
         * @throws Exception
         *             if any error occurred; When an Exception was thrown, {@link KnoxBNRException} occurs at caller site
         */
        void handleResponse(String requestCode, int statusCode, long contentLength, InputStream content);
    }

    /**
     * Interface for handling responses which has binary contents such as File, byte[]...
     */
    public abstract static class FileResponseHandler implements NetworkResponseHandler {

        private final DataTransferProgressListener progressListener;

        public FileResponseHandler(DataTransferProgressListener progressListener) {
            super();
            this.progressListener = progressListener;
        }

        public DataTransferProgressListener getProgressListener() {
            return progressListener;
        }

        @Override
        public final void handleResponse(String requestCode, int statusCode, long contentLength, InputStream content) {

            // Only 200 hands the raw stream to the subclass. Any other status, including 400, 308
            // and 500 that extractResponse lets through, reads the body as text for the message
            // and throws 315.
            if (statusCode == 200) {
                handle(statusCode, contentLength, content);
            } else {

                // A 400 is not logged as a server problem but still fails below.
                if (statusCode != 400) {
                    LOG.f(TAG + requestCode, "There was a problem on the Backup Server. RESULT CODE: " + statusCode);
                }
                String responseStr = null;
                try {
                    // If reading fails, responseStr stays null and the exception is thrown anyway
                    // with "null" in its message.
                    responseStr = FileUtils.readString(content);
                } catch (Exception e) {
                    LOG.e(TAG + requestCode, "handleResponse err", e);
                }
                throw new KnoxBNRException(315, "status error : " + statusCode
                        + ", response =" + responseStr);
            }
        }

        public abstract void handle(int statusCode, long contentLength, InputStream content);

    }

    /**
     * {@link NetworkResponseHandler} for JSON format response<br>
     * Handle response as String
     * 
     */
    public abstract static class StringResponseHandler implements NetworkResponseHandler {

        @Override
        public final void handleResponse(String requestCode, int statusCode, long contentLength, InputStream content) {

            String data;
            try {
                // The whole body is read into memory before the status is checked, so error
                // messages can include it.
                data = FileUtils.readString(content);
            } catch (IOException e) {
                LOG.e(TAG + requestCode, "extractResponse err", e);
                throw new KnoxBNRException(303, "extractResponse err", e);
            } catch (final OutOfMemoryError e) {
                LOG.e(TAG + requestCode, "extractResponse err - Converting HTTPEntity to String returns out of Memory", e);
                throw new KnoxBNRException(303, "extractResponse OutOfMemoryError", e);
            }

            // Same set of statuses that extractResponse lets through, so calls arriving from
            // execute pass this check.
            if (statusCode == 200 || statusCode == 400 || statusCode == 308 || statusCode == 500) {
                handle(statusCode, data);
            } else {
                LOG.f(TAG + requestCode, "There was a problem on the Backup Server. RESULT CODE: " + statusCode);
                throw new KnoxBNRException(315, "status error : " + statusCode
                        + ", response =" + data);
            }
        }

        /**
         * handle response as String <br>
         * Content size must be limited, otherwise JVM Heap will be out of memory
         * 
         * @param statusCode
         *            HTTP Response Status Code
         * @param data
         *            Content Data
         */
        public abstract void handle(int statusCode, String data);
    }

    /**
     * Cancel all requests registered under the given request code <br>
     * 
     * @param requestCode
     *            request code of the requests to be cancelled
     */
    public static void cancelRequestes(String requestCode) {

        // Taking the same lock as execute stops a connection from being added to the queue while
        // it is being drained.
        synchronized (REQUEST_LOCK) {

            LOG.f(TAG + requestCode, "cancelRequestes - start : " + REQUEST_MAP.size());
            try {
                Queue<HttpURLConnection> q = REQUEST_MAP.get(requestCode);

                if ((q != null) && !q.isEmpty()) {
                    LOG.f(TAG + requestCode, "cancelRequestes - RequestQueue : not null and non empty");

                    synchronized (q) {

                        HttpURLConnection urlRequest;
                        // poll empties the queue as each connection is disconnected, so execute's
                        // later q.remove for these connections finds nothing to remove.
                        while ((urlRequest = q.poll()) != null) {
                            urlRequest.disconnect();
                            LOG.d(TAG + requestCode, urlRequest.hashCode() + " : aborted, remains - " + q.size());
                        }
                    }

                    // Once the entry is dropped, the next execute with this code starts a fresh
                    // queue.
                    REQUEST_MAP.remove(requestCode);
                }

            } catch (NoSuchElementException e) {
                e.printStackTrace();
            } catch (Exception e) {
                LOG.e(TAG + requestCode, "cancelRequestes err ", e);
                // Any other failure is logged and rethrown as 303.
                throw new KnoxBNRException(303, e);
            }
            LOG.f(TAG + requestCode, "cancelRequestes - end : " + REQUEST_MAP.size());
        }
    }

    /**
     * Executes the http rest request and passes the response to the handler
     * 
     * @param request
     * @param handler
     */
    static void execute(final HttpRequestData request, final NetworkResponseHandler handler) {

        int statusCode;
        LOG.i(TAG + request.getRequestCode(), request.hashCode() + " : execute : " + request.getURL());

        InputStream responseStream = null;
        HttpURLConnection httpURLConnection = null;
        Queue<HttpURLConnection> q = null;
        try {

            // If build throws, q is still null, so the finally block skips unregistering.
            httpURLConnection = request.build();

            synchronized (REQUEST_LOCK) {

                q = REQUEST_MAP.get(request.getRequestCode());
                if (q == null) {
                    q = new LinkedList<HttpURLConnection>();
                    REQUEST_MAP.put(request.getRequestCode(), q);
                }

                q.add(httpURLConnection);
            }

            // For non-GET methods the output stream is opened and closed before the response code
            // is requested; it cannot be obtained once the response has been read.
            if (!("GET".equals(httpURLConnection.getRequestMethod()))) {
                httpURLConnection.getOutputStream().close();
            }

            statusCode = httpURLConnection.getResponseCode();
            LOG.f(TAG, "Response Code : " + statusCode);

            // On 301 or 302 the request's URL is replaced with the Location header before failing
            // with 322, so a later execution of the same request goes to the new address.
            if (statusCode == 301 || statusCode == 302) {

                String relocatedURL = httpURLConnection.getHeaderField("Location");
                request.setURL(relocatedURL);
                
                throw new KnoxBNRException(322, "request is redirected : " + relocatedURL);
            }

            // getErrorStream can return null, for example when there is no body. An empty stream
            // takes its place so handlers always get a non-null stream, which reads as "".
            if (statusCode >= 400) { // 4xx - 5xx
                responseStream = httpURLConnection.getErrorStream();
                if (responseStream == null) {
                    responseStream = new ByteArrayInputStream(new byte[0]);
                }
            } else {
                responseStream = httpURLConnection.getInputStream();
            }

            // getContentLength returns an int, -1 when the length is unknown, and it is widened to
            // long here.
            extractResponse(request.getRequestCode(), statusCode, httpURLConnection.getContentLength(), responseStream,
                    handler);
        } catch (KnoxBNRException e) {
            // Rethrown unchanged so the generic catch below does not rewrap it as 303.
            throw e;
        } catch (SocketTimeoutException e) {
            LOG.e(TAG + request.getRequestCode(), request.hashCode() + " : " + request.getURL()
                    + " - executeRequest time-out err", e);
            // Timeouts get their own code, 321, instead of the generic 303.
            throw new KnoxBNRException(321, e);
        } catch (Exception e) {
            LOG.e(TAG + request.getRequestCode(), request.hashCode() + " : " + request.getURL() + " - executeRequest err", e);
            throw new KnoxBNRException(303, e);
        } finally {

            // Unregistering comes first, so a cancelRequestes call made after this point no longer
            // sees the connection.
            if (q != null) {
                synchronized (REQUEST_LOCK) {
                    q.remove(httpURLConnection);
                    if (q.size() == 0) {
                        // The two-argument remove only drops the entry if it still maps to this
                        // queue. A newer queue created after cancellation is left alone.
                        REQUEST_MAP.remove(request.getRequestCode(), q);
                    }
                }
            }

            if (responseStream != null) {
                try {
                    responseStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }

        } // end finally
    }

    private static void extractResponse(final String requestCode, final int statusCode, final long contentLength,
            InputStream content, NetworkResponseHandler handler) {
        try {
            // A null stream calls no handler and raises no error.
            if (content != null) {

                final int SC_BAD_REQUEST = 400;
                final int SC_RESUME_INCOMPLETE = 308;
                final int SC_INTERNAL_SERVER_ERROR = 500;

                // Example: a 201 or 204 fails this test, so its body is read for the message and
                // 315 is thrown.
                if (statusCode == 200 || statusCode == SC_BAD_REQUEST || statusCode == SC_RESUME_INCOMPLETE
                        || statusCode == SC_INTERNAL_SERVER_ERROR) {
                    handler.handleResponse(requestCode, statusCode, contentLength, content);
                } else {
                    LOG.f(TAG + requestCode, "There was a problem on the Backup Server. RESULT CODE: " + statusCode);
                    // An IOException while reading the body here is caught below and becomes 303.
                    String responseString = FileUtils.readString(content);
                    throw new KnoxBNRException(315, "status error : " + statusCode
                            + ", response =" + responseString);
                }
            }
        } catch (IOException e) {
            LOG.e(TAG + requestCode, "extractResponse err", e);
            throw new KnoxBNRException(303, "extractResponse err", e);
        } catch (final OutOfMemoryError e) {
            LOG.e(TAG + requestCode, "extractResponse err - Converting HTTPEntity to String returns out of Memory", e);
            throw new KnoxBNRException(303, "extractResponse OutOfMemoryError", e);
        }
    }

}
