/*
 * Stand-in for the servers the app calls that can't be had here (the resort's content host and the
 * feeds it names). One small HTTP program on loopback: the app's HTTP client, with the system
 * property standin.url set, sends every request here with the host it was meant for in the header
 * X-Original-Host. Content is read from data files, stubs/data/HOST/PATH, with ETag and
 * If-None-Match (304 when nothing changed); the APIs that do work of their own (accounts, posted
 * data) are handlers registered for their host.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class StandInServer {
    /** An API of its own for one host. */
    public interface Api {
        void handle(HttpExchange exchange, String path) throws IOException;
    }

    private final HttpServer server;
    private final Path dataDir;
    /** The APIs by the host they stand in for. */
    public final Map<String, Api> apis = new HashMap<>();

    /** Serves the data files under dataDir on a free loopback port (or the given one). */
    public StandInServer(Path dataDir, int port) throws IOException {
        this.dataDir = dataDir.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        apis.put("leaderboards.example", new LeaderboardApi());
        apis.put("tickets.example", new TicketApi(this.dataDir.resolve("tickets.example")));
        apis.put("www.strava.com", new StravaApi());
        apis.put("www.googleapis.com", new DriveApi());
        apis.put("api.glympse.com", new SharingApi());
        apis.put("service.example", new DwellApi());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The value for the app's standin.url setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("X-Original-Host");
            if (host == null)
                host = "localhost";
            // no kept-alive connections: a stopped server is gone at once, as a real one would be
            exchange.getResponseHeaders().set("Connection", "close");
            Api api = apis.get(host);
            if (api != null) {
                api.handle(exchange, exchange.getRequestURI().getPath());
                return;
            }
            Path file = dataDir.resolve(host).resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(dataDir) || !Files.isRegularFile(file)) {
                send(exchange, 404, new byte[0]);
                return;
            }
            byte[] body = Files.readAllBytes(file);
            String etag = "\"" + digest(body) + "\"";
            exchange.getResponseHeaders().set("ETag", etag);
            if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                exchange.sendResponseHeaders(304, -1);
                exchange.close();
                return;
            }
            String name = file.getFileName().toString();
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json"
                    : name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".png") ? "image/png" : "text/xml");
            send(exchange, 200, body);
        } catch (RuntimeException ex) {
            send(exchange, 500, String.valueOf(ex).getBytes());
        }
    }

    /** Sends a reply with its body (none when empty). */
    public static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String digest(byte[] body) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(body))
                b.append(String.format("%02x", x));
            return b.substring(0, 16);
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Runs the stand-in: java stubs/server/stubs/StandInServer.java [port]. */
    public static void main(String[] args) throws IOException {
        StandInServer s = new StandInServer(Paths.get("stubs/data"), args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        s.start();
        System.out.println("stand-in server at " + s.url());
    }
}
