package app.dialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welriria.activity.TabViewController;

/**
 * Only keeps the controller; it declares no methods of its own.
 */
public class TabNavigationListener implements BottomNavigationView.b_2 {

public final TabViewController controller;

public TabNavigationListener(TabViewController controller) {
this.controller = controller;
    }
}
