package com.samsung.knox.bnr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.TextView;

import com.samsung.knox.bnr.server.data.BackupDetails;
import com.samsung.knox.bnr.ui.KnoxActivity;
import com.samsung.knox.bnr.ui.KnoxRestoreFragment;
import com.samsung.knox.bnr.ui.MainFragmentActivity;
import com.samsung.knox.bnr.ui.RestoreDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.List;

import standin.account.AccountService;
import standin.cloud.CloudServer;

/** Restore from the cloud, through the main screen's restore row and the restore screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceToast.class)
public class RestoreTest {
    /**
     * A 32-character hex id for the other device, distinct from this device's id.
     */
    private static final String OTHER = "0123456789abcdef0123456789abcdef";
    /**
     * Request path of a file download, used to hold or fail the next download.
     */
    private static final String DOWNLOAD = "/backup/v1/download";
    private KnoxActivity knox;
    private View restoreButton;

    /** Opens the restore screen from the main screen and waits until a device's categories are listed. */
    private void openRestore() throws Exception {
        // Clicks the main screen's row keyed pref_restore and opens the intent it starts.
        openRestore(Screens.openFromMainScreen("pref_restore"));
    }

    private void openRestore(Intent intent) throws Exception {
        // restoreScreen returns once the restore button is enabled, so the categories are already
        // listed.
        knox = Screens.restoreScreen(intent);
        restoreButton = knox.findViewById(R.id.restore_button);
    }

    private String text(int id) {
        // The view with this id must be a TextView, or the cast throws.
        return ((TextView) knox.findViewById(id)).getText().toString();
    }

    private static String restored() {
        // Every outcome check compares against this, so tests reset or outwait earlier toasts.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void restoresTheChosenCategoriesOfAnotherDevice() throws Exception {
        CloudServer server = TestHost.setUp(true);
        Screens.put(server, OTHER, "Other phone", "DCIM/Camera/a.jpg", "a photo", "Documents/b.pdf", "a longer document");
        openRestore();

        assertEquals("Other phone (Work)", text(R.id.devicename));
        BackupDetails device = MetaManager.getInstance(knox).getBackupDetails().get(0);
        // Sizes are byte counts of the put texts: "a photo" is 7 bytes and "a longer document" is
        // 17.
        assertEquals(7, device.getSize("IMAGE"));
        assertEquals(17, device.getSize("DOCUMENTS"));
        // Both categories start ticked; clicking the Documents row unticks it.
        Screens.clickRow(Screens.fragment(knox), knox.getString(R.string.documents)); // unchecked: photos only
        restoreButton.performClick();

        assertTrue(TestHost.waitFor(20000, () -> knox.getString(R.string.data_restored_toast).equals(restored())));
        assertEquals("a photo", Files.readString(TestHost.storageFile("DCIM/Camera/a.jpg").toPath()));
        // The unticked category's file must not be written.
        assertFalse(TestHost.storageFile("Documents/b.pdf").exists());
    }

    @Test
    public void opensOnceTheAccountPasswordIsConfirmed() throws Exception {
        CloudServer server = TestHost.setUp(true);
        Screens.put(server, OTHER, "Other phone", "DCIM/a.jpg", "a photo");
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = accounts.getAccountsByType(AccountService.ACCOUNT_TYPE)[0];
        // With this user data set, the restore row asks to confirm the password instead of opening
        // the restore screen.
        accounts.setUserData(account, "tnc", "1"); // the account's terms are still to be accepted
        MainFragmentActivity main = Screens.mainScreen().get();
        Screens.clickRow(Screens.fragment(main), "pref_restore");
        ShadowActivity.IntentForResult popup = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.solvalor.action.samsungaccount.CONFIRM_PASSWORD_POPUP", popup.intent.getAction());
        // Takes the popup's intent off the started queue so the next nextStarted returns the
        // restore screen.
        TestHost.nextStarted(); // the same popup

        // Cleared before the result arrives, so the confirmed result leads straight on to restore.
        accounts.setUserData(account, "tnc", null);
        shadowOf(main).receiveResult(popup.intent, Activity.RESULT_OK, null);
        openRestore(TestHost.nextStarted());
        assertEquals("Other phone (Work)", text(R.id.devicename));
    }

    @Test
    public void picksFromTheDeviceListScreenWhenMoreThanFiveDevices() throws Exception {
        CloudServer server = TestHost.setUp(true);
        for (int i = 1; i <= 6; i++) {
            // OTHER minus its first character plus i gives six distinct 32-character ids; Phone
            // i's photo is "photo" repeated i times.
            Screens.put(server, OTHER.substring(1) + i, "Phone " + i, "DCIM/p.jpg", "photo".repeat(i));
        }
        openRestore();
        // Phone 6 is put last, so it has the newest backup time and is listed first.
        assertEquals("Phone 6 (Work)", text(R.id.devicename)); // the latest backup first

        // Tapping the device name opens the device list screen instead of a spinner popup when
        // more than five devices are listed.
        knox.findViewById(R.id.spinner_overlaylayout).performClick();
        assertTrue(TestHost.waitFor(2000, () -> Screens.fragment(knox) instanceof RestoreDetails.ListPreferenceFragment));
        PreferenceFragment list = Screens.fragment(knox);
        List<BackupDetails> devices = MetaManager.getInstance(knox).getBackupDetails();
        // The list has one row per listed device.
        assertEquals(devices.size(), list.getPreferenceScreen().getPreferenceCount());
        // The list's row titles have no space before "(Work)", unlike the device name text.
        Screens.clickRow(list, "Phone 3(Work)");

        // The button is looked up again because the screen rebuilds its views once the chosen
        // device's sizes load.
        assertTrue(TestHost.waitFor(20000, () -> knox.findViewById(R.id.restore_button) != null
                && knox.findViewById(R.id.restore_button).isEnabled()));
        assertEquals("Phone 3 (Work)", text(R.id.devicename));
        // Phone 3's photo is "photo" three times, 15 bytes.
        assertEquals(15, devices.get(MetaManager.getInstance(knox).getSelectedDeviceIndex(knox)).getSize("IMAGE"));
    }

    @Test
    public void cancelsARunningRestore() throws Exception {
        CloudServer server = TestHost.setUp(true);
        Screens.put(server, OTHER, "Other phone", "DCIM/a.jpg", "a photo");
        openRestore();
        // The next download request stays open until release, so the restore is still running when
        // Cancel is clicked.
        server.holdNext(DOWNLOAD);
        restoreButton.performClick();
        assertTrue(TestHost.waitFor(20000, () -> server.isHolding() && progress().getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled()));

        progress().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancel must re-enable the restore button and close the progress dialog before the held
        // request ends.
        assertTrue(TestHost.waitFor(20000, () -> restoreButton.isEnabled() && !progress().isShowing()));
        server.release();
        // The predicate never holds; this only lets a second pass for the released download to
        // finish.
        TestHost.waitFor(1000, () -> false); // the released download ends
        assertFalse(TestHost.storageFile("DCIM/a.jpg").exists());
        assertFalse(knox.getString(R.string.data_restored_toast).equals(restored()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void retriesAFailedRestore() throws Exception {
        CloudServer server = TestHost.setUp(true);
        Screens.put(server, OTHER, "Other phone", "DCIM/a.jpg", "a photo");
        openRestore();
        // Only the next download fails with 500; the retried one succeeds.
        server.setFailNext(DOWNLOAD, 500);
        restoreButton.performClick();
        // ProgressDialog is itself an AlertDialog, so it is ruled out to find the error dialog.
        assertTrue(TestHost.waitFor(20000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog) // the restore's own progress
                && ShadowDialog.getLatestDialog().isShowing()));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Retry
        assertTrue(TestHost.waitFor(20000, () -> knox.getString(R.string.data_restored_toast).equals(restored())));
        assertEquals("a photo", Files.readString(TestHost.storageFile("DCIM/a.jpg").toPath()));
    }

    @Test
    public void listingOrSizingFailsOnServerError() throws Exception {
        CloudServer server = TestHost.setUp(true);
        Screens.put(server, OTHER, "Other phone", "DCIM/a.jpg", "a photo");
        Intent restore = Screens.openFromMainScreen("pref_restore");
        String unknown = RuntimeEnvironment.getApplication().getString(R.string.unknown_error_message);
        // Set before the screen is built, because setup starts the listing and sizing requests at
        // once.
        server.setFailNext("/backup/v1/restore", 500); // the sizes of the listed device
        knox = Robolectric.buildActivity(KnoxActivity.class, restore).setup().get();
        assertTrue(TestHost.waitFor(20000, () -> unknown.equals(restored())));
        assertEquals(View.VISIBLE, knox.findViewById(R.id.no_items_layout).getVisibility());

        // Clears the first screen's toast so the next wait cannot pass on it.
        ShadowToast.reset();
        server.setFailNext("/backup/v1/list", 500);
        // The same intent opens a fresh restore screen, now failing at the listing step.
        knox = Robolectric.buildActivity(KnoxActivity.class, restore).setup().get();
        assertTrue(TestHost.waitFor(20000, () -> unknown.equals(restored())));
        assertEquals(View.VISIBLE, knox.findViewById(R.id.no_items_layout).getVisibility());
        // The loading spinner must be hidden after the failure, not left running.
        assertEquals(View.GONE, knox.findViewById(R.id.knox_restore_fragment_progress).getVisibility());
    }

    @Test
    public void tellsOfTheMissingNetworkBeforeOrWhileDownloadingAndWhileListing() throws Exception {
        CloudServer server = TestHost.setUp(true);
        Screens.put(server, OTHER, "Other phone", "DCIM/a.jpg", "a photo");
        Intent restore = Screens.openFromMainScreen("pref_restore");
        openRestore(restore);
        TestHost.setWifi(false); // before: not started
        restoreButton.performClick();
        // Checked right after the click, since a missing network is reported before the restore
        // starts.
        assertEquals(knox.getString(R.string.toast_mobile_data_off), restored());
        TestHost.setWifi(true);
        server.setFailNext(DOWNLOAD, 500); // while downloading
        restoreButton.performClick();
        // Wi-Fi goes off during the restore, which must end in the network dialog, not a plain
        // error.
        TestHost.setWifi(false);
        assertTrue(TestHost.waitFor(20000, () -> networkDialogShown()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(TestHost.storageFile("DCIM/a.jpg").exists());

        // A screen built without network fails at listing, showing the dialog and the empty
        // layout.
        TestHost.loseNetwork();
        knox = Robolectric.buildActivity(KnoxActivity.class, restore).setup().get();
        assertTrue(TestHost.waitFor(20000, () -> networkDialogShown()));
        assertEquals(View.VISIBLE, knox.findViewById(R.id.no_items_layout).getVisibility());
    }

    private boolean networkDialogShown() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Casts the latest dialog to AlertDialog, so it holds only while that dialog is an alert.
        return d != null && d.isShowing() && knox.getString(R.string.network_not_available_restore)
                .equals(shadowOf((AlertDialog) d).getMessage().toString());
    }

    @Test
    public void refusesARestoreThatLeavesTooLittleSpace() throws Exception {
        CloudServer server = TestHost.setUp(true);
        Screens.put(server, OTHER, "Other phone", "DCIM/a.jpg", "a photo");
        openRestore();
        // Leaves only STORAGE_LOW_SIZE free, which the restore screen treats as too little.
        TestHost.setStorage(KnoxRestoreFragment.STORAGE_LOW_SIZE);
        restoreButton.performClick();
        // Read without waiting: the space check shows its dialog during the click itself.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog(); // not the restore's progress
        assertEquals(knox.getString(R.string.dialog_less_storage_message), shadowOf(d).getMessage().toString());
    }

    private static android.app.ProgressDialog progress() {
        // Valid only while the restore's progress dialog is the latest dialog shown.
        return (android.app.ProgressDialog) ShadowDialog.getLatestDialog();
    }
}
