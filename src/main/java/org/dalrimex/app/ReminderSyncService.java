/*
 * Fetches reminder schedules from the server on a single-thread executor and passes them to
 * ReminderScheduler.storeSchedules. onStartJob tracks the Future by job id, onStopJob cancels it
 * with interruption, and onDestroy shuts the executor down. The worker calls jobFinished itself
 * unless it was interrupted.
 */
package org.dalrimex.app;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class ReminderSyncService extends JobService {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Map<Integer, Future<?>> tasks = new ConcurrentHashMap<>();

    @Override
    public boolean onStartJob(JobParameters params) {
        Future<?> task = executor.submit(() -> {
            HttpURLConnection connection = null;
            try {
                String serverUrl = AppConfig.getServerUrl(this);
                URL url = new URL(serverUrl + "api/reminder/schedules");
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(6000);
                connection.setReadTimeout(6000);
                connection.setRequestProperty("Accept", "application/json");
                // Non-200 responses are skipped without an error; the finally block still
                // disconnects and finishes.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    try (InputStream input = connection.getInputStream()) {
                        byte[] buffer = new byte[4096];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            // Checked before each write, so the body is capped at 1 MiB: with
                            // 1,046,000 bytes buffered, a 4096-byte read gives 1,050,096 and
                            // throws.
                            if (output.size() + read > 1024 * 1024) throw new IOException("Schedule response too large");
                            output.write(buffer, 0, read);
                        }
                    }
                    JSONObject payload = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
                    // Stores only a successful Asia/Jakarta payload, and only if the job was not
                    // cancelled and the configured server URL still equals the one fetched from,
                    // so data from an old server is dropped.
                    if (payload.optBoolean("success") && "Asia/Jakarta".equals(payload.optString("timezone"))
                            && !Thread.currentThread().isInterrupted()
                            && serverUrl.equals(AppConfig.getServerUrl(this))) {
                        ReminderScheduler.storeSchedules(this, serverUrl, payload.getJSONArray("reminders"));
                    }
                }
            } catch (Exception error) {
                Log.w("ReminderSync", "Sinkronisasi tertunda: " + error.getMessage());
            } finally {
                if (connection != null) connection.disconnect();
                // An interrupt means onStopJob already cancelled the job, so only runs that were
                // not interrupted report jobFinished.
                if (!Thread.currentThread().isInterrupted()) jobFinished(params, false);
            }
        });
        tasks.put(params.getJobId(), task);
        // true tells JobScheduler the work continues on the worker thread until jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Future<?> task = tasks.remove(params.getJobId());
        if (task != null) task.cancel(true);
        // true asks JobScheduler to reschedule the stopped job.
        return true;
    }

    @Override
    public void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }
}
