/*
 * Takes a snapshot of every store the ten sources read, backs them all up through the backup
 * screen, then wipes each store. It restores them all and waits until a fresh snapshot equals the
 * first. deviceData builds the snapshot in a fixed order, so each store must also return its rows
 * in the order it had before.
 */
package com.samsung.knox.bnr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import standin.device.CalendarProvider;
import standin.device.ContactsImportActivity;
import standin.device.ContactsProvider;
import standin.device.ContainerSettingsApp;
import standin.device.MemoApp;
import standin.device.NotesApp;

/**
 * The backup screen offers every source whose app is on the device; backing up from it, with all
 * of them selected, completes, and a restore of them all puts each source's data back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class AllSourcesTest extends SourceTestBase {
    static final String[] SOURCES = {"CONTACTS", "CALENDAR", "MEMO", "SNOTE", "IMAGE", "VIDEO", "AUDIO", "SAMSUNGNOTE",
            "DOCUMENTS", "KNOX_SETTINGS"};
    static final String[] FILES = {"DCIM/Camera/a.jpg", "DCIM/b.png", "Movies/c.mp4", "Movies/d.3gp", "Music/e.mp3",
            "Music/f.ogg", "Documents/g.pdf", "Documents/h.txt", "SnoteData/n1.spd", "SnoteData/n2.spd"};

    @Test
    public void everyOfferedSourceGoesUpAndComesBack() throws Exception {
        List<String> data = deviceData();
        Screens.backUp(SOURCES); // each source's row found on the backup screen and ticked
        // Set.of throws on duplicate elements, so each key may appear in SOURCES only once. Equal
        // sets mean the screen offers no source outside the list.
        assertEquals(Set.of(SOURCES), MetaManager.getInstance(app).getSourcePreferenceMap().keySet()); // none else

        app.getContentResolver().delete(ContactsProvider.CONTACTS, null, null);
        app.getContentResolver().delete(CalendarProvider.EVENTS, null, null);
        app.getContentResolver().delete(CalendarProvider.TASKS, null, null);
        app.getContentResolver().delete(NotesApp.NOTES, null, null);
        MemoApp.MEMOS.clear();
        ContainerSettingsApp.SETTINGS.clear();
        delete(FILES);
        Screens.restore(SOURCES);
        // Runs the ContactsImportActivity that the restore started, so the contacts it imports are
        // part of the snapshot below.
        TestHost.runStartedActivity(ContactsImportActivity.class);
        // The restore may finish later, so the snapshot is retaken until it matches or 5000 ms
        // pass.
        assertTrue(TestHost.waitFor(5000, () -> data.equals(deviceData())));
    }

    private List<String> deviceData() throws Exception {
        // File contents come first, then each provider's rows, then memos and settings; this order
        // only has to be the same on both calls.
        List<String> data = new ArrayList<>(contents(FILES));
        data.addAll(rows(ContactsProvider.CONTACTS, "display_name", "phone"));
        data.addAll(rows(CalendarProvider.EVENTS, "title", "dtstart", "dtend"));
        data.addAll(rows(CalendarProvider.TASKS, "subject", "due"));
        data.addAll(rows(NotesApp.NOTES, "title", "text"));
        data.addAll(MemoApp.MEMOS);
        // TreeMap sorts the settings by key, so {b=2, a=1} and {a=1, b=2} both give "{a=1, b=2}",
        // and the string doesn't depend on the map's own order.
        data.add(new java.util.TreeMap<>(ContainerSettingsApp.SETTINGS).toString());
        return data;
    }
}
