/*
 * Shows a one-section list whose rows come from a bundled property list, each row opening a link.
 * newInstance copies propertyList, usingImages and templateIcons into args. onCreate reads them
 * back, picks the row style and loads webList. numberOfRowsInSection and both holders then index
 * into webList by row. A tap is first offered to hostActivity.handleLinkAction, and only when that
 * returns false is a WebViewController built from the row's url, name and optional message.
 */
package com.welriria.apis;

import android.os.Bundle;

import app.codec.JsonArray;
import app.codec.JsonObject;
import app.leaderboard.SectionedTableFragment;
import app.sync.ConfigLoader;

import com.welriria.POWDERHORN.R;
import com.welriria.app.TappedApp;

public class SchoolViewController extends SectionedTableFragment {
	public static final String LOG_TAG = "SchoolView";

    private JsonArray webList;
    private boolean usingImages;
    private boolean templateIcons;

    /**
     * Copies only these three keys into args; when the stored propertyList is null, onCreate falls
     * back to the School lists.
     */
    public static SchoolViewController newInstance(JsonObject dictionary) {
        SchoolViewController cont = new SchoolViewController();
        cont.args.putString("propertyList", dictionary.getString("propertyList"));
        cont.args.putBoolean("usingImages", dictionary.getBoolean("usingImages"));
        cont.args.putBoolean("templateIcons", dictionary.getBoolean("templateIcons"));
        return cont;
    }

    @Override public void onStart() {
        super.onStart();
        TappedApp.logAnalyticsEvents(args.getString("pageTitle"), null, null);
    }

    /**
     * All rows live in the single section, so only indexPath.row is used; the cast requires every
     * array entry to be a JsonObject.
     */
    public JsonObject dictionaryForSectionRow(IndexPath indexPath) {
        return (JsonObject) webList.get(indexPath.row);
    }

    @Override public void tappedAt(IndexPath indexPath) {
        JsonObject dict = dictionaryForSectionRow(indexPath);
        if (! hostActivity.handleLinkAction(dict)) {
            WebViewController newCont = WebViewController.newInstance(dict.getString("url"),
                                                                      dict.getString("name"));
            // message is copied only when the entry holds that key, so otherwise the web view's
            // args get no message.
            if (dict.entries.get("message") != null) {
                newCont.args.putString("message", dict.getString("message"));
            }
            hostActivity.showFragment(newCont);
        }
    }

    @Override public int numberOfSections() {
    	return 1;
    }

    @Override
    public RowHolder holderForType(int viewType) {
        SectionedTableFragment.RowHolder holder;
        // One holder style serves the whole list, chosen by the usingImages flag read in onCreate.
        if (usingImages)
            holder = new ImageRowHolder();
        else
            holder = new TextRowHolder();
        return holder;
    }

	@Override public int numberOfRowsInSection(int section) {
        // webList is filled in onCreate, so row counts are only available after it has run.
        return webList.size();
	}

    @Override public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        usingImages = args.getBoolean("usingImages");
        templateIcons = args.getBoolean("templateIcons");
        // Image rows are drawn without separators.
        if (usingImages) {
            showSeparator = false;
        }
        String configName = args.getString("propertyList");
        // An explicit propertyList wins; otherwise the season decides, for example isSummer true
        // loads School_summer and false loads School.
        if (configName != null) {
            webList = (JsonArray) ConfigLoader.loadPlist(null, configName);
        } else {
            String listName = "School";
            if (TappedApp.userSession.isSummer)
                listName = "School_summer";
            webList = (JsonArray) ConfigLoader.loadPlist(null, listName);
        }
    }

    public class TextRowHolder extends DetailRow {
        public TextRowHolder() {}

        @Override public void bind(IndexPath indexPath) {
            JsonObject dict = dictionaryForSectionRow(indexPath);
            label.setText(dict.getString("name"));
            String imgName = dict.getString("image");
            // With templateIcons set, the icon is tinted with themeColor.
            if (SchoolViewController.this.templateIcons) {
                image.setColorFilter(TappedApp.appContext.getColor(R.color.themeColor));
            }
            // A row without an image clears the bitmap so a recycled holder does not keep the
            // previous row's icon.
            if (imgName != null) {
                image.setImageResource(TappedApp.getDrawableId(imgName));
            } else {
                image.setImageBitmap(null);
            }
        }
    }

    public class ImageRowHolder extends ImageRow {
        public ImageRowHolder() {}

        @Override public void bind(IndexPath indexPath) {
            JsonObject dict = dictionaryForSectionRow(indexPath);
            // The session typeface is applied only when one is set; otherwise the label keeps its
            // current typeface.
            if (TappedApp.userSession.getTypeface() != null)
                label.setTypeface(TappedApp.userSession.getTypeface());
            label.setText(dict.getString("name"));
            image.setImageBitmap(TappedApp.loadBitmapByName(dict.getString("image")));
        }
    }
}
