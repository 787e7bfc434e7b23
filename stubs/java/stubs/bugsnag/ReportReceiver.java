// Stand-in for the Bugsnag error reporting service, a server these machines cannot reach. An HTTP
// server on loopback (com.sun.net.httpserver) that takes the notify and sessions uploads of the
// Bugsnag client (the app's manifest points its endpoints here), keeps each error report it
// receives and prints it: error class and message, user id and the "custom" metadata.
package stubs.bugsnag;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Listens on loopback for Bugsnag client uploads and records the error events it receives, with at
 * most one receiver per port in a process through the static registry that start fills. Requests
 * are handled one at a time on a single daemon thread. A notify body is parsed in full before
 * anything is stored, so malformed JSON gets a 400 and adds nothing. Otherwise its events are
 * appended under the instance lock and notifyAll wakes any thread blocked in awaitReports.
 */
public class ReportReceiver {
    /** One error event as it arrived. */
    public static class Report {
        public final String errorClass;
        public final String message;
        public final String userId;
        public final Map<String, String> custom;

        Report(String errorClass, String message, String userId, Map<String, String> custom) {
            this.errorClass = errorClass;
            this.message = message;
            this.userId = userId;
            this.custom = custom;
        }

        @Override
        public String toString() {
            return "errorClass=" + errorClass + " message=" + message + " user=" + userId + " custom=" + custom;
        }
    }

    private static final Map<Integer, ReportReceiver> running = new HashMap<>();

    private final List<Report> reports = new ArrayList<>();

    /** Starts a receiver on 127.0.0.1:port, or returns the one this process already runs there. */
    public static synchronized ReportReceiver start(int port) {
        ReportReceiver receiver = running.get(port);
        if (receiver != null) {
            return receiver;
        }
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            receiver = new ReportReceiver();
            final ReportReceiver self = receiver;
            server.createContext("/notify", exchange -> self.receiveNotify(exchange));
            // Session uploads are read and discarded with a 202 reply, unlike Bugsnag, which
            // records sessions for its stability figures.
            server.createContext("/sessions", exchange -> {
                readBody(exchange);
                answer(exchange, 202, "{}");
            });
            server.setExecutor(Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(r, "bugsnag-receiver");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
            running.put(port, receiver);
            System.out.println("bugsnag receiver at http://127.0.0.1:" + port);
            return receiver;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The error reports received so far, oldest first. */
    public synchronized List<Report> reports() {
        return new ArrayList<>(reports);
    }

    /** Waits up to timeoutMillis for at least count reports; returns the reports then received. */
    public synchronized List<Report> awaitReports(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (reports.size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return reports();
    }

    private void receiveNotify(HttpExchange exchange) throws IOException {
        String body = readBody(exchange);
        List<Report> received = new ArrayList<>();
        try {
            JsonObject payload = JsonParser.parseString(body).getAsJsonObject();
            JsonArray events = payload.has("events") ? payload.getAsJsonArray("events") : new JsonArray();
            for (JsonElement element : events) {
                received.add(reportOf(element.getAsJsonObject()));
            }
        } catch (RuntimeException e) {
            answer(exchange, 400, "{\"error\":\"not a report\"}");
            return;
        }
        synchronized (this) {
            reports.addAll(received);
            notifyAll();
        }
        for (Report report : received) {
            System.out.println("BUGSNAG report " + report);
        }
        answer(exchange, 202, "{}");
    }

    private static Report reportOf(JsonObject event) {
        String errorClass = null;
        String message = null;
        JsonArray exceptions = event.has("exceptions") ? event.getAsJsonArray("exceptions") : new JsonArray();
        if (exceptions.size() > 0) {
            JsonObject first = exceptions.get(0).getAsJsonObject();
            errorClass = text(first, "errorClass");
            message = text(first, "message");
        }
        String userId = event.has("user") ? text(event.getAsJsonObject("user"), "id") : null;
        Map<String, String> custom = new LinkedHashMap<>();
        JsonObject metadata = event.has("metaData") ? event.getAsJsonObject("metaData")
                : event.has("metadata") ? event.getAsJsonObject("metadata") : null;
        if (metadata != null && metadata.has("custom")) {
            for (Map.Entry<String, JsonElement> entry : metadata.getAsJsonObject("custom").entrySet()) {
                JsonElement value = entry.getValue();
                custom.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
            }
        }
        return new Report(errorClass, message, userId, custom);
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
