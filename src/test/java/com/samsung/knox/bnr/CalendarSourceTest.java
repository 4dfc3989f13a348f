/*
 * Records the calendar's event and task rows, backs up CALENDAR, deletes both tables, restores,
 * and expects the same rows in the same order.
 */
package com.samsung.knox.bnr;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.device.CalendarProvider;

/** Events and tasks go up as the calendar app exports them and come back through its import. */
@RunWith(RobolectricTestRunner.class)
public class CalendarSourceTest extends SourceTestBase {
    @Test
    public void eventsAndTasksComeBack() throws Exception {
        List<String> events = rows(CalendarProvider.EVENTS, "title", "dtstart", "dtend");
        List<String> tasks = rows(CalendarProvider.TASKS, "subject", "due");
        // Four rows in all must exist before the backup, so an empty store that comes back empty
        // could not pass.
        assertEquals(4, events.size() + tasks.size());
        Screens.backUp("CALENDAR");
        app.getContentResolver().delete(CalendarProvider.EVENTS, null, null);
        app.getContentResolver().delete(CalendarProvider.TASKS, null, null);
        Screens.restore("CALENDAR");
        assertEquals(events, rows(CalendarProvider.EVENTS, "title", "dtstart", "dtend"));
        assertEquals(tasks, rows(CalendarProvider.TASKS, "subject", "due"));
    }
}
