/*
 * Runs an in-process HTTP server on the local machine's port 8765 that serves an in-memory map of
 * paths to content types and bodies. start reloads the default set on every call but creates and
 * starts the server only once. put and remove may change the map at any time, even while requests
 * are being served, because the map is concurrent. stop shuts down at once and drops the
 * reference, so a later start binds the port again.
 */
package com.zalnovik.rachid.androapp2020;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * The HTTP server on this machine that the track arrays' remote entries name
 * (http://localhost:8765/...): a remote file, a live stream with its stats page, and a playlist.
 */
public final class TestServer {
    static final String BASE = "http://localhost:8765";
    /**
     * Each value is a pair: index 0 holds the content type String and index 1 the body bytes.
     */
    private static final Map<String, Object[]> files = new ConcurrentHashMap<>();
    private static HttpServer server;

    private TestServer() {
    }

    public static synchronized void start() throws IOException {
        // Drops the paths that earlier tests added, such as list.m3u, before the defaults are
        // loaded again.
        files.clear();
        put("/remote.mp3", "audio/mpeg", Files.readAllBytes(Paths.get("src/main/assets/audio/track2.mp3")));
        put("/live", "audio/mpeg", new byte[1024]);
        put("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Test Song, Live</body></html>");
        // The listing points at extra.mp3 on this same server, so expanding it needs the server
        // running.
        put("/more.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Extra Track\n" + BASE + "/extra.mp3\n");
        put("/extra.mp3", "audio/mpeg", Files.readAllBytes(Paths.get("src/main/assets/audio/track1.mp3")));
        // A second start without stop only resets the files.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
            // A cached pool lets simultaneous requests, such as a stream and a page, be served
            // without waiting on each other.
            server.setExecutor(Executors.newCachedThreadPool());
            server.createContext("/", exchange -> {
                Object[] file = files.get(exchange.getRequestURI().getPath());
                // An unknown path gets an empty body, no content type and status 404.
                byte[] body = file != null ? (byte[]) file[1] : new byte[0];
                if (file != null) {
                    exchange.getResponseHeaders().set("Content-Type", (String) file[0]);
                }
                // A length of -1 tells HttpExchange there is no body, while 0 would mean chunked
                // output.
                exchange.sendResponseHeaders(file != null ? 200 : 404, body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
        }
    }

    public static void put(String path, String contentType, String body) {
        put(path, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void put(String path, String contentType, byte[] body) {
        files.put(path, new Object[] {contentType, body});
    }

    public static void remove(String path) {
        files.remove(path);
    }

    public static synchronized void stop() {
        if (server != null) {
            // A delay of 0 closes the port at once, so another socket can bind it right away.
            server.stop(0);
            server = null;
        }
    }
}
