package com.samsung.knox.bnr.auth.result;

import android.content.Context;
import android.content.Intent;

import com.samsung.knox.bnr.auth.common.AuthUtil;
import com.samsung.knox.bnr.auth.common.LOG;
import com.samsung.knox.bnr.auth.common.RelayConstants.Key;
import com.samsung.knox.bnr.auth.core.TaskHelper;
import com.samsung.knox.bnr.auth.core.TaskResult;
import com.samsung.knox.bnr.auth.data.AuthDataManager;
import com.samsung.knox.bnr.auth.task.TokenTask;

import static com.samsung.knox.bnr.auth.common.RelayConstants.COMMAND;
import static com.samsung.knox.bnr.auth.common.RelayConstants.CTID;
import static com.samsung.knox.bnr.auth.common.RelayConstants.Commands.REQUEST_TOKEN;
import static com.samsung.knox.bnr.auth.common.RelayConstants.REQUEST_NEW_TOKEN;

/**
 * Replaces an access token the server reported as expired.
 */
public class AuthControl {
    private static final String TAG = AuthControl.class.getSimpleName();

    /**
     * Asks for a new token in place of the current one and blocks until it is stored. On failure
     * the token and user id are left empty, so the auth information reads as invalid.
     */
    public void getAuthInformation(Context context, final String ctid) {
        final AuthDataManager dataMgr = AuthDataManager.getInstance();
        // Read before the slots are caught, as getAccessToken waits while they are held.
        String expiredToken = dataMgr.getAccessToken();
        final int tokenKey = dataMgr.catchAccessToken();
        final int userIdKey = dataMgr.catchUserId();

        Intent intent = new Intent();
        intent.putExtra(COMMAND, REQUEST_TOKEN);
        intent.putExtra(CTID, ctid);
        intent.putExtra(REQUEST_NEW_TOKEN, true);
        intent.putExtra(Key.EXPIRED_ACCESS_TOKEN, expiredToken);

        TaskHelper.doTask(context, intent, TokenTask.getInstance(0), TokenTask.RequestTokenTask_OPTION, new TaskHelper.TaskResultListener() {
            @Override
            public void onCompleted(TaskResult result, Context context, Intent intent) {
                LOG.i(TAG, "onCompleted - new token : " + ctid + ", " + result);
                if (result.isSucceeded()) {
                    dataMgr.setAccessToken(tokenKey, result.getStringData(Key.ACCESS_TOKEN));
                    dataMgr.setUserId(userIdKey, result.getStringData(Key.USER_ID));
                    dataMgr.setCountryCode(result.getStringData(Key.COUNTRYCODE));
                } else {
                    dataMgr.setAccessToken(tokenKey, AuthDataManager.EMPTY);
                    dataMgr.setUserId(userIdKey, AuthDataManager.EMPTY);
                }
                dataMgr.releaseAccessToken(tokenKey);
                dataMgr.releaseUserId(userIdKey);
                AuthUtil.notify(ctid);
            }
        });

        AuthUtil.pause(ctid);
    }
}
