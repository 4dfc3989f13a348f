/*
 * Covers two notification paths. In the first, a backup from the container screen is held at
 * server activation while the screen is left, so its progress and then its failure are posted, and
 * the failure's content intent reopens the screen with failure flags. In the second, a
 * package-added broadcast posts a heads-up whose start action opens the main activity; a locale
 * change reposts it, and an emergency-state broadcast with reason 2, unlike reason 1, leaves no
 * notifications.
 */
package com.samsung.knox.bnr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import com.samsung.knox.bnr.ui.KnoxActivity;
import com.samsung.knox.bnr.ui.MainActivity;
import com.samsung.knox.bnr.ui.NotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.cloud.CloudServer;

/**
 * The notifications: a backup's progress and result while its screen is hidden, opening the screen
 * when tapped; the heads-up for a new container app, posted again on a locale change and cleared
 * when emergency mode comes on.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Built on the first request and reused for later ones, so the service keeps its state between
     * commands within one test.
     */
    private ServiceController<NotificationService> service;

    @Test
    public void hiddenBackupShowsProgressThenResultWhichOpensTheScreen() throws Exception {
        CloudServer cloud = TestHost.setUp(true);
        // Hold, then fail: the activation request waits on the server until it is released and is
        // then answered with 500.
        cloud.holdNext("/user/v3/activate");
        cloud.setFailNext("/user/v3/activate", 500);
        Application app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager notifications = notifications(app);
        ActivityController<KnoxActivity> screen = Screens.openKnoxActivity(true);
        screen.get().findViewById(R.id.backup_restore_button).performClick();
        // Waits until the server holds the request, so the backup is stuck connecting when the
        // screen is left.
        assertTrue(TestHost.waitFor(20000, cloud::isHolding));
        screen.userLeaving();
        // The progress notification is checked only after the queued service requests have run.
        runNotificationService();
        Notification progress = notifications.getNotification(NotificationService.NOTIFICATION_ID);
        assertEquals(app.getString(R.string.connecting_to_server), progress.extras.getString(Notification.EXTRA_TITLE));

        // The server refuses the held activation: the result is the failure notification.
        cloud.release();
        // Waits up to 20 seconds for the recorded action to drop back to 0 once the refused
        // activation ends the backup.
        assertTrue(TestHost.waitFor(20000, () -> MetaManager.getInstance(app).getAction() == 0));
        Notification result = notifications.getNotification(NotificationService.NOTIFICATION_ID);
        assertEquals(app.getString(R.string.could_not_backup), result.extras.getString(Notification.EXTRA_TITLE));
        // Sending the content intent records an activity start, which nextStarted reads back.
        result.contentIntent.send();
        Intent opened = TestHost.nextStarted();
        assertEquals(KnoxActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("failure", false) && opened.getBooleanExtra("from_notification", false));
    }

    @Test
    public void headsUpIsPostedAgainOnLocaleChangeAndClearedInEmergencyMode() throws Exception {
        TestHost.setUp(true);
        Application app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager notifications = notifications(app);
        // This broadcast is what leads to the heads-up being posted.
        app.sendBroadcast(new Intent("com.samsung.knox.securefolder.BNR_PACKAGE_ADDED"));
        TestHost.waitFor(0, () -> true);
        runNotificationService();
        Notification headsUp = notifications.getNotification(NotificationService.HEADS_UP_NOTIFICATION_ID);
        assertEquals(app.getString(R.string.heads_up_notif_title), headsUp.extras.getString(Notification.EXTRA_TITLE));
        // Index 1 is the start action, checked by its title.
        Notification.Action start = headsUp.actions[1];
        assertEquals(app.getString(R.string.text_start), start.title.toString());
        start.actionIntent.send();
        Intent opened = TestHost.nextStarted();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("from_heads_up", false));

        long postedAt = notifications.getActiveNotifications()[0].getPostTime();
        // Moves the clock a minute ahead, so a repost gets a later post time than the first post;
        // the check below tells the two apart.
        SystemClock.setCurrentTimeMillis(postedAt + 60_000);
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        TestHost.waitFor(0, () -> true);
        StatusBarNotification[] active = notifications.getActiveNotifications();
        // After the locale change there is still exactly one notification, with the heads-up id.
        assertEquals(1, active.length);
        assertEquals(NotificationService.HEADS_UP_NOTIFICATION_ID, active[0].getId());
        assertEquals(postedAt + 60_000, active[0].getPostTime());

        app.sendBroadcast(new Intent("com.samsung.intent.action.EMERGENCY_STATE_CHANGED").putExtra("reason", 1));
        TestHost.waitFor(0, () -> true);
        // Reason 1 makes no request of the notification service.
        assertNull(TestHost.nextStartedService(NotificationService.class));
        app.sendBroadcast(new Intent("com.samsung.intent.action.EMERGENCY_STATE_CHANGED").putExtra("reason", 2));
        TestHost.waitFor(0, () -> true);
        // Reason 2 does start the service, and running it clears every notification.
        runNotificationService();
        assertEquals(0, notifications.size());
    }

    private static ShadowNotificationManager notifications(Context context) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Runs the requests made of the notification service, as the system would, in one instance. */
    private void runNotificationService() {
        // Drains every queued request for the service in order, since one broadcast or action may
        // queue more than one.
        for (Intent request; (request = TestHost.nextStartedService(NotificationService.class)) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(NotificationService.class, request).create();
            }
            // Flags 0 and start id 1 are used for every request.
            service.withIntent(request).startCommand(0, 1);
        }
    }
}
