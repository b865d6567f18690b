/*
 * Stand-in for the Pushwoosh SDK's entry point (the served Pushwoosh 4.12 lacks the API the app
 * calls). A plain push stand-in: it keeps the app id, a device token and the device's tags in
 * memory; messages are handed to the app by NotificationServiceExtension.deliver. Called members
 * only.
 */
package com.pushwoosh;

import com.pushwoosh.function.Callback;
import com.pushwoosh.function.Result;
import com.pushwoosh.tags.TagsBundle;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Pushwoosh {

    private static Pushwoosh instance;

    private String appId;
    private String senderId;
    private String pushToken;
    private final Map<String, Object> tags = new HashMap<>();

    public static synchronized Pushwoosh getInstance() {
        if (instance == null) instance = new Pushwoosh();
        return instance;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    /** Hands the callback this device's push token, or an error while no app id or sender id is set. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void registerForPushNotifications(Callback callback) {
        if (appId == null || appId.isEmpty() || senderId == null || senderId.isEmpty()) {
            callback.process(Result.fromException(new Exception("Pushwoosh app id or sender id is not set")));
            return;
        }
        if (pushToken == null) pushToken = UUID.randomUUID().toString();
        callback.process(Result.fromData(pushToken));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setTags(TagsBundle bundle, Callback callback) {
        synchronized (tags) {
            tags.putAll(bundle.getMap());
        }
        if (callback != null) callback.process(Result.fromData(null));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void getTags(Callback callback) {
        synchronized (tags) {
            callback.process(Result.fromData(new TagsBundle(tags)));
        }
    }
}
