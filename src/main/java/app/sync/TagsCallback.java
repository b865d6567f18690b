/*
 * Push SDK callback for a tag fetch. On success with data, it replaces the manager's pushConfig
 * with a new JsonObject holding every tag in string form. A success without data keeps the
 * previous config, and a failure changes nothing.
 */
package app.sync;

import com.pushwoosh.function.Callback;
import com.pushwoosh.function.Result;
import com.pushwoosh.tags.TagsBundle;
import com.welriria.app.PushWooshManager;

import java.util.Iterator;
import java.util.Map;

import app.codec.JsonObject;

public final class TagsCallback implements Callback {

    public final PushWooshManager manager;

    public TagsCallback(PushWooshManager manager) {
        this.manager = manager;
    }

    @Override
    public final void process(Result result) {
        PushWooshManager pushManager = this.manager;

        if (result.isSuccess()) {
            if (result.getData() != null) {
                Map tags = ((TagsBundle) result.getData()).getMap();
                // A fresh object is assigned before filling, so tags absent from this result do
                // not linger from an earlier fetch.
                pushManager.pushConfig = new JsonObject();
                Iterator keys = tags.keySet().iterator();

                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    JsonObject config = pushManager.pushConfig;
                    // Values are stored by their toString form, so a numeric tag 5 becomes "5".
                    String value = tags.get(key).toString();
                    config.put(key, value);
                }
            }

        } else {
            Exception e = result.getException();
            if (e != null) {
                e.getMessage();
            }
        }
    }
}
