/*
 * Stand-in for the location-sharing service's API (host api.glympse.com, base /v2/), which can't be
 * had here. It keeps everything in memory: accounts and access tokens, users, the tickets they
 * share (end times from this server's clock), the tickets' invite records and trails (the
 * locations posted), groups joined through group invites and their members. Replies are
 * {"result": "ok"|"failure", "meta": {"time", "error", "error_detail"}, "response": {...}}; a
 * missing or unknown token is refused with "invalid_access". Only the endpoints the app calls exist.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SharingApi implements StandInServer.Api {
    private static final SecureRandom random = new SecureRandom();
    /** Record types: an invite the app delivers to an address, a group invite. */
    private static final int TYPE_ADDRESS = 6, TYPE_GROUP = 7;

    private final Map<String, String[]> accounts = new HashMap<>(); // username -> password, user id
    private final Map<String, String> tokens = new HashMap<>(); // access token -> user id
    private final Map<String, JsonObject> users = new HashMap<>();
    /** Tickets by id: the ticket's JSON plus "owner", "cancelled" and "trail" {"locs"}. */
    private final Map<String, JsonObject> tickets = new LinkedHashMap<>();
    /** Ticket id by invite code. */
    private final Map<String, String> codes = new HashMap<>();
    /** Groups by name: member user id -> the ticket shared with the group. */
    private final Map<String, Map<String, String>> groups = new LinkedHashMap<>();

    private static class Refused extends Exception {
        Refused(String error) {
            super(error);
        }
    }

    @Override
    public synchronized void handle(HttpExchange exchange, String path) throws IOException {
        String[] p = path.replaceFirst("^/v2/", "").split("/");

        String query = exchange.getRequestURI().getQuery();
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonElement body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        long now = System.currentTimeMillis();
        JsonObject reply = new JsonObject(), meta = new JsonObject();
        meta.addProperty("time", now);
        reply.add("meta", meta);
        try {
            JsonElement response;
            if (p[0].equals("account")) {
                response = account(p[1], body.getAsJsonObject());
            } else {
                String me = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
                if (me == null)
                    throw new Refused("invalid_access");
                response = call(me, exchange.getRequestMethod(), p, query, body, now);
            }
            reply.addProperty("result", "ok");
            reply.add("response", response);
        } catch (Refused ex) {
            reply.addProperty("result", "failure");
            meta.addProperty("error", ex.getMessage());
            meta.addProperty("error_detail", String.join("/", p));
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        StandInServer.send(exchange, 200, new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject account(String what, JsonObject body) throws Refused {
        JsonObject r = new JsonObject();
        // Only the presence of api_key is checked here, so any value is accepted as a key.
        if (!body.has("api_key"))
            throw new Refused("missing_api_key");
        if (what.equals("create")) {
            String name = "u" + newCode(), password = newCode() + newCode(), id = newCode();
            accounts.put(name, new String[] { password, id });
            JsonObject user = new JsonObject();
            user.addProperty("id", id);
            users.put(id, user);
            r.addProperty("username", name);
            r.addProperty("password", password);
        } else if (what.equals("login")) {
            String[] account = accounts.get(str(body, "username"));
            if (account == null || !account[0].equals(str(body, "password")))
                throw new Refused("invalid_credentials");
            String token = newCode() + newCode() + newCode();
            // The token is stored with no issue time and nothing removes it, so it stays accepted
            // for as long as this stub runs, whatever expires_in says.
            tokens.put(token, account[1]);
            r.addProperty("access_token", token);
            r.addProperty("expires_in", 86400);
        } else {
            throw new Refused("not_found");
        }
        return r;
    }

    private JsonElement call(String me, String method, String[] p, String query, JsonElement body, long now)
            throws Refused {
        if (p[0].equals("users") && p.length == 2)
            return users.get(me);
        if (p[0].equals("users")) {
            switch (p[2]) {
            case "update":
                // The update here reads only the nickname from the body; any other field sent is
                // ignored.
                users.get(me).addProperty("nickname", str(body.getAsJsonObject(), "nickname"));
                return users.get(me);
            case "create_ticket":
                return createTicket(me, body.getAsJsonObject(), now);
            case "tickets":
                JsonArray mine = new JsonArray();
                for (JsonObject t : tickets.values())
                    if (t.get("owner").getAsString().equals(me) && !t.get("cancelled").getAsBoolean())
                        mine.add(view(t, now, false));
                return items(mine);
            case "groups":
                return items(groupsOf(me, now));
            case "linked_accounts":
                // Linked accounts are not kept by this stub; the list is always empty.
                return items(new JsonArray());
            }
        } else if (p[0].equals("tickets") && p.length == 3) {
            JsonObject t = tickets.get(p[1]);
            if (t == null || !t.get("owner").getAsString().equals(me))
                throw new Refused("ticket_not_found");
            return ticket(t, p[2], query, body, now);
        } else if (p[0].equals("groups") && p.length == 3 && p[2].equals("leave")) {
            Map<String, String> members = groups.get(p[1]);
            if (members == null || members.remove(me) == null)
                throw new Refused("not_a_member");
            return new JsonObject();
        } else if (p[0].equals("invites") && p.length == 2) {
            return invite(p[1], now);
        }
        throw new Refused("not_found");
    }

    private JsonObject createTicket(String me, JsonObject sent, long now) throws Refused {
        long duration = sent.has("dur") ? sent.get("dur").getAsLong() : 0;
        if (duration <= 0)
            throw new Refused("invalid_duration");
        JsonObject t = new JsonObject();
        String id = newCode();
        t.addProperty("id", id);
        t.addProperty("code", id); // the app takes a ticket's code as its id
        t.addProperty("owner", me);
        t.addProperty("cancelled", false);
        t.addProperty("sts", now);
        t.addProperty("ets", now + duration);
        t.addProperty("dur", duration);
        if (sent.has("msg"))
            t.add("msg", sent.get("msg"));
        t.add("recs", new JsonArray());
        JsonObject trail = new JsonObject();
        trail.add("locs", new JsonArray());
        t.add("trail", trail);
        tickets.put(id, t);
        codes.put(t.get("code").getAsString(), id);
        if (sent.has("recs"))
            for (JsonElement rec : sent.getAsJsonArray("recs"))
                addRecord(t, rec.getAsJsonObject(), now);
        return view(t, now, false);
    }

    /** A new record gets its code and url; a group invite joins (or makes) the group it names. */
    private JsonObject addRecord(JsonObject t, JsonObject rec, long now) {
        JsonObject r = rec.deepCopy();
        String code = newCode();
        r.addProperty("code", code);
        r.addProperty("url", "https://glympse.com/" + code);
        r.addProperty("ts", now);
        r.addProperty("vw", 0);
        r.addProperty("lv", 0);
        int type = r.has("type") ? r.get("type").getAsInt() : 0;
        boolean byApp = type == TYPE_ADDRESS || (r.has("sms") && !r.get("sms").getAsBoolean() && type != TYPE_GROUP);
        r.addProperty("st", byApp ? 3 : 4);
        if (type == TYPE_GROUP)
            groups.computeIfAbsent(str(r, "addr"), k -> new LinkedHashMap<>()).put(t.get("owner").getAsString(),
                    t.get("id").getAsString());
        t.getAsJsonArray("recs").add(r);
        codes.put(code, t.get("id").getAsString());
        return r;
    }

    private JsonElement ticket(JsonObject t, String action, String query, JsonElement body, long now)
            throws Refused {
        switch (action) {
        case "records":
            JsonObject rec = body.getAsJsonObject();
            for (JsonElement e : t.getAsJsonArray("recs")) {
                JsonObject r = e.getAsJsonObject();
                if (rec.has("code") && r.get("code").getAsString().equals(str(rec, "code"))) {
                    r.add("st", rec.get("st"));
                    return r;
                }
            }
            return addRecord(t, rec, now);
        case "fields":
            for (JsonElement e : body.getAsJsonArray()) {
                JsonObject f = e.getAsJsonObject();
                if ("message".equals(str(f, "n")))
                    t.add("msg", f.get("v"));
            }
            return view(t, now, false);
        case "duration":
            if (query == null || !query.startsWith("duration="))
                throw new Refused("invalid_duration");
            // The value after duration= is parsed as is. A zero or negative duration is not
            // refused here, unlike the dur check in ticket creation; it sets the end time to now
            // or earlier.
            long duration = Long.parseLong(query.substring(9));
            if (t.get("ets").getAsLong() <= now)
                throw new Refused("ticket_expired");
            t.addProperty("dur", duration);
            t.addProperty("ets", now + duration);
            return view(t, now, false);
        case "truncate":
        case "cancel":
            t.addProperty("ets", Math.min(t.get("ets").getAsLong(), now));
            t.addProperty("cancelled", action.equals("cancel"));
            return view(t, now, false);
        case "locations":
            if (t.get("ets").getAsLong() <= now)
                throw new Refused("ticket_expired");
            JsonArray locs = t.getAsJsonObject("trail").getAsJsonArray("locs");
            long last = locs.size() == 0 ? 0 : locs.get(locs.size() - 1).getAsJsonObject().get("t").getAsLong();
            for (JsonElement e : body.getAsJsonObject().getAsJsonArray("locs"))
                if (e.getAsJsonObject().get("t").getAsLong() >= last) {
                    locs.add(e);
                    last = e.getAsJsonObject().get("t").getAsLong();
                }
            return new JsonObject();
        }
        throw new Refused("not_found");
    }

    /** The ticket an invite code opens, with its sharer; the viewing is counted on the record. */
    private JsonObject invite(String code, long now) throws Refused {
        JsonObject t = tickets.get(codes.get(code.toUpperCase()));
        if (t == null)
            throw new Refused("invite_not_found");
        for (JsonElement e : t.getAsJsonArray("recs")) {
            JsonObject r = e.getAsJsonObject();
            if (r.get("code").getAsString().equals(code.toUpperCase())) {
                r.addProperty("vw", r.get("vw").getAsInt() + 1);
                r.addProperty("lv", now);
            }
        }
        JsonObject r = new JsonObject();
        r.add("user", users.get(t.get("owner").getAsString()));
        r.add("ticket", view(t, now, true));
        return r;
    }

    private JsonArray groupsOf(String me, long now) {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Map<String, String>> g : groups.entrySet()) {
            if (!g.getValue().containsKey(me))
                continue;
            JsonObject group = new JsonObject();
            group.addProperty("id", g.getKey());
            group.addProperty("name", g.getKey());
            group.addProperty("state", 0);
            JsonArray members = new JsonArray();
            for (Map.Entry<String, String> m : g.getValue().entrySet()) {
                JsonObject member = users.get(m.getKey()).deepCopy();
                JsonObject t = tickets.get(m.getValue());
                if (!t.get("cancelled").getAsBoolean())
                    member.add("ticket", view(t, now, true));
                members.add(member);
            }
            group.add("members", members);
            list.add(group);
        }
        return list;
    }

    /** The ticket as the app reads it: state 16 while it runs, 64 once its end time passed. */
    private static JsonObject view(JsonObject t, long now, boolean withTrail) {
        JsonObject v = new JsonObject();
        for (String key : new String[] { "id", "code", "sts", "ets", "dur", "msg" })
            if (t.has(key))
                v.add(key, t.get(key));
        v.addProperty("st", now < t.get("ets").getAsLong() ? 16 : 64);
        v.add("recs", t.get("recs").deepCopy());
        if (withTrail)
            v.add("trail", t.get("trail").deepCopy());
        return v;
    }

    private static JsonObject items(JsonArray list) {
        JsonObject r = new JsonObject();
        r.add("items", list);
        return r;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static String newCode() {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 8; i++)
            b.append(chars.charAt(random.nextInt(chars.length())));
        return b.toString();
    }
}
