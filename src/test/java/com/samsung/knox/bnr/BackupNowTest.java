/*
 * Runs two notes backups from the backup screen, each time holding the server's next upload_check
 * request until the progress dialog shows a positive max. The first run is released and followed
 * to its toast, its commits and the files on the server. The second is hidden with the dialog's
 * positive button and the home key. The test then starts NotificationService with the intent the
 * screen sent, releases the upload, and follows the backup through its notification titles.
 */
package com.samsung.knox.bnr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.samsung.knox.bnr.ui.KnoxActivity;
import com.samsung.knox.bnr.ui.NotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CloudServer;

/**
 * Back up now: the main screen's backup row, the notes chosen, the backup button, its progress
 * dialog, the notes on the server and the result toast; then a backup hidden to its notification.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = DeviceToast.class)
public class BackupNowTest {

    @Test
    public void backsUpChosenNotesAndHidesToNotification() throws Exception {
        CloudServer cloud = TestHost.setUp(true);
        TestHost.installDeviceApps();
        ActivityController<KnoxActivity> screen = Screens.backupScreen(Screens.mainScreen().get(), "SNOTE");
        // The hold keeps the backup running so the progress dialog can be seen mid-run.
        cloud.holdNext("/backup/v1/upload_check");
        screen.get().findViewById(R.id.backup_restore_button).performClick();
        assertTrue(TestHost.waitFor(20000, () -> cloud.isHolding()
                && ((ProgressDialog) ShadowDialog.getLatestDialog()).getMax() > 0));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        cloud.release();
        assertTrue(TestHost.waitFor(20000, () -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(screen.get().getString(R.string.backup_complete_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(!progress.isShowing());
        // The first run must leave two commits and two files on the server.
        assertEquals(2, Screens.committed().size());
        assertEquals(2, cloud.fileCount(TestHost.USER_ID));

        // A new note, backed up hidden (the dialog's Hide, then the home key): the notification shows it.
        Screens.addNote("c.spd", 300);
        cloud.holdNext("/backup/v1/upload_check");
        screen.get().findViewById(R.id.backup_restore_button).performClick();
        // This is the same wait as before, so Hide is pressed while the upload is still held.
        assertTrue(TestHost.waitFor(20000, () -> cloud.isHolding()
                && ((ProgressDialog) ShadowDialog.getLatestDialog()).getMax() > 0));
        ProgressDialog hiding = (ProgressDialog) ShadowDialog.getLatestDialog();
        hiding.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestHost.waitFor(5000, () -> !hiding.isShowing()));
        // Calling userLeaving, pause and stop together is how the home key reaches the activity.
        screen.userLeaving().pause().stop();
        Intent hidden = null;
        // Drains every started-service intent and keeps the last one carrying the is_Backup extra,
        // since the screen may also start other services.
        for (Intent i; (i = shadowOf(screen.get().getApplication()).getNextStartedService()) != null; ) {
            hidden = i.hasExtra("is_Backup") ? i : hidden;
        }
        assertEquals(NotificationService.class.getName(), hidden.getComponent().getClassName());
        // Robolectric records started services without running them, so the test builds the
        // service from that intent itself.
        Robolectric.buildService(NotificationService.class, hidden).create().startCommand(0, 1);
        assertTrue(TestHost.waitFor(5000, () -> notified(R.string.backup_progress_msg)));
        // Releasing the upload only now lets the progress title be seen before the run completes.
        cloud.release();
        assertTrue(TestHost.waitFor(20000, () -> notified(R.string.backup_complete)));
        // The new note brings the total to three commits.
        assertEquals(3, Screens.committed().size());
    }

    /**
     * Returns true when any posted notification's title equals the string with this resource id.
     */
    private static boolean notified(int title) {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications().stream().anyMatch(n -> app.getString(title)
                .equals(n.extras.getString(Notification.EXTRA_TITLE)));
    }
}
