package com.samsung.knox.bnr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.widget.Switch;

import com.samsung.knox.bnr.autobackup.AutoBackupScheduler;
import com.samsung.knox.bnr.autobackup.AutoBackupService;
import com.samsung.knox.bnr.ui.KnoxActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Auto backup: the switch on the backup screen starts the scheduler, which arms the alarm when the
 * charger, Wi-Fi and a dark screen come together; the alarm's intent backs up; the screen coming on
 * and the switch going off stop it. A refused permission turns auto backup off.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoBackupTest {

    @Test
    public void switchArmsAlarmWhichBacksUpUntilScreenOnAndSwitchOff() throws Exception {
        TestHost.setUp(true);
        Application app = RuntimeEnvironment.getApplication();
        // The notes app, whose notes the backup finds.
        shadowOf(app.getPackageManager()).installPackage(TestHost.packageInfo("com.samsung.android.snote", 0));
        Screens.addNote("a.spd", 0);
        KnoxActivity screen = Screens.openKnoxActivity(true).get();
        TestHost.waitFor(2000, () -> screen.findViewById(R.id.switchWidget) != null);
        Switch autoBackup = screen.findViewById(R.id.switchWidget);
        autoBackup.performClick();
        assertTrue(BNRUtils.getAutoBackupStatus(app));
        Intent started = TestHost.nextStartedService(AutoBackupScheduler.class);
        assertNotNull(started);

        // On the charger, on Wi-Fi; the screen still on: no alarm yet.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        Robolectric.buildService(AutoBackupScheduler.class, started).create().startCommand(0, 1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertNull(alarms.getNextScheduledAlarm());

        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        TestHost.waitFor(0, () -> true);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() >= System.currentTimeMillis() + 3_500_000L);
        Intent alarmIntent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.samsung.knox.bnr.AutoBackup_Start", alarmIntent.getAction());
        assertEquals(AutoBackupService.class.getName(), alarmIntent.getComponent().getClassName());

        // The alarm goes off: the service backs up the selected sources, then sets the next alarm.
        MetaManager meta = MetaManager.getInstance(app);
        ServiceController<AutoBackupService> service =
                Robolectric.buildService(AutoBackupService.class, alarmIntent).create().startCommand(0, 1);
        assertEquals(101, meta.getBackupType());
        // The upload thread sets the next alarm after its completion response.
        assertTrue(TestHost.waitFor(20000, () -> meta.getAction() == 0
                && TestHost.server().fileCount(TestHost.USER_ID) == 1 && alarms.peekNextScheduledAlarm() != null
                && alarms.peekNextScheduledAlarm().getTriggerAtMs() >= System.currentTimeMillis() + 86_000_000L));

        // The next run, a new note on its way up, and the screen comes on: the run is cancelled,
        // the alarm too.
        Screens.addNote("b.spd", 0);
        TestHost.server().holdNext("/backup/v1/upload_check");
        service.withIntent(alarmIntent).startCommand(0, 2);
        assertTrue(TestHost.waitFor(20000, TestHost.server()::isHolding));
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        TestHost.waitFor(0, () -> true);
        assertNull(alarms.getNextScheduledAlarm());
        Intent stop = TestHost.nextStartedService(AutoBackupService.class);
        assertEquals("com.samsung.knox.bnr.AutoBackup_Stop", stop.getAction());
        service.withIntent(stop).startCommand(0, 3);
        assertTrue(TestHost.waitFor(20000, () -> meta.getAction() == 0));
        TestHost.server().release();

        autoBackup.performClick();
        assertFalse(BNRUtils.getAutoBackupStatus(app));
        assertNotNull(TestHost.nextStoppedService(AutoBackupScheduler.class));
    }

    @Test
    public void refusedPermissionPostsNotificationAndTurnsAutoBackupOff() throws Exception {
        TestHost.setUp(true);
        Application app = RuntimeEnvironment.getApplication();
        BNRUtils.setAutoBackupStatus(app, true);
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        Robolectric.buildService(AutoBackupService.class,
                new Intent("com.samsung.knox.bnr.AutoBackup_Start")).create().startCommand(0, 1);

        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1);
        assertEquals(app.getString(R.string.permission_dialog_title),
                posted.extras.getString(Notification.EXTRA_TITLE));
        assertFalse(BNRUtils.getAutoBackupStatus(app));
        assertNotNull(TestHost.nextStoppedService(AutoBackupScheduler.class));
        assertEquals(0, MetaManager.getInstance(app).getAction());
    }
}
