/*
 * Stand-in for the church server, which can't be had here: a small working replacement for the
 * two paths that the app calls, written from its callers (ReminderSyncService and
 * ReminderActionReceiver). Run it with the JDK as it is, on 127.0.0.1:
 *
 *     java stubs/ChurchServer.java PORT REMINDERS_FILE
 *
 * GET  api/reminder/schedules  answers the reminders of REMINDERS_FILE (a JSON array, read at each request).
 * POST api/reminder/hadir      takes the form fields reminder_id and attendee_name, prints the report.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class ChurchServer {

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/ChurchServer.java PORT REMINDERS_FILE");
            System.exit(2);
        }
        Path remindersFile = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);

        server.createContext("/api/reminder/schedules", exchange -> {
            if (!"GET".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "{\"success\": false, \"message\": \"GET only\"}");
                return;
            }
            String reminders = Files.readString(remindersFile, StandardCharsets.UTF_8).trim();
            answer(exchange, 200, "{\"success\": true, \"timezone\": \"Asia/Jakarta\", \"reminders\": " + reminders + "}");
        });

        server.createContext("/api/reminder/hadir", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "{\"success\": false, \"message\": \"POST only\"}");
                return;
            }
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            int reminderId;
            try {
                reminderId = Integer.parseInt(form.getOrDefault("reminder_id", ""));
            } catch (NumberFormatException error) {
                answer(exchange, 400, "{\"success\": false, \"message\": \"reminder_id must be a number\"}");
                return;
            }
            System.out.println("hadir: reminder_id=" + reminderId + " attendee_name=" + form.getOrDefault("attendee_name", ""));
            answer(exchange, 200, "{\"success\": true}");
        });

        server.start();
        System.out.println("church server stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/, reminders from " + remindersFile);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals < 0) continue;
            form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
