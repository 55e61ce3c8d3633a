/*
 * Computes the Asia/Jakarta time windows in which a reminder is active. windows checks each day
 * from yesterday to a week ahead and keeps the days named in the list, or all of them for "all".
 * It sets a start and an end on each kept day through setTime.
 */
package org.dalrimex.app;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class ReminderTiming {
    public static final class Window {
        public final long start;
        public final long end;
        public final String day;
        Window(long start, long end, String day) { this.start = start; this.end = end; this.day = day; }
    }

    public static List<Window> windows(long nowMillis, String startTime, String endTime, String days) {
        List<Window> result = new ArrayList<>();
        TimeZone zone = TimeZone.getTimeZone("Asia/Jakarta");
        SimpleDateFormat dayName = new SimpleDateFormat("EEEE", Locale.US);
        SimpleDateFormat storedDay = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        dayName.setTimeZone(zone);
        storedDay.setTimeZone(zone);
        // Starting at -1 keeps yesterday's window, whose end may still lie ahead when it crosses
        // midnight; nine days are checked.
        for (int offset = -1; offset <= 7; offset++) {
            Calendar start = Calendar.getInstance(zone);
            start.setTimeInMillis(nowMillis);
            start.add(Calendar.DATE, offset);
            // Names must match full US weekday names such as "Sunday"; spaces around commas are
            // ignored, but case is not.
            if (!"all".equals(days) && !Arrays.asList(days.split("\\s*,\\s*")).contains(dayName.format(start.getTime()))) continue;
            setTime(start, startTime);
            Calendar end = (Calendar) start.clone();
            setTime(end, endTime);
            // For start 22:00 and end 01:00, the end moves to the next day; equal times give a
            // zero-length window.
            if (end.before(start)) end.add(Calendar.DATE, 1);
            result.add(new Window(start.getTimeInMillis(), end.getTimeInMillis(), storedDay.format(start.getTime())));
        }
        return result;
    }

    private static void setTime(Calendar calendar, String value) {
        // Accepts HH:mm or HH:mm:ss. Out-of-range fields throw IllegalArgumentException, and a
        // missing minute or a non-number fails in the split or the parse.
        String[] parts = value.split(":");
        int hour = Integer.parseInt(parts[0]);
        int minute = Integer.parseInt(parts[1]);
        int second = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59 || second < 0 || second > 59) {
            throw new IllegalArgumentException("Invalid time");
        }
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
