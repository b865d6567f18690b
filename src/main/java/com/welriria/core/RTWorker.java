package com.welriria.core;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.welriria.app.TappedApp;

import app.sync.NetworkOnRunnable;

/**
 * Run by a silent push of data type -1 (its custom data in input "pushData"): the resort's data
 * changed, so every data source is refreshed on the main thread, as when the network comes back.
 */
public class RTWorker extends Worker {

    public RTWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        if (getInputData().getString("pushData") == null) return Result.failure();
        TappedApp.mainHandler.post(new NetworkOnRunnable(null));
        return Result.success();
    }
}
