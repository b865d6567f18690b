package com.welriria.core;

import android.content.Context;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.welriria.POWDERHORN.R;
import com.welriria.app.PushWooshManager;
import com.welriria.app.RegionManager;
import com.welriria.app.TappedApp;

/**
 * The hourly "foregroundLocation" work: without a background geofence, the last location that
 * RegionManager's foreground updates kept decides whether the skier is inside the local region,
 * and so whether local push is on.
 */
public class RTLocationWorker extends Worker {

    public RTLocationWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        RegionManager regions = RegionManager.instance;
        if (regions == null || RegionManager.backgroundRegistered || regions.lastLocation == null) return Result.success();
        Location resort = new Location("config");
        resort.setLatitude(Double.parseDouble(TappedApp.userSession.config.getString("latitude")));
        resort.setLongitude(Double.parseDouble(TappedApp.userSession.config.getString("longitude")));
        int radius = getApplicationContext().getResources().getInteger(R.integer.localPushRadius);
        PushWooshManager.getInstance().setLocalPushEnabled(regions.lastLocation.distanceTo(resort) <= radius);
        return Result.success();
    }
}
