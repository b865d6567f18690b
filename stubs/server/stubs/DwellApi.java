/*
 * Stand-in for the lift wait-time API (host service.example, base /api/v1/), which can't be had
 * here. POST auth?app_id=..&auth_id=.. gives an app token ({"token"}); POST wait_times with
 * "Authorization: Bearer TOKEN" and {"wait_time": {time_of_exit, duration, lift_id, confidence,
 * device_type}} records one wait at a lift. A missing or unknown token gets 401 INVALID_TOKEN, a
 * wait time without its fields 422. Tokens and wait times live in memory, so a restarted server
 * knows neither.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DwellApi implements StandInServer.Api {
    private static final String[] fields = {"time_of_exit", "duration", "lift_id", "confidence", "device_type"};
    private final SecureRandom random = new SecureRandom();
    /** Token -> app id. */
    private final Map<String, String> tokens = new HashMap<>();
    /** The wait times posted (JSON text), each with the app that posted it ("app_id"). */
    public final List<String> waitTimes = Collections.synchronizedList(new ArrayList<>());

    @Override
    public synchronized void handle(HttpExchange exchange, String path) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String app = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject reply = new JsonObject();
        int status = 200;
        if (!exchange.getRequestMethod().equals("POST")) {
            status = 405;
            reply.addProperty("error", "POST only");
        } else if (path.equals("/api/v1/auth")) {
            if (q.get("app_id") == null || q.get("auth_id") == null) {
                status = 422;
                reply.addProperty("error", "app_id and auth_id are required");
            } else {
                String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
                tokens.put(token, q.get("app_id"));
                reply.addProperty("token", token);
            }
        } else if (path.equals("/api/v1/wait_times")) {
            JsonObject wait = text.isBlank() ? null : JsonParser.parseString(text).getAsJsonObject().getAsJsonObject("wait_time");
            if (app == null) {
                status = 401;
                reply.addProperty("error", "INVALID_TOKEN");
            } else if (wait == null || !java.util.Arrays.stream(fields).allMatch(wait::has)) {
                status = 422;
                reply.addProperty("error", "wait_time needs " + String.join(", ", fields));
            } else {
                wait.addProperty("app_id", app);
                waitTimes.add(wait.toString());
                status = 201;
                reply.add("wait_time", wait);
            }
        } else {
            status = 404;
            reply.addProperty("error", "not found");
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        StandInServer.send(exchange, status, new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8));
    }
}
