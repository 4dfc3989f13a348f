/*
 * Starts a notes backup and holds the server's next upload_check request so the run stops partway.
 * It presses Cancel on the progress dialog, then checks for the cancelled toast, the closed dialog
 * and the re-enabled button. After the held request is released, it checks that nothing was
 * committed and no device was recorded.
 */
package com.samsung.knox.bnr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.samsung.knox.bnr.ui.KnoxActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CloudServer;

/** Cancel a running backup: the progress dialog's Cancel stops it, the screen says so, nothing is committed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = DeviceToast.class)
public class BackupCancelTest {

    @Test
    public void cancelStopsRunningBackup() throws Exception {
        CloudServer cloud = TestHost.setUp(true);
        TestHost.installDeviceApps();
        ActivityController<KnoxActivity> screen = Screens.backupScreen(Screens.mainScreen().get(), "SNOTE");
        // Holding this request keeps the backup running long enough for Cancel to land while the
        // upload is still in flight.
        cloud.holdNext("/backup/v1/upload_check");
        screen.get().findViewById(R.id.backup_restore_button).performClick();
        // A one-slot array lets the lambda keep the dialog it found for use after the wait.
        ProgressDialog[] progress = new ProgressDialog[1];
        // Cancel is pressed only once the request is held, the dialog has a positive max and its
        // negative button is enabled.
        assertTrue(TestHost.waitFor(20000, () -> cloud.isHolding()
                && (progress[0] = (ProgressDialog) ShadowDialog.getLatestDialog()).getMax() > 0
                && progress[0].getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled()));
        progress[0].getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // "Cancelling..."
        assertTrue(TestHost.waitFor(20000, () -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(screen.get().getString(R.string.toast_backup_cancelled), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(screen.get().findViewById(R.id.backup_restore_button).isEnabled());
        cloud.release();
        // The predicate is never true, so this waits out the full 1000 ms, giving the released
        // request time to finish before the checks.
        TestHost.waitFor(1000, () -> false);
        assertTrue(Screens.committed().isEmpty());
        assertEquals(0, cloud.deviceCount(TestHost.USER_ID));
    }
}
