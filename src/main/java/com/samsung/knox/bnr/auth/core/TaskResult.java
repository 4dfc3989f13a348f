package com.samsung.knox.bnr.auth.core;

import android.os.Bundle;

/**
 * The outcome of an auth task: a result code (SUCCESS or a failure code, never 0 on failure) and
 * the values the task got.
 */
public class TaskResult {
    public static final int SUCCESS = -1;

    private final int mRcode;
    private final Bundle mData;

    public TaskResult(int rcode, Bundle data) {
        mRcode = rcode;
        mData = data;
    }

    public int getRcode() {
        return mRcode;
    }

    public boolean isSucceeded() {
        return mRcode == SUCCESS;
    }

    /**
     * Null when the task got no such value.
     */
    public String getStringData(String key) {
        return (mData == null) ? null : mData.getString(key);
    }

    /**
     * Only the code, so tokens stay out of the log.
     */
    @Override
    public String toString() {
        return "TaskResult rcode : " + mRcode;
    }
}
