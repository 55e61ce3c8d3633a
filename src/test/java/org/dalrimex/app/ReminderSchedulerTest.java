/*
 * Exercises ReminderScheduler together with the alarm receiver, the notification actions and
 * AppConfig under Robolectric. The tests cover ringing, snoozing, answering, the dropping of bad
 * entries and of another server's schedules, and how the server URL is normalised. setUp stores
 * SERVER as the app's URL before each test, so schedules stored under SERVER match it. The static
 * helpers build reminders relative to the current Jakarta time, fire the next alarm and tap
 * notification actions. ReminderSyncServiceTest reuses these helpers.
 */
package org.dalrimex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReminderSchedulerTest {
    /**
     * Must equal what AppConfig.getServerUrl gives back after setServerUrl; SplashActivityTest
     * shows this value is loaded unchanged.
     */
    static final String SERVER = "http://127.0.0.1:9/";

    private Application app;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        AppConfig.setServerUrl(app, SERVER);
    }

    /** "HH:mm" in Asia/Jakarta, minutes from now. */
    static String jakartaTime(int minutesFromNow) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Jakarta"));
        // Example: at 10:15 Jakarta time, jakartaTime(-30) gives "09:45" and jakartaTime(30) gives
        // "10:45". Near midnight the window crosses days, which ReminderTiming handles as
        // ReminderTimingTest shows.
        return format.format(new Date(System.currentTimeMillis() + minutesFromNow * 60_000L));
    }

    /** A reminder as the server sends it, with a window open from 30 minutes ago to 30 minutes ahead. */
    static JSONObject openReminder(int id) throws Exception {
        // snooze_minutes is 10, so the snooze action reads "Tunda 10 menit" and a rung alarm comes
        // back after ten minutes.
        return new JSONObject().put("id", id).put("title", "Ibadah Minggu").put("message", "Ibadah dimulai pukul 08:00")
                .put("start_time", jakartaTime(-30)).put("end_time", jakartaTime(30)).put("days", "all").put("snooze_minutes", 10);
    }

    static void fireAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        // The earliest alarm is fired without waiting for its trigger time, so a test can ring a
        // reminder that is set for later.
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull("an alarm is set", alarm);
        alarms.fireAlarm(alarm);
        // Idling runs ReminderAlarmReceiver, which evaluates with fromAlarm true and posts the
        // notification.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses an action of reminder 1's notification, as the notification shade does. */
    static void tap(String actionTitle) throws Exception {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reminder notifications carry the tag "reminder" and the reminder's id, so this finds
        // reminder 1's notification.
        for (Notification.Action action : shadowOf(manager).getNotification("reminder", 1).actions) {
            // Every action with the given title is sent, not only the first.
            if (action.title.toString().equals(actionTitle)) action.actionIntent.send();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long minutesToNextAlarm() {
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // scheduleAlarm reuses one PendingIntent, so each new alarm replaces the last one and
        // exactly one is expected.
        assertEquals(1, scheduled.size());
        // Rounding absorbs the milliseconds spent since scheduling; for example, 599,950 ms ahead
        // / 60,000 = 9.999, which rounds to 10.
        return Math.round((scheduled.get(0).getTriggerAtMs() - System.currentTimeMillis()) / 60_000.0);
    }

    @Test
    public void openWindowRingsUntilSnoozedOrAnswered() throws Exception {
        ReminderScheduler.storeSchedules(app, SERVER, new JSONArray().put(openReminder(1)));
        // storeSchedules evaluates with fromAlarm false, and for an open, unanswered window this
        // sets next to now, giving 0 minutes.
        assertEquals("a due reminder sets the alarm at once", 0, minutesToNextAlarm());

        fireAlarm();
        Notification shown = notifications.getNotification("reminder", 1);
        assertEquals("Ibadah Minggu", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Saya Hadir", shown.actions[0].title.toString());
        assertEquals("Tunda 10 menit", shown.actions[1].title.toString());
        // Evaluating from the alarm shows the notification and sets now + max(1, min(1440, 10)) ×
        // 60,000 ms, which is 10 minutes.
        assertEquals("unanswered, it rings again after the snooze time", 10, minutesToNextAlarm());

        tap("Tunda 10 menit");
        assertEquals("Pengingat ditunda 10 menit.", ShadowToast.getTextOfLatestToast());
        assertNull(notifications.getNotification("reminder", 1));
        // After the snooze the alarm stays ten minutes ahead, and the notification is gone.
        assertEquals(10, minutesToNextAlarm());
        // Before the deadline the alarm shows nothing.
        ReminderScheduler.evaluate(app, true);
        assertEquals(0, notifications.size());

        // Removing the snooze key ends the snooze at once; commit() writes before the next
        // evaluate reads it.
        app.getSharedPreferences("gpi_reminder_prefs", Context.MODE_PRIVATE).edit().remove("church_snooze_1").commit();
        // The reminder rings again, so there is a notification to tap.
        ReminderScheduler.evaluate(app, true);
        tap("Saya Hadir");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Konfirmasi disimpan"));
        // The hadir key for today's window now exists, so evaluate skips that window.
        ReminderScheduler.evaluate(app, true);
        assertEquals(0, notifications.size());
        // Today's window is answered, so the next alarm is the start of the next day's window.
        assertTrue("the next ring is the next day's window", minutesToNextAlarm() > 30);
    }

    @Test
    public void invalidEntriesAndAnotherServersSchedulesRingNothing() throws Exception {
        // Ids 0, 2, 3 and 4 and the plain string are all dropped by storeSchedules, so only
        // reminder 1 may ring.
        JSONArray reminders = new JSONArray()
                .put(openReminder(0))
                .put(openReminder(2).put("start_time", "25:00"))
                .put(openReminder(3).put("end_time", "later"))
                .put(openReminder(4).put("days", JSONObject.NULL))
                .put("not a reminder")
                .put(openReminder(1));
        ReminderScheduler.storeSchedules(app, SERVER, reminders);
        fireAlarm();
        assertEquals(1, notifications.size());
        assertNotNull(notifications.getNotification("reminder", 1));

        // Storing under a URL other than AppConfig's replaces the stored list. evaluate then reads
        // nothing and cancels the alarm.
        ReminderScheduler.storeSchedules(app, "http://127.0.0.1:8/", new JSONArray().put(openReminder(1)));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void serverUrlIsNormalisedAndSavingRestartsTheReminders() throws Exception {
        // This URL differs from SERVER, so evaluate finds no schedules and sets no alarm.
        ReminderScheduler.storeSchedules(app, "https://127.0.0.1:8080/", new JSONArray().put(openReminder(1)));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Clears any pending job so that the count below shows only what setServerUrl schedules.
        jobs.cancelAll();

        AppConfig.setServerUrl(app, " 127.0.0.1:8080 ");
        assertEquals("https://127.0.0.1:8080/", AppConfig.getServerUrl(app));
        assertEquals(1, jobs.getAllPendingJobs().size());
        assertEquals(0, minutesToNextAlarm());

        // An http LAN address written straight into the preferences is not used: getServerUrl
        // falls back to the default, and the test expects no alarm afterwards.
        app.getSharedPreferences("gpi_app_prefs", Context.MODE_PRIVATE).edit()
                .putString("custom_server_url", "http://192.168.1.5/").commit();
        assertEquals(AppConfig.DEFAULT_SERVER_URL, AppConfig.getServerUrl(app));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
