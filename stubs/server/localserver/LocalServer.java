package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the servers that the app's feeds and streams come from (an RSS feed, a podcast feed
 * and its episodes, a radio stream with its status page, a YouTube channel feed). It serves the
 * files of one folder on localhost with their content types, a live stream at /stream that sends
 * the bytes of stream.mp3 over and over, and that stream's status at /7.html in the format of a
 * Shoutcast server (current listeners, stream status, peak, max, unique listeners, bitrate, song
 * title), computed from its own open connections.
 */
public final class LocalServer {
    public static final int DEFAULT_PORT = 8337;
    static final int MAX_LISTENERS = 32;
    static final int BITRATE = 128;

    private final File root;
    private final HttpServer server;
    private final Set<String> uniqueClients = new HashSet<>();
    private int listeners;
    private int peakListeners;

    public LocalServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "local-server");
            thread.setDaemon(true);
            return thread;
        }));
    }

    public LocalServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".xml") || lower.endsWith(".rss")) return "application/rss+xml";
        if (lower.endsWith(".atom")) return "application/atom+xml";
        if (lower.endsWith(".html") || lower.endsWith(".htm")) return "text/html";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".json")) return "application/json";
        return "application/octet-stream";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/7.html")) {
                sendStatus(exchange);
            } else if (path.equals("/stream")) {
                sendStream(exchange);
            } else {
                File file = new File(root, path).getCanonicalFile();
                if (!file.getPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    byte[] body = Files.readAllBytes(file.toPath());
                    exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
            }
        } finally {
            exchange.close();
        }
    }

    private void sendStatus(HttpExchange exchange) throws IOException {
        String line;
        synchronized (this) {
            // Stream status here is 1 only while a listener is connected, whereas a Shoutcast
            // server reports 1 whenever a source feeds the stream, listeners or not.
            line = listeners + "," + (listeners > 0 ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
                    + uniqueClients.size() + "," + BITRATE + "," + streamTitle();
        }
        byte[] body = ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + line
                + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The title of what the stream sends: the name of its file. */
    private String streamTitle() {
        // The title is always the file name here, whereas a Shoutcast server reports the current
        // song title sent by its source.
        return "stream.mp3";
    }

    private void sendStream(HttpExchange exchange) throws IOException {
        File file = new File(root, "stream.mp3");
        byte[] chunk = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[4096];
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueClients.add(exchange.getRemoteAddress().getAddress().getHostAddress()
                    + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                out.write(chunk);
                out.flush();
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    /** Serves stubs/server/www (or the folder given) on the default port until the process ends. */
    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "stubs/server/www");
        new LocalServer(folder, DEFAULT_PORT).start();
        System.out.println("Serving " + folder + " on http://localhost:" + DEFAULT_PORT + "/");
    }
}
