/*
 * Checks the sync job and the hadir report against a local HttpServer that serves the two reminder
 * paths. setUp points AppConfig at the server's own port. syncAndCountAlarms runs
 * ReminderSyncService as a job and counts the alarms it leaves. Each test sets the schedules
 * answer first, because the handler sends whatever schedulesAnswer holds at that moment.
 */
package org.dalrimex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobParameters;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sync job and the hadir report against a server on 127.0.0.1 that answers as the church server does. */
@RunWith(RobolectricTestRunner.class)
public class ReminderSyncServiceTest {
    /**
     * The server's handler thread fills this queue, and the test takes from it with a timeout.
     */
    private final BlockingQueue<String> hadirReports = new LinkedBlockingQueue<>();
    /**
     * This field is volatile because the test thread writes it and the server's handler thread
     * reads it.
     */
    private volatile String schedulesAnswer;
    private HttpServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/reminder/schedules", exchange -> {
            byte[] body = schedulesAnswer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
        server.createContext("/api/reminder/hadir", exchange -> {
            hadirReports.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the 200 status with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        AppConfig.setServerUrl(app, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void answerSchedules(boolean success, String timezone) throws Exception {
        // The reminder is always reminder 1, open now; only success and timezone vary between
        // calls.
        schedulesAnswer = new JSONObject().put("success", success).put("timezone", timezone)
                .put("reminders", new JSONArray().put(ReminderSchedulerTest.openReminder(1))).toString();
    }

    private int syncAndCountAlarms() throws Exception {
        ReminderSyncService service = Robolectric.buildService(ReminderSyncService.class).create().get();
        // 1001 is the SYNC_JOB_ID that ReminderScheduler.start schedules.
        service.onStartJob(new JobParameters(null, null, 1001, null, null, null, 0, false, false, false, null, null, null));
        // Waits up to 200 × 50 ms = 10 s for the job to call jobFinished.
        for (int i = 0; i < 200 && !shadowOf(service).getIsJobFinished(); i++) Thread.sleep(50);
        assertTrue("the job finished", shadowOf(service).getIsJobFinished());
        // There is only ever one alarm, so the count is 1 when a due reminder was stored and 0
        // otherwise.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
    }

    @Test
    public void syncStoresOnlyASuccessfulAnswerInAsiaJakarta() throws Exception {
        answerSchedules(false, "Asia/Jakarta");
        // An answer with success false stores nothing.
        assertEquals(0, syncAndCountAlarms());
        answerSchedules(true, "UTC");
        // A success in UTC is not stored either; only Asia/Jakarta passes.
        assertEquals(0, syncAndCountAlarms());
        answerSchedules(true, "Asia/Jakarta");
        assertEquals("the stored reminder is due", 1, syncAndCountAlarms());
    }

    @Test
    public void sayaHadirReportsTheReminderToTheServer() throws Exception {
        answerSchedules(true, "Asia/Jakarta");
        syncAndCountAlarms();
        ReminderSchedulerTest.fireAlarm();
        ReminderSchedulerTest.tap("Saya Hadir");
        // The report is waited for with a 10-second timeout because it may arrive after the tap
        // returns, from another thread.
        String report = hadirReports.poll(10, TimeUnit.SECONDS);
        // Only the reminder id is checked; the attendee name's value is left open.
        assertTrue(report, report.startsWith("reminder_id=1&attendee_name="));
    }
}
