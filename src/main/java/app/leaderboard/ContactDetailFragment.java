/*
 * Shows one or more contact entries as sections of a table, one section per dictionary, with a row
 * for each field the entry fills in. newInstance serialises the entries and the ordered list of
 * candidate keys. onCreate restores them and builds rowKeys, the per-section list of keys that
 * pass the filter, which keyAt, numberOfRowsInSection and viewTypeAt all read. viewTypeAt maps
 * each key to one of four row holders, and tapping a row hands the key and its entry to
 * ContentManager.open. While the fragment is started, a local broadcast receiver reloads a single
 * row when ContentManager reports updated content for it.
 */
package app.leaderboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.welriria.POWDERHORN.R;
import com.welriria.app.TappedApp;

import app.codec.JsonArray;
import app.codec.JsonObject;
import app.sync.ConfigLoader;
import app.sync.ContentManager;
import app.util.DataUtil;

import java.util.ArrayList;

/**
 contact detail fragment
 */
public class ContactDetailFragment extends SectionedTableFragment {
    public JsonArray dictionaries;
    public IntentFilter filter;
    /**
     * Lined up by index with dictionaries: rowKeys.get(s) lists the keys shown in section s, in
     * the order of the keys argument.
     */
    public final ArrayList<ArrayList> rowKeys = new ArrayList<>(6);

    public final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts whose noteIndex is 1 reload a row, and noteTag names that row with a
            // serialised IndexPath. ContactImageRow passes 1 and a copy of its IndexPath when it
            // requests an image.
            int index = intent.getIntExtra("noteIndex", -1);
            if (index == 1) {
                IndexPath indexPath = (ContactDetailFragment.IndexPath) intent.getSerializableExtra("noteTag");
                if (indexPath != null) ContactDetailFragment.this.reloadRow(indexPath);
            }
        }
    };

    public static ContactDetailFragment newInstance(JsonArray array, ArrayList<String> keys) {
        ContactDetailFragment frag = new ContactDetailFragment();
        frag.args.putStringArrayList("keys",keys);
        frag.args.putByteArray("dictionaries", ConfigLoader.serialize(array));
        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.dictionaries = (JsonArray) ConfigLoader.deserialize(this.args.getByteArray("dictionaries"));
        this.filter = new IntentFilter(ContentManager.CONTENT_UPDATED_ACTION);
        // Only a starting capacity; a list grows past it if more keys pass the filter.
        int maxRows = 9;
        ArrayList<String> allKeys = this.args.getStringArrayList("keys");
        for (JsonObject dictionary : this.dictionaries) {
            ArrayList<String> keys = new ArrayList<>(maxRows);
            for (String key : allKeys) {
                String value = dictionary.getString(key);
                // A key becomes a row only if its value is non-empty text, and the hours key only
                // while hoursAreActive is true. For example, keys number, url and hoursOfOperation
                // against an entry with a number, no url and inactive hours give a single row,
                // number.
                if (value != null && value.length() > 0) {
                    if (! key.equals("hoursOfOperation") || dictionary.getBoolean("hoursAreActive")) {
                        keys.add(key);
                    }
                }
            }
            this.rowKeys.add(keys);
        }

        // Shows the first section's header so the entry's name appears even when there is only one
        // section.
        this.showFirstHeader = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only a view with a single entry is logged, keyed by that entry's formatted name.
        if (this.dictionaries.size() == 1) {
            String sectionTitle = this.titleForHeaderInSection(0);
            String key = String.format("Contact: %s", sectionTitle);
            TappedApp.logAnalyticsEvents("Contact Detail", key, null);
        }

        // Registered in onStart and removed in onStop, so row reloads arrive only while the
        // fragment is started.
        TappedApp.localBroadcastManager.registerReceiver(this.refreshReceiver, this.filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        TappedApp.localBroadcastManager.unregisterReceiver(this.refreshReceiver);
    }

    public final String keyAt(IndexPath indexPath) {
        // Both lookups throw if the path lies outside rowKeys, so paths must come from the current
        // section and row counts.
        ArrayList<String> rows = this.rowKeys.get(indexPath.section);
        return rows.get(indexPath.row);
    }

    @Override
    public int viewTypeAt(IndexPath indexPath) {
        String key = keyAt(indexPath);
        // These numbers match the cases in holderForType: 0 image, 1 detail HTML, 2 hours table,
        // and 3 for every other key as a text row.
        if (key.equals("imageUrl") || key.equals("image")) {
            return 0;
        } else if (key.equals("z_detail")) {
            return 1;
        } else if (key.equals("hoursOfOperation")) {
            return 2;
        } else {
            return 3;
        }
    }

    @Override
    public void tappedAt(IndexPath indexPath) {
        String key = keyAt(indexPath);
        JsonObject dictionary = (JsonObject) this.dictionaries.get(indexPath.section);
        ContentManager.getInstance().open(key, dictionary, this.hostActivity);
    }

    @Override
    public int numberOfSections() {
        return this.dictionaries.size();
    }

    @Override
    public int numberOfRowsInSection(int section) {
        return this.rowKeys.get(section).size();
    }

    @Override
    public String titleForHeaderInSection(int section) {
        JsonObject dictionary = (JsonObject) this.dictionaries.items.get(section);
        String title = dictionary.getString("name");
        return ConfigLoader.formatTitle(title);
    }

    @Override
    public RowHolder holderForType(int viewType) {
        RowHolder holder;
        switch (viewType) {
            case 0:
                holder = new ContactImageRow();
                break;
            case 1:
                holder = new DetailRow();
                break;
            case 2:
                holder = new BodyRow();
                break;
            default:
                holder = new TextRow();
        }
        return holder;
    }

    /**
     row holders
     */
    public class TextRow extends SubtitleRow {

        @Override
        public void bind(IndexPath indexPath) {
            JsonObject dictionary = (JsonObject) ContactDetailFragment.this.dictionaries.get(indexPath.section);
            String key = ContactDetailFragment.this.keyAt(indexPath);
            if (key.equals("number")) {
                this.label.setText("Phone.");
                this.detail.setText(String.format("%s.  Tap to place a call", dictionary.getString(key)));
            } else if (key.equals("sms")) {
                this.label.setText("Text Message");
                this.detail.setText(String.format("%s.  Tap to send message", dictionary.getString(key)));
            } else if (key.equals("mailto")) {
                this.label.setText("Email");
                this.detail.setText(dictionary.getString(key));
            } else if (key.equals("url")) {
                this.label.setText("Web");
                this.detail.setText("Go to web page");
            } else if (key.equals("online_ordering")) {
                this.label.setText("Order Online");
                this.detail.setText("Place Your Order");
            } else if (key.equals("rect")) {
                this.label.setText("Map");
                this.detail.setText("See location on map");
            } else if (key.equals("z_reservations")) {
                this.label.setText("Reservations");
                this.detail.setText("Make a reservation");
            } else if (key.equals("cfile")) {
                this.label.setText(dictionary.getString("title"));
                // An empty title falls back to the cfile string resource.
                if (this.label.getText().length() == 0) {
                    this.label.setText(ContactDetailFragment.this.getString(R.string.cfile));
                }
                this.detail.setText(null);
            }

            // Phone and text-message rows are disabled on tablets; every other row stays enabled.
            this.itemView.setEnabled(! TappedApp.isTablet || ! key.equals("number") && ! key.equals("sms"));
        }

    }


    public class DetailRow extends WebTextRow {
        @Override
        public void bind(IndexPath indexPath) {
            JsonObject dictionary = (JsonObject) ContactDetailFragment.this.dictionaries.get(indexPath.section);
            String detail = dictionary.getString("z_detail");
            loadHtml(detail);
        }
    }


    public class BodyRow extends WebTextRow {
        @Override
        public void bind(IndexPath indexPath) {
            JsonObject dictionary = (JsonObject) ContactDetailFragment.this.dictionaries.get(indexPath.section);
            String htmlString;
            ContentManager contentManager = ContentManager.getInstance();
            if (dictionary.getBoolean("hoursAreActive")) {
                JsonArray hours = (JsonArray) dictionary.map.get("hoursOfOperation");
                // Builds a div table with one row per entry in the hours array. Day names are
                // taken from ContentManager.DAY_NAMES by the same index, so the array is read in
                // that order.
                StringBuilder htmlBuilder = DataUtil.newBuilder(100, "<div class=\"rTable\">");
                for (int index = 0; index < hours.size(); index++) {
                    String format = "<div class=\"rTableRow\"><div class=\"rTableCell\"><p>%s</p></div><div class=\"rTableCell\"><p><i>%s</i></p></div></div>";
                    JsonObject dayHours = (JsonObject) hours.get(index);
                    htmlBuilder.append(String.format(format, ContentManager.DAY_NAMES[index], contentManager.formatHours(dayHours)));
                }
                htmlBuilder.append("</div>");
                htmlString = htmlBuilder.toString();
            } else {
                // With hours inactive, null is passed to loadHtml.
                htmlString = null;
            }

            loadHtml((htmlString));
        }
    }


    public class ContactImageRow extends SectionedTableFragment.ImageRow {
        @Override
        public void bind(IndexPath indexPath) {
            JsonObject dictionary = (JsonObject) ContactDetailFragment.this.dictionaries.get(indexPath.section);
            String imageUrl = dictionary.getString("imageUrl");
            if (imageUrl != null) {
                // A URL is fetched through ContentManager with a copy of the path, which lets the
                // refresh broadcast reload this row later; without a URL, a bundled bitmap named
                // by the image key is shown.
                Bitmap bitmap = ContentManager.getInstance().loadImage(imageUrl, 1, new IndexPath(indexPath));
                image.setImageBitmap(bitmap);
            } else image.setImageBitmap(TappedApp.loadBitmapByName(dictionary.getString("image")));
            image.setEnabled(false);
        }
    }
}
