package com.samsung.knox.bnr.auth.core;

import android.content.Context;
import android.content.Intent;

import com.samsung.knox.bnr.auth.common.LOG;

/**
 * Starts an auth task off the calling thread. The caller waits for the listener after doTask
 * returns, so the listener is never called from inside doTask.
 */
public class TaskHelper {
    private static final String TAG = TaskHelper.class.getSimpleName();

    public interface TaskResultListener {
        void onCompleted(TaskResult result, Context context, Intent intent);
    }

    /**
     * A step of the auth flow. It reports exactly once to the listener, from any thread.
     */
    public interface Task {
        void run(Context context, Intent intent, TaskResultListener listener);
    }

    /**
     * The option names the thread the task starts on.
     */
    public static void doTask(final Context context, final Intent intent, final Task task, String option,
                              final TaskResultListener listener) {
        LOG.i(TAG, "doTask : " + option);
        new Thread(new Runnable() {
            @Override
            public void run() {
                task.run(context, intent, listener);
            }
        }, option).start();
    }
}
