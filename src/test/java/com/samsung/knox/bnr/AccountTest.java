/*
 * Drives the main screen from having no account to being signed in. It waits for the add-account
 * row, clicks it and checks the request sent to the account app. It then plays that app's part: it
 * adds the account, sends the sign-in broadcast and returns RESULT_OK. Finally it waits for the
 * account name and the info row, and checks that the app sent its own sign-in broadcast.
 */
package com.samsung.knox.bnr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.samsung.knox.bnr.auth.common.CommonUtil;
import com.samsung.knox.bnr.auth.common.RelayConstants;
import com.samsung.knox.bnr.ui.MainFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/**
 * Job 2: without an account the main screen offers to add one; the row asks the account app to
 * add it, and once the account app has, the row shows the account.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void addAccountFromMainScreen() throws Exception {
        TestHost.setUp(false);
        ActivityController<MainFragmentActivity> controller = Robolectric.buildActivity(MainFragmentActivity.class).setup();
        MainFragmentActivity main = controller.get();
        View root = main.getWindow().getDecorView();
        String addAccount = main.getString(R.string.add_account);
        // The row may appear only after setup returns, so the test polls for up to 5000 ms instead
        // of checking once.
        assertTrue(TestHost.waitFor(5000, () -> TestHost.texts(root).contains(addAccount)));
        assertFalse(TestHost.texts(root).contains(main.getString(R.string.info)));

        Screens.clickRow(Screens.fragment(main), "pref_auth");
        // The row click must have started an activity for a result, and its request code and MODE
        // extra tell the account app what to do.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CommonUtil.ADD_SAMSUNG_ACCOUNT_REQUEST_CODE, request.requestCode);
        assertEquals("ADD_ACCOUNT", request.intent.getStringExtra("MODE"));

        // The account app signs the user in, tells the device, and hands back to the main screen.
        controller.pause();
        TestHost.addAccount();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(RelayConstants.Intents.SIGN_IN_COMPLETED));
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        controller.resume();
        assertTrue(TestHost.waitFor(5000, () -> TestHost.texts(root).contains(TestHost.ACCOUNT_NAME)));
        List<String> shown = TestHost.texts(root);
        assertFalse(shown.contains(addAccount));
        assertTrue(shown.contains(main.getString(R.string.info)));
        // Requires that, among all broadcasts sent, one has an action made of the app's package
        // name plus a fixed suffix.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> (main.getPackageName() + ".SAMSUNGACCOUNT_SIGNIN_COMPLETED").equals(i.getAction())));
    }
}
