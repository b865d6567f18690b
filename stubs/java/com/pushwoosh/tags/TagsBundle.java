/*
 * Stand-in for the Pushwoosh SDK's TagsBundle (not served in the version the app calls): a
 * device's tags, name to value.
 */
package com.pushwoosh.tags;

import java.util.HashMap;
import java.util.Map;

public class TagsBundle {
    private final Map<String, Object> map;

    public TagsBundle(Map<String, Object> map) {
        this.map = new HashMap<>(map);
    }

    public Map<String, Object> getMap() {
        return new HashMap<>(map);
    }
}
