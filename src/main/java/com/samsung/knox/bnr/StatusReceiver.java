package com.samsung.knox.bnr;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

/**
 * Receives the status codes BNRManager sends and hands them to the listener set with
 * setReceiver, on the handler's thread. Results that arrive while no listener is set are dropped.
 */
public class StatusReceiver extends ResultReceiver {

    private ResponseListener mListener;
    private final Handler mHandler;

    public StatusReceiver(Handler handler) {
        super(handler);
        mHandler = handler;
    }

    public void setReceiver(ResponseListener listener) {
        mListener = listener;
    }

    @Override
    protected void onReceiveResult(final int resultCode, final Bundle resultData) {
        if (mHandler != null && mHandler.getLooper() != Looper.myLooper()) {
            mHandler.post(() -> onReceiveResult(resultCode, resultData));
            return;
        }
        if (mListener != null) {
            mListener.onResponse(resultCode, resultData);
        }
    }

    public interface ResponseListener {
        void onResponse(int resultCode, Bundle result);
    }
}
