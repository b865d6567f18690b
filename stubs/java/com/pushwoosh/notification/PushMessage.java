/*
 * Stand-in for the Pushwoosh SDK's PushMessage (not served in the version the app calls): one
 * push message as its JSON payload: "header" (alert title), "title" (the text), "l" (a link),
 * "u" (custom data, a JSON string) and "silent" (true for a data-only message).
 */
package com.pushwoosh.notification;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessage {
    private final JSONObject payload;

    public PushMessage(JSONObject payload) {
        this.payload = payload;
    }

    public boolean isSilent() {
        return payload.optBoolean("silent", false);
    }

    public String getCustomData() {
        return payload.has("u") ? payload.optString("u") : null;
    }

    public JSONObject toJson() {
        try {
            return new JSONObject(payload.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
