/*
 * Opens the main screen with an account set up, finds its Info entry by text and clicks it, then
 * builds the info activity from the intent that click started. It checks the title, the phone text
 * of the description, and that the terms text carries one link whose URL appears in the activity's
 * link markup.
 */
package com.samsung.knox.bnr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.samsung.knox.bnr.ui.InfoActivity;
import com.samsung.knox.bnr.ui.MainFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * Job 10: with an account the main screen's menu shows Info; it opens the info screen, which
 * shows its description and the terms link.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoScreenTest {

    @Test
    public void menuOpensInfoScreen() throws Exception {
        TestHost.setUp(true);
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        View root = main.getWindow().getDecorView();
        String info = main.getString(R.string.info);
        // Polls for up to 5 seconds for the Info text to appear before searching for its view.
        assertTrue(TestHost.waitFor(5000, () -> TestHost.texts(root).contains(info)));
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, info, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();

        Intent next = TestHost.nextStarted();
        assertEquals(InfoActivity.class.getName(), next.getComponent().getClassName());
        // The click only records the start under Robolectric, so the recorded intent is used to
        // build the activity by hand.
        InfoActivity screen = Robolectric.buildActivity(InfoActivity.class, next).setup().get();
        assertEquals(info, screen.getTitle().toString());
        assertEquals(screen.getString(R.string.device_and_os_difference_description_phone),
                ((TextView) screen.findViewById(R.id.device_os_difference_description)).getText().toString());
        Spanned terms = (Spanned) ((TextView) screen.findViewById(R.id.terms_condition_description)).getText();
        URLSpan[] links = terms.getSpans(0, terms.length(), URLSpan.class);
        assertEquals(1, links.length);
        // The span's URL must sit inside linkUrl as an href='...' attribute, which ties the shown
        // link to the markup.
        assertTrue(InfoActivity.linkUrl.contains("href='" + links[0].getURL() + "'"));
    }
}
