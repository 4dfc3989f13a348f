/*
 * Starts the launcher activity once to capture its permission request, answers it with both
 * permissions denied while paused, and checks that the activity finishes having started only the
 * system request. A second start must not ask again but show the rationale dialog; its positive
 * button opens the app's details settings page and finishes the activity.
 */
package com.samsung.knox.bnr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.ListView;

import com.samsung.knox.bnr.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job 1: the launcher asks for its permissions; after the user refused them for good, the next
 * start shows the rationale dialog, whose Settings button opens the app's settings page.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

    @Test
    public void refusedPermissionsShowRationaleDialog() throws Exception {
        String[] asked = {Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE};
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(first.get()).getLastRequestedPermission();
        // 1005 is the request code the activity uses; the answer below is sent with that same
        // code.
        assertEquals(1005, request.requestCode);
        assertArrayEquals(asked, request.requestedPermissions);

        // The user refuses with "don't ask again": the system answers while the activity is paused.
        first.pause();
        // The result is delivered by hand, because Robolectric does not answer permission requests
        // on its own.
        first.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(first.get().isFinishing());
        // The only recorded start is the request intent that requestPermissions issued during
        // setup.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, TestHost.nextStarted().getAction());
        assertNull(TestHost.nextStarted()); // no main screen

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Null shows that the second start did not ask for permissions again.
        assertNull(shadowOf(second).getLastRequestedPermission());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(second.getString(R.string.permission_dialog_title), shadowOf(dialog).getTitle().toString());
        ListView list = shadowOf(dialog).getView().findViewById(R.id.permission_list);
        assertEquals(asked.length + 1, list.getAdapter().getCount()); // the header and one row a permission
        // Row 0, the header, shows the function-permission message filled in with the app's name.
        assertEquals(second.getString(R.string.function_permission, second.getString(R.string.app_name)),
                ((TextView) list.getAdapter().getView(0, null, list)
                        .findViewById(R.id.permission_body)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's follow-up work runs on the main looper, so the looper is idled before the
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = TestHost.nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data URI names this app's package, so the settings page opened is this app's own.
        assertEquals("package:" + second.getPackageName(), settings.getDataString());
        assertTrue(second.isFinishing());
    }
}
