package com.samsung.knox.bnr.auth.task;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.samsung.knox.bnr.auth.common.LOG;
import com.samsung.knox.bnr.auth.common.RelayConstants.Key;
import com.samsung.knox.bnr.auth.common.RelayConstants.TOKEN_INFO;
import com.samsung.knox.bnr.auth.core.TaskHelper;
import com.samsung.knox.bnr.auth.core.TaskResult;
import com.solvalor.sa.aidl.ISAService;
import com.solvalor.sa.aidl.SACallback;

import java.util.HashMap;
import java.util.Map;

import static com.samsung.knox.bnr.auth.common.RelayConstants.REQUEST_NEW_TOKEN;

/**
 * Asks the account app's sign-in service for an access token. The service answers through
 * SACallback, which hands the answer to onTrigger. One request at a time per instance; every
 * request is reported exactly once, also when the service can't be bound or goes away.
 */
public class TokenTask implements TaskHelper.Task {
    private static final String TAG = TokenTask.class.getSimpleName();

    public static final String RequestTokenTask_OPTION = "RequestTokenTask";

    private static final String ACCOUNT_PACKAGE = "com.osp.app.signin";
    private static final String ACTION_TOKEN_SERVICE = "com.osp.app.signin.action.REQUEST_ACCESS_TOKEN";

    private static final Map<Integer, TokenTask> INSTANCES = new HashMap<Integer, TokenTask>();

    /**
     * Sent to the service with each request and passed back in its answer.
     */
    private final int mRequestId;

    private Context mContext;
    private Intent mIntent;
    private TaskHelper.TaskResultListener mListener;
    /**
     * The connection of the request in progress; null when none is.
     */
    private ServiceConnection mConnection;

    private TokenTask(int requestId) {
        mRequestId = requestId;
    }

    public static synchronized TokenTask getInstance(int requestId) {
        TokenTask task = INSTANCES.get(requestId);
        if (task == null) {
            task = new TokenTask(requestId);
            INSTANCES.put(requestId, task);
        }
        return task;
    }

    /**
     * Binds the sign-in service and asks it for a token. With REQUEST_NEW_TOKEN the token in
     * EXPIRED_ACCESS_TOKEN is sent along, so the service issues a new one.
     */
    @Override
    public void run(final Context context, final Intent intent, TaskHelper.TaskResultListener listener) {
        final Bundle options = new Bundle();
        if (intent.getBooleanExtra(REQUEST_NEW_TOKEN, false)) {
            options.putString(Key.EXPIRED_ACCESS_TOKEN, intent.getStringExtra(Key.EXPIRED_ACCESS_TOKEN));
        }

        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                LOG.i(TAG, "onServiceConnected : " + name);
                ISAService service = ISAService.Stub.asInterface(binder);
                if (service == null) {
                    report(this, new TaskResult(TOKEN_INFO.ACCESS_TOKEN_FAILED, null));
                    return;
                }
                try {
                    service.requestAccessToken(mRequestId, options, new SACallback(context));
                } catch (RemoteException e) {
                    LOG.e(TAG, "requestAccessToken err", e);
                    report(this, new TaskResult(TOKEN_INFO.ACCESS_TOKEN_FAILED, null));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Ignored unless the service went away before it answered.
                report(this, new TaskResult(TOKEN_INFO.ACCESS_TOKEN_FAILED, null));
            }
        };

        synchronized (this) {
            mContext = context;
            mIntent = intent;
            mListener = listener;
            mConnection = connection;
        }

        Intent service = new Intent(ACTION_TOKEN_SERVICE);
        service.setPackage(ACCOUNT_PACKAGE);
        if (!context.bindService(service, connection, Context.BIND_AUTO_CREATE)) {
            LOG.f(TAG, "The sign-in service can't be bound");
            report(connection, new TaskResult(TOKEN_INFO.ACCESS_TOKEN_FAILED, null));
        }
    }

    /**
     * The service's answer, from SACallback: RESULT_CODE, and on success the token, user id and
     * country code.
     */
    public void onTrigger(Context context, Intent intent) {
        int rcode = intent.getIntExtra(TOKEN_INFO.RESULT_CODE, TOKEN_INFO.ACCESS_TOKEN_FAILED);
        // 0 would read as success to the callers of RelayTask.prepareAuthInformation.
        if (rcode == 0) {
            rcode = TOKEN_INFO.ACCESS_TOKEN_FAILED;
        }
        ServiceConnection connection;
        synchronized (this) {
            connection = mConnection;
        }
        report(connection, new TaskResult(rcode, intent.getExtras()));
    }

    /**
     * Reports the request of the given connection, unless it was reported already, and unbinds.
     */
    private void report(ServiceConnection connection, TaskResult result) {
        Context context;
        Intent intent;
        TaskHelper.TaskResultListener listener;
        synchronized (this) {
            if (connection == null || connection != mConnection) {
                return;
            }
            context = mContext;
            intent = mIntent;
            listener = mListener;
            mConnection = null;
            mContext = null;
            mIntent = null;
            mListener = null;
        }
        LOG.i(TAG, "report : " + result);
        context.unbindService(connection);
        listener.onCompleted(result, context, intent);
    }
}
