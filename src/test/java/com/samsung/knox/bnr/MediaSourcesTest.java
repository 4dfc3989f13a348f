/*
 * Reads eight media files, backs up the IMAGE, VIDEO, AUDIO and DOCUMENTS sources, deletes the
 * files, restores, and expects the same contents in the same order.
 */
package com.samsung.knox.bnr;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Pictures, videos, audio and documents that the media store lists go up and come back. */
@RunWith(RobolectricTestRunner.class)
public class MediaSourcesTest extends SourceTestBase {
    /**
     * Two files for each source, with a different extension on each file in a folder.
     */
    static final String[] FILES = {"DCIM/Camera/a.jpg", "DCIM/b.png", "Movies/c.mp4", "Movies/d.3gp", "Music/e.mp3",
            "Music/f.ogg", "Documents/g.pdf", "Documents/h.txt"};

    @Test
    public void mediaFilesComeBack() throws Exception {
        List<String> before = contents(FILES);
        Screens.backUp("IMAGE", "VIDEO", "AUDIO", "DOCUMENTS");
        delete(FILES);
        Screens.restore("IMAGE", "VIDEO", "AUDIO", "DOCUMENTS");
        assertEquals(before, contents(FILES));
    }
}
