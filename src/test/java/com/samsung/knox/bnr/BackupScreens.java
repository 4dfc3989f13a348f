package com.samsung.knox.bnr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.CheckBox;
import android.widget.ListView;

import com.samsung.knox.bnr.auth.common.CommonUtil;
import com.samsung.knox.bnr.ui.KnoxActivity;
import com.samsung.knox.bnr.ui.MainActivity;
import com.samsung.knox.bnr.ui.MainFragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** The way to the backup screen: the host, notes on the device, the main screen, the backup row. */
final class BackupScreens {
    static final String CID = "SODXoSK9kF";

    /** The notes app, whose notes (.spd files) the backup reads from the device's storage. */
    static void addNote(String name, int size) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "SnoteData");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(new byte[size]);
            out.write(name.getBytes());
        }
    }

    /** The host with two notes, then the launcher through to the main screen showing the usage. */
    static ActivityController<MainFragmentActivity> mainScreen() throws Exception {
        TestHost.setUp(true);
        TestHost.addDeviceIdAndTerms();
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.samsung.android.snote";
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        shadowOf(app().getPackageManager()).installPackage(notes);
        addNote("a.spd", 100);
        addNote("b.spd", 200);
        Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<MainFragmentActivity> main = Robolectric.buildActivity(MainFragmentActivity.class,
                TestHost.nextStarted()).setup();
        assertTrue(TestHost.waitFor(20000, () -> StartTest.texts(main.get().getWindow().getDecorView()).stream()
                .anyMatch(t -> t.endsWith("%"))));
        return main;
    }

    /** The main screen's backup row opens the backup screen; there only the notes stay chosen. */
    static ActivityController<KnoxActivity> backupScreen(MainFragmentActivity main) throws Exception {
        clickRow(fragment(main), "pref_backup");
        Intent next = TestHost.nextStarted();
        assertTrue(next.getBooleanExtra("is_backup", false));
        ActivityController<KnoxActivity> screen = Robolectric.buildActivity(KnoxActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle(); // the rows' posted updates
        PreferenceFragment backup = fragment(screen.get());
        ListView list = backup.getView().findViewById(android.R.id.list);
        for (int pass = 0; pass < 2; pass++) { // the second pass finds the choice kept
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Preference row = (Preference) list.getAdapter().getItem(i);
                CheckBox box = list.getAdapter().getView(i, null, list).findViewById(android.R.id.checkbox);
                if (box != null && box.isChecked() != row.getTitle().equals(main.getString(R.string.note))) {
                    assertEquals(0, pass);
                    clickRow(backup, row.getTitle().toString());
                }
            }
        }
        return screen;
    }

    /** Taps the list row of the preference with this key or title. */
    static void clickRow(PreferenceFragment fragment, String keyOrTitle) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof Preference && (keyOrTitle.equals(((Preference) row).getKey())
                    || keyOrTitle.equals(String.valueOf(((Preference) row).getTitle())))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + keyOrTitle);
    }

    static PreferenceFragment fragment(Activity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Item ids of this device's committed backup on the server. */
    static List<String> committed() throws Exception {
        return TestHost.server().itemIds(TestHost.USER_ID, CID, CommonUtil.getDeviceID(app()));
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
