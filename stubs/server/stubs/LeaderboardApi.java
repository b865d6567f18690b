/*
 * Stand-in for the leaderboard API (host leaderboards.example, base /api/v1/), which can't be had
 * here. It keeps everything in memory: app and user tokens, users, the ski days they post, groups
 * and memberships; leaderboards and summaries are computed from the posted days for the asked
 * period, metric, resort and group. Only the endpoints the app calls exist. Errors come as
 * {"error": text}: 401 INVALID_TOKEN for a missing or wrong token, 422 for a refused request.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LeaderboardApi implements StandInServer.Api {
    private static final SecureRandom random = new SecureRandom();

    /** Token -> app id (app tokens) or user external id (user tokens). */
    private final Map<String, String> appTokens = new HashMap<>(), userTokens = new HashMap<>();
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    /** Posted days by user, then by resort and date ("resort|yyyy-MM-dd"). */
    private final Map<String, Map<String, JsonObject>> days = new HashMap<>();
    private final Map<Integer, JsonObject> groups = new TreeMap<>(), memberships = new TreeMap<>();
    private int nextId = 1;

    private static class Refused extends Exception {
        final int status;

        Refused(int status, String error) {
            super(error);
            this.status = status;
        }
    }

    @Override
    public synchronized void handle(HttpExchange exchange, String path) throws IOException {
        String[] p = path.replaceFirst("^/api/v1/", "").split("/");
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        String method = exchange.getRequestMethod();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        int status = 200;
        JsonObject reply;
        try {
            if (p[0].equals("auth")) {
                reply = auth(q);
            } else {
                String me = userTokens.get(token);
                if (me == null && !appTokens.containsKey(token))
                    throw new Refused(401, "INVALID_TOKEN");
                if (p[0].equals("leaderboard")) {
                    reply = leaderboard(q);
                } else if (p[0].equals("resorts")) {
                    reply = groups(method, p, body, need(me));
                } else if (p.length == 1) {
                    reply = createUser(body.getAsJsonObject("user"));
                    status = 201;
                } else if (p[1].equals("check_display_name")) {
                    reply = new JsonObject();
                    reply.addProperty("display_name_exists", userNamed(q.get("display_name")) != null ? 1 : 0);
                } else {
                    reply = user(method, p, q, body, me);
                }
            }
        } catch (Refused ex) {
            status = ex.status;
            reply = new JsonObject();
            reply.addProperty("error", ex.getMessage());
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        StandInServer.send(exchange, status, new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject auth(Map<String, String> q) throws Refused {
        String uid = q.get("user_external_id");
        if (q.get("app_id") == null || q.get("auth_id") == null)
            throw new Refused(422, "app_id and auth_id are required");
        if (uid != null && !users.containsKey(uid))
            throw new Refused(401, "USER_NOT_FOUND");
        String token = newToken();
        (uid != null ? userTokens : appTokens).put(token, uid != null ? uid : q.get("app_id"));
        JsonObject reply = new JsonObject();
        reply.addProperty("token", token);
        return reply;
    }

    private JsonObject createUser(JsonObject user) throws Refused {
        String uid = str(user, "external_id");
        if (uid == null)
            throw new Refused(422, "External id can't be blank");
        if (users.containsKey(uid))
            throw new Refused(422, "External id has already been taken");
        users.put(uid, user);
        return wrap("user", user);
    }

    private JsonObject user(String method, String[] p, Map<String, String> q, JsonObject body, String me)
            throws Refused {
        String uid = p[1];
        JsonObject user = users.get(uid);
        if (user == null)
            throw new Refused(422, "No user found with that id");
        String sub = p.length > 2 ? p[2] : "";
        if (sub.equals("profile_image")) {
            JsonObject reply = new JsonObject();
            reply.addProperty("profile_image", str(user, "profile_image"));
            return reply;
        } else if (sub.equals("summary")) {
            Map<String, double[]> totals = totals(q, null);
            return wrap("user_summary", row(uid, totals.getOrDefault(uid, new double[6]), q.get("order_by"), null));
        } else if (sub.equals("user_group_memberships")) {
            JsonArray list = new JsonArray();
            for (JsonObject m : memberships.values())
                if (uid.equals(memberUid(m)))
                    list.add(membershipRow(m));
            return wrap("user_group_memberships", list);
        } else if (method.equals("GET")) {
            return wrap("user", user);
        }
        if (!uid.equals(me))
            throw new Refused(401, "INVALID_TOKEN");
        if (sub.equals("resort_days")) {
            JsonObject day = body.getAsJsonObject("resort_day");
            String key = str(day, "resort_identifier") + "|" + str(day, "log_date").substring(0, 10);
            Map<String, JsonObject> mine = days.computeIfAbsent(uid, k -> new HashMap<>());
            JsonObject old = mine.get(key);
            if (old != null && !(body.has("force_replace_data") && body.get("force_replace_data").getAsBoolean())) {
                // Adds the runs not posted before.
                for (JsonElement track : day.getAsJsonArray("tracks"))
                    if (!old.getAsJsonArray("tracks").contains(track))
                        old.getAsJsonArray("tracks").add(track);
                day = old;
            }
            mine.put(key, day);
            return wrap("resort_day", day);
        } else if (method.equals("PATCH")) {
            for (Map.Entry<String, JsonElement> e : body.getAsJsonObject("user").entrySet())
                user.add(e.getKey(), e.getValue());
            return wrap("user", user);
        }
        users.remove(uid);
        days.remove(uid);
        for (JsonObject g : new ArrayList<>(groups.values()))
            if (uid.equals(str(g, "owner")))
                deleteGroup(g.get("id").getAsInt());
        memberships.values().removeIf(m -> uid.equals(memberUid(m)));
        userTokens.values().removeIf(uid::equals);
        return new JsonObject();
    }

    /** resorts/{rid}/user_groups[/{gid}[/user_group_memberships/(bulk_add|{mid})]] */
    private JsonObject groups(String method, String[] p, JsonObject body, String me) throws Refused {
        if (p.length == 3) {
            String name = str(body.getAsJsonObject("user_group"), "name");
            for (JsonObject g : groups.values())
                if (str(g, "resort").equals(p[1]) && str(g, "name").equalsIgnoreCase(name))
                    throw new Refused(422, "Validation failed: Name has already been taken");
            JsonObject g = new JsonObject();
            g.addProperty("id", nextId++);
            g.addProperty("name", name);
            g.addProperty("resort", p[1]);
            g.addProperty("owner", me);
            groups.put(g.get("id").getAsInt(), g);
            addMember(g, me, "ACTIVE");
            return wrap("user_group", groupReply(g));
        }
        JsonObject g = groups.get(Integer.parseInt(p[3]));
        boolean member = false;
        for (JsonObject m : memberships.values())
            member |= g != null && m.get("group").equals(g.get("id")) && me.equals(memberUid(m));
        if (!member)
            throw new Refused(422, "No user group found with that id");
        boolean owner = me.equals(str(g, "owner"));
        if (p.length == 4) {
            if (method.equals("GET"))
                return wrap("user_group", groupReply(g));
            if (!owner)
                throw new Refused(422, "Only the owner can delete a group");
            deleteGroup(g.get("id").getAsInt());
            return new JsonObject();
        }
        if (p[5].equals("bulk_add")) {
            if (!owner)
                throw new Refused(422, "Only the owner can add members");
            for (JsonElement address : body.getAsJsonArray("member_emails")) {
                JsonObject user = userWithAddress(address.getAsString());
                addMember(g, user != null ? str(user, "external_id") : address.getAsString(), "PENDING_USER_ACCEPTANCE");
            }
            return wrap("user_group", groupReply(g));
        }
        JsonObject m = memberships.get(Integer.parseInt(p[5]));
        if (m == null || !m.get("group").equals(g.get("id")))
            throw new Refused(422, "No membership found with that id");
        if (method.equals("PATCH")) {
            if (!me.equals(memberUid(m)))
                throw new Refused(422, "You are trying to mutate a resource that belongs to another user");
            m.addProperty("status", str(body.getAsJsonObject("user_group_membership"), "status"));
        } else {
            if (!owner && !me.equals(memberUid(m)) || me.equals(memberUid(m)) && owner)
                throw new Refused(422, "The owner can't leave the group; delete it instead");
            memberships.remove(m.get("id").getAsInt());
        }
        return wrap("user_group", groupReply(g));
    }

    private JsonObject leaderboard(Map<String, String> q) {
        String orderBy = q.get("order_by");
        List<String> extra = new ArrayList<>();
        if (q.get("additional_properties") != null)
            for (JsonElement e : JsonParser.parseString(q.get("additional_properties")).getAsJsonArray())
                extra.add(e.getAsString());
        Map<String, double[]> totals = totals(q, q.get("user_group_id"));
        List<String> ranked = new ArrayList<>(totals.keySet());
        ranked.sort((a, b) -> Double.compare(value(totals.get(b), orderBy), value(totals.get(a), orderBy)));
        JsonArray board = new JsonArray();
        JsonObject reply = new JsonObject();
        for (int i = 0; i < ranked.size(); i++) {
            double[] t = totals.get(ranked.get(i));
            // Equal totals share the rank of the first of them.
            int rank = i > 0 && value(t, orderBy) == value(totals.get(ranked.get(i - 1)), orderBy)
                    ? board.get(i - 1).getAsJsonObject().get("rank").getAsInt() : i + 1;
            JsonObject row = row(ranked.get(i), t, orderBy, extra);
            row.addProperty("rank", rank);
            board.add(row);
            if (ranked.get(i).equals(q.get("user_external_id")))
                reply.add("user", row);
        }
        reply.add("leaderboard", board);
        return reply;
    }

    /** Per user with days in the period (and active in the group): vertical, surface, duration, max speed, days, runs. */
    private Map<String, double[]> totals(Map<String, String> q, String groupId) {
        Map<String, double[]> totals = new HashMap<>();
        for (Map.Entry<String, Map<String, JsonObject>> userDays : days.entrySet()) {
            String uid = userDays.getKey();
            if (groupId != null && !activeIn(uid, Integer.parseInt(groupId)))
                continue;
            for (JsonObject day : userDays.getValue().values()) {
                String date = str(day, "log_date").substring(0, 10);
                if (!str(day, "resort_identifier").equals(q.get("resort_identifier"))
                        || q.get("start_date") != null && date.compareTo(q.get("start_date")) < 0
                        || q.get("end_date") != null && date.compareTo(q.get("end_date")) >= 0)
                    continue;
                double[] t = totals.computeIfAbsent(uid, k -> new double[6]);
                for (JsonElement e : day.getAsJsonArray("tracks")) {
                    JsonObject track = e.getAsJsonObject();
                    t[0] += num(track, "distance_vertical");
                    t[1] += num(track, "distance_surface");
                    t[2] += num(track, "duration");
                    t[3] = Math.max(t[3], num(track, "speed_max"));
                    t[5]++;
                }
                t[4]++;
            }
        }
        return totals;
    }

    private static double value(double[] t, String key) {
        switch (key == null ? "" : key) {
            case "total_distance_vertical": return Math.round(t[0]);
            case "total_distance_surface": return Math.round(t[1]);
            case "speed_average": return t[2] > 0 ? t[1] / t[2] : 0;
            case "speed_max": return t[3];
            case "total_days_skied": return t[4];
            case "total_tracks": return t[5];
            default: return 0;
        }
    }

    private JsonObject row(String uid, double[] t, String orderBy, List<String> extra) {
        JsonObject user = users.get(uid), row = new JsonObject();
        row.addProperty("display_name", user == null ? null : str(user, "display_name"));
        row.addProperty("external_id", uid);
        row.addProperty("profile_image", user != null && str(user, "profile_image") != null
                && !str(user, "profile_image").isEmpty());
        row.addProperty("is_private", user != null && user.has("is_private") && user.get("is_private").getAsBoolean());
        row.addProperty("force_hide_display_name", false);
        row.add("total", number(value(t, orderBy)));
        for (String key : extra != null ? extra
                : List.of("total_distance_vertical", "total_distance_surface", "speed_average", "speed_max",
                        "total_days_skied", "total_tracks"))
            row.add(key, number(value(t, key)));
        return row;
    }

    private void addMember(JsonObject g, String who, String status) {
        JsonObject m = new JsonObject();
        m.addProperty("id", nextId++);
        m.add("group", g.get("id"));
        m.addProperty("member", who);
        m.addProperty("status", status);
        memberships.put(m.get("id").getAsInt(), m);
    }

    private void deleteGroup(int id) {
        groups.remove(id);
        memberships.values().removeIf(m -> m.get("group").getAsInt() == id);
    }

    /** The member's external id: an added address belongs to the user who has it once there is one. */
    private String memberUid(JsonObject m) {
        if (users.containsKey(str(m, "member")))
            return str(m, "member");
        JsonObject user = userWithAddress(str(m, "member"));
        return user == null ? null : str(user, "external_id");
    }

    private boolean activeIn(String uid, int groupId) {
        for (JsonObject m : memberships.values())
            if (m.get("group").getAsInt() == groupId && uid.equals(memberUid(m)) && "ACTIVE".equals(str(m, "status")))
                return true;
        return false;
    }

    private JsonObject membershipRow(JsonObject m) {
        JsonObject g = groups.get(m.get("group").getAsInt()), row = new JsonObject();
        String uid = memberUid(m);
        row.add("id", m.get("id"));
        row.add("group_id", m.get("group"));
        row.add("group_name", g.get("name"));
        row.addProperty("user_external_id", uid);
        row.addProperty("display_name", uid != null ? str(users.get(uid), "display_name") : str(m, "member"));
        row.addProperty("is_owner", uid != null && uid.equals(str(g, "owner")));
        row.add("status", m.get("status"));
        return row;
    }

    private JsonObject groupReply(JsonObject g) {
        JsonArray list = new JsonArray();
        for (JsonObject m : memberships.values())
            if (m.get("group").equals(g.get("id")))
                list.add(membershipRow(m));
        JsonObject reply = new JsonObject();
        reply.add("id", g.get("id"));
        reply.add("name", g.get("name"));
        reply.add("user_group_memberships", list);
        return reply;
    }

    private JsonObject userNamed(String name) {
        for (JsonObject user : users.values())
            if (name != null && name.equalsIgnoreCase(str(user, "display_name")))
                return user;
        return null;
    }

    private JsonObject userWithAddress(String address) {
        for (JsonObject user : users.values())
            if (address != null && address.equalsIgnoreCase(str(user, "email_address")))
                return user;
        return null;
    }

    private static String need(String uid) throws Refused {
        if (uid == null)
            throw new Refused(401, "INVALID_TOKEN");
        return uid;
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject reply = new JsonObject();
        reply.add(key, value);
        return reply;
    }

    private static String str(JsonObject o, String key) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? null : o.get(key).getAsString();
    }

    private static double num(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsDouble() : 0;
    }

    /** Whole numbers go out as integers. */
    private static JsonElement number(double v) {
        return new com.google.gson.JsonPrimitive(v == Math.rint(v) ? (Number) (long) v : (Number) v);
    }

    private static String newToken() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 16; i++)
            b.append(String.format("%02x", random.nextInt(256)));
        return b.toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return q;
    }
}
