package com.samsung.knox.bnr;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Receives the status codes BNRManager sends and hands them to the listener set with
 * setReceiver. Results that arrive while no listener is set are dropped.
 */
public class StatusReceiver extends ResultReceiver {

    private ResponseListener mListener;

    public StatusReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(ResponseListener listener) {
        mListener = listener;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (mListener != null) {
            mListener.onResponse(resultCode, resultData);
        }
    }

    public interface ResponseListener {
        void onResponse(int resultCode, Bundle result);
    }
}
