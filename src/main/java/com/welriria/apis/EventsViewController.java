/*
 * Feeds a one-section table straight from EventManager's events list, so row counts and titles
 * follow whatever the list holds when the table asks. eventAt maps a row index directly to a list
 * index and serves both binding and tapping; a tap serializes the event into the detail fragment's
 * "dictionary" argument and opens it titled with "eventTitle".
 */
package com.welriria.apis;

import app.codec.JsonObject;
import app.leaderboard.EventFragment;
import app.leaderboard.SectionedTableFragment;
import app.sync.ConfigLoader;
import app.sync.EventManager;

/**
 * Today's events from EventManager, a row each by title. A row opens the event's EventFragment.
 */
public class EventsViewController extends SectionedTableFragment {

    public static EventsViewController newInstance(JsonObject dictionary) {
        return new EventsViewController();
    }

    public JsonObject eventAt(IndexPath indexPath) {
        // An entry that is not a JsonObject throws ClassCastException here.
        return (JsonObject) EventManager.getInstance().events.get(indexPath.row);
    }

    @Override public int numberOfSections() {
        return 1;
    }

    @Override public int numberOfRowsInSection(int section) {
        return EventManager.getInstance().events.size();
    }

    @Override public RowHolder holderForType(int viewType) {
        return new EventRow();
    }

    @Override public void tappedAt(IndexPath indexPath) {
        JsonObject event = eventAt(indexPath);
        EventFragment detail = new EventFragment();
        detail.args.putByteArray("dictionary", ConfigLoader.serialize(event));
        hostActivity.showFragmentWithTitle(detail, event.getString("eventTitle"));
    }

    public class EventRow extends SimpleRow {
        @Override public void bind(IndexPath indexPath) {
            label.setText(eventAt(indexPath).getString("eventTitle"));
        }
    }
}
