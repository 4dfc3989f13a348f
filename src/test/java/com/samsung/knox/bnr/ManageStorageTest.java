/*
 * Opens the manage-storage screen over a cloud server holding two other devices' backups, selects
 * one row or all rows, confirms deletion, and checks the toast, the screen finishing and what the
 * server keeps. open seeds the server and waits for both rows; delete waits for the menu action,
 * clicks it and confirms, so each test calls open, then makes a selection, then calls delete.
 * Further cases cover a backup added after the listing and failures from the server or the
 * network.
 */
package com.samsung.knox.bnr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.samsung.knox.bnr.ui.ManageStorageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CloudServer;

/** Deleting backups on the server from the manage-storage screen, opened by the main screen's delete row. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceToast.class)
public class ManageStorageTest {
    /**
     * Identifiers of the two seeded backups; B's items are counted after A's deletion to show that
     * B was left alone.
     */
    private static final String A = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa", B = "bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb";
    private CloudServer server;
    private ManageStorageActivity screen;
    private ListView list;

    /** Two other devices' backups on the server; the screen lists them. */
    private void open() throws Exception {
        server = TestHost.setUp(true);
        Screens.put(server, A, "Phone A", "DCIM/a.jpg", "a photo");
        Screens.put(server, B, "Phone B", "DCIM/b.jpg", "b photo");
        screen = Robolectric.buildActivity(ManageStorageActivity.class, Screens.openFromMainScreen("pref_delete"))
                .setup().get();
        list = screen.findViewById(R.id.manage_storage_items);
        // Waits up to 20 seconds for the adapter to be set and for both backups to be shown as
        // rows.
        assertTrue(TestHost.waitFor(20000, () -> list.getAdapter() != null && list.getChildCount() == 2));
    }

    /** The delete action and its confirmation. */
    private void delete() throws Exception {
        // Waits up to a second for the delete item to become visible; every caller reaches this
        // only after selecting rows.
        assertTrue(TestHost.waitFor(1000, () -> shadowOf(screen).getOptionsMenu().findItem(R.id.menu_manage_storage_delete).isVisible()));
        shadowOf(screen).clickMenuItem(R.id.menu_manage_storage_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void deletesTheSelectedBackup() throws Exception {
        open();
        Screens.row(list, 1).performClick(); // Phone A: the older backup is listed second
        delete();
        // The screen finishing marks the end of the deletion; the toast and the server counts are
        // checked only after it.
        assertTrue(TestHost.waitFor(20000, () -> screen.isFinishing()));
        assertEquals(screen.getString(R.string.manage_storage_selected_backup_pkg_deleted), ShadowToast.getTextOfLatestToast());
        // One device is left: A's backup is gone and B's remains with its single item.
        assertEquals(1, server.deviceCount(TestHost.USER_ID));
        assertEquals(1, server.itemIds(TestHost.USER_ID, Screens.CID, B).size());
    }

    @Test
    public void deletesAllBackupsSelectedAtOnce() throws Exception {
        open();
        ((CheckBox) screen.getActionBar().getCustomView().findViewById(R.id.manage_storage_item_check_box)).performClick();
        delete();
        assertTrue(TestHost.waitFor(20000, () -> screen.isFinishing()));
        // The plural message is formatted with the count, here 2.
        assertEquals(screen.getString(R.string.manage_storage_selected_backup_multiple_pkgs_deleted, 2),
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.deviceCount(TestHost.USER_ID));
    }

    @Test
    public void listsAgainAndRetriesWhenTheRevisionIsStale() throws Exception {
        open();
        // A second backup for A after the screen listed it, so the revision the screen holds no
        // longer matches the server's.
        Screens.put(server, A, "Phone A", "DCIM/a2.jpg", "a newer photo"); // a backup since the listing
        Screens.row(list, 1).performClick();
        delete();
        assertTrue(TestHost.waitFor(20000, () -> screen.isFinishing()));
        // The outcome is the same as for a plain delete, so the screen must list again and retry
        // rather than fail.
        assertEquals(1, server.deviceCount(TestHost.USER_ID));
        assertEquals(1, server.itemIds(TestHost.USER_ID, Screens.CID, B).size());
    }

    @Test
    public void deleteFailsOnServerErrorOrWithoutNetwork() throws Exception {
        open();
        // Only the next delete request fails, with status 500.
        server.setFailNext("/backup/v1/delete", 500);
        Screens.row(list, 1).performClick();
        delete();
        View progress = screen.findViewById(R.id.manage_storage_layout_progress);
        assertTrue(TestHost.waitFor(20000, () -> screen.getString(R.string.not_connect_to_server)
                .equals(ShadowToast.getTextOfLatestToast()) && progress.getVisibility() == View.GONE)); // listed again

        Screens.row(list, 1).performClick();
        TestHost.setWifi(false); // before: not started
        shadowOf(screen).clickMenuItem(R.id.menu_manage_storage_delete);
        // This toast comes straight from the menu click; no dialog is confirmed here.
        assertEquals(screen.getString(R.string.toast_mobile_data_off), ShadowToast.getTextOfLatestToast());
        TestHost.setWifi(true);
        server.setFailNext("/backup/v1/delete", 500); // while deleting
        delete();
        TestHost.setWifi(false);
        assertTrue(TestHost.waitFor(20000, () -> screen.getString(R.string.network_fail)
                .equals(ShadowToast.getTextOfLatestToast())));
        // Neither failed attempt removed anything, so both devices remain.
        assertEquals(2, server.deviceCount(TestHost.USER_ID));
    }
}
