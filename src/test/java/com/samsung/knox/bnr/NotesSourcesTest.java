/*
 * Snapshots the memo list, the notes provider's rows and two stored files. It then backs up the
 * MEMO, SNOTE and SAMSUNGNOTE sources, wipes all three stores, restores, and compares each store
 * with its snapshot.
 */
package com.samsung.knox.bnr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.device.MemoApp;
import standin.device.NotesApp;

/** Memos, S Note files and notes go up and come back through their apps' requests. */
@RunWith(RobolectricTestRunner.class)
public class NotesSourcesTest extends SourceTestBase {
    static final String[] SNOTE_FILES = {"SnoteData/n1.spd", "SnoteData/n2.spd"};

    @Test
    public void memosAndNotesComeBack() throws Exception {
        // Copied, because MEMOS is cleared in place below.
        List<String> memos = new ArrayList<>(MemoApp.MEMOS);
        List<String> notes = rows(NotesApp.NOTES, "title", "text");
        List<String> snotes = contents(SNOTE_FILES);
        Screens.backUp("MEMO", "SNOTE", "SAMSUNGNOTE");
        MemoApp.MEMOS.clear();
        app.getContentResolver().delete(NotesApp.NOTES, null, null);
        delete(SNOTE_FILES);
        Screens.restore("MEMO", "SNOTE", "SAMSUNGNOTE");
        assertEquals(memos, MemoApp.MEMOS);
        assertEquals(snotes, contents(SNOTE_FILES));
        // Only the notes rows are polled, for up to 5 seconds, so they may arrive after restore
        // returns.
        assertTrue(TestHost.waitFor(5000, () -> notes.equals(rows(NotesApp.NOTES, "title", "text"))));
    }
}
