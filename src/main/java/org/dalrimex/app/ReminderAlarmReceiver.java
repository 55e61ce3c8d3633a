/*
 * Runs when an AlarmManager alarm fires. It holds a partial wake lock, for at most 15 seconds,
 * while ReminderScheduler.evaluate runs on the receiving thread, then releases the lock.
 */
package org.dalrimex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

/**
 * Menerima alarm terjadwal dari AlarmManager dan menjalankan evaluasi jadwal.
 */
public class ReminderAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "ReminderAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Alarm pengingat diterima dari AlarmManager.");
        Context appContext = context.getApplicationContext();

        // Dapatkan Partial WakeLock agar CPU tetap berjaga sejenak saat mengevaluasi pengingat
        PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = null;
        if (pm != null) {
            // Batas waktu 15 detik
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "gpi:reminder_alarm_wake");
            // Not reference counted, so the single release below ends the lock.
            wakeLock.setReferenceCounted(false);
            // The timeout lets the system drop the lock if evaluate hangs; the release below may
            // then find it gone, hence the isHeld check.
            wakeLock.acquire(15_000L);
        }

        try {
            // Evaluasi jadwal secara langsung
            ReminderScheduler.evaluate(appContext, true);
        } catch (Throwable t) {
            // Catching Throwable keeps a failed evaluation from crashing the receiver.
            Log.e(TAG, "Kesalahan saat evaluasi pengingat: " + t.getMessage(), t);
        } finally {
            if (wakeLock != null && wakeLock.isHeld()) {
                try {
                    wakeLock.release();
                } catch (Throwable ignored) {}
            }
        }
    }
}
