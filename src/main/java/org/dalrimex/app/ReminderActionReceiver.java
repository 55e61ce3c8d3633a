/*
 * Handles taps on the two buttons of a reminder notification. onReceive drops intents that lack a
 * positive reminder id or a known action. It then cancels the notification and bell, and takes the
 * occurrence day from the intent or from today's date in Asia/Jakarta. "Hadir" stores a per-day
 * attendance flag and posts attendance on a background thread kept alive by goAsync. Snooze stores
 * an absolute wake time. Both branches write to gpi_reminder_prefs and then run
 * ReminderScheduler.evaluate.
 */
package org.dalrimex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Menerima aksi dari notifikasi pengingat ibadah:
 * - ACTION_HADIR: Mengirim status kehadiran ke server dan menghapus notifikasi.
 * - ACTION_SNOOZE: Menyimpan offset penundaan ke SharedPreferences dan mengelola siklus pengingat.
 */
public class ReminderActionReceiver extends BroadcastReceiver {

    /**
     * ReminderNotificationHelper puts these actions on its button intents; onReceive ignores any
     * other action.
     */
    public static final String ACTION_HADIR = "org.dalrimex.app.ACTION_HADIR";
    public static final String ACTION_SNOOZE = "org.dalrimex.app.ACTION_SNOOZE";

    public static final String EXTRA_REMINDER_ID = "extra_reminder_id";
    public static final String EXTRA_SNOOZE_MINUTES = "extra_snooze_minutes";

    private static final String TAG = "ReminderActionReceiver";
    private static final String PREF_NAME = "gpi_reminder_prefs";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A missing id yields the default 0, which the check below rejects because valid ids start
        // at 1.
        int reminderId = intent.getIntExtra(EXTRA_REMINDER_ID, 0);

        if (reminderId < 1 || (!ACTION_HADIR.equals(action) && !ACTION_SNOOZE.equals(action))) {
            return;
        }

        // Batalkan notifikasi dan matikan lonceng
        ReminderNotificationHelper.cancelNotification(context, reminderId);

        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Jakarta"));
        // The day comes from the notification that was tapped, so a tap after midnight still marks
        // the day it was built for; without it, today's Jakarta date is used.
        String occurrenceDay = intent.getStringExtra("occurrence_day");
        if (occurrenceDay == null) {
            occurrenceDay = sdf.format(new Date());
        }

        if (ACTION_HADIR.equals(action)) {
            // 1. Kunci kehadiran di lokal HP
            String hadirKey = "church_hadir_" + reminderId + "_" + occurrenceDay;
            // apply updates the in-memory preferences at once and writes to disk later, so reads
            // in this process right after see the flag.
            prefs.edit().putBoolean(hadirKey, true).apply();

            // 2. Tampilkan Toast singkat di handphone
            Toast.makeText(context, "Konfirmasi disimpan di handphone. Pengingat hari ini dihentikan.", Toast.LENGTH_LONG).show();

            // 3. Kirim lapor kehadiran ke server secara asinkron (Background Thread)
            Context appContext = context.getApplicationContext();
            // goAsync keeps the broadcast active after onReceive returns; finish sits in finally
            // so it runs whether the POST succeeds, fails or throws.
            final BroadcastReceiver.PendingResult result = goAsync();
            new Thread(() -> {
                try {
                    sendHadirToServer(appContext, reminderId);
                } finally {
                    result.finish();
                }
            }).start();

            // 4. Panggil evaluasi ulang untuk menjadwalkan ulang/matikan alarm
            ReminderScheduler.evaluate(context, false);

        } else if (ACTION_SNOOZE.equals(action)) {
            // 1. Simpan waktu tunda di SharedPreferences
            int snoozeMin = intent.getIntExtra(EXTRA_SNOOZE_MINUTES, 10);
            // Jaga batas aman: minimum snooze adalah 1 menit, dan maksimum 1440 menit (24 jam)
            snoozeMin = Math.max(1, Math.min(1440, snoozeMin));
            
            // After clamping to 1..1440, the default 10 gives 600,000 ms and 1440 gives 86,400,000
            // ms; the 60_000L literal makes the product a long. The value stored is an absolute
            // epoch time, not a duration.
            long snoozeUntil = System.currentTimeMillis() + snoozeMin * 60_000L;
            prefs.edit().putLong("church_snooze_" + reminderId, snoozeUntil).apply();

            // 2. Tampilkan Toast singkat
            Toast.makeText(context, "Pengingat ditunda " + snoozeMin + " menit.", Toast.LENGTH_SHORT).show();

            // 3. Panggil evaluasi ulang
            ReminderScheduler.evaluate(context, false);
        }
    }

    /**
     * Melakukan HTTP POST ke endpoint lapor hadir di server.
     */
    private void sendHadirToServer(Context context, int reminderId) {
        if (reminderId < 1) return;

        String serverUrl = AppConfig.getServerUrl(context);
        // Adds a slash only when absent, so a base URL with or without one yields
        // .../api/reminder/hadir.
        if (!serverUrl.endsWith("/")) serverUrl += "/";
        String endpoint = serverUrl + "api/reminder/hadir";

        try {
            URL url = new URL(endpoint);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            String attendeeName = "Jemaat Handphone (Android App)";

            String postData = "reminder_id=" + URLEncoder.encode(String.valueOf(reminderId), "UTF-8") +
                              "&attendee_name=" + URLEncoder.encode(attendeeName, "UTF-8");

            byte[] out = postData.getBytes(StandardCharsets.UTF_8);
            conn.setFixedLengthStreamingMode(out.length);
            conn.connect();
            try (OutputStream os = conn.getOutputStream()) {
                os.write(out);
            }

            // The status is only logged, so every response, success or error, ends the attempt
            // without a retry.
            int response = conn.getResponseCode();
            Log.d(TAG, "Lapor Hadir ke server response: " + response);
            conn.disconnect();
        } catch (Exception e) {
            // Network and encoding errors are only logged; the local attendance flag set earlier
            // stays in place.
            Log.e(TAG, "Gagal lapor hadir ke server: " + e.getMessage());
        }
    }
}
