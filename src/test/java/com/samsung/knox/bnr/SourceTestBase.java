package com.samsung.knox.bnr;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;

import com.samsung.knox.bnr.ui.BackupSelection;
import com.samsung.knox.bnr.ui.KnoxActivity;
import com.samsung.knox.bnr.ui.RestoreSelection;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The device with its stand-in apps and data, the server stand-in, and a backup and a restore
 * made as the backup and restore screens make them, waiting for their results. One test a class:
 * the app keeps its context in singletons.
 */
public abstract class SourceTestBase {
    protected final List<Integer> responses = Collections.synchronizedList(new ArrayList<>());
    protected Application app;

    @Before
    public void setUpDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestHost.setUp(true);
        TestHost.installDeviceApps();
        BNRManager.getInstance(app).setReceiver("SourceTest", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                responses.add(code);
            }
        });
    }

    /** As the backup screen backs up the selected sources; asserts that it completes. */
    protected void backup(String... sources) throws Exception {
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
        awaitBackup();
    }

    protected void awaitBackup() throws Exception {
        assertTrue("backup result", TestHost.waitFor(200000, () -> responses.contains(0) || responses.contains(1)
                || responses.contains(2) || responses.contains(4)));
        assertTrue("backup completed: " + responses, responses.contains(0));
    }

    /** As the restore screen lists the backed-up devices and restores this one's chosen sources. */
    protected void restore(String... sources) throws Exception {
        MetaManager meta = MetaManager.getInstance(app);
        responses.clear();
        meta.setAction(4);
        BNRManager.getInstance(app).getDeviceDetails();
        assertTrue("device list", TestHost.waitFor(30000, () -> responses.contains(100)));
        RestoreSelection selection = new RestoreSelection(new ArrayList<>(Arrays.asList(sources)));
        meta.setRestoreSelectionList(selection.getSelection());
        meta.setAction(1);
        BNRManager.getInstance(app).setSelectionRestore(selection);
        BNRManager.getInstance(app).setRestoreDevice(meta.getBackupDetails().get(0));
        responses.clear();
        BNRManager.getInstance(app).startRestore();
        assertTrue("restore result", TestHost.waitFor(200000, () -> responses.contains(10) || responses.contains(11)
                || responses.contains(217)));
        assertTrue("restore completed: " + responses, responses.contains(10));
    }

    /** Opens the backup screen; returns the texts it shows once its source rows are there. */
    protected List<String> openBackupScreen() throws Exception {
        View root = Robolectric.buildActivity(KnoxActivity.class, new Intent(app, KnoxActivity.class)
                .putExtra("is_backup", true)).setup().get().getWindow().getDecorView();
        assertTrue(TestHost.waitFor(5000, () -> TestHost.texts(root).contains(app.getString(R.string.contacts))));
        return TestHost.texts(root);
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
