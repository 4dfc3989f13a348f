package com.samsung.knox.bnr;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The device with its stand-in apps and data and the server stand-in, for backups and restores
 * made through the backup and restore screens (Screens.backUp, Screens.restore). One test a
 * class: the app keeps its context in singletons.
 */
@Config(shadows = DeviceToast.class)
public abstract class SourceTestBase {
    protected Application app;

    @Before
    public void setUpDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestHost.setUp(true);
        TestHost.installDeviceApps();
    }

    protected static List<String> contents(String... paths) throws Exception {
        List<String> out = new ArrayList<>();
        for (String p : paths) {
            out.add(p + ": " + new String(Files.readAllBytes(TestHost.storageFile(p).toPath())));
        }
        return out;
    }

    protected static void delete(String... paths) {
        for (String p : paths) {
            assertTrue(p, TestHost.storageFile(p).delete());
        }
    }

    /** The given columns of every row, ordered by the first. */
    protected List<String> rows(Uri uri, String... columns) {
        List<String> out = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(uri, columns, null, null, columns[0])) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < columns.length; i++) {
                    row.append(i == 0 ? "" : " ").append(c.getString(i));
                }
                out.add(row.toString());
            }
        }
        return out;
    }
}
