/*
 * Calls the reflection helpers against Robolectric's framework and compares each result with the
 * public API or a value just written: the user id, a secure setting read with and without a
 * default, a URI tagged with a user id, and an install flag read by name. It then wraps an
 * anonymous listener subclass in a proxy of the hidden pattern listener interface and checks which
 * calls reach it. Finally it asks APPBackup whether a user app and a system app may be installed
 * in the container.
 */
package com.samsung.knox.bnr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.reflection.PackageManagerReflection;
import android.content.reflection.ContextReflection;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.provider.reflection.SettingsReflection;

import com.android.internal.widget.LockPatternView;
import com.android.internal.widget.reflection.LockPatternViewOnPatternListenerProxy;
import com.samsung.knox.bnr.backup.APPBackup;
import com.samsung.knox.bnr.util.ReflectionUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Job 16: the reflection helpers reach the hidden framework members they name; a proxy of a
 * hidden interface hands its calls to the helper's callbacks; where the vendor's members are
 * missing, the app's package rules still let user apps through and keep system apps out.
 */
@RunWith(RobolectricTestRunner.class)
public class ReflectionTest {

    @Test
    public void helpersReachHiddenMembers() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        int user = ReflectionUtil.getMyUserId();
        assertEquals(Process.myUserHandle().getIdentifier(), user);
        assertEquals(user, ContextReflection.getUserId(app));
        Settings.Secure.putInt(resolver, "bnr_probe", 7);
        // The 0 in the longer call is the default; since the key exists, both overloads must
        // return 7.
        assertEquals(7, SettingsReflection.getIntForUser(resolver, "bnr_probe", 0, user, "secure"));
        assertEquals(7, SettingsReflection.getIntForUser(resolver, "bnr_probe", user, "secure"));
        // User 10 is written before the authority, with an @ between them.
        assertEquals("content://10@media/external", ReflectionUtil.maybeAddUserId(Uri.parse("content://media/external"), 10).toString());
        assertEquals(PackageManager.INSTALL_REPLACE_EXISTING, PackageManagerReflection.getIntegerFieldValue("INSTALL_REPLACE_EXISTING"));

        List<Object> detected = new ArrayList<>();
        LockPatternView.OnPatternListener listener = (LockPatternView.OnPatternListener) new LockPatternViewOnPatternListenerProxy() {
            @Override
            public void onPatternDetected(List<?> pattern) {
                detected.add(pattern);
            }
        }.getProxyInstance();
        List<LockPatternView.Cell> pattern = Collections.singletonList(LockPatternView.Cell.of(1, 2));
        listener.onPatternDetected(pattern);
        // Only onPatternDetected is overridden, so this call adds nothing and the list keeps a
        // single entry.
        listener.onPatternStart();
        assertEquals(Collections.singletonList(pattern), detected);
        // equals on the proxy must return true for the proxy itself rather than fail.
        assertTrue(listener.equals(listener));

        // No container policy here: the policy lists are empty, not missing.
        assertTrue(new APPBackup(app).isInstallableAppInContainer(install(app, "org.example.notes", 0)));
        assertFalse(new APPBackup(app).isInstallableAppInContainer(install(app, "org.example.system", ApplicationInfo.FLAG_SYSTEM)));
    }

    /**
     * Returns the package name so the call can be passed inline to the installability check.
     */
    private static String install(Context app, String name, int flags) {
        shadowOf(app.getPackageManager()).installPackage(TestHost.packageInfo(name, flags));
        return name;
    }
}
