/*
 * Asks the camera, content, weather, lift, forecast and sync managers to refresh one after
 * another. If the extra feature is on, it then loads the group store, provided the network is
 * connected and the store is not yet loaded. Finally it broadcasts ".networkOn".
 */
package app.sync;

import android.net.ConnectivityManager;

import com.welriria.app.TappedApp;

/**
 * Refreshes data sources when the network becomes available.
 */
public class NetworkOnRunnable implements Runnable {

    /**
     * The callback argument is not stored, so construction has no effect.
     */
    public NetworkOnRunnable(ConnectivityManager.NetworkCallback appListener) {
    }

    @Override
    public void run() {
        CamManager.getInstance().refresh();
        ContentManager.getInstance().loadContent();
        WeatherManager.getInstance().refresh(false);
        LiftStatus.getInstance().refresh(false);
        ForecastManager.getInstance().refresh(false);
        int cacheState = CacheManager.state;
        SyncManager sync = SyncManager.instance;
        if (sync != null) sync.refresh(false);
        int configState = ServiceConfig.state;
        int settingsState = SettingsStore.state;
        int prefsState = PrefsCache.state;
        if (TappedApp.hasExtraFeature) {
            GroupStore gs = GroupStore.INSTANCE;
            if (TappedApp.isNetworkConnected() && !gs.isLoaded())
                gs.load();
        }
        // The broadcast is sent only after every refresh call above has been made.
        TappedApp.broadcastAction(".networkOn");
    }
}
