package com.samsung.knox.bnr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.samsung.knox.bnr.ui.KnoxActivity;
import com.samsung.knox.bnr.ui.MainFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CloudServer;

/**
 * What a backup does when it can't go on: no network when asked (toasts), the server failing (the
 * failure dialog, whose Retry backs up), the network lost during a backup (the no-network dialog),
 * too little room left in the cloud (the not-enough-space dialog).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = DeviceToast.class)
public class BackupErrorTest {
    private KnoxActivity screen;

    @Test
    public void backupErrorPaths() throws Exception {
        CloudServer cloud = TestHost.setUp(true);
        TestHost.installDeviceApps();
        MainFragmentActivity main = Screens.mainScreen().get();

        // No network: the main screen's backup row and the backup button only say so.
        TestHost.setWifi(false);
        Screens.clickRow(Screens.fragment(main), "pref_backup");
        assertEquals(main.getString(R.string.network_fail), ShadowToast.getTextOfLatestToast());
        assertNull(TestHost.nextStarted());
        TestHost.setWifi(true);
        ActivityController<KnoxActivity> controller = Screens.backupScreen(main, "SNOTE");
        screen = controller.get();
        TestHost.setWifi(false);
        backUp();
        assertEquals(screen.getString(R.string.toast_mobile_data_off), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // no progress dialog: no backup
        TestHost.setWifi(true);

        // The server fails an upload: the failure dialog; its Retry backs up.
        cloud.setFailNext("/backup/v1/upload_check", 500);
        backUp();
        AlertDialog failed = errorDialog(R.string.could_not_backup, R.string.unknow_error);
        assertTrue(Screens.committed().isEmpty());
        ShadowToast.reset();
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestHost.waitFor(20000, () -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(screen.getString(R.string.backup_complete_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(2, Screens.committed().size());

        // The network is lost while the items are being set on the server: the no-network dialog.
        Screens.addNote("c.spd", 300);
        cloud.holdNext("/backup/v1/set/");
        backUp();
        assertTrue(TestHost.waitFor(20000, cloud::isHolding));
        TestHost.setWifi(false);
        cloud.setFailNext("/backup/v1/set/", 500);
        cloud.release();
        errorDialog(R.string.could_not_backup, R.string.network_not_available_restore)
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(2, Screens.committed().size());
        TestHost.setWifi(true);

        // Less room left in the cloud than the backup needs: the not-enough-space dialog.
        Screens.addNote("d.spd", 3000);
        cloud.setQuotaLimit(cloud.usedBytes(TestHost.USER_ID) + 1000);
        backUp();
        errorDialog(R.string.could_not_backup, 0);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("1.00 kB"));
        assertEquals(2, Screens.committed().size());
    }

    private void backUp() {
        ShadowToast.reset();
        screen.findViewById(R.id.backup_restore_button).performClick();
    }

    /** Waits for an error dialog (not the progress dialog) with this title and message (0: any). */
    private AlertDialog errorDialog(int title, int message) throws Exception {
        assertTrue(TestHost.waitFor(20000, () -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(title), shadowOf(dialog).getTitle().toString());
        if (message != 0) {
            assertEquals(screen.getString(message), shadowOf(dialog).getMessage().toString());
        }
        return dialog;
    }
}
