package com.samsung.knox.bnr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.Preference;
import android.text.format.Formatter;
import android.view.View;

import com.samsung.knox.bnr.ui.MainFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The main screen's cloud usage and last backup time come from the server: after a backup, with the
 * app's local record gone (as when its data is cleared), the quota and device-details requests fill
 * them in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = DeviceToast.class)
public class CloudUsageTest {

    @Test
    public void mainScreenShowsServerUsageAndLastBackup() throws Exception {
        TestHost.setUp(true);
        TestHost.installDeviceApps();
        Screens.backUp("SNOTE", "VIDEO"); // its screens closed after
        RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0).edit().clear().commit();
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        View root = main.getWindow().getDecorView();
        long used = TestHost.server().usedBytes(TestHost.USER_ID);
        assertTrue(used > 0);
        String usage = main.getString(R.string.manage_storage_user_usage, Formatter.formatFileSize(main, used), "");
        String lastBackup = main.getString(R.string.last_backed_up, "");
        String never = main.getString(R.string.last_backed_up, main.getString(R.string.never));
        assertTrue(TestHost.waitFor(20000, () -> {
            List<String> shown = TestHost.texts(root);
            return shown.stream().anyMatch(t -> t.startsWith(usage))
                    && shown.stream().anyMatch(t -> t.startsWith(lastBackup) && !t.equals(never));
        }));
        // So do each source's last backup times, videos (video/mp4) under VIDEO as the backup screen reads them.
        assertTrue(TestHost.waitFor(20000, () -> BNRUtils.getBackupCompletionTime(main, "VIDEO") != 0));
        Screens.openKnoxActivity(true);
        Preference videos = (Preference) MetaManager.getInstance(main).getSourcePreferenceMap().get("VIDEO");
        assertFalse(String.valueOf(videos.getSummary()).endsWith(never));
    }
}
