/*
 * Shows the tracking screen: a top section of tips, an optional leaderboard link and a tracking
 * switch, and a second section with a season summary row followed by one row per saved log from
 * TrackLogManager. onCreate builds topSectionRows, narrows the log manager's year range with
 * setLogSeason and registers fragment result listeners. onStart and onStop register and unregister
 * a local broadcast receiver that refreshes rows when logs or logging state change. Taps open help
 * pages, the leaderboard, a season chooser, or a 2D or 3D map of a log. Swipe deletion asks for
 * confirmation before removing one log or every log in the season.
 */
package com.welriria.apis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;
import androidx.fragment.app.FragmentTransaction;

import app.codec.DataNumber;
import app.codec.JsonArray;
import app.codec.JsonObject;
import app.leaderboard.AppFragments;
import app.leaderboard.ChoiceDialog;
import app.leaderboard.LeaderboardFragment;
import app.leaderboard.MapFragment;
import app.leaderboard.SectionedTableFragment;
import app.leaderboard.TrackDetailFragment;
import app.sync.AppPrefs;
import app.sync.ConfigLoader;
import app.sync.LocationTracker;
import app.sync.TrackLogManager;
import app.util.FontHelper;

import com.welriria.POWDERHORN.R;
import com.welriria.app.TappedApp;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Section 0 holds the rows named in topSectionRows. In section 1, row 0 is the season summary and each
 * later row is one log, so log index = row - 1.
 */
public class TrackViewController extends SectionedTableFragment {
    /**
     * View type codes returned by viewTypeAt and turned into row holders by holderForType.
     */
    private static final int TC_INFO = 0, TC_SWITCH = 1, TC_TRACK_SEASON = 2, TC_TRACKDETAIL = 3;

    /**
     * Keys of the section 0 rows in display order; viewTypeAt, tappedAt and TipRowHolder all look
     * rows up by these strings.
     */
    private final ArrayList<String> topSectionRows = new ArrayList<String>();
    /**
     * Log entry chosen when a delete prompt or map opens; removeItemAt stores it so the Delete
     * callback later deletes that same entry.
     */
    private JsonObject activeDictionary;
    public IntentFilter filter;

    /**
     * The dictionary argument is not used; all set-up happens in onCreate.
     */
    public static TrackViewController newInstance(JsonObject dictionary) {
        return new TrackViewController();
    }

    /**
     * Looks up the season title in the values dictionary under the state key, and falls back to No
     * Logs when there is no entry.
     */
    private String seasonDescription(JsonObject seasonParams) {
        String key = seasonParams.getString("state");
        JsonObject dict = (JsonObject) seasonParams.entries.get("values");
        String title = dict.getString(key);
        if (title == null)
            title = "No Logs";
        return title;
    }

    /**
     * Turns the stored seasonYear choice into the firstYear to lastYear range on
     * TrackLogManager.INSTANCE and mirrors it into seasonParams state. A value of 0 means every
     * year from earliestYear to the current season; a value n counts back from the current season,
     * so 1 is the current season.
     */
    private void setLogSeason() {
        TrackLogManager logManager = TrackLogManager.INSTANCE;
        int value = AppPrefs.getInt("seasonYear");
        // Example: with currentSeasonYear 10, earliestYear 8 and a stored value 4, testYear is 7,
        // which is before earliestYear, so the choice is reset to 1 and saved.
        int testYear = TappedApp.userSession.currentSeasonYear - value + 1;
        if (testYear < logManager.earliestYear) {
            value = 1;
            AppPrefs.putInt("seasonYear", value);
        }
        if (value == 0) {
            logManager.firstYear = logManager.earliestYear;
            logManager.lastYear = TappedApp.userSession.currentSeasonYear;
        } else {
            // Example: current season 10 and value 3 give logYear 8, so firstYear and lastYear are
            // both 8; a logYear of 0 falls back to the full range.
            int logYear = TappedApp.userSession.currentSeasonYear - value + 1;
            if (logYear == 0) {
                logManager.firstYear = logManager.earliestYear;
                logManager.lastYear = TappedApp.userSession.currentSeasonYear;
            } else {
                logManager.firstYear = logYear;
                logManager.lastYear = logManager.firstYear;
            }
        }
        // state is written after any reset, so it holds the value actually applied.
        TrackLogManager.seasonParams.putInt("state", value);
    }

    @Override
    public boolean canEditItemAt(IndexPath indexPath) {
        // Section 1 rows can be swiped only when at least one log exists, and row 0 then deletes
        // the whole season.
        if (indexPath.section == 1 && numberOfRowsInSection(1) > 1) {
            return true;
        }
        return false;
    }

    @Override
    public RowHolder holderForType(int viewType) {
        RowHolder holder;
        if (viewType == TC_INFO) {
            holder = new TipRowHolder();
        } else if (viewType == TC_SWITCH) {
            holder = new TrackingRowHolder();
        } else if (viewType == TC_TRACK_SEASON) {
            holder = new SummaryRowHolder();
        } else {
            holder = new TrackRowHolder();
        }
        return holder;
    }

    @Override
    public int numberOfRowsInSection(int section) {
        if (section == 0) {
            return topSectionRows.size();
        }
        // The extra 1 is the summary row, so an empty log list still shows one row.
        return TrackLogManager.INSTANCE.getLogs().size() + 1;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        this.setHasOptionsMenu(true);
        this.filter = new IntentFilter();
        this.filter.addAction(AppFragments.refreshAction);
        this.filter.addAction(LocationTracker.ACTION_LOGGING_CHANGED);
        this.filter.addAction(TrackLogManager.logsUpdatedAction);
        // Insertion order sets display order: tips first, the leaderboard only outside summer when
        // hasExtraFeature is set, and the tracking switch last.
        topSectionRows.add("tips");
        if (! TappedApp.userSession.isSummer && TappedApp.hasExtraFeature) {
            topSectionRows.add("leader");
        }
        topSectionRows.add("track");
        // Applies the stored season before the first row counts are taken.
        setLogSeason();
        // Both result keys share resultListener, which tells them apart by requestKey.
        getParentFragmentManager().setFragmentResultListener("ChoiceListController", this, resultListener);
        getParentFragmentManager().setFragmentResultListener("TrackDetailController", this, resultListener);
    }

    private final FragmentResultListener resultListener = new FragmentResultListener() {
        @Override
        public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
            if (requestKey.equals("ChoiceListController")) {
                String key = result.getString("defaultKey");
                // Only a seasonYear choice acts: it empties the manager's logs field, applies the
                // new range with setLogSeason and refreshes the table; other choice keys are
                // ignored.
                if ("seasonYear".equals(key)) {
                    TrackLogManager.INSTANCE.logs = null;
                    setLogSeason();
                    dataUpdated();
                }
            } else if (requestKey.equals("TrackDetailController")) {
                // When the detail screen reports back, only the log section is reloaded.
                reloadSection(1);
            }
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu leaves this screen with no option items.
        menu.clear();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on every resume so changes made while the screen was hidden are shown.
        dataUpdated();
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A logging state change only affects the switch row, so only that row is rebound;
            // refresh and log-update broadcasts reload everything.
            if (LocationTracker.ACTION_LOGGING_CHANGED.equals(intent.getAction())) {
                reloadRow(new IndexPath(0, topSectionRows.indexOf("track")));
            } else {
                dataUpdated();
            }
        }
    };
    @Override
    public void onStart() {
        super.onStart();
        // Sets up the data source from pref_useCloud when none exists yet.
        if (TappedApp.dataStore == null)
            hostActivity.initDataSource(AppPrefs.getIntFromString("pref_useCloud"));
        // Paired with unregisterReceiver in onStop, so broadcasts are handled only while the
        // fragment is started.
        TappedApp.localBroadcastManager.registerReceiver(receiver, filter);
        TappedApp.logAnalyticsEvents("Tracks", null, null);
    }

    @Override
    public void onStop() {
        super.onStop();
        TappedApp.localBroadcastManager.unregisterReceiver(receiver);
    }

    @Override
    public int numberOfSections() {
        return 2;
    }

    @Override
    public String titleForHeaderInSection(int section) {
        if (section == 1) {
            return "View and Share Logs";
        }
        return null;
    }

    @Override
    public void removeItemAt(final IndexPath indexPath) {
        String title;
        // Row 0 is the season summary, so the prompt names the whole season; any other row maps to
        // log index row - 1.
        if (indexPath.row == 0) {
            String key = TrackLogManager.seasonParams.getString("state");
            String seasonName = ((JsonObject) TrackLogManager.seasonParams.entries.get("values")).getString(key);
            title = String.format("Really delete all tracks for %s?", seasonName);
        } else {
            activeDictionary = (JsonObject)TrackLogManager.INSTANCE.getLogs().get(indexPath.row - 1);
            title = "Really delete tracks for " + TrackLogManager.describeDate(activeDictionary) + "?";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity, R.style.DialogTheme);
        builder.setTitle(title)
            .setMessage("You cannot restore deleted tracks.")
            .setIcon(R.drawable.ic_dialog_alert)
            .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Deletes from the last log down to index 0; the second deleteLog argument is
                    // true only on the final call, for index 0.
                    if (indexPath.row == 0) {
                        TrackLogManager logManager = TrackLogManager.INSTANCE;
                        int count = logManager.getLogs().size();
                        while (count-- > 0) {
                            JsonObject dict = (JsonObject) logManager.logs.get(count);
                            logManager.deleteLog(dict, count == 0);
                        }
                    } else {
                        // Deletes the activeDictionary captured when the prompt opened.
                        TrackLogManager.INSTANCE.deleteLog(activeDictionary, true);
                    }
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel hands the row back to cancelDelete; setCancelable(false) keeps back
                    // presses and outside touches from closing the dialog without a choice.
                    cancelDelete(indexPath);
                }
            }).setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        FontHelper.styleWindow(0, alertDialog.getWindow());
    }

    @Override
    public int viewTypeAt(IndexPath indexPath) {
        // In section 0 only the track key gets the switch, and tips and leader share TC_INFO; in
        // section 1 row 0 is the summary and later rows are logs.
        if (indexPath.section == 0) {
            String key = topSectionRows.get(indexPath.row);
            if (key.equals("track")) {
                return TC_SWITCH;
            }
            return TC_INFO;
        }
        if (indexPath.row == 0) {
            return TC_TRACK_SEASON;
        }
        return TC_TRACKDETAIL;
    }

    @Override
    public void tappedAccessoryAt(IndexPath indexPath) {
        // Only log rows reach this, so row - 1 is the log index; the log name built from logDate
        // is passed to TrackDetailFragment.
        JsonObject dict = (JsonObject) TrackLogManager.INSTANCE.getLogs().get(indexPath.row - 1);
        String logName = TrackLogManager.formatLogName(dict.getDate("logDate"));
        activeDictionary = dict;
        TrackDetailFragment newCont = new TrackDetailFragment();
        newCont.args.putString("logName", logName);
        String pageTitle = TrackLogManager.describeDate(activeDictionary) + " Tracks";
        hostActivity.showFragmentWithTitle(newCont, pageTitle);
    }

    @Override
    public void tappedAt(IndexPath indexPath) {
        if (indexPath.section == 0) {
            String key = topSectionRows.get(indexPath.row);
            switch (key) {
            case "tips":
                // Help page example: hasExtraFeature and isSummer both true give Logging_summer,
                // and arSupported turns that into Logging_summer_3d; with neither flag set the
                // page stays Logging.
                String pageName = "Logging";
                if (TappedApp.hasExtraFeature) {
                    pageName = "Logging_lb";
                    if (TappedApp.userSession.isSummer) {
                        pageName = "Logging_summer";
                    }
                } else if (TappedApp.userSession.isSummer) {
                    pageName = "Logging_summer";
                }
                if (TappedApp.arSupported) {
                    pageName = pageName + "_3d";
                }
                hostActivity.showFragment(WebViewController.newInstance("file:///android_asset/help/" + pageName + ".html", "Tracking Tips"));
                break;

            case "leader":
                Fragment leaderboard = new LeaderboardFragment();
                leaderboard.getArguments().putString("pageTitle", "Leaderboard");
                hostActivity.showFragment(leaderboard);
                break;
            }
            return;
        }
        // Row 0 of section 1 opens the season chooser over seasonParams; taps on log rows do
        // nothing here, since those rows act through their buttons and accessory.
        if (indexPath.row == 0) {
            DialogFragment dialog = ChoiceDialog.newInstance(TrackLogManager.seasonParams, getString(R.string.season));
            FragmentTransaction tx = hostActivity.fragmentManager.beginTransaction();
            tx.addToBackStack(null);
            dialog.show(tx, "dialog");
        }
    }

    @Override
    public void tappedButtonAt(IndexPath indexPath, String tag) {
        // tag is the button tag set in TrackRowHolder: 3d opens the rotatable map, and any other
        // tag opens the scroll map view.
        activeDictionary = (JsonObject)TrackLogManager.INSTANCE.getLogs().get(indexPath.row - 1);
        String pageTitle = TrackLogManager.describeDate(activeDictionary) + " Tracks";
        if ("3d".equals(tag)) {
            String logName = TrackLogManager.formatLogName(activeDictionary.getDate("logDate"));

            // copy the bundled glTF assets into the cache folder once
            if (! MapFragment.assetsCopied) {
                // The asset folder comes from the resort baseName; files are copied only when the
                // glTF directory did not exist yet and mkdir succeeded, so an existing folder is
                // left as it is.
                String baseName = TappedApp.userSession.resortData.getString("baseName");
                MapFragment.cacheDir = new File(TappedApp.filesDir.getPath(), "glTF");
                ConfigLoader.ensureCacheDir("glTF");
                if (! MapFragment.cacheDir.exists()) {
                    if (MapFragment.cacheDir.mkdir()) {
                        String folderName = "gltf/" + baseName;
                        File folder = MapFragment.cacheDir;
                        AssetManager assets = TappedApp.appContext.getAssets();
                        try {
                            for (String fileName : assets.list(folderName)) {
                                // Adds a slash unless the folder name already ends with one.
                                InputStream in = assets.open(folderName + (folderName.endsWith("/") ? "" : "/") + fileName);
                                OutputStream out = new BufferedOutputStream(new FileOutputStream(new File(folder, fileName)));
                                byte[] buffer = new byte[1024];
                                int read;
                                // Copies in 1024-byte blocks until read returns -1 at the end of
                                // the stream.
                                while ((read = in.read(buffer)) != -1) {
                                    out.write(buffer, 0, read);
                                }
                                out.flush();
                                out.close();
                                in.close();
                            }
                        } catch (Exception e) {
                            // Any failure ends the copy loop and is printed, and the map still
                            // opens below.
                            e.printStackTrace();
                        }
                    }
                }
                // Set after the attempt whatever its outcome, so later taps skip the copy block
                // for as long as this static field stays true.
                MapFragment.assetsCopied = true;
            }

            MapFragment newCont = new MapFragment();
            newCont.setArguments(new Bundle());
            newCont.getArguments().putBoolean("rotatable", true);
            // logName matches the name formatted from logDate above.
            newCont.getArguments().putString("logName", logName);
            hostActivity.showFragmentWithTitle(newCont, pageTitle);
        } else {
            // The 2d path passes the log dictionary itself, with 3 as its second argument.
            hostActivity.showFragmentWithTitle(MapScrollViewController.newInstance(activeDictionary, 3), pageTitle);
        }
    }

    public class TipRowHolder extends DetailRow {
        public TipRowHolder() {
        }

        @Override
        public void bind(IndexPath indexPath) {
            // Only the tips and leader rows reach this holder; the track row uses
            // TrackingRowHolder.
            String key = topSectionRows.get(indexPath.row);
            switch (key) {
            case "tips":
                label.setText("Important Tips on Tracking");
                break;

            case "leader":
                label.setText("Leaderboard");
                break;
            }
        }
    }

    public class SummaryRowHolder extends SubtitleRow {

        public SummaryRowHolder() {
        }

        @Override
        public void bind(IndexPath indexPath) {
            if (indexPath.row == 0) {
                // Uses the manager's logSummary totals; the day word is singular only for a count
                // of exactly 1, giving 0 days, 1 day, 3 days.
                TrackLogManager.LogSummary summary = TrackLogManager.INSTANCE.logSummary;
                String dayString = "days";
                if (summary.count == 1) {
                    dayString = "day";
                }
                String title = String.format("%s (%d %s total)", seasonDescription(TrackLogManager.seasonParams), summary.count, dayString);
                label.setText(title);
                label.setTextColor(0xff0000ff);
                if (TappedApp.userSession.isSummer) {
                    // Summer rows show distance only; otherwise vertical drop comes first.
                    // Distance is divided by 1000 before formatDistance, as in the log rows.
                    detail.setText(String.format("Distance: %s", ConfigLoader.formatDistance(summary.distance / 1000.0f, true)));
                } else {
                    detail.setText(String.format("Vertical: %s, Distance: %s", ConfigLoader.formatLength(summary.drop, true),
                            ConfigLoader.formatDistance(summary.distance / 1000.0f, true)));
                }
                // Resource 0 clears the accessory image, so the summary row shows none.
                accessoryImage.setImageResource(0);
            }
        }
    }

    public class TrackingRowHolder extends SwitchRow {
        /**
         * True while syncChecked sets the switch, so the onCheckedChanged call that setChecked
         * triggers does not change the tracker modes.
         */
        public boolean suppressListener;

        public TrackingRowHolder() {
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (suppressListener) {
                return;
            }
            // Writes 20 when the 4 bit is currently set and 4 when it is clear, then re-reads the
            // modes so the switch shows what the tracker holds rather than the tap.
            int modes = LocationTracker.getInstance().modes;
            LocationTracker.getInstance().setModes((modes & 4) != 0 ? 20 : 4);
            syncChecked(buttonView);
            TappedApp.logAnalyticsEvents("Tracks", String.format("Tracking %s", buttonView.isChecked() ? "On" : "Off"), null);
        }

        @Override
        public void bind(IndexPath indexPath) {
            label.setText("Tracking");
            syncChecked(switchControl);
        }
        
        /**
         * The switch is on exactly when the 4 bit of the tracker modes is set.
         */
        public void syncChecked(CompoundButton button) {
            suppressListener = true;
            LocationTracker tracker = LocationTracker.getInstance();
            int modes = tracker.modes;
            button.setChecked((modes & 4) != 0);
            suppressListener = false;
        }
    }

    public class TrackRowHolder extends RowHolder {
        public TextView labelView;
        public TextView detailView;
        public Button tag2dButton;
        public Button tag3dButton;
        public ImageView accessoryImage;

        public TrackRowHolder() {
            // Inflates listrow_track with recyclerView as parent for layout params but without
            // attaching it.
            super(vInflater.inflate(R.layout.listrow_track, recyclerView, false));
            View inflated = itemView;
            labelView = inflated.findViewById(R.id.textLabel);
            detailView = inflated.findViewById(R.id.textDetail);
            tag2dButton = inflated.findViewById(R.id.button2d);
            // The 2d and 3d tags are what tappedButtonAt receives; without arSupported the 3d
            // button is hidden and gets no listener.
            tag2dButton.setTag("2d");
            tag2dButton.setOnClickListener(this);
            tag3dButton = inflated.findViewById(R.id.button3d);
            if (TappedApp.arSupported) {
                tag3dButton.setTag("3d");
                tag3dButton.setOnClickListener(this);
            } else {
                tag3dButton.setVisibility(View.GONE);
            }
            accessoryImage = inflated.findViewById(R.id.cellImageAccessory);
            accessoryImage.setOnClickListener(this);
            accessoryImage.setImageBitmap(moreImage);
            // The row view itself is disabled; taps go through the buttons and accessory wired
            // above.
            inflated.setEnabled(false);
        }

        @Override
        public void bind(IndexPath indexPath) {
            TrackLogManager logManager = TrackLogManager.INSTANCE;
            // Log rows start at row 1, so row - 1 indexes getLogs().
            JsonObject dict = (JsonObject) logManager.getLogs().get(indexPath.row - 1);
            String date = TrackLogManager.describeDate(dict);
            JsonArray logRuns = (JsonArray) dict.entries.get("logRuns");
            int runCount = logRuns.size();

            // The unit is tracks in summer and runs otherwise, singular for 0 or 1 runs.
            String unit = "runs";
            if (TappedApp.userSession.isSummer) {
                unit = "tracks";
                if (runCount <= 1) unit = "track";
            } else {
                if (runCount <= 1) unit = "run";
            }
            int trackCount = 0;
            float dropTotal = 0, distanceTotal = 0;
            double durationTotal = 0;
            // Totals count only runs with trackEnabled set; values are read as DataNumber, with
            // drop and distance narrowed to float and duration kept as double.
            for (JsonObject rundict : (ArrayList<JsonObject>) (ArrayList) logRuns.items) {
                if (rundict.getBoolean("trackEnabled")) {
                    trackCount += 1;
                    dropTotal += (float) ((DataNumber) rundict.entries.get("trackDrop")).value;
                    distanceTotal += (float) ((DataNumber) rundict.entries.get("trackDistance")).value;
                    durationTotal += ((DataNumber) rundict.entries.get("trackDuration")).value;
                }
            }
            if (TappedApp.userSession.isSummer) {
                detailView.setText(String.format("Distance: %s\nTime: %s",
                        ConfigLoader.formatDistance(distanceTotal / 1000.0f, true),
                        ConfigLoader.formatDuration(durationTotal)));
            } else {
                detailView.setText(String.format("Vertical: %s\nDistance: %s",
                        ConfigLoader.formatLength(dropTotal, true),
                        ConfigLoader.formatDistance(distanceTotal / 1000.0f, true)));
            }
            labelView.setTextColor(0xff000000);
            // Example: 5 runs of which 3 are enabled give date:  3 of 5 runs; when all 5 are
            // enabled it reads date:  5 runs.
            if (trackCount == runCount)
                labelView.setText(String.format("%s:  %d %s", date, runCount, unit));
            else
                labelView.setText(String.format("%s:  %d of %d %s", date, trackCount, runCount, unit));
        }
    }
}
