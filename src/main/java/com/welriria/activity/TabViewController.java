/*
 * Main tabbed screen that builds a bottom navigation bar from the session config's "barItems" plus
 * a trailing "More" item, fills a list from "viewItems", and shows fragments built from those
 * config entries in one container. onCreate styles the toolbar and first checks an expiry date
 * derived from session and configuration end dates; once that date has passed, only an expiry web
 * page is shown and the remaining setup is skipped. Otherwise it localizes titles, picks the icon
 * tint, builds the navigation, selects the first tab and calls onBackStackChanged. That method
 * switches the action bar between a root look and an up-navigation look titled with the visible
 * fragment's page title.
 */
package com.welriria.activity;

import android.app.backup.BackupManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welriria.POWDERHORN.R;
import com.welriria.apis.WebViewController;
import com.welriria.app.TappedApp;

import app.dialog.BaseActivity;
import app.dialog.TabNavigationListener;
import app.sync.AppPrefs;
import app.sync.ConfigLoader;
import app.sync.ContentManager;
import app.codec.DateValue;
import app.codec.JsonArray;
import app.codec.JsonObject;

import java.io.IOException;
import java.util.Date;

public class TabViewController extends BaseActivity {
    /**
     * Each row object is read for "image", "keepIconColor", "fragmentTitle" and "explainText"; the
     * last two are written into the objects by onCreate before the adapter is created.
     */
    public class TabAdapter extends BaseAdapter {
        public JsonArray items;

        public class RowHolder {
            public TextView mainText,detailText;
            public ImageView icon;
        }
        public TabAdapter(JsonArray array) {
            items = array;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the row object.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View theView, ViewGroup parent) {
            RowHolder holder;
            // A view is inflated only when none is passed in for reuse; its child views are cached
            // in a RowHolder tag so recycled rows skip the lookups.
            if (theView == null) {
                theView = getLayoutInflater().inflate(R.layout.listrow_master_detail, parent, false);
                holder = new RowHolder();
                holder.mainText = theView.findViewById(R.id.mainText);
                holder.detailText = theView.findViewById(R.id.detailText);
                holder.icon = theView.findViewById(R.id.listIcon);
                theView.setTag(holder);
            }
            else {
                holder = (RowHolder)theView.getTag();
            }
            JsonObject rowInfo = (JsonObject) items.list.get(position);
            String imageName = rowInfo.getString("image");
            // Every branch sets the icon state explicitly, because a recycled view still carries
            // the previous row's image and color filter.
            if (imageName != null) {
                holder.icon.setImageResource(TappedApp.getDrawableId(imageName));
                // Any non-null keepIconColor value keeps the drawable's own colors; a missing key
                // applies iconTint.
                if (rowInfo.map.get("keepIconColor") == null)
                    holder.icon.setColorFilter(iconTint);
                else holder.icon.clearColorFilter();
            }
            else holder.icon.setImageBitmap(null);
            holder.mainText.setText(rowInfo.getString("fragmentTitle"));
            String explainText = rowInfo.getString("explainText");
            // A missing or empty explanation hides the detail view with GONE, so it takes no
            // space.
            if (explainText != null && explainText.length() > 0) {
                holder.detailText.setVisibility(View.VISIBLE);
                holder.detailText.setText(explainText);
            }
            else holder.detailText.setVisibility(View.GONE);
            return theView;
        }
    }
    public ListView tabList;
    /**
     * Set in onCreate from the config's "iconColor", or the session default when that key is
     * absent, before the adapter is attached.
     */
    public int iconTint;

    /**
     * The position indexes "barItems", whose indices are also the navigation menu item ids. If no
     * fragment can be created, nothing changes; otherwise the whole back stack is popped so the
     * tab opens at its root, and the fragment is tagged with its "pageTitle" argument.
     */
    public final void selectTab(int position) {
        Fragment newFragment;
        JsonObject viewInfo = (JsonObject) ((JsonArray) TappedApp.userSession.config.map.get("barItems")).list.get(position);
        newFragment = createControllerFragment(viewInfo);
        if (newFragment != null) {
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            updateOrientation(newFragment);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
            transaction.replace(R.id.fragmentContainer, newFragment, newFragment.getArguments().getString("pageTitle"));
            transaction.commit();
            // Only tabs after the first are kept as pendingFragment; selecting tab 0 clears it.
            pendingFragment = (position > 0) ? newFragment : null;
        }
    }

    @Override
    public void onBackStackChanged() {
        super.onBackStackChanged();
        if (backStackNotEmpty) {
            // Resource id 0 restores the theme's default up arrow in place of the cross that the
            // root look may have set.
            actionBar.setHomeAsUpIndicator(0);
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (TappedApp.userSession.tablet) {
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setDisplayUseLogoEnabled(false);
            }
            Fragment fragment = fragmentManager.findFragmentById(R.id.fragmentContainer);
            if (fragment != null) {
                actionBar.setIcon(0);
                actionBar.setTitle(fragment.getArguments().getString("pageTitle"));
            }
        }
        else {
            // The cross shows only when the config has "emergencyButton" and ContentManager holds
            // content; tapping it at root opens the emergency dialog.
            if (TappedApp.userSession.config.containsKey("emergencyButton") && ContentManager.getInstance().getContent() != null) {
                actionBar.setHomeAsUpIndicator(R.drawable.cross);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            else actionBar.setDisplayHomeAsUpEnabled(false);
            if (TappedApp.userSession.tablet) {
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayUseLogoEnabled(true);
            }
            else {
                actionBar.setIcon(R.mipmap.ic_launcher);
                actionBar.setTitle(new StringBuilder(" ").append(getResources().getString(R.string.app_name)).toString());
            }
        }
        revealBars();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        // Because the menu is cleared first, screens below the root show no options items.
        if (fragmentManager.getBackStackEntryCount() == 0) {
            getMenuInflater().inflate(R.menu.mainmenu, menu);
            SubMenu infoMenu = menu.findItem(R.id.menu_info).getSubMenu();
            infoMenu.findItem(R.id.about_version).setTitle(new StringBuilder("Version: ").append(TappedApp.versionName).toString());
            infoMenu.findItem(R.id.about_name).setTitle(new StringBuilder("Name: ").append(TappedApp.appName).toString());
            // Opening and closing the asset only tests that "help/<language>.html" exists; when it
            // is missing, the IOException removes the help_code entry.
            try {
                TappedApp.appContext.getAssets().open("help/" + TappedApp.userSession.getLanguage() + ".html").close();
            }
            catch (IOException e) {
                menu.findItem(R.id.menu_help).getSubMenu().removeItem(R.id.help_code);
            }
            tintMenuIcons(menu);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int i;
        boolean isOffline = false;

        setContentView(R.layout.activity_tab);
        toolbar = findViewById(R.id.toolbar);
        int color = TappedApp.userSession.primaryColor;
        // ORing in 0xff000000 forces full alpha, so a configured 0x336699 becomes the opaque
        // 0xff336699.
        toolbar.setBackground(new ColorDrawable(0xff000000 | color));
        toolbar.setAlpha(toolbarAlpha);
        getDelegate().setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        if (TappedApp.userSession.tablet)
            actionBar.setLogo(R.drawable.logo);
        tabList = findViewById(R.id.tab_list);
        tabList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Fragment newFragment = createControllerFragment((JsonObject) controllers.list.get(position));
                if (newFragment != null)
                    showFragment(newFragment);
            }
        });
        // The configuration stays usable 45 days past the session end date, or until a
        // later configured end date that lies within one year of it.
        if (AppPrefs.getDate("configurationValidDate") != null) {
            // Requires a DateValue under the session settings' "endDate" whenever
            // "configurationValidDate" is stored.
            long sessionEnd = ((DateValue) TappedApp.userSession.settings.map.get("endDate")).date.getTime();
            // The L suffix keeps the product in long: 45*24*3600*1000 is 3,888,000,000, which
            // exceeds the int maximum of 2,147,483,647.
            Date configExpired = new Date(sessionEnd + 45L * 24 * 3600 * 1000);
            DateValue configEnd = (DateValue) TappedApp.configuration.map.get("endDate");
            if (configEnd != null) {
                Date configEndDate = configEnd.date;
                // A configured end 100 days after the session end falls inside the window and
                // replaces the 45-day limit, while one 30 or 400 days after it is ignored.
                if (configEndDate.before(new Date(sessionEnd + 365L * 24 * 3600 * 1000)) && configEndDate.after(configExpired))
                    configExpired = configEndDate;
            }
            // Once the limit has passed, the expiry page from the settings' "expiredURL" fills the
            // container.
            if (configExpired.before(new Date())) {
                WebViewController expiredController = WebViewController.newInstance(TappedApp.userSession.settings.getString("expiredURL"), null);
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.fragmentContainer, expiredController);
                transaction.commit();
                isOffline = true;
            }
        }
        // Returning here skips receiver registration, navigation setup and tab selection, so the
        // expiry page is the only content.
        if (isOffline)
            return;
        TappedApp.localBroadcastManager.registerReceiver(receiver, intentFilter);
        controllers = (JsonArray) TappedApp.userSession.config.map.get("viewItems");
        lastSeason = AppPrefs.getIntFromString("pref_season");
        // Localized title and explanation are stored back into each view item so that TabAdapter
        // and the list click handler can read them.
        for (JsonObject viewInfo : controllers) {
            viewInfo.put("fragmentTitle",  TappedApp.getLocalizedString(viewInfo.map.get("baseTitle")));
            viewInfo.put("explainText",  TappedApp.getLocalizedString(viewInfo.map.get("baseExplainText")));
        }
        String colorText = TappedApp.userSession.config.getString("iconColor");
        iconTint = (colorText != null) ? ConfigLoader.parseColor(colorText) : TappedApp.userSession.defaultColor;
        navContainer = findViewById(R.id.bottom_navigation);
        navContainer.setOnNavigationItemSelectedListener(new TabNavigationListener(this));
        Menu navMenu = navContainer.getMenu();
        navMenu.clear();
        JsonArray barItems = (JsonArray) TappedApp.userSession.config.map.get("barItems");
        // Navigation item ids are the "barItems" indices 0 to n-1, matching selectTab positions;
        // "More" uses -1, so it cannot collide with them.
        i = 0;
        for (JsonObject viewInfo : barItems) {
            String barTitle = TappedApp.getLocalizedString(viewInfo.map.get("baseTitle"));
            MenuItem menuItem = navMenu.add(0, i, 0, barTitle);
            menuItem.setIcon(TappedApp.getDrawableId(viewInfo.getString("image")));
            ++i;
        }
        MenuItem menuItem = navMenu.add(0, -1, 0, "More");
        menuItem.setIcon(R.drawable.hamburger);
        tabList.setAdapter(new TabAdapter(controllers));
        selectTab(0);
        // Called directly so the action bar gets its root look at startup.
        onBackStackChanged();
        // Asks the backup service to schedule a backup of this app's data.
        new BackupManager(TappedApp.appContext).dataChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Home pops one fragment when below the root. At the root it acts only when
        // "emergencyButton" is configured, and the event is consumed either way.
        if (itemId == android.R.id.home) {
            if (backStackNotEmpty)
                fragmentManager.popBackStack();
            else if (TappedApp.userSession.config.containsKey("emergencyButton"))
                showEmergencyDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
