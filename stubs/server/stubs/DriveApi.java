/*
 * Stand-in for the Google Drive v3 API (host www.googleapis.com), which can't be had here: the
 * files of the app's appDataFolder, kept in memory and readable by tests, as the Drive client
 * library calls them. GET /drive/v3/files lists them ({"files":[{id, name}]}, for
 * spaces=appDataFolder); a resumable upload starts with POST /upload/drive/v3/files (create, JSON
 * metadata) or the same on /files/{id} with X-HTTP-Method-Override: PATCH (update), is answered
 * with a Location, and ends with the bytes PUT there; GET .../files/{id}?alt=media sends a file's
 * bytes; DELETE /drive/v3/files/{id} deletes it. Bodies may come gzipped. Requests need a Bearer
 * token (the account's, which Play services hands the app), 401 otherwise; errors come as
 * {"error": {"code", "message"}}.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class DriveApi implements StandInServer.Api {
    /** A Drive file. */
    public static class File {
        public String id, name, mimeType = "application/octet-stream";
        public boolean appData;
        public byte[] content = new byte[0];
    }

    /** The files by id. */
    public final Map<String, File> files = new LinkedHashMap<>();
    /** Upload sessions: the file to create or update, by upload id. */
    private final Map<String, File> sessions = new HashMap<>();
    private int nextId = 1;

    @Override
    public synchronized void handle(HttpExchange exchange, String path) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")))
            body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
        String query = exchange.getRequestURI().getRawQuery();
        query = query == null ? "" : "&" + query + "&";
        String method = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        method = method != null ? method : exchange.getRequestMethod();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() == 7) {
            error(exchange, 401, "Request had invalid authentication credentials.");
            return;
        }
        String id = path.replaceFirst("^/(upload/|download/)?drive/v3/files/?", "");
        File file = files.get(id);
        if (path.equals("/drive/v3/files") && method.equals("GET")) {
            boolean appData = query.contains("&spaces=appDataFolder&");
            JsonArray list = new JsonArray();
            for (File f : files.values())
                if (f.appData == appData)
                    list.add(meta(f));
            JsonObject reply = new JsonObject();
            reply.addProperty("kind", "drive#fileList");
            reply.add("files", list);
            reply(exchange, reply);
        } else if (path.startsWith("/upload/") && query.contains("&upload_id=") && method.equals("PUT")) {
            File target = sessions.remove(query.replaceFirst(".*&upload_id=([^&]*)&.*", "$1"));
            if (target == null) {
                error(exchange, 404, "Upload session not found.");
                return;
            }
            target.content = body;
            files.put(target.id, target);
            reply(exchange, meta(target));
        } else if (path.startsWith("/upload/") && query.contains("&uploadType=resumable&")) {
            JsonObject meta = body.length == 0 ? new JsonObject()
                    : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            File target;
            if (method.equals("POST") && id.isEmpty()) {
                target = new File();
                target.id = "file" + nextId++;
                target.appData = meta.has("parents") && meta.get("parents").toString().contains("\"appDataFolder\"");
                if (meta.has("mimeType"))
                    target.mimeType = meta.get("mimeType").getAsString();
            } else if (method.equals("PATCH") && file != null) {
                target = file;
            } else {
                error(exchange, 404, "File not found: " + id + ".");
                return;
            }
            if (meta.has("name"))
                target.name = meta.get("name").getAsString();
            String session = "session" + nextId++;
            sessions.put(session, target);
            exchange.getResponseHeaders().set("Location", "https://www.googleapis.com" + path + "?uploadType=resumable&upload_id=" + session);
            StandInServer.send(exchange, 200, new byte[0]);
        } else if (file == null) {
            error(exchange, 404, "File not found: " + id + ".");
        } else if (method.equals("GET") && query.contains("&alt=media&")) {
            exchange.getResponseHeaders().set("Content-Type", file.mimeType);
            StandInServer.send(exchange, 200, file.content);
        } else if (method.equals("DELETE")) {
            files.remove(id);
            StandInServer.send(exchange, 204, new byte[0]);
        } else {
            error(exchange, 404, "Not found.");
        }
    }

    private static JsonObject meta(File f) {
        JsonObject meta = new JsonObject();
        meta.addProperty("kind", "drive#file");
        meta.addProperty("id", f.id);
        meta.addProperty("name", f.name);
        meta.addProperty("mimeType", f.mimeType);
        return meta;
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject error = new JsonObject(), reply = new JsonObject();
        error.addProperty("code", status);
        error.addProperty("message", message);
        reply.add("error", error);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        StandInServer.send(exchange, status, new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, JsonObject reply) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        StandInServer.send(exchange, 200, new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8));
    }
}
