package com.samsung.knox.bnr.auth.task;

import android.content.Context;
import android.content.Intent;

import com.samsung.knox.bnr.auth.common.KnoxBNRException;
import com.samsung.knox.bnr.auth.common.LOG;
import com.samsung.knox.bnr.auth.common.RelayConstants;
import com.samsung.knox.bnr.auth.common.RelayConstants.API;
import com.samsung.knox.bnr.auth.common.RelayConstants.Key;
import com.samsung.knox.bnr.auth.common.RelayConstants.RELAY_STATUS_CODE;
import com.samsung.knox.bnr.auth.common.RelayConstants.SERVER_CONSTANT;
import com.samsung.knox.bnr.auth.common.RelayConstants.TOKEN_INFO;
import com.samsung.knox.bnr.auth.core.TaskHelper;
import com.samsung.knox.bnr.auth.core.TaskResult;
import com.samsung.knox.bnr.auth.data.AuthDataManager;
import com.samsung.knox.bnr.auth.util.UriTool;
import com.samsung.knox.bnr.framework.KnoxBNRHttpRequestConfig;
import com.samsung.knox.bnr.framework.network.HttpRequestBuilder;
import com.samsung.knox.bnr.framework.network.NetworkUtil;

import org.json.JSONException;
import org.json.JSONObject;

import static com.samsung.knox.bnr.auth.common.RelayConstants.CTID;

/**
 * Activates the current user id and access token on the backup server. Reports SUCCESS for rcode
 * 0, BAD_ACCESS_TOKEN when the server rejects the token, PROCESS_TIMEOUT when the request times
 * out, and FAILED_ACTIVATION otherwise.
 */
public class APITask implements TaskHelper.Task {
    private static final String TAG = APITask.class.getSimpleName();

    public static final String APITask_OPTION = "APITask";

    /**
     * The base URL follows the stored country code, as AuthManager's will once auth is valid.
     */
    @Override
    public void run(Context context, Intent intent, TaskHelper.TaskResultListener listener) {
        AuthDataManager dataMgr = AuthDataManager.getInstance();
        StringBuilder url = new StringBuilder(RelayConstants.getUrl(dataMgr.getCountryCode()));
        url.append(API.ACTIVATE + "?");
        UriTool.addUrlParameter(url, SERVER_CONSTANT.USER_ID_PARM, dataMgr.getUserId(), true);
        UriTool.addUrlParameter(url, SERVER_CONSTANT.ACCESS_TOKEN_PARM, dataMgr.getAccessToken(), false);
        UriTool.addUrlParameter(url, Key.IS_REGISTER, intent.getBooleanExtra(Key.IS_REGISTER, false));

        final int[] rcode = {RELAY_STATUS_CODE.FAILED_ACTIVATION};
        try {
            HttpRequestBuilder.create(intent.getStringExtra(CTID), url.toString(), KnoxBNRHttpRequestConfig.KNOX_HTTP_BNR_CONFIG)
                    .setMethod("POST")
                    .execute(new NetworkUtil.StringResponseHandler() {
                        @Override
                        public void handle(int statusCode, String data) {
                            rcode[0] = toResultCode(data);
                        }
                    });
        } catch (KnoxBNRException e) {
            LOG.e(TAG, "activate err", e);
            if (e.getExceptionCode() == 321) {
                rcode[0] = RELAY_STATUS_CODE.PROCESS_TIMEOUT;
            }
        }
        listener.onCompleted(new TaskResult(rcode[0], null), context, intent);
    }

    private static int toResultCode(String data) {
        try {
            int serverCode = new JSONObject(data).getInt(SERVER_CONSTANT.RCODE);
            LOG.f(TAG, "activate rcode : " + serverCode);
            if (serverCode == 0) {
                return TaskResult.SUCCESS;
            } else if (serverCode == TOKEN_INFO.BAD_ACCESS_TOKEN) {
                return RELAY_STATUS_CODE.BAD_ACCESS_TOKEN;
            }
        } catch (JSONException e) {
            LOG.e(TAG, "activate response err : " + data, e);
        }
        return RELAY_STATUS_CODE.FAILED_ACTIVATION;
    }
}
