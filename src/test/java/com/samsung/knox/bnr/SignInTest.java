package com.samsung.knox.bnr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.samsung.knox.bnr.auth.RelayTask;
import com.samsung.knox.bnr.auth.common.CommonUtil;
import com.samsung.knox.bnr.auth.common.KnoxBNRException;
import com.samsung.knox.bnr.auth.common.RelayConstants;
import com.samsung.knox.bnr.auth.data.AuthManager;
import com.samsung.knox.bnr.cloud.CloudSDK;
import com.samsung.knox.bnr.server.data.QuotaDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import standin.cloud.CloudServer;

/**
 * Sign-in through the account service. Without an account it fails with the token failure
 * code; with one, the token and user id reach AuthManager and the server activates the user. A
 * token the server reports expired (19008) is replaced, at activation by RelayTask, and on a
 * request by KnoxBnrResponseHandler; the next request goes out with the new token.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void signInAndExpiredTokenRenewal() throws Exception {
        CloudServer cloud = TestHost.setUp(false);
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(RelayConstants.TOKEN_INFO.ACCESS_TOKEN_FAILED, (int) offMain(() -> prepareAuth(app)));
        assertFalse(cloud.isActivated(TestHost.USER_ID));

        TestHost.addAccount();
        assertEquals(RelayConstants.RELAY_STATUS_CODE.AUTH_SUCCEEDED, (int) offMain(() -> prepareAuth(app)));
        AuthManager auth = AuthManager.create();
        assertEquals(TestHost.USER_ID, auth.getUid());
        assertTrue(cloud.isActivated(TestHost.USER_ID));

        // Expired at activation: the quota request still succeeds, with a new token.
        String first = auth.getAccessToken();
        BlockingQueue<Integer> answers = new LinkedBlockingQueue<>();
        BNRManager.getInstance(app).setReceiver("SignInTest", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                answers.add(resultCode);
            }
        });
        cloud.expireToken(first);
        BNRManager.getInstance(app).requestQuotaUsed();
        assertTrue(TestHost.waitFor(20000, () -> !answers.isEmpty()));
        assertEquals(214, (int) answers.poll());
        String second = auth.getAccessToken();
        assertNotEquals(first, second);

        // Expired on the request itself: it fails as "retry", with the token already replaced.
        String cid = MetaManager.getInstance(app).getCID();
        cloud.expireToken(second);
        Object failed = offMain(() -> CloudSDK.usedQuotaBytes(cid));
        assertEquals(322, ((KnoxBNRException) failed).getExceptionCode());
        cloud.expireToken(second); // were the old token sent again, the server would refuse it
        assertEquals(5L << 30, ((QuotaDetails) offMain(() -> CloudSDK.usedQuotaBytes(cid))).getQuotaAvailable());
    }

    private static int prepareAuth(Context app) {
        return RelayTask.prepareAuthInformation("SignInTest", app, CommonUtil.generateCTID(10));
    }

    /** As the app's request threads do: off the main thread, while the main looper runs. */
    private static Object offMain(Callable<Object> call) throws Exception {
        Object[] result = {null};
        Thread thread = new Thread(() -> {
            try {
                result[0] = call.call();
            } catch (Exception e) {
                result[0] = e;
            }
        });
        thread.start();
        assertTrue(TestHost.waitFor(20000, () -> !thread.isAlive()));
        return result[0];
    }
}
