/*
 * Drives the whole app under Robolectric from the command line and prints what a user would see.
 * It stores the server URL, starts the launcher activity and follows each activity it starts. It
 * then runs every pending job by building its JobService and calling onStartJob directly. Next it
 * fires the next alarm if it is already due and prints the state. With -Dtap it sends the matching
 * notification action, waits for the threads the tap started, and prints the state again;
 * toastsPrinted carries over between the two printState calls.
 */
package org.dalrimex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Robolectric stands in for Android and runs the app as the system would. Its name keeps
 * it out of the normal test run; the README gives the command:
 *
 *     mvn -q test -Dtest=AppHost -Dserver=http://127.0.0.1:8080/ [-Dtap="Saya Hadir"]
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /**
     * Every system service below is taken from this one application, so the shadows read the same
     * alarms, jobs and notifications that the app code wrote.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Toasts already reported, so printState prints a toast only when a new one has appeared since
     * its last call; for example, 0 after the first call and 1 after a tap prints the tap's toast.
     */
    private int toastsPrinted;

    @Test
    public void run() throws Exception {
        // The URL is stored before any activity starts because MainActivity loads it in onCreate
        // and ReminderScheduler drops schedules saved under any other URL.
        String server = System.getProperty("server");
        if (server == null) throw new IllegalArgumentException("give the server: -Dserver=http://127.0.0.1:8080/");
        AppConfig.setServerUrl(app, server);

        // The launcher starts the manifest's MAIN/LAUNCHER activity, and then each activity it asks for.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The loop stops when nothing was started or the started intent names no component, as
        // with the system permission request, which is printed below instead.
        while (intent != null && intent.getComponent() != null) {
            // asSubclass throws ClassCastException if the component's class is not an Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start and resume, so its onCreate work,
            // including ReminderScheduler.start, has run before the next lines.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            System.out.println("screen: " + type.getSimpleName());
            if (activity instanceof MainActivity) {
                // MainActivity sets the WebView itself as the content view, so it is the only
                // child of android.R.id.content.
                WebView page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
                System.out.println("  page: " + shadowOf(page).getLastLoadedUrl());
            }
            // Runs main-looper tasks posted up to two seconds ahead, such as the splash's delayed
            // start, which SplashActivityTest finds within 1800 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // Takes the next intent this activity started, or null, which ends the loop.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        // The system's own screens, such as the notification permission dialog.
        if (intent != null) System.out.println("asks: " + intent.getAction());

        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Robolectric does not run scheduled jobs by itself, so the sync job that
        // ReminderScheduler.start schedules runs only through this loop.
        for (JobInfo job : jobs.getAllPendingJobs()) {
            // The job is cancelled before it runs, so it no longer counts as pending.
            jobs.cancel(job.getId());
            JobService service = Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(JobService.class)).create().get();
            System.out.println("job " + job.getId() + ": " + job.getService().getShortClassName());
            // Only the job id is filled in; the service sees nulls and zeros for everything else.
            service.onStartJob(new JobParameters(null, null, job.getId(), null, null, null, 0, false, false, false, null, null, null));
            // Waits at most 300 × 50 ms = 15 s for the job to finish, then goes on without
            // failing.
            for (int i = 0; i < 300 && !shadowOf(service).getIsJobFinished(); i++) Thread.sleep(50);
        }

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Only an alarm due now is fired. For example, evaluate sets the alarm at the current time
        // when a window is open and unanswered, but leaves a later window's alarm in the future,
        // and that one is only printed.
        if (alarm != null && alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
            System.out.println("alarm: " + shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName());
            alarms.fireAlarm(alarm);
            // Lets the broadcast reach ReminderAlarmReceiver on the main looper before the state
            // is printed.
            shadowOf(Looper.getMainLooper()).idle();
        }
        printState();

        String tap = System.getProperty("tap");
        // Without -Dtap the run ends after the first state.
        if (tap == null) return;
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            for (Notification.Action action : notification.actions) {
                if (!action.title.toString().equals(tap)) continue;
                System.out.println("tap: " + tap);
                // Threads present before the tap, so that only threads the tap starts are waited
                // for below.
                Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
                // Sends the action's PendingIntent as the notification shade would.
                action.actionIntent.send();
                shadowOf(Looper.getMainLooper()).idle();
                // As Android keeps a process alive while a receiver's goAsync work runs.
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    // Each new non-daemon thread gets up to 10 s, so the hadir report can reach
                    // the server before the run ends.
                    if (!before.contains(thread) && !thread.isDaemon()) thread.join(10_000);
                }
                printState();
                // Only the first action whose title matches is tapped.
                return;
            }
        }
        System.out.println("no notification has the action " + tap);
    }

    private void printState() {
        List<Toast> toasts = shadowOf(app).getShownToasts();
        // Only the latest toast text is printed, so if several toasts appeared since the last
        // call, the earlier ones are not shown.
        if (toasts.size() > toastsPrinted) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        toastsPrinted = toasts.size();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (shadowOf(notifications).size() == 0) System.out.println("notifications: none");
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (Notification.Action action : notification.actions) System.out.println("  action: " + action.title);
        }
        ShadowAlarmManager.ScheduledAlarm next = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        // The time is printed in Asia/Jakarta, the zone in which the tests write reminder times.
        System.out.println("next alarm: " + (next == null ? "none"
                : Instant.ofEpochMilli(next.getTriggerAtMs()).atZone(ZoneId.of("Asia/Jakarta")).toLocalDateTime() + " Asia/Jakarta"));
    }
}
