package org.dalrimex.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Menyimpan jadwal pengingat dari server, mengevaluasinya, dan menjadwalkan alarm berikutnya.
 */
public final class ReminderScheduler {

    private static final String TAG = "ReminderScheduler";
    /** The same preferences in which ReminderActionReceiver writes the hadir and snooze keys. */
    private static final String PREF_NAME = "gpi_reminder_prefs";
    private static final String KEY_SCHEDULES = "schedules";
    private static final String KEY_SCHEDULES_SERVER_URL = "schedules_server_url";
    private static final int SYNC_JOB_ID = 1001;

    private ReminderScheduler() {
    }

    /**
     * Sets the one exact wake-up alarm that broadcasts to ReminderAlarmReceiver after delayMillis,
     * replacing any earlier one.
     */
    public static void scheduleAlarm(Context context, long delayMillis) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + Math.max(0L, delayMillis), alarmIntent(context));
    }

    public static void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent(context));
    }

    /**
     * Schedules the sync job, which runs once a network is there, and evaluates what is stored.
     */
    public static void start(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(new JobInfo.Builder(SYNC_JOB_ID, new ComponentName(context, ReminderSyncService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build());
        evaluate(context, false);
    }

    /**
     * Keeps the reminders whose id and times are valid, stores them with the server URL that they
     * came from, and evaluates them.
     */
    public static void storeSchedules(Context context, String serverUrl, JSONArray reminders) throws JSONException {
        JSONArray valid = new JSONArray();
        long now = System.currentTimeMillis();
        for (int i = 0; i < reminders.length(); i++) {
            JSONObject reminder = reminders.optJSONObject(i);
            if (reminder == null || reminder.optInt("id", 0) < 1) continue;
            try {
                ReminderTiming.windows(now, reminder.getString("start_time"), reminder.getString("end_time"), reminder.getString("days"));
            } catch (JSONException | RuntimeException error) {
                Log.w(TAG, "Jadwal tidak valid dilewati: " + reminder.opt("id"));
                continue;
            }
            valid.put(reminder);
        }
        prefs(context).edit()
                .putString(KEY_SCHEDULES, valid.toString())
                .putString(KEY_SCHEDULES_SERVER_URL, serverUrl)
                .apply();
        evaluate(context, false);
    }

    /**
     * Shows the reminders whose window is open now when called from the alarm, then sets the
     * alarm for the next thing ahead, or cancels it when there is none.
     */
    public static void evaluate(Context context, boolean fromAlarm) {
        SharedPreferences prefs = prefs(context);
        JSONArray reminders = storedReminders(context, prefs);
        long now = System.currentTimeMillis();
        long next = Long.MAX_VALUE;
        for (int i = 0; i < reminders.length(); i++) {
            JSONObject reminder = reminders.optJSONObject(i);
            if (reminder == null) continue;
            int id = reminder.optInt("id");
            int snoozeMinutes = reminder.optInt("snooze_minutes", 10);
            for (ReminderTiming.Window window : ReminderTiming.windows(now, reminder.optString("start_time"),
                    reminder.optString("end_time"), reminder.optString("days"))) {
                if (window.start > now) {
                    next = Math.min(next, window.start);
                    continue;
                }
                if (now >= window.end || prefs.getBoolean("church_hadir_" + id + "_" + window.day, false)) continue;
                long snoozeUntil = prefs.getLong("church_snooze_" + id, 0L);
                if (snoozeUntil > now) {
                    next = Math.min(next, snoozeUntil);
                    continue;
                }
                if (fromAlarm) {
                    ReminderNotificationHelper.showReminderNotification(context, id, reminder.optString("title"),
                            reminder.optString("message"), snoozeMinutes, window.day);
                    // Rings again after the snooze time until the user answers, within the same
                    // bounds that ReminderActionReceiver puts on a snooze.
                    next = Math.min(next, now + Math.max(1, Math.min(1440, snoozeMinutes)) * 60_000L);
                } else {
                    next = now;
                }
            }
        }
        if (next == Long.MAX_VALUE) {
            cancelAlarm(context);
        } else {
            scheduleAlarm(context, next - now);
        }
    }

    /** The stored reminders, or none when they came from another server than the one set now. */
    private static JSONArray storedReminders(Context context, SharedPreferences prefs) {
        if (!AppConfig.getServerUrl(context).equals(prefs.getString(KEY_SCHEDULES_SERVER_URL, null))) {
            return new JSONArray();
        }
        try {
            return new JSONArray(prefs.getString(KEY_SCHEDULES, "[]"));
        } catch (JSONException error) {
            return new JSONArray();
        }
    }

    private static PendingIntent alarmIntent(Context context) {
        Intent intent = new Intent(context, ReminderAlarmReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
