/*
 * Stand-in for the positioning back end, a server these machines cannot reach. It serves the data
 * files under stubs/backend-data on loopback, so the SDK's clients do their real requests against it.
 *
 * GET /a/b      -> stubs/backend-data/a/b.json, or the file a/b as it is
 * GET /a/b.zip  -> the folder a/b zipped on the fly, when a/b is a folder
 * POST /x       -> the body is kept (see received) and answered {"ok":true}
 * Requests without an X-Api-Key header are refused with 401; anything else unknown is 404.
 * A file a/b.failures holding a number N makes the first N GETs of /a/b answer 503 (a back end
 * that fails for a while).
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackendStandIn {
    private final HttpServer server;
    private final File dataDir;
    private final Map<String, List<String>> received = new ConcurrentHashMap<>();
    private final Map<String, Integer> failuresServed = new ConcurrentHashMap<>();

    private BackendStandIn(File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in on a free loopback port, serving stubs/backend-data (or the folder given by -Dbackend.data). */
    public static BackendStandIn start() {
        try {
            return new BackendStandIn(new File(System.getProperty("backend.data", "stubs/backend-data")));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The bodies POSTed to a path, in arrival order. */
    public List<String> received(String path) {
        List<String> bodies = received.get(path);
        return bodies == null ? new ArrayList<>() : new ArrayList<>(bodies);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (exchange.getRequestHeaders().getFirst("X-Api-Key") == null) {
                reply(exchange, 401, "{\"error\":\"missing api key\"}".getBytes(StandardCharsets.UTF_8));
            } else if ("POST".equals(exchange.getRequestMethod()) || "PUT".equals(exchange.getRequestMethod())) {
                String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                received.computeIfAbsent(path, k -> new ArrayList<>()).add(body);
                reply(exchange, 200, "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
            } else if (shouldFail(path)) {
                reply(exchange, 503, "{\"error\":\"unavailable\"}".getBytes(StandardCharsets.UTF_8));
            } else {
                byte[] content = read(path);
                if (content == null) {
                    reply(exchange, 404, "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
                } else {
                    reply(exchange, 200, content);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private boolean shouldFail(String path) throws IOException {
        File failures = new File(dataDir, path + ".failures");
        if (path.contains("..") || !failures.isFile()) {
            return false;
        }
        int allowed = Integer.parseInt(new String(Files.readAllBytes(failures.toPath()), StandardCharsets.UTF_8).trim());
        return failuresServed.merge(path, 1, Integer::sum) <= allowed;
    }

    private byte[] read(String path) throws IOException {
        if (path.contains("..")) {
            return null;
        }
        File json = new File(dataDir, path + ".json");
        File file = new File(dataDir, path);
        if (json.isFile()) {
            return Files.readAllBytes(json.toPath());
        }
        if (file.isFile()) {
            return Files.readAllBytes(file.toPath());
        }
        File folder = new File(dataDir, path.replaceAll("\\.zip$", ""));
        if (path.endsWith(".zip") && folder.isDirectory()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                addToZip(zip, folder, "");
            }
            return bytes.toByteArray();
        }
        return null;
    }

    private static void addToZip(ZipOutputStream zip, File folder, String prefix) throws IOException {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        java.util.Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                addToZip(zip, child, prefix + child.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + child.getName()));
                zip.write(Files.readAllBytes(child.toPath()));
                zip.closeEntry();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
