/*
 * Reads and saves the server base URL in private shared preferences, with a default when none is
 * stored. Reads replace some saved values with the default. Saves normalize the URL and then
 * cancel and restart the ReminderScheduler alarm.
 */
package org.dalrimex.app;

import android.content.Context;
import android.content.SharedPreferences;

public class AppConfig {
    public static final String DEFAULT_SERVER_URL = "https://church-app.example/";
    private static final String KEY_SERVER_URL    = "custom_server_url";
    private static final String PREF_NAME         = "gpi_app_prefs";

    public static String getServerUrl(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // A saved value matching any pattern below is overwritten through setServerUrl, so this
        // read can also restart reminders.
        String saved = prefs.getString(KEY_SERVER_URL, DEFAULT_SERVER_URL);
        
        // Paksa data lama (cache) untuk tembak ke server baru
        if (saved != null && (saved.contains("10.0.2.2") || saved.contains("192.168.") || 
                              saved.contains("localhost") || saved.startsWith("http://church-app"))) {
            setServerUrl(ctx, DEFAULT_SERVER_URL);
            return DEFAULT_SERVER_URL;
        }
        return saved;
    }

    public static void setServerUrl(Context ctx, String url) {
        if (url == null || url.trim().isEmpty()) url = DEFAULT_SERVER_URL;
        url = url.trim();
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "https://" + url;
        }
        if (!url.endsWith("/")) url += "/";
        
        SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_SERVER_URL, url).apply();

        // Cancel and restart run on every save, including the one made from getServerUrl.
        ReminderScheduler.cancelAlarm(ctx);
        ReminderScheduler.start(ctx);
    }
}
