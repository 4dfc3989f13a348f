package com.samsung.knox.bnr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;

import com.samsung.knox.bnr.server.data.BackupDetails;
import com.samsung.knox.bnr.ui.BackupSelection;
import com.samsung.knox.bnr.ui.RestoreSelection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.device.CalendarProvider;
import standin.device.ContactsImportActivity;
import standin.device.ContactsProvider;

/**
 * Each kind of source, through the app's backup and restore (as the backup and restore screens
 * call them) against the server stand-in: the data of the device's stand-ins goes up and comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class SourcesTest {
    private final List<Integer> responses = Collections.synchronizedList(new ArrayList<>());
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestHost.installDeviceApps();
        TestHost.setUp(true);
        BNRManager.getInstance(app).setReceiver("SourcesTest", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                responses.add(code);
            }
        });
    }

    @Test
    public void mediaFilesComeBack() throws Exception {
        String[] files = {"DCIM/Camera/a.jpg", "DCIM/b.png", "Movies/c.mp4", "Movies/d.3gp", "Music/e.mp3",
                "Music/f.ogg", "Documents/g.pdf", "Documents/h.txt"};
        List<byte[]> before = new ArrayList<>();
        for (String f : files) {
            before.add(Files.readAllBytes(storageFile(f).toPath()));
        }
        backup("IMAGE", "VIDEO", "AUDIO", "DOCUMENTS");
        for (String f : files) {
            assertTrue(storageFile(f).delete());
        }
        restore("IMAGE", "VIDEO", "AUDIO", "DOCUMENTS");
        for (int i = 0; i < files.length; i++) {
            assertArrayEquals(files[i], before.get(i), Files.readAllBytes(storageFile(files[i]).toPath()));
        }
    }

    @Test
    public void contactsComeBack() throws Exception {
        backup("CONTACTS");
        app.getContentResolver().delete(ContactsProvider.CONTACTS, null, null);
        restore("CONTACTS");
        TestHost.runStartedActivity(ContactsImportActivity.class);
        assertEquals(Arrays.asList("Ann Lee 555-0101", "Bo Kim 555-0102"), contacts());
    }

    @Test
    public void calendarComesBack() throws Exception {
        List<String> before = calendar();
        backup("CALENDAR");
        app.getContentResolver().delete(CalendarProvider.EVENTS, null, null);
        app.getContentResolver().delete(CalendarProvider.TASKS, null, null);
        restore("CALENDAR");
        assertEquals(before, calendar());
    }

    private List<String> calendar() {
        List<String> out = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(CalendarProvider.EVENTS,
                new String[]{"title", "dtstart", "dtend"}, null, null, "title")) {
            while (c.moveToNext()) {
                out.add(c.getString(0) + " " + c.getLong(1) + "-" + c.getLong(2));
            }
        }
        try (Cursor c = app.getContentResolver().query(CalendarProvider.TASKS,
                new String[]{"subject", "due"}, null, null, "subject")) {
            while (c.moveToNext()) {
                out.add(c.getString(0) + " " + c.getLong(1));
            }
        }
        assertEquals(4, out.size());
        return out;
    }

    private List<String> contacts() {
        List<String> out = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(ContactsProvider.CONTACTS,
                new String[]{"display_name", "phone"}, null, null, "display_name")) {
            while (c.moveToNext()) {
                out.add(c.getString(0) + " " + c.getString(1));
            }
        }
        return out;
    }

    private static File storageFile(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    /** As the backup screen starts a backup of the selected sources; waits for its result. */
    private void backup(String... sources) throws Exception {
        MetaManager meta = MetaManager.getInstance(app);
        meta.setAction(-1);
        meta.setBackupType(100);
        BackupSelection selection = new BackupSelection();
        for (String s : sources) {
            selection.setSelection(s);
        }
        BNRManager.getInstance(app).setSelectionBackup(selection);
        responses.clear();
        BNRManager.getInstance(app).startBackUp();
        assertTrue("backup result", TestHost.waitFor(120000, () -> responses.contains(0) || responses.contains(1)
                || responses.contains(2) || responses.contains(4)));
        assertTrue("backup completed: " + responses, responses.contains(0));
    }

    /** As the restore screen lists the backed-up devices and restores this one's chosen sources. */
    private void restore(String... sources) throws Exception {
        MetaManager meta = MetaManager.getInstance(app);
        responses.clear();
        meta.setAction(4);
        BNRManager.getInstance(app).getDeviceDetails();
        assertTrue("device list", TestHost.waitFor(30000, () -> responses.contains(100)));
        BackupDetails device = meta.getBackupDetails().get(0);
        RestoreSelection selection = new RestoreSelection(new ArrayList<>(Arrays.asList(sources)));
        meta.setRestoreSelectionList(selection.getSelection());
        meta.setAction(1);
        BNRManager.getInstance(app).setSelectionRestore(selection);
        BNRManager.getInstance(app).setRestoreDevice(device);
        responses.clear();
        BNRManager.getInstance(app).startRestore();
        assertTrue("restore result", TestHost.waitFor(120000, () -> responses.contains(10) || responses.contains(11)
                || responses.contains(217)));
        assertTrue("restore completed: " + responses, responses.contains(10));
    }
}
