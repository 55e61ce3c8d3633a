/*
 * Shows the splash layout with a fade-in and asks ReminderScheduler to schedule its alarm with
 * 1000L. After 1.8 seconds it opens MainActivity and finishes.
 */
package org.dalrimex.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {
    /** Durasi tampilan splash (milidetik). */
    private static final int SPLASH_DURATION = 1800;
    /**
     * Bound to the main looper so the delayed navigation runs on the UI thread; kept as a field so
     * onDestroy can remove it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        View root = findViewById(R.id.splashRoot);
        // Fade-in lembut pada tampilan splash.
        Animation animation = new AlphaAnimation(0.2f, 1f);
        animation.setDuration(800);
        // fillAfter keeps the view at full opacity after the 800 ms fade instead of snapping back
        // to 0.2.
        animation.setFillAfter(true);
        if (root != null) root.startAnimation(animation);
        ReminderScheduler.scheduleAlarm(this, 1000L);

        handler.postDelayed(() -> {
            startActivity(new Intent(this, MainActivity.class));
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            // Finishing removes the splash from the back stack, so Back from MainActivity does not
            // return here.
            finish();
        }, SPLASH_DURATION);
    }

    @Override
    protected void onDestroy() {
        // Back or a rotation ends this splash: its pending navigation goes with it.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
