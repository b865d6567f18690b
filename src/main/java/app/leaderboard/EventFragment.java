/*
 * Shows one event as a single-section table: an optional image, the HTML description and an
 * optional link row. numberOfRowsInSection gives each present row its position and stores it in
 * imageRow, descriptionRow and linkRow. viewTypeAt returns the row number, so holderForType can
 * match it back to those fields. The image is fetched over HTTP, and ImageLoadCallback stores the
 * bitmap here and reloads the image row. Tapping any row opens a web view with the event link or,
 * if there is none, its detail HTML.
 */
package app.leaderboard;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.welriria.POWDERHORN.R;
import com.welriria.apis.WebViewController;
import com.welriria.app.TappedApp;

import app.codec.JsonObject;
import app.sync.ConfigLoader;
import app.sync.NetworkClient;

/**
 event info fragment
 */
public class EventFragment extends SectionedTableFragment {
    public int imageRow, descriptionRow, linkRow;
    public JsonObject dictionary;
    public Bitmap image;
    public NetworkClient imageRequest;

    @Override
    public RowHolder holderForType(int viewType) {
        RowHolder holder;
        if (viewType == this.imageRow) {
            holder = new EventImageRow();
        } else if (viewType == this.descriptionRow) {
            holder = new DescriptionRow();
        } else if (viewType == this.linkRow) {
            holder = new MoreInfoRow();
        } else holder = null;
        return holder;
    }

    @Override
    public int viewTypeAt(IndexPath indexPath) {
        // The row number doubles as the view type and is matched against the positions stored by
        // numberOfRowsInSection.
        return indexPath.row;
    }

    @Override
    public int numberOfSections() {
        return 1;
    }

    @Override
    public int numberOfRowsInSection(int section) {
        int count = 0;
        // Positions depend on which keys exist. With no image but a link, description is row 0 and
        // link is row 1, and imageRow keeps -1 from onCreate.
        if (this.dictionary.map.get("eventImage") != null) { this.imageRow = count; ++count; }
        this.descriptionRow = count; ++count;
        if (this.dictionary.map.get("eventLink") != null || this.dictionary.map.get("eventDetail") != null)
        { this.linkRow = count; ++count; }
        return count;
    }

    @Override
    public String titleForHeaderInSection(int section) {
        return this.dictionary.getString("eventTitle");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dictionary = (JsonObject) ConfigLoader.deserialize(args.getByteArray("dictionary"));
        showFirstHeader = true;
        // -1 marks a row as absent until numberOfRowsInSection assigns positions.
        imageRow = linkRow = descriptionRow = -1;
    }

    @Override
    public void onDestroy() {
        // Cancels any image fetch still in flight.
        if (imageRequest != null) imageRequest.cancel();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        String key = String.format("Event:%s", dictionary.getString("eventTitle"));
        TappedApp.logAnalyticsEvents("Event", key,null);
    }

    @Override
    public void tappedAt(IndexPath indexPath) {
        WebViewController controller;
        String eventLink = dictionary.getString("eventLink");
        String eventTitle = dictionary.getString("eventTitle");
        if (eventLink != null) {
            controller = WebViewController.newInstance(eventLink, eventTitle);
        } else {
            // Without a link, the detail text is shown as a page.
            controller = WebViewController.newInstanceWithString(dictionary.getString("eventDetail"), eventTitle);
        }
        hostActivity.showFragment(controller);
    }

    /**
     row holders
     */
    public class MoreInfoRow extends SimpleRow {
        @Override
        public void bind(IndexPath indexPath) {
            label.setText("More Information\u2026");
        }
    }

    public class DescriptionRow extends WebTextRow {
        @Override
        public void bind(IndexPath indexPath) {
            loadHtml((dictionary.getString("eventDescription")));
        }

    }

    public class EventImageRow extends ImageRow {
        @Override
        public void bind(IndexPath indexPath) {
            String url = dictionary.getString("eventImage");
            Bitmap bitmap = EventFragment.this.image;
            // A fetch starts only while no bitmap is stored, and any earlier request is cancelled
            // first. A placeholder shows until ImageLoadCallback stores the result and reloads
            // this row.
            if ( bitmap == null ) {
                if (imageRequest != null) imageRequest.cancel();
                imageRequest = TappedApp.httpClient.fetchImage(url, new ImageLoadCallback(EventFragment.this));
                bitmap = BitmapFactory.decodeResource(hostActivity.getResources(), R.drawable.empty_placeholder);
            }
            image.setImageBitmap(bitmap);
            image.setEnabled(false);
        }
    }
}
