/*
 * Stand-in for the Strava API (host www.strava.com), which can't be had here. The authorize page
 * acts as an athlete who approves at once: it sends the browser back to the redirect URI with a
 * code. POST /oauth/token exchanges a code it issued (authorization_code) or a refresh token it
 * issued (refresh_token) for tokens; others are refused, 400 as Strava does. POST /api/v3/uploads
 * takes the multipart form the app sends, with a Bearer access token (401 otherwise), and parses
 * its GPX file into an activity with its points; GET /api/v3/uploads/{id} reports the upload as
 * processing once, then ready with its activity id, or the error for a file it couldn't read.
 * Everything is kept in memory; the activities are readable by tests.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Keeps all state in maps guarded by the synchronized handle method. The authorize step binds a
 * fresh code to a new athlete id and to its client_id, and the token exchange turns that code into
 * access and refresh tokens for the same athlete. The access token then limits uploads and their
 * status to that athlete, and athlete, upload and activity ids all come from one counter starting
 * at 1000.
 */
public class StravaApi implements StandInServer.Api {
    /** An activity made from an upload, with its points (lat, lon, elevation). */
    public static class Activity {
        public long id, athlete;
        public String name, type, externalId;
        public final List<double[]> points = new ArrayList<>();
    }

    private static class Upload {
        long id, athlete;
        String externalId, error;
        Activity activity;
        boolean processed;
    }

    public final List<Activity> activities = new ArrayList<>();
    private final Map<Long, Upload> uploads = new HashMap<>();
    /** Issued codes, refresh and access tokens -> athlete id (codes also remember their client). */
    private final Map<String, Long> codes = new HashMap<>(), refreshTokens = new HashMap<>(), accessTokens = new HashMap<>();
    private final Map<String, String> codeClients = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextId = 1000;

    @Override
    public synchronized void handle(HttpExchange exchange, String path) throws IOException {
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded"))
            q.putAll(query(new String(body, StandardCharsets.UTF_8)));
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Long athlete = auth != null && auth.startsWith("Bearer ") ? accessTokens.get(auth.substring(7)) : null;
        String method = exchange.getRequestMethod();
        if (path.equals("/oauth/mobile/authorize") && method.equals("GET")) {
            String code = token();
            codes.put(code, nextId++);
            codeClients.put(code, q.get("client_id"));
            // The redirect always carries an empty state and accepts any client_id, unlike Strava,
            // which sends back the state the app passed and refuses an unknown client.
            exchange.getResponseHeaders().set("Location", q.get("redirect_uri") + "?state=&code=" + code + "&scope=" + q.get("scope"));
            StandInServer.send(exchange, 302, new byte[0]);
        } else if (path.equals("/oauth/token") && method.equals("POST")) {
            token(exchange, q);
        } else if (athlete == null) {
            error(exchange, 401, "Authorization Error", "Athlete", "access_token", "invalid");
        } else if (path.equals("/api/v3/uploads") && method.equals("POST")) {
            upload(exchange, type, body, athlete);
        } else if (path.startsWith("/api/v3/uploads/") && method.equals("GET")) {
            Upload upload = uploads.get(Long.parseLong(path.substring(16)));
            if (upload == null || upload.athlete != athlete) {
                error(exchange, 404, "Record Not Found", "Upload", "id", "invalid");
                return;
            }
            reply(exchange, 200, status(upload));
            // An upload's activity joins activities only on its first status poll, so a test sees
            // nothing until the app has asked at least once; Strava creates the activity whether
            // or not anyone polls.
            if (!upload.processed && upload.activity != null)
                activities.add(upload.activity);
            upload.processed = true;
        } else {
            error(exchange, 404, "Record Not Found", "Resource", "path", "invalid");
        }
    }

    private void token(HttpExchange exchange, Map<String, String> q) throws IOException {
        Long athlete;
        if ("authorization_code".equals(q.get("grant_type"))) {
            String code = q.get("code");
            athlete = codes.remove(code);
            if (athlete == null) {
                error(exchange, 400, "Bad Request", "AuthorizationCode", "code", "invalid");
                return;
            }
            if (!codeClients.remove(code).equals(q.get("client_id"))) {
                error(exchange, 401, "Authorization Error", "Application", "client_id", "invalid");
                return;
            }
        } else if ("refresh_token".equals(q.get("grant_type"))) {
            athlete = refreshTokens.get(q.get("refresh_token"));
            if (athlete == null) {
                error(exchange, 400, "Bad Request", "RefreshToken", "refresh_token", "invalid");
                return;
            }
        } else {
            error(exchange, 400, "Bad Request", "Application", "grant_type", "invalid");
            return;
        }
        String access = token(), refresh = q.getOrDefault("refresh_token", token());
        accessTokens.put(access, athlete);
        refreshTokens.put(refresh, athlete);
        JsonObject reply = new JsonObject();
        reply.addProperty("token_type", "Bearer");
        reply.addProperty("expires_at", System.currentTimeMillis() / 1000 + 21600);
        reply.addProperty("expires_in", 21600);
        reply.addProperty("refresh_token", refresh);
        reply.addProperty("access_token", access);
        if (q.get("code") != null) {
            JsonObject who = new JsonObject();
            who.addProperty("id", athlete);
            reply.add("athlete", who);
        }
        reply(exchange, 200, reply);
    }

    private void upload(HttpExchange exchange, String type, byte[] body, long athlete) throws IOException {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (!b.find()) {
            error(exchange, 400, "Bad Request", "Upload", "file", "not a multipart form");
            return;
        }
        Map<String, String> fields = new HashMap<>();
        byte[] file = null;
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Pattern nameOf = Pattern.compile("name=\"?([^\";\r\n]+)");
        for (String part : text.split("--" + Pattern.quote(b.group(1)))) {
            int end = part.indexOf("\r\n\r\n");
            Matcher name = nameOf.matcher(end < 0 ? "" : part.substring(0, end));
            if (!name.find())
                continue;
            String value = part.substring(end + 4).replaceFirst("\r\n$", "");
            if (name.group(1).equals("file"))
                file = value.getBytes(StandardCharsets.ISO_8859_1);
            else
                fields.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        if (file == null) {
            error(exchange, 400, "Bad Request", "Upload", "file", "empty");
            return;
        }
        Upload upload = new Upload();
        upload.id = nextId++;
        upload.athlete = athlete;
        upload.externalId = fields.get("external_id");
        // Only gpx is accepted here; Strava also takes fit and tcx files and their gzipped forms,
        // which this stub records as failed uploads with an error.
        if (!"gpx".equals(fields.get("data_type"))) {
            upload.error = "Unsupported data type: " + fields.get("data_type");
        } else {
            try {
                Activity activity = new Activity();
                activity.athlete = athlete;
                activity.name = fields.get("name");
                activity.type = fields.get("activity_type");
                activity.externalId = upload.externalId;
                NodeList points = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(file)).getElementsByTagName("trkpt");
                for (int i = 0; i < points.getLength(); i++) {
                    Element point = (Element) points.item(i);
                    NodeList ele = point.getElementsByTagName("ele");
                    activity.points.add(new double[]{Double.parseDouble(point.getAttribute("lat")), Double.parseDouble(point.getAttribute("lon")),
                            ele.getLength() > 0 ? Double.parseDouble(ele.item(0).getTextContent()) : 0});
                }
                if (activity.points.isEmpty())
                    throw new IllegalArgumentException("The file has no track points.");
                activity.id = nextId++;
                upload.activity = activity;
            } catch (Exception ex) {
                upload.error = upload.externalId + ": " + ex.getMessage();
            }
        }
        uploads.put(upload.id, upload);
        reply(exchange, 201, status(upload));
    }

    private static JsonObject status(Upload upload) {
        JsonObject reply = new JsonObject();
        reply.addProperty("id", upload.id);
        reply.addProperty("id_str", Long.toString(upload.id));
        reply.addProperty("external_id", upload.externalId);
        reply.addProperty("error", upload.error);
        reply.addProperty("status", upload.error != null ? "There was an error processing your activity."
                : upload.processed ? "Your activity is ready." : "Your activity is still being processed.");
        reply.addProperty("activity_id", upload.processed && upload.activity != null ? upload.activity.id : null);
        return reply;
    }

    private static void error(HttpExchange exchange, int status, String message, String resource, String field, String code) throws IOException {
        JsonObject reply = new JsonObject(), error = new JsonObject();
        error.addProperty("resource", resource);
        error.addProperty("field", field);
        error.addProperty("code", code);
        com.google.gson.JsonArray errors = new com.google.gson.JsonArray();
        errors.add(error);
        reply.addProperty("message", message);
        reply.add("errors", errors);
        reply(exchange, status, reply);
    }

    private static void reply(HttpExchange exchange, int status, JsonObject reply) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        StandInServer.send(exchange, status, new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private String token() {
        return new java.math.BigInteger(160, random).toString(16);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }
}
