package com.samsung.knox.bnr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;

import com.samsung.knox.bnr.ui.KnoxActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.account.AccountService;
import standin.cloud.CloudServer;

/**
 * The account app says the account signed out. In a class of its own: the wipe goes through the
 * context the app's singletons were made with, which must be this test's application.
 */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {
    private static final String SIGNED_OUT = "com.samsung.account.SAMSUNGACCOUNT_SIGNOUT_COMPLETED";

    @Test
    public void signOutWithNoAccountLeftWipesStateAndCancelsTheRunningBackup() throws Exception {
        CloudServer cloud = TestHost.setUp(true);
        Application app = RuntimeEnvironment.getApplication();
        BNRUtils.setLastBackupTime(app, 1_000L);
        BNRUtils.setAutoBackupStatus(app, true);
        KnoxActivity screen = Screens.openKnoxActivity(true).get();
        cloud.holdNext("/backup/v1/list");
        screen.findViewById(R.id.backup_restore_button).performClick();
        assertTrue(TestHost.waitFor(20000, cloud::isHolding));

        // Signed out while the account is still on the device: nothing changes.
        app.sendBroadcast(new Intent(SIGNED_OUT));
        TestHost.waitFor(0, () -> true);
        assertEquals(-1, MetaManager.getInstance(app).getAction());
        assertEquals(1_000L, BNRUtils.getLastBackupTime(app));

        AccountManager.get(app).removeAccountExplicitly(new Account(TestHost.ACCOUNT_NAME, AccountService.ACCOUNT_TYPE));
        app.sendBroadcast(new Intent(SIGNED_OUT));
        // Settings, then the auto-backup settings, are cleared on the receiver's own thread.
        assertTrue(TestHost.waitFor(20000,
                () -> BNRUtils.getLastBackupTime(app) == 0 && !BNRUtils.getAutoBackupStatus(app)));
        // The held listing was cut off: the backup ends though the server never answered.
        assertTrue(TestHost.waitFor(20000, () -> app.getString(R.string.could_not_backup)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))));
        assertEquals(0, MetaManager.getInstance(app).getAction());
        cloud.release();
    }
}
