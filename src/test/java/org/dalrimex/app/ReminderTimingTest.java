/*
 * Plain JUnit tests of ReminderTiming.windows at one fixed instant, so the results do not depend
 * on the clock. They cover windows that end after midnight, a day list that keeps only the named
 * weekdays, a lowercase day name that gives no windows, and an hour of 24 that is rejected.
 */
package org.dalrimex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

public class ReminderTimingTest {
    private static final long NOW = 1_765_000_000_000L;

    @Test
    public void windowAcrossMidnightEndsTheNextDay() {
        List<ReminderTiming.Window> windows = ReminderTiming.windows(NOW, "22:00", "01:00", "all");
        assertEquals(9, windows.size());
        for (ReminderTiming.Window window : windows) {
            // From 22:00 to 01:00 is 3 × 60 × 60,000 = 10,800,000 ms, so each window ends on the
            // next calendar day.
            assertEquals(3 * 60 * 60_000L, window.end - window.start);
        }
    }

    @Test
    public void namedDaysKeepOnlyThoseWeekdays() {
        SimpleDateFormat dayName = new SimpleDateFormat("EEEE", Locale.US);
        // Window starts are checked as Jakarta weekdays, the zone in which the times are read.
        dayName.setTimeZone(TimeZone.getTimeZone("Asia/Jakarta"));
        List<ReminderTiming.Window> windows = ReminderTiming.windows(NOW, "07:30", "09:00", "Friday, Sunday");
        assertEquals(3, windows.size());
        for (ReminderTiming.Window window : windows) {
            String day = dayName.format(window.start);
            assertTrue(day, day.equals("Sunday") || day.equals("Friday"));
        }
        // The lowercase name gives no windows, while the capitalised list above gives three.
        assertEquals(0, ReminderTiming.windows(NOW, "07:30", "09:00", "sunday").size());
        // storeSchedules catches this IllegalArgumentException as a RuntimeException and skips the
        // reminder.
        assertThrows(IllegalArgumentException.class, () -> ReminderTiming.windows(NOW, "24:00", "09:00", "all"));
    }
}
