/*
 * Runs the authentication handshake for one transaction id. It first makes sure an access token
 * and a user id are stored, then asks the server to activate them, and if activation reports a bad
 * token it requests a fresh token and retries once. Each request method builds an Intent carrying
 * a command and the ctid, passes it to TaskHelper.doTask with a listener, and then blocks in
 * AuthUtil.pause. The listener copies the task's code into the shared ResultCode and calls
 * AuthUtil.notify, which releases the caller, so the steps run strictly one after another on the
 * calling thread. Tokens pass between steps through the AuthDataManager singleton.
 */
package com.samsung.knox.bnr.auth;

import android.content.Context;
import android.content.Intent;

import com.samsung.knox.bnr.auth.common.AuthUtil;
import com.samsung.knox.bnr.auth.common.LOG;
import com.samsung.knox.bnr.auth.common.RelayConstants.Key;
import com.samsung.knox.bnr.auth.common.RelayConstants.RELAY_STATUS_CODE;
import com.samsung.knox.bnr.auth.core.TaskHelper;
import com.samsung.knox.bnr.auth.core.TaskResult;
import com.samsung.knox.bnr.auth.data.AuthDataManager;
import com.samsung.knox.bnr.auth.task.APITask;
import com.samsung.knox.bnr.auth.task.TokenTask;

import static com.samsung.knox.bnr.auth.common.RelayConstants.COMMAND;
import static com.samsung.knox.bnr.auth.common.RelayConstants.CTID;
import static com.samsung.knox.bnr.auth.common.RelayConstants.REQUEST_NEW_TOKEN;
import static com.samsung.knox.bnr.auth.common.RelayConstants.Commands.ACTIVATE;
import static com.samsung.knox.bnr.auth.common.RelayConstants.Commands.REQUEST_TOKEN;
import static com.samsung.knox.bnr.auth.common.RelayConstants.Key.EXPIRED_ACCESS_TOKEN;
import static com.samsung.knox.bnr.auth.common.RelayConstants.Key.IS_REGISTER;

public class RelayTask {
    public final static String EMPTY = "";
    /**
     * Internal success code, -1, the same value ResultCode starts with and
     * TOKEN_INFO.ACCESS_TOKEN_RECEIVED holds; it is not RELAY_STATUS_CODE.AUTH_SUCCEEDED, the 0
     * that prepareAuthInformation returns to its callers.
     */
    private static final int SUCCESS = -1;

    /**
     * Checks and prepares for Samsung Cloud Authentication
     *
     * @param context
     * @param ctid
     * @return 0 = Success, otherwise the relay status code of the failed step
     */
    public static int prepareAuthInformation(final String tag, final Context context, final String ctid) {
        LOG.f(tag, "\nprepareAuthInformation - Start : " + ctid + ", Thread : " + Thread.currentThread().getId() + "-" + Thread.currentThread().getName());
        // Sent as the IS_REGISTER flag of each activate request; it becomes true once any token
        // request has been made during this call.
        boolean isNewToken = false;
        final AuthDataManager dataMgr = AuthDataManager.getInstance();
        // Shared by every step; each task listener overwrites rCode, so after a step it holds that
        // step's code.
        final ResultCode mResult = new ResultCode();

        // Trace when nothing valid is stored: requestToken runs, and if it ends with
        // COUNTRY_CODE_FAILED (1006) a second request follows with the old token attached; either
        // way the activation below is flagged as a registration.
        if (!dataMgr.isValidAccessToken() || !dataMgr.isValidUserId()) {
            requestToken(tag, context, dataMgr, ctid, mResult);
            if (mResult.rCode == RELAY_STATUS_CODE.COUNTRY_CODE_FAILED)
                requestNewToken(tag, context, dataMgr, ctid, mResult);
            //if countryCode is failed, request a new Token
            isNewToken = true;
        }
        // Activation needs both values valid; if the token step left either one invalid, that
        // step's code is returned unchanged by the else branch.
        if (dataMgr.isValidAccessToken() && dataMgr.isValidUserId()) {
            if (dataMgr.isValidAccessToken() && dataMgr.isValidUserId()) {
                activate(tag, context, dataMgr, ctid, mResult, isNewToken);
                // Trace for a rejected token: activate gives BAD_ACCESS_TOKEN (1007),
                // requestNewToken runs, and activation is retried with isRegister true only if
                // that request ends with SUCCESS (-1); otherwise control falls through to the
                // validity checks below.
                if (mResult.rCode == RELAY_STATUS_CODE.BAD_ACCESS_TOKEN) {
                    requestNewToken(tag, context, dataMgr, ctid, mResult);
                    if (mResult.rCode == SUCCESS) {
                        isNewToken = true;
                        activate(tag, context, dataMgr, ctid, mResult, isNewToken);
                        if (mResult.rCode != SUCCESS) {//failed after second activate request
                            return mResult.rCode;
                        }
                    }
                } else if (mResult.rCode == RELAY_STATUS_CODE.PROCESS_TIMEOUT) {
                    // Timeout and failed activation both end the call at once, with no token
                    // retry.
                    return mResult.rCode;
                } else if (mResult.rCode == RELAY_STATUS_CODE.FAILED_ACTIVATION) {
                    return mResult.rCode;
                }
            }

            if (!dataMgr.isValidAccessToken()) return mResult.rCode;
        } else {
            return mResult.rCode;
        }

        // AUTH_SUCCEEDED (0) needs a valid token and isValidAuthInformation; otherwise the code of
        // the last step that ran is returned.
        if (dataMgr.isValidAccessToken() && dataMgr.isValidAuthInformation()) {
            LOG.f(tag, "VALID AUTH INFO SUCCESS");
            return RELAY_STATUS_CODE.AUTH_SUCCEEDED;
        } else {
            return mResult.rCode;
        }
    }


    //request a new Access Token from the Server
    public static void requestToken(final String tag, final Context context, final AuthDataManager dataMgr,
                                    final String ctid, ResultCode mResult) {
        // Each int returned here is the key that the matching setter and release call take in the
        // listener below.
        final int tokenKey = dataMgr.catchAccessToken();
        final int userIdKey = dataMgr.catchUserId();

        Intent intent = new Intent();
        TokenTask reqTknTask = TokenTask.getInstance(0);

        // CTID names the same id that the listener later passes to AuthUtil.notify, which wakes
        // the pause below.
        intent.putExtra(COMMAND, REQUEST_TOKEN);
        intent.putExtra(CTID, ctid);

        TaskHelper.doTask(context, intent, reqTknTask, TokenTask.RequestTokenTask_OPTION, new TaskHelper.TaskResultListener() {
            @Override
            public void onCompleted(TaskResult result, Context context, Intent intent) {
                LOG.i(tag, "onCompleted - TokenTask : " + result);
                // requestToken is public, so a caller may pass null and the result code is then
                // simply not recorded.
                if (mResult != null) mResult.rCode = result.getRcode();
                if (result.isSucceeded()) {
                    String accessToken = result.getStringData(Key.ACCESS_TOKEN);
                    String userId = result.getStringData(Key.USER_ID);
                    dataMgr.setAccessToken(tokenKey, accessToken);
                    dataMgr.setUserId(userIdKey, userId);
                }
                // Both keys are released whether or not the task succeeded.
                dataMgr.releaseAccessToken(tokenKey);
                dataMgr.releaseUserId(userIdKey);
                // Called last, so by the time pause returns in the caller, rCode and the stored
                // values are already written.
                AuthUtil.notify(ctid);

            }
        });

        // Blocks this thread until the listener calls notify; if the listener has already run,
        // pause returns at once.
        AuthUtil.pause(ctid);

    }

    /**
     * Request new ACCESS TOKEN
     */
    private static void requestNewToken(final String tag, final Context context, final AuthDataManager dataMgr, final String ctid, ResultCode mResult) {
        // Asks for a replacement token by sending the currently stored one as EXPIRED_ACCESS_TOKEN
        // together with REQUEST_NEW_TOKEN, which requestToken's Intent does not carry.
        Intent intent = new Intent();
        String accessToken = dataMgr.getAccessToken();
        final int userIdKey = dataMgr.catchUserId();
        final int tokenKey = dataMgr.catchAccessToken();

        intent.putExtra(EXPIRED_ACCESS_TOKEN, accessToken);
        intent.putExtra(REQUEST_NEW_TOKEN, true);
        intent.putExtra(COMMAND, REQUEST_TOKEN);
        intent.putExtra(CTID, ctid);

        TokenTask reqTknTask = TokenTask.getInstance(0);

        TaskHelper.doTask(context, intent, reqTknTask, TokenTask.RequestTokenTask_OPTION, new TaskHelper.TaskResultListener() {
            @Override
            public void onCompleted(TaskResult result, Context context, Intent intent) {

                LOG.i(tag, "onCompleted - RequestNewTokenTask : " + ctid);
                LOG.d(tag, "RequestNewTokenTask - result : " + result);

                if (mResult != null) mResult.rCode = result.getRcode();
                if (result.isSucceeded()) {

                    String accessToken = result.getStringData(Key.ACCESS_TOKEN);
                    String userId = result.getStringData(Key.USER_ID);
                    String countryCode = result.getStringData(Key.COUNTRYCODE);

                    dataMgr.setAccessToken(tokenKey, accessToken);
                    dataMgr.setUserId(userIdKey, userId);
                    // Only this request stores a country code; requestToken's listener does not.
                    dataMgr.setCountryCode(countryCode);
                } else {
                    // On failure both stored values are overwritten with EMPTY instead of being
                    // left as they were.
                    dataMgr.setAccessToken(tokenKey, EMPTY);
                    dataMgr.setUserId(userIdKey, EMPTY);
                }
                dataMgr.releaseAccessToken(tokenKey);
                dataMgr.releaseUserId(userIdKey);
                AuthUtil.notify(ctid);
            }
        });

        AuthUtil.pause(ctid);
    }


    /**
     * Sends the ACTIVATE command with isRegister as IS_REGISTER and blocks until it completes; it
     * changes no stored data and only records the result code.
     */
    private static void activate(final String tag, final Context context, AuthDataManager dataMgr, final String ctid,
                                 final ResultCode mResult, final boolean isRegister) {
        APITask activate = new APITask();
        Intent intent = new Intent();

        intent.putExtra(COMMAND, ACTIVATE);
        intent.putExtra(IS_REGISTER, isRegister);
        intent.putExtra(CTID, ctid);

        TaskHelper.doTask(context, intent, activate, APITask.APITask_OPTION, new TaskHelper.TaskResultListener() {
            @Override
            public void onCompleted(TaskResult result, Context context, Intent intent) {
                if (mResult != null) {
                    // This code is what prepareAuthInformation compares against BAD_ACCESS_TOKEN,
                    // PROCESS_TIMEOUT and FAILED_ACTIVATION.
                    mResult.rCode = result.getRcode();
                }
                LOG.i(tag, "onCompleted - REGISTER_TOKEN : " + ctid);
                LOG.d(tag, "result : " + result);
                AuthUtil.notify(ctid);
            }
        });


        AuthUtil.pause(ctid);
    }
}
