package app.dialog;

import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welriria.POWDERHORN.R;
import com.welriria.activity.TabViewController;

/**
 * Selects the tab of a bottom-navigation item: an item id >= 0 is an index into "barItems", and
 * the "More" item (id -1) shows the list of "viewItems" in place of the tab's page.
 */
public class TabNavigationListener implements BottomNavigationView.OnNavigationItemSelectedListener {

public final TabViewController controller;

public TabNavigationListener(TabViewController controller) {
this.controller = controller;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id >= 0) {
            controller.tabList.setVisibility(View.GONE);
            controller.selectTab(id);
        } else {
            // The tab's page leaves the container, so the More list under it shows.
            FragmentManager fm = controller.fragmentManager;
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            Fragment page = fm.findFragmentById(R.id.fragmentContainer);
            if (page != null)
                fm.beginTransaction().remove(page).commit();
            controller.tabList.setVisibility(View.VISIBLE);
        }
        return true;
    }
}
