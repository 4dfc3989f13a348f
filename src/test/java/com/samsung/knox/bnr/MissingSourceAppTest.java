/*
 * Removes the memo app's package, opens the backup screen from the main screen, and checks that no
 * row shows the memo label and that the source preference map holds nine entries, none keyed MEMO.
 */
package com.samsung.knox.bnr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import standin.device.MemoApp;

/** A source whose app is not on the device is not offered for backup. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class MissingSourceAppTest extends SourceTestBase {
    @Test
    public void sourceWithoutItsAppIsNotOffered() throws Exception {
        // The package is removed before any screen is built, so the source list is made without
        // the memo app.
        shadowOf(app.getPackageManager()).removePackage(MemoApp.PACKAGE);
        List<String> rows = TestHost.texts(Screens.backupScreen(Screens.mainScreen().get()).get().getWindow().getDecorView());
        assertFalse(rows.toString(), rows.contains(app.getString(R.string.memo)));
        assertEquals(9, MetaManager.getInstance(app).getSourcePreferenceMap().size());
        assertFalse(MetaManager.getInstance(app).getSourcePreferenceMap().containsKey("MEMO"));
    }
}
