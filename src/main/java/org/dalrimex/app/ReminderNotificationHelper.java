/*
 * Shows the reminder notification and plays the church bell for it. showReminderNotification
 * checks that notifications are allowed and, on Android 8+, creates or reuses a high-importance
 * alarm channel. It wires a tap intent to MainActivity and two buttons handled by
 * ReminderActionReceiver. It posts under tag "reminder" with the reminder id and starts a
 * MediaPlayer copy of the bell. The one static sMediaPlayer is shared by playAlarmSound,
 * stopAlarmSound and cancelNotification, and the class's synchronized methods serialize access to
 * it.
 */
package org.dalrimex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Kelas helper untuk menangani pembuatan Notifikasi dan Playback suara lonceng gereja secara langsung.
 */
public class ReminderNotificationHelper {

    /**
     * Once a channel with this id exists on a device, its sound, vibration and importance stay
     * fixed, so changes to those settings here only take effect under a new id.
     */
    public static final String CHANNEL_ID = "gpi_church_reminders_v4";
    private static final String TAG = "ReminderNotification";

    /**
     * Holds at most one player: playAlarmSound releases any previous one before creating the next,
     * and stopAlarmSound sets this back to null.
     */
    private static MediaPlayer sMediaPlayer;

    /**
     * Menampilkan Heads-Up Notification interaktif dan memutar audio lonceng secara langsung.
     */
    public static synchronized boolean showReminderNotification(Context context, int reminderId, String title, String message, int snoozeMinutes, String occurrenceDay) {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        // Returns false without posting when the user has turned off the app's notifications, so
        // callers know the reminder was not shown.
        if (!notificationManagerCompat.areNotificationsEnabled()) {
            Log.w(TAG, "Notifikasi dinonaktifkan oleh pengguna.");
            return false;
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                
        // 1. Dapatkan audio lonceng suara custom
        Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.church_bell);
        
        // 2. Konfigurasi Audio Attributes untuk alarm
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                .build();

        // Buat notification channel untuk Android 8.0 (Oreo) atau lebih baru yang mengizinkan Heads-Up/Pop-up
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Pengingat Ibadah & Alarm Gereja",
                    NotificationManager.IMPORTANCE_HIGH // Mudah memicu pop-up Heads-Up di layar
            );
            channel.setDescription("Alarm lonceng dan jadwal ibadah Gereja Contoh yang berbunyi tepat waktu.");
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{0, 500, 200, 500, 200, 800});
            channel.setSound(soundUri, audioAttributes);
            channel.setBypassDnd(true); // Lewati mode Jangan Ganggu
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // Recreating an existing channel keeps the importance the user set, so the read-back
            // below reflects the user's choice.
            notificationManager.createNotificationChannel(channel);
            
            NotificationChannel createdChannel = notificationManager.getNotificationChannel(CHANNEL_ID);
            // IMPORTANCE_NONE means the user blocked this channel; returning false skips both the
            // post and the bell.
            if (createdChannel != null && createdChannel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                return false;
            }
        }

        // Intent untuk membuka aplikasi saat notifikasi di-tap oleh pengguna
        Intent openIntent = new Intent(context, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The reminder id as request code gives each reminder its own tap intent;
        // FLAG_UPDATE_CURRENT refreshes an existing one, and FLAG_IMMUTABLE stops other apps from
        // filling in or changing it.
        PendingIntent openPendingIntent = PendingIntent.getActivity(
                context,
                reminderId,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // PendingIntent untuk aksi notifikasi
        PendingIntent hadirPendingIntent = getActionPendingIntent(context, reminderId, occurrenceDay, snoozeMinutes, ReminderActionReceiver.ACTION_HADIR);
        PendingIntent snoozePendingIntent = getActionPendingIntent(context, reminderId, occurrenceDay, snoozeMinutes, ReminderActionReceiver.ACTION_SNOOZE);

        // Bangun Heads-Up Notification interaktif
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_splash))
                .setContentTitle(title)
                .setContentText(message)
                .setSubText("Pengingat Ibadah")
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message)
                        .setSummaryText("Pengingat Ibadah \u2022 Gereja Contoh"))
                .setColor(Color.parseColor("#17324D"))
                .setPriority(NotificationCompat.PRIORITY_MAX) // Memicu Heads-up display/pop-up di atas layar
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC) // Tetap nampak di atas layar kunci (lock screen)
                .setAutoCancel(true) // Notification hilang otomatis jika di-tap buka aplikasi
                .setContentIntent(openPendingIntent)
                .setFullScreenIntent(openPendingIntent, true) // Agar muncul full-screen alarm UI di layar HP
                .setSound(soundUri, AudioManager.STREAM_ALARM) // Mainkan suara lonceng secara native
                .setVibrate(new long[]{0, 500, 200, 500, 200, 800})
                .addAction(0, "Saya Hadir", hadirPendingIntent)
                .addAction(0, "Tunda " + snoozeMinutes + " menit", snoozePendingIntent);

        try {
            // A later notify with the same tag and id replaces this notification, and
            // cancelNotification removes it by that same pair.
            notificationManager.notify(
                    "reminder",
                    reminderId,
                    builder.build()
            );
            
            // Putar suara alarm secara manual dari MediaPlayer sebagai fallback
            playAlarmSound(context, soundUri, audioAttributes);
            // Reaching here means the notification was posted; playAlarmSound catches its own
            // failures, so they do not change this result.
            return true;
        } catch (SecurityException error) {
            // Thrown when the app may not post notifications; the method returns false before any
            // bell plays.
            Log.e(TAG, "Izin posting notifikasi ditolak: " + error.getMessage());
            return false;
        }
    }

    /**
     * Buat PendingIntent untuk Broadcast Action saat notifikasi aksi di-tap.
     */
    private static PendingIntent getActionPendingIntent(Context context, int reminderId, String occurrenceDay, int snoozeMinutes, String action) {
        // Both buttons share the reminder id as request code. The data URI, built from id, day and
        // action, keeps each PendingIntent distinct per reminder, day and button. Without it, a
        // newer notification for the same reminder and action would overwrite the older one's
        // extras through FLAG_UPDATE_CURRENT.
        Intent intent = new Intent(context, ReminderActionReceiver.class)
                .setAction(action)
                .setData(Uri.parse("gpi://reminder/" + reminderId + "/" + occurrenceDay + "/" + action))
                .putExtra(ReminderActionReceiver.EXTRA_REMINDER_ID, reminderId)
                .putExtra("occurrence_day", occurrenceDay)
                .putExtra(ReminderActionReceiver.EXTRA_SNOOZE_MINUTES, snoozeMinutes);
        
        return PendingIntent.getBroadcast(
                context,
                reminderId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Memutar suara lonceng langsung menggunakan MediaPlayer secara statis.
     */
    public static synchronized void playAlarmSound(Context context, Uri soundUri, AudioAttributes audioAttributes) {
        try {
            stopAlarmSound(); // Hentikan instance audio sebelumnya jika sedang aktif

            sMediaPlayer = new MediaPlayer();
            sMediaPlayer.setDataSource(context, soundUri);
            sMediaPlayer.setAudioAttributes(audioAttributes);

            sMediaPlayer.setLooping(false); // Putar 1x saja
            // Both listeners release the player, after one play-through or after an error.
            sMediaPlayer.setOnCompletionListener(mp -> {
                stopAlarmSound();
            });
            sMediaPlayer.setOnErrorListener((mp, what, extra) -> {
                stopAlarmSound();
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });

            sMediaPlayer.prepare();
            sMediaPlayer.start();
        } catch (Throwable t) {
            // Setup and start failures are logged and swallowed; the notification's own channel
            // sound still applies.
            Log.w(TAG, "Gagal memutar audio lonceng langsung: " + t.getMessage());
        }
    }

    /**
     * Menghentikan suara lonceng jika sedang berbunyi.
     */
    public static synchronized void stopAlarmSound() {
        if (sMediaPlayer != null) {
            try {
                // stop and release are guarded separately, so a player in a bad state is still
                // released and the field is cleared.
                if (sMediaPlayer.isPlaying()) {
                    sMediaPlayer.stop();
                }
            } catch (Throwable ignored) {}
            try {
                sMediaPlayer.release();
            } catch (Throwable ignored) {}
            sMediaPlayer = null;
        }
    }

    /**
     * Batalkan notifikasi tertentu di status bar.
     */
    public static void cancelNotification(Context context, int reminderId) {
        // Stops the shared bell even if another reminder started it, since only one player exists.
        stopAlarmSound(); // Matikan bunyinya juga
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same "reminder" tag as notify; an untagged cancel by id would not match.
        notificationManager.cancel("reminder", reminderId);
    }
}
