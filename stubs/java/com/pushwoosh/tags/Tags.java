/*
 * Stand-in for the Pushwoosh SDK's Tags (not served in the version the app calls): makes a
 * TagsBundle for Pushwoosh.setTags.
 */
package com.pushwoosh.tags;

import java.util.Collections;

public class Tags {
    public static TagsBundle intTag(String key, int value) {
        return new TagsBundle(Collections.singletonMap(key, (Object) value));
    }
}
