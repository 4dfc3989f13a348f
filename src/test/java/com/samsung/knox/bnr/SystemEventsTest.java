package com.samsung.knox.bnr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.samsung.knox.bnr.autobackup.AutoBackupScheduler;
import com.samsung.knox.bnr.ui.KnoxActivity;
import com.samsung.knox.bnr.ui.MainFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.cloud.CloudServer;

/**
 * What the system tells the app: the device booted, the network lost and back during an operation.
 * (The account signed out is in SignOutTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class SystemEventsTest {
    @Test
    public void bootStartsTheSchedulerOnlyWithAutoBackupOn() throws Exception {
        TestHost.setUp(true);
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With zero millis the wait loop is skipped and the main looper idles once, so the
        // broadcast's receivers run before the check.
        TestHost.waitFor(0, () -> true);
        // The lookup drops earlier service starts of other classes, so the later check sees only
        // starts made after this point.
        assertNull(TestHost.nextStartedService(AutoBackupScheduler.class));

        BNRUtils.setAutoBackupStatus(app, true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestHost.waitFor(0, () -> true);
        assertNotNull(TestHost.nextStartedService(AutoBackupScheduler.class));
    }

    @Test
    public void networkLostAndBackReachesTheScreens() throws Exception {
        CloudServer cloud = TestHost.setUp(true);
        Application app = RuntimeEnvironment.getApplication();
        TestHost.setWifi(false);
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        // Robolectric only records the start request, so the service is created by hand on the
        // next line to run its onCreate.
        Intent events = TestHost.nextStartedService(EventsReceiverService.class);
        assertNotNull(events);
        Robolectric.buildService(EventsReceiverService.class, events).create();
        TextView usageError = main.findViewById(R.id.loading_error_txt);
        assertTrue(TestHost.waitFor(5000, () -> app.getString(R.string.usage_stats_network_error)
                .contentEquals(usageError.getText())));

        // Back again: the main screen asks the usage anew.
        setNetwork(app, true);
        assertTrue(TestHost.waitFor(20000,
                () -> main.findViewById(R.id.progress_percent).getVisibility() == View.VISIBLE));

        // Lost during a backup: the backup screen says it could not back up.
        KnoxActivity backup = Screens.openKnoxActivity(true).get();
        // The request is held so the backup is still waiting on the server when the network goes;
        // isHolding turns true once the request has arrived.
        cloud.holdNext("/backup/v1/list");
        backup.findViewById(R.id.backup_restore_button).performClick();
        assertTrue(TestHost.waitFor(20000, cloud::isHolding));
        setNetwork(app, false);
        // Waits for MetaManager's action to read 0 before reading the dialog the failure raised.
        assertTrue(TestHost.waitFor(20000, () -> MetaManager.getInstance(app).getAction() == 0));
        assertEquals(app.getString(R.string.could_not_backup), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        cloud.release();

        // Lost while the restore screen lists the backed-up devices.
        setNetwork(app, true);
        cloud.holdNext("/backup/v1/list");
        // Opening the restore screen is enough to send the list request that the server holds; no
        // click is needed.
        Screens.openKnoxActivity(false);
        assertTrue(TestHost.waitFor(20000, cloud::isHolding));
        setNetwork(app, false);
        assertTrue(TestHost.waitFor(5000, () -> MetaManager.getInstance(app).getAction() == 0));
        assertEquals(app.getString(R.string.restore_failed_dialog_header),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        cloud.release();
    }

    /** Wi-Fi on or off, and the system's word that connectivity changed. */
    private static void setNetwork(Application app, boolean connected) throws Exception {
        TestHost.setWifi(connected);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idles the looper once so the connectivity receivers have run when this returns.
        TestHost.waitFor(0, () -> true);
    }
}
