/*
 * Backs up the CONTACTS source, deletes every contact row, restores, then runs the import activity
 * the restore started and expects both original rows back, each as name and phone.
 */
package com.samsung.knox.bnr;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.device.ContactsImportActivity;
import standin.device.ContactsProvider;

/** The contacts go up as vCards and come back through the contacts app's import screen. */
@RunWith(RobolectricTestRunner.class)
public class ContactsSourceTest extends SourceTestBase {
    @Test
    public void contactsComeBack() throws Exception {
        Screens.backUp("CONTACTS");
        // With a null selection every row is deleted, so any row found afterwards came from the
        // restore.
        app.getContentResolver().delete(ContactsProvider.CONTACTS, null, null);
        Screens.restore("CONTACTS");
        TestHost.runStartedActivity(ContactsImportActivity.class);
        assertEquals(Arrays.asList("Contact 1 555-0101", "Contact 2 555-0102"),
                rows(ContactsProvider.CONTACTS, "display_name", "phone"));
    }
}
