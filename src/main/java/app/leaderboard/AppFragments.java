/*
 * Builds preference fragments from XML resources named in their arguments and reacts to changes.
 * newPreferenceFragment packs the resource name and a title into a Bundle. onCreatePreferences
 * loads that resource and ties the refresh-interval lists to long values kept by AppPrefs.
 * Clicking a row whose key starts with "preferences_" opens that screen through the activity.
 * While resumed, the fragment listens to shared preferences, updates the units or the data source
 * for two keys, and then broadcasts preferencesChangedAction.
 */
package app.leaderboard;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.welriria.app.TappedApp;

import app.dialog.BaseActivity;
import app.sync.AppPrefs;
import app.sync.ConfigLoader;

/**
 * The preference screens, each built from the xml resource of its name, and the broadcast every
 * preference change sends. A row keyed by another screen's name opens that screen. The refresh
 * intervals are kept as long values by AppPrefs, so their lists are not persisted as strings.
 */
public class AppFragments {
    /**
     * All three constants hold the same string, so a receiver registered under any of the three
     * names gets every change broadcast.
     */
    public static final String preferencesChangedAction = TappedApp.packageName + ".preferencesChanged";
    /** The same broadcast, under the names its listeners use. */
    public static final String refreshAction = preferencesChangedAction;
    public static final String SETTINGS_CHANGED_ACTION = preferencesChangedAction;

    public static Fragment newPreferenceFragment(String name) {
        PreferencesFragment fragment = new PreferencesFragment();
        Bundle args = new Bundle();
        args.putString("preferences", name);
        // This is the default title; onPreferenceTreeClick overwrites it with the clicked row's
        // title when it opens a nested screen.
        args.putString("pageTitle", "Preferences");
        fragment.setArguments(args);
        return fragment;
    }

    public static class PreferencesFragment extends PreferenceFragmentCompat
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            String name = getArguments().getString("preferences");
            // Looks up the xml resource by its name at run time; getIdentifier yields 0 for a name
            // it does not know.
            int id = getResources().getIdentifier(name, "xml", TappedApp.packageName);
            setPreferencesFromResource(id, rootKey);
            // Only the screen's direct rows are scanned, so a list nested inside a category is not
            // reached.
            for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
                Preference preference = getPreferenceScreen().getPreference(i);
                if (preference.getKey() != null && preference.getKey().startsWith("pref_refresh")
                        && preference instanceof ListPreference) {
                    ListPreference list = (ListPreference) preference;
                    // Shows the stored long as the list's string value, so a stored 60 selects the
                    // entry whose value is "60".
                    list.setValue(Long.toString(AppPrefs.getRefreshInterval(list.getKey())));
                    list.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference changed, Object value) {
                            // Parses the chosen entry value as a long and stores it through
                            // AppPrefs; returning true accepts the change so the list shows the
                            // new choice.
                            AppPrefs.putRefreshInterval(changed.getKey(), Long.parseLong(value.toString()));
                            return true;
                        }
                    });
                }
            }
        }

        @Override
        public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // An opaque white background keeps whatever lies beneath the fragment from showing
            // through.
            view.setBackgroundColor(0xffffffff);
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            String key = preference.getKey();
            // A key such as "preferences_x" is itself the resource name of the screen to open.
            if (key != null && key.startsWith("preferences_")) {
                Fragment screen = newPreferenceFragment(key);
                // getArguments returns the Bundle set in newPreferenceFragment, so this replaces
                // the default title before the screen is shown.
                screen.getArguments().putString("pageTitle", preference.getTitle().toString());
                ((BaseActivity) getActivity()).showFragment(screen);
                // Returning true consumes the click, so the default handling does not run.
                return true;
            }
            return super.onPreferenceTreeClick(preference);
        }

        @Override
        public void onResume() {
            super.onResume();
            // The listener is registered here and removed in onPause, so a paused screen does not
            // react; the two calls must stay paired.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            // Refreshes the cached units flag so code that reads ConfigLoader.metricUnits sees the
            // new choice.
            if ("pref_units".equals(key))
                ConfigLoader.metricUnits = AppPrefs.getBooleanFromString("pref_units");
            // Track Storage takes effect at once: the chosen store replaces the active one.
            if ("pref_useCloud".equals(key))
                ((BaseActivity) getActivity()).initDataSource(AppPrefs.getIntFromString(key));
            // Sent for every changed key, after the key-specific updates above, so listeners read
            // values that are already updated.
            TappedApp.broadcastAction(preferencesChangedAction);
        }
    }
}
