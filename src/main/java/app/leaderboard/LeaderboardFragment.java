/*
 * Shows leaderboard rankings in a grouped table, with one row of tabs choosing the time span (day,
 * week, month or season) and another choosing the ranked statistic (a distance or speed metric,
 * days, or runs). The tab listeners write order_by, start_date, end_date and extraProperties into
 * the shared LeaderboardManager singleton and save the choice in AppPrefs, then ask the manager to
 * refresh once the view exists. Results come back as local broadcasts to updateReceiver, which is
 * registered only between onResume and onPause. That receiver reloads the table, reloads a single
 * row when its profile image arrives, shows error alerts and shows a one-time privacy consent
 * dialog. Rows read the manager's leaderboardData: an optional "user" entry shown as section 0,
 * followed by the "leaderboard" array. The options menu chooses the ranked metric, a past season
 * or a group.
 */
package app.leaderboard;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.welriria.POWDERHORN.R;
import com.welriria.app.TappedApp;

import app.codec.ConfigValue;
import app.codec.DataString;
import app.codec.JsonArray;
import app.codec.JsonObject;
import app.dialog.BaseActivity;
import app.sync.AppPrefs;
import app.sync.AppSettings;
import app.sync.ConfigLoader;
import app.sync.DateFormatter;
import app.sync.LeaderboardManager;
import app.sync.ProfileImageSaver;
import app.sync.ProfileManager;
import app.sync.TrackLogManager;

import okhttp3.Request;

import java.io.File;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;

public class LeaderboardFragment extends SectionedTableFragment {
    public TabLayout intervalTabs;
    public TabLayout leaderTypeTabs;

    /**
     * Set only at the end of onCreateView. The tab selections made while the view is built run
     * both listeners, but those listeners skip the network refresh until this flag is true.
     */
    public boolean viewCreated;

    /**
     * Shared by every instance and reused by applySpanDates, which resets its time to now before
     * reading any field.
     */
    public static final GregorianCalendar calendar = new GregorianCalendar();
    /**
     * Span label formats: the standalone month name for the month tab, month and day for the day
     * tab, and a short month and day for each end of the week range.
     */
    public static final SimpleDateFormat monthNameFormat = new SimpleDateFormat("LLLL");
    public static final SimpleDateFormat monthDayFormat = new SimpleDateFormat("MMMM d");
    public static final SimpleDateFormat shortMonthDayFormat = new SimpleDateFormat("MMM d");

    /**
     * Bounds of the selected span, written by applySpanDates and sent as start_date and end_date;
     * in day, week and month modes the end is the first day after the span.
     */
    public Date seasonStart;
    public Date seasonEnd;
    public TextView spanText;

    /**
     * 0 when the data has a "user" entry and -1 otherwise. It is set as a side effect of
     * numberOfSections, so that method must run before rows are bound.
     */
    public int userSection;

    /**
     * These three arrays are indexed in parallel by the saved leadOrderMode: 0 vertical distance,
     * 1 surface distance, 2 average speed, 3 max speed.
     */
    public static final String[] imperialLabels = { "Vertical ft", "Surface mi", "Avg mph", "Max mph" };
    public static final String[] metricLabels = { "Vertical m", "Surface km", "Avg km/h", "Max km/h" };
    public static final String[] orderKeys = { "total_distance_vertical", "total_distance_surface", "speed_average",
            "speed_max" };

    /**
     * Set by applySpanDates; for seasons that are not calendar years it gets a "-YY" suffix
     * computed as seasonYear + 1 - 2000.
     */
    public String seasonLabel;
    /**
     * Built once in onCreate and used to register updateReceiver on every onResume.
     */
    public IntentFilter receiverFilter;
    public TextView groupNameText;

    /**
     * One table row for a ranked entry or for the user's own entry, inflated with the fragment's
     * inflater.
     */
    public class LeaderRowHolder extends RowHolder {
        public final ImageView iconImage;
        public final TextView metricText, nameText, rankText, daysText, tracksText;
        public final TextView initialsText;

        public LeaderRowHolder() {
            super(vInflater.inflate(R.layout.listrow_leader, recyclerView, false));
            rankText = itemView.findViewById(R.id.rank);
            iconImage = itemView.findViewById(com.pushwoosh.R.id.icon);
            initialsText = itemView.findViewById(R.id.initials);
            nameText = itemView.findViewById(R.id.name);
            metricText = itemView.findViewById(R.id.metric);
            daysText = itemView.findViewById(R.id.days);
            tracksText = itemView.findViewById(R.id.tracks);

            // Clips the picture to the view's outline, so the profile image takes the shape of its
            // background.
            iconImage.setClipToOutline(true);
            // Rows are not tappable; tappedAt does nothing either.
            itemView.setEnabled(false);
        }

        @Override
        public void bind(final IndexPath indexPath) {
            LeaderboardManager lbm = LeaderboardManager.instance;

            String orderBy = lbm.queryParams.getString("order_by");
            JsonObject baseData, targetData;
            String daysLabel, tracksLabel;
            float metricValue;

            // The user section shows the single "user" object; every other row indexes the
            // "leaderboard" array by row number.
            if (indexPath.section == userSection)
                baseData = (JsonObject) lbm.leaderboardData.map.get("user");
            else
                baseData = (JsonObject) ((JsonArray) lbm.leaderboardData.map.get("leaderboard")).get(indexPath.row);

            String who;
            // Name precedence: the user's own row is always "Me", then a forced-hidden name, then
            // a private profile, and only then the display name.
            if (indexPath.section == userSection)
                who = "Me";
            else if (baseData.getBoolean("force_hide_display_name"))
                who = "Name Hidden";
            else if (baseData.getBoolean("is_private"))
                who = "Anonymous";
            else
                who = baseData.getString("display_name");

            // The value being ordered by comes back as "total"; when ordering by days or tracks,
            // the metric column shows the first extra property instead
            if (orderBy.equals("total_days_skied")) {
                // targetData is baseData in every branch; only the labels and the metric source
                // differ.
                targetData = baseData;
                daysLabel = "total";
                tracksLabel = "total_tracks";
                // The first extra property is the selected metric key (see leaderTypeListener), so
                // the unit conversion below follows it. For example, on the Days tab with mode 0
                // the days column reads "total" and the metric column reads
                // total_distance_vertical.
                orderBy = lbm.extraProperties.get(0).toString();
                metricValue = targetData.getFloat(orderBy);
            } else if (orderBy.equals("total_tracks")) {
                targetData = baseData;
                daysLabel = "total_days_skied";
                tracksLabel = "total";
                orderBy = lbm.extraProperties.get(0).toString();
                metricValue = targetData.getFloat(orderBy);
            } else {
                targetData = baseData;
                daysLabel = "total_days_skied";
                tracksLabel = "total_tracks";
                // When ordering by a metric, the server's "total" is the metric itself and days
                // and tracks come from their own keys.
                metricValue = targetData.getFloat("total");
            }

            String rank = baseData.getString("rank");

            Bitmap image;

            // Copy of the path handed to ProfileImageSaver. updateReceiver reloads whatever row
            // arrives in an imageLoadedAction's noteTag extra.
            final IndexPath tag = new IndexPath(indexPath);

            // Images are cached in the manager's imageDir under the user's external_id. A missing
            // file starts an authorized download using the bearer appToken, and the row shows
            // initials until then.
            if (baseData.getBoolean("profile_image")) {
                String friendlyFile = baseData.getString("external_id");
                File imageFile = new File(lbm.imageDir, friendlyFile);
                if (imageFile.exists()) {
                    image = BitmapFactory.decodeFile(imageFile.getPath());
                } else {
                    String relPath = String.format("users/%s/profile_image", friendlyFile);
                    Request.Builder builder = new Request.Builder();
                    builder.url(LeaderboardManager.baseUrl + relPath);
                    builder.header("Authorization", String.format("Bearer %s", lbm.leaderData.getString("appToken")));
                    final Request request = builder.build();
                    final ProfileImageSaver callback = new ProfileImageSaver(lbm, imageFile, tag);

                    TappedApp.httpClient.enqueue(0, request, callback);

                    // No picture yet, so the initials branch below runs for this bind.
                    image = null;
                }
            } else
                image = null;

            if (image != null) {
                iconImage.setImageBitmap(image);
                initialsText.setText(null);
            } else {
                iconImage.setImageBitmap(null);
                String initials;
                // Tries initialsPattern first, then initialsPatternEuro searched from the start of
                // the name, and joins every capturing group of the first match. If neither pattern
                // matches, the first character of the name is used.
                Matcher m = ConfigLoader.initialsPattern.matcher(who);
                boolean found = m.find();
                if (!found) {
                    m = ConfigLoader.initialsPatternEuro.matcher(who);
                    found = m.find(0);
                }

                if (found) {
                    StringBuilder strb = new StringBuilder();

                    int count = m.groupCount();
                    for (int i = 1; i <= count; i++)
                        strb.append(m.group(i));

                    initials = strb.toString();
                } else
                    initials = who.substring(0, 1);
                initialsText.setText(initials.toUpperCase());
            }

            rankText.setText(rank);
            nameText.setText(who);
            // Non-metric vertical is converted at 3.28084 feet per meter and truncated; for
            // example, 1000 becomes 3280 and is shown with locale grouping.
            if (orderBy.equals("total_distance_vertical")) {
                long v;
                if (!ConfigLoader.metricUnits)
                    v = (long) (metricValue * 3.28084f);
                else
                    v = (long) metricValue;
                metricText.setText(NumberFormat.getInstance().format(v));
            } else if (orderBy.equals("total_distance_surface")) {
                // Surface distance is divided by 1000, then by 1.609344 for miles; for example,
                // 16093.44 becomes 16.09344 km, shown as "10.0" mi.
                metricValue /= 1000f;
                if (!ConfigLoader.metricUnits)
                    metricValue /= 1.609344f;

                metricText.setText(String.format("%.1f", metricValue));
            } else if (orderBy.equals("speed_average") || orderBy.equals("speed_max")) {
                // Speeds are multiplied by 3.6; for example, 10 becomes "36.0" km/h, or 36 /
                // 1.609344 = 22.37, shown as "22.4" mph. Any other key shows "??".
                double v = metricValue * 3600.0f / 1000.0f;
                if (!ConfigLoader.metricUnits)
                    v /= 1.609344;

                metricText.setText(String.format("%.1f", v));
            } else
                metricText.setText("??");

            // The days and tracks columns read the keys chosen above, so whichever value is being
            // ranked shows from "total".
            daysText.setText(targetData.getString(daysLabel));
            tracksText.setText(targetData.getString(tracksLabel));
        }
    }

    @Override
    public RowHolder holderForType(int type) {
        // Every row uses the same holder, whatever its type.
        return new LeaderRowHolder();
    }

    @Override
    public void tappedAt(IndexPath path) {
    }

    /**
     * spanMode 0, 1, 2 and 3 mean day, week, month and season; seasonOffset counts seasons back
     * from the current one. The method fills seasonStart, seasonEnd, spanText and the manager's
     * date query parameters, and needs spanText, which exists only after onCreateView. It does not
     * refresh; callers do that.
     */
    public final void applySpanDates(int spanMode, int seasonOffset) {
        int currentYear = TappedApp.userSession.currentSeasonYear;
        // An offset of 1 gives the previous season year.
        int seasonYear = currentYear - seasonOffset;

        seasonLabel = String.format("%d", seasonYear);

        // Seasons that span two years get a suffix with the following year's last two digits.
        if (!TappedApp.userSession.calendarYearSeasons)
            seasonLabel += String.format("-%d", seasonYear + 1 - 2000);

        Date now = new Date();

        // seasonDates holds the winter entry at index 0 and the summer entry at index 1.
        if (spanMode == 3) {
            JsonObject sd = (JsonObject) ((JsonArray) TappedApp.userSession.config.map.get("seasonDates"))
                    .get(TappedApp.userSession.isSummer ? 1 : 0);
            int firstMonth = sd.getInt("startMonth");
            int lastMonth = sd.getInt("endMonth");

            // An end month earlier than the start month means the season crosses the new year; for
            // example, start 11 and end 4 ends in seasonYear + 1.
            int lastYear = (lastMonth < firstMonth) ? seasonYear + 1 : seasonYear;

            seasonStart = ConfigLoader.makeDate(1, firstMonth, seasonYear);
            seasonEnd = ConfigLoader.makeDate(0, lastMonth + 1, lastYear);

            // The season label shows only for a season that has ended; the current season shows an
            // empty span.
            if (seasonEnd.before(now))
                spanText.setText(seasonLabel);
            else
                spanText.setText("");

        } else {
            calendar.setTime(now);

            int today = calendar.get(Calendar.DAY_OF_MONTH);
            // DAY_OF_WEEK is 1 for Sunday, so weeks start on Sunday.
            int day = calendar.get(Calendar.DAY_OF_WEEK);
            // Calendar months are zero-based; makeDate takes 1 to 12.
            int month = calendar.get(Calendar.MONTH) + 1;
            int year = calendar.get(Calendar.YEAR);

            switch (spanMode) {
                case 0:
                    seasonStart = ConfigLoader.makeDate(today, month, year);
                    seasonEnd = ConfigLoader.makeDate(today + 1, month, year);

                    spanText.setText(monthDayFormat.format(seasonStart));

                    break;

                case 1:
                    // For example, Wednesday (day 4) the 10th gives a start of the 7th and an end
                    // of the 14th.
                    int startDay = today - (day - 1);

                    seasonStart = ConfigLoader.makeDate(startDay, month, year);
                    seasonEnd = ConfigLoader.makeDate(startDay + 7, month, year);

                    spanText.setText(String.format("%s-%s",
                            shortMonthDayFormat.format(seasonStart),
                            shortMonthDayFormat.format(seasonEnd)));

                    break;

                case 2:
                    seasonStart = ConfigLoader.makeDate(1, month, year);
                    seasonEnd = ConfigLoader.makeDate(1, month + 1, year);

                    spanText.setText(monthNameFormat.format(seasonStart));

                    break;
            }
        }

        // Both bounds are stored as query parameters for the next refresh.
        LeaderboardManager lbm = LeaderboardManager.instance;
        lbm.queryParams.put("start_date", DateFormatter.formatDate(seasonStart));
        lbm.queryParams.put("end_date", DateFormatter.formatDate(seasonEnd));
    }

    public TextView labelText;
    public TextView detailText;

    /**
     * Shows the signed-in display name, or "not signed in". It runs on view creation and after
     * every broadcast.
     */
    public final void updateHeaderText() {
        labelText.setText("Info & Settings");
        detailText.setText(LeaderboardManager.instance.isSignedIn() == true ?
                String.format("signed in as \u201c%s\u201d", ProfileManager.instance.profileStore.getString("display_name")) : "not signed in");
    }

    @Override
    public int numberOfRowsInSection(int section) {
        if (section == userSection) {
            return 1;
        } else {
            JsonObject data = LeaderboardManager.instance.leaderboardData;
            return data != null ? ((JsonArray) data.map.get("leaderboard")).size() : 0;
        }
    }

    @Override
    public int numberOfSections() {
        JsonObject data = LeaderboardManager.instance.leaderboardData;

        if (data != null && data.map.containsKey("user")) {
            userSection = 0;
            return 2;
        } else {
            userSection = -1;
            return 1;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resID = R.layout.fragview_leader;
        isGrouped = true;

        footersEnabled(true);

        receiverFilter = new IntentFilter();
        receiverFilter.addAction(AppFragments.SETTINGS_CHANGED_ACTION);
        receiverFilter.addAction(ProfileManager.authChangedAction);
        receiverFilter.addAction(LeaderboardManager.leaderSummaryAction);
        receiverFilter.addAction(LeaderboardManager.userInfoUpdatedAction);

        receiverFilter.addAction(LeaderboardManager.imageLoadedAction);
        receiverFilter.addAction(LeaderboardManager.userUpdatedAction);
        receiverFilter.addAction(LeaderboardManager.logPostedAction);
        receiverFilter.addAction(LeaderboardManager.tokenRenewedAction);
        receiverFilter.addAction(LeaderboardManager.errorAction);
        receiverFilter.addAction(BaseActivity.BACKSTACK_ACTION);
    }

    @Override
    public String titleForFooterInSection(int section) {
        if (section == 0)
            return " ";
        else
            return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        RelativeLayout postStateView = view.findViewById(R.id.poststate);
        postStateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LeaderboardSettingsFragment fragment = new LeaderboardSettingsFragment();
                fragment.args.putString("pageTitle", "Location Sharing");
                fragment.getArguments().putString("pageTitle", "");
                hostActivity.showFragment(fragment);
            }
        });

        intervalTabs = view.findViewById(R.id.intervalType);

        TabLayout.Tab season;

        season = intervalTabs.newTab();
        season.setText("Season");
        intervalTabs.addTab(season);

        leaderTypeTabs = view.findViewById(R.id.leaderType);

        TabLayout.Tab vert;
        TabLayout.Tab days;
        TabLayout.Tab runs;

        vert = leaderTypeTabs.newTab();
        vert.setText("Vert");
        leaderTypeTabs.addTab(vert);

        days = leaderTypeTabs.newTab();
        days.setText("Days");
        leaderTypeTabs.addTab(days);

        runs = leaderTypeTabs.newTab();
        runs.setText("Runs");
        leaderTypeTabs.addTab(runs);

        leaderTypeTabs.addOnTabSelectedListener(leaderTypeListener);

        // Let the first tab size itself to its label
        LinearLayout tl = (LinearLayout) leaderTypeTabs.getChildAt(0);
        // The first child of the tab strip is the first tab's view.
        LinearLayout tll = (LinearLayout) tl.getChildAt(0);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tll.getLayoutParams();
        lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        lp.weight = 0;
        tll.setLayoutParams(lp);

        spanText = view.findViewById(R.id.intervalSpan);
        groupNameText = view.findViewById(R.id.groupName);

        labelText = view.findViewById(R.id.textLabel);
        detailText = view.findViewById(R.id.textDetail);

        updateHeaderText();

        // Runs leaderTypeListener, which sets order_by and relabels the metric tab.
        leaderTypeTabs.getTabAt(AppPrefs.getInt("leadSelectedOrder")).select();

        // Must come before the tab selection below, so the number of tabs matches the saved season
        // offset.
        initIntervalTabs();

        selectIntervalTab(AppPrefs.getInt("leadSpanMode"));

        JsonObject selectedGroup = LeaderboardManager.instance.selectedGroup;
        groupNameText.setText(selectedGroup != null ? selectedGroup.getString("group_name") : null);

        viewCreated = true;

        return view;
    }

    public final void initIntervalTabs() {
        // The listener is detached while tabs are added or removed, so those changes don't change
        // the span or trigger a refresh.
        intervalTabs.removeOnTabSelectedListener(intervalTabListener);

        // Past seasons keep only the Season tab (4 tabs down to 1), with a transparent indicator
        // and the strip disabled. The current season restores Day, Week and Month ahead of it (1
        // tab up to 4).
        int seasonOffset = AppPrefs.getInt("leadSeasonOffset");

        if (seasonOffset != 0) {
            // Past seasons only have the single season tab
            if (intervalTabs.getTabCount() == 4) {
                intervalTabs.removeTabAt(0);
                intervalTabs.removeTabAt(0);
                intervalTabs.removeTabAt(0);

                intervalTabs.setSelectedTabIndicatorColor(Color.parseColor("#00FFFFFF"));
                intervalTabs.setEnabled(false);
            }
        } else if (intervalTabs.getTabCount() == 1) {
            TabLayout.Tab day;
            TabLayout.Tab week;
            TabLayout.Tab month;

            day = intervalTabs.newTab();
            day.setText("Day");
            intervalTabs.addTab(day, 0);
            week = intervalTabs.newTab();
            week.setText("Week");
            intervalTabs.addTab(week, 1);
            month = intervalTabs.newTab();
            month.setText("Month");
            intervalTabs.addTab(month, 2);

            intervalTabs.setSelectedTabIndicatorColor(TappedApp.appContext.getColor(R.color.themeColor));
            intervalTabs.setEnabled(true);
        }

        intervalTabs.addOnTabSelectedListener(intervalTabListener);
    }

    public final void selectIntervalTab(int spanMode) {
        if (spanMode == 3) {
            // The Season tab is always last, so this works with either 1 or 4 tabs.
            TabLayout.Tab season = intervalTabs.getTabAt(intervalTabs.getTabCount() - 1);
            season.select();
            // The text is set after select(), whose listener has already rebuilt seasonLabel for
            // the current offset.
            season.setText(AppPrefs.getInt("leadSeasonOffset") == 0 ? "Season" : seasonLabel + " Season");
        } else
            intervalTabs.getTabAt(spanMode).select();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        int groupId = item.getGroupId();

        // The item order is the metric mode. Selecting tab 0 runs leaderTypeListener (as a
        // reselect if tab 0 is already selected), which applies the new metric and refreshes.
        if (groupId == R.id.leaderModeList) {
            AppPrefs.putInt("leadOrderMode", item.getOrder());
            leaderTypeTabs.getTabAt(0).select();
            return true;
        } else if (groupId == R.id.leaderGroupList) {
            LeaderboardManager lbm = LeaderboardManager.instance;
            // Item id 0 is "Everyone"; id n is groupMemberships entry n - 1, matching how
            // onCreateOptionsMenu numbers them.
            if (menuId > 0) {
                lbm.selectedGroup = (JsonObject) lbm.groupMemberships.get(menuId - 1);
                groupNameText.setText(lbm.selectedGroup.getString("group_name"));
            } else {
                lbm.selectedGroup = null;
                groupNameText.setText(null);
            }
            LeaderboardManager.instance.refresh(1);
            return true;
        } else if (groupId == R.id.leaderYearList) {
            // The year item's id is the season offset, with 0 being the current season.
            AppPrefs.putInt("leadSeasonOffset", menuId);

            // Rebuilds the tabs for the new offset, selects Season (its listener applies the dates
            // and refreshes), then applies the dates again.
            initIntervalTabs();
            selectIntervalTab(3);
            applySpanDates(3, menuId);

            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The menu is rebuilt from scratch each time; updateReceiver invalidates it when data or
        // settings change.
        menu.clear();

        menuInflater.inflate(R.menu.leaderboard, menu);

        AppSettings us = TappedApp.userSession;

        JsonObject config = us.config;
        // Past-season choices appear only once the current season is later than the configured
        // base year.
        if (us.currentSeasonYear > config.getInt("leaderboardBaseYear")) {
            MenuItem baseYearItem = menu.findItem(R.id.leaderYear);
            SubMenu sub = baseYearItem.getSubMenu();
            sub.clear();

            JsonObject yearValueTitles = (JsonObject) TrackLogManager.seasonParams.map.get("values");

            // For example, a current year one past the base year gives maxYears 3, so at most
            // titles "1" and "2" are added, with ids 0 and 1.
            int maxYears = us.currentSeasonYear + 2 - config.getInt("leaderboardBaseYear");

            int yearIndex = 0, count = 1;
            while (count < yearValueTitles.size() && count < maxYears) {
                String title = yearValueTitles.getString(String.format("%d", count));
                sub.add(R.id.leaderYearList, yearIndex, 0, title);
                yearIndex++;
                count++;
            }
        } else
            menu.removeItem(R.id.leaderYear);

        LeaderboardManager lbm = LeaderboardManager.instance;
        // Without group memberships the group submenu is removed.
        if (lbm.groupMemberships != null) {
            MenuItem groupItem = menu.findItem(R.id.leaderGroup);
            SubMenu sub = groupItem.getSubMenu();
            sub.clear();
            sub.add(R.id.leaderGroupList, 0, 0, "Everyone");

            int count = lbm.groupMemberships.size();
            for (int i = 0; i < count; i++) {
                JsonObject group = (JsonObject) LeaderboardManager.instance.groupMemberships.get(i);
                sub.add(R.id.leaderGroupList, i + 1, 0, group.getString("group_name"));
            }

        } else
            menu.removeItem(R.id.leaderGroup);

        hostActivity.tintMenuIcons(menu);
    }

    @Override
    public void onStart() {
        super.onStart();

        TappedApp.logAnalyticsEvents("Leaderboard", null, null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered only while resumed, so broadcasts sent while paused are ignored.
        TappedApp.localBroadcastManager.registerReceiver(updateReceiver, receiverFilter);

        LeaderboardManager lbm = LeaderboardManager.instance;

        // Refresh when the data is missing or older than two hours
        if (lbm.lastUpdated == null || System.currentTimeMillis() > lbm.lastUpdated.getTime() + (2 * 3600 * 1000))
            lbm.refresh(1);
    }

    @Override
    public void onPause() {
        super.onPause();

        TappedApp.localBroadcastManager.unregisterReceiver(updateReceiver);
    }

    /**
     * Maps the selected interval tab to a span mode, applies its dates, saves it and refreshes
     * once the view exists.
     */
    public final TabLayout.OnTabSelectedListener intervalTabListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            int spanMode;
            // With only the Season tab present its position is 0, so the mode is forced to 3.
            if (intervalTabs.getTabCount() > 1) {
                spanMode = tab.getPosition();
            } else {
                spanMode = 3;
            }
            int seasonOffset = AppPrefs.getInt("leadSeasonOffset");

            applySpanDates(spanMode, seasonOffset);

            AppPrefs.putInt("leadSpanMode", spanMode);

            if (viewCreated)
                LeaderboardManager.instance.refresh(1);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            onTabSelected(tab);
        }
    };

    public final TabLayout.OnTabSelectedListener leaderTypeListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            onTabSelected(tab);
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // Tab 1 ranks by days and tab 2 by tracks; in both, the first extra property is the
            // selected metric, which the rows show in their metric column. Tab 0 ranks by the
            // metric itself and takes its unit label.
            int mode = AppPrefs.getInt("leadOrderMode");
            int tabId = tab.getPosition();

            LeaderboardManager lbm = LeaderboardManager.instance;

            if (tabId == 1) {
                lbm.queryParams.put("order_by", "total_days_skied");
                lbm.extraProperties = new JsonArray(new ConfigValue[]{
                        new DataString(orderKeys[mode]) ,new DataString("total_tracks")});
            } else if (tabId == 2) {
                lbm.queryParams.put("order_by", "total_tracks");
                lbm.extraProperties = new JsonArray(new ConfigValue[]{
                        new DataString(orderKeys[mode]), new DataString("total_days_skied")});
            } else {
                String[] labels = ConfigLoader.metricUnits ? metricLabels : imperialLabels;
                leaderTypeTabs.getTabAt(0).setText(labels[mode]);

                lbm.queryParams.put("order_by", orderKeys[mode]);
                lbm.extraProperties = new JsonArray(new ConfigValue[]{
                        new DataString("total_days_skied"), new DataString("total_tracks")});
            }

            // Saved so onCreateView can restore the same tab.
            AppPrefs.putInt("leadSelectedOrder", tabId);

            if (viewCreated)
                LeaderboardManager.instance.refresh(1);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }
    };

    public final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Summary, user info, sign-in and settings changes rebuild the menu and reload the
            // table. User updates, posted logs and token renewal refresh the data.
            if (LeaderboardManager.leaderSummaryAction.equals(intent.getAction()) || LeaderboardManager.userInfoUpdatedAction.equals(intent.getAction()) ||
                    ProfileManager.authChangedAction.equals(intent.getAction()) || AppFragments.SETTINGS_CHANGED_ACTION.equals(intent.getAction())) {
                hostActivity.invalidateOptionsMenu();
                dataUpdated();
            } else if (LeaderboardManager.userUpdatedAction.equals(intent.getAction()) || LeaderboardManager.logPostedAction.equals(intent.getAction()))
                LeaderboardManager.instance.refresh(1);
            else if (LeaderboardManager.imageLoadedAction.equals(intent.getAction())) {
                // The tag set when the image download was queued names the row to redraw.
                IndexPath indexPath = (IndexPath) intent.getSerializableExtra("noteTag");
                if (indexPath != null)
                    reloadRow(indexPath);
            } else if (LeaderboardManager.tokenRenewedAction.equals(intent.getAction())) {
                LeaderboardManager.instance.refresh(1);
            } else if (LeaderboardManager.errorAction.equals(intent.getAction())) {
                // Error broadcasts carry a Bundle with the alert's title and message.
                Bundle note = intent.getParcelableExtra("noteTag");
                TappedApp.showAlertDialog(0, note.getString("title"), note.getString("message"));
            } else if (BaseActivity.BACKSTACK_ACTION.equals(intent.getAction())) {
                // The consent dialog appears only while this fragment is visible, before consent
                // is stored, and when a user id exists. Its OK button stores consent and
                // broadcasts a token renewal, which comes back here as a refresh.
                if (hostActivity.getVisibleFragment() instanceof LeaderboardFragment) {
                    if (!AppPrefs.getBoolean("leaderConsentOK")) {
                        if (ProfileManager.instance.getUid() != null) {
                            AlertDialog dialog = new AlertDialog.Builder(hostActivity, R.style.DialogTheme)
                                    .setTitle("Your Privacy")
                                    .setMessage("You have allowed the app to post your tracking statistics to the " +
                                            "leaderboard. It will identify you by the Display Name you provided in your " +
                                            "account, along with any picture you have provided.")
                                    .setPositiveButton("OK", new ConsentClickListener(LeaderboardFragment.this))
                                    .create();
                            // Touching outside does not dismiss the dialog; only the OK button
                            // records consent.
                            dialog.setCanceledOnTouchOutside(false);

                            dialog.show();
                            // The window exists only after show(), so the transparent background
                            // is applied afterwards.
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                        }
                    }
                }
            }

            // Runs after every broadcast so the sign-in status stays current.
            updateHeaderText();
        }
    };
}
