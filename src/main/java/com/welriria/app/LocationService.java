/*
 * Runs GPS updates for the shared LocationTracker instance, which is both the listener and the
 * holder of the LocationManager. onCreate sets the thresholds that onStartCommand passes when it
 * requests updates, and onDestroy removes that same listener. Only when bit 4 of the tracker's
 * modes is set does the service become foreground with a tap-to-stop notification.
 */
package com.welriria.app;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.welriria.POWDERHORN.R;
import com.welriria.activity.MessageDialogController;

import app.sync.LocationTracker;

/**
 * Sets up the location service and notification.
 */
public class LocationService extends Service {
	public int minTimeMs = 0;
	public int minDistance = 0;

	@Override
	public void onCreate() {
		// onCreate runs before onStartCommand, so updates are requested at most every 500 ms and
		// after 20 meters of movement, not with the zero defaults.
		minTimeMs = 500;
		minDistance = 20; 
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		LocationTracker.getInstance().locationManager.removeUpdates(LocationTracker.getInstance());
		TappedApp.broadcastAction(MessageDialogController.dismissAction);
	}

	/**
	 * Starts GPS location updates and, when logging is on, shows a notification that tracking is active
	 * which stops it when tapped.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LocationTracker.getInstance().locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeMs, minDistance,
				LocationTracker.getInstance());
		// For example, modes 5 (binary 101) shows the notification and modes 3 does not.
		if ((LocationTracker.getInstance().modes & 4) != 0) {
			Intent stopIntent = new Intent(LocationTracker.ACTION_STOP_LOGGING);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(TappedApp.appContext, 0, stopIntent, PendingIntent.FLAG_IMMUTABLE);
			// Notification channels exist only from API 26, so older versions get a null channel
			// id.
			var notifBuilder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new NotificationCompat.Builder(this, ".tracking") : new NotificationCompat.Builder(this, (String) null);
			notifBuilder.setSmallIcon(R.drawable.ic_note);
			notifBuilder.setLargeIcon(TappedApp.loadBitmap(R.mipmap.ic_launcher));
			notifBuilder.setColor(TappedApp.userSession.themeColor);
			notifBuilder.setContentTitle("Tracking is active");
			notifBuilder.setContentText("Tap to stop tracking");
			notifBuilder.setTicker("Tracking started");
			notifBuilder.setAutoCancel(true);
			notifBuilder.setContentIntent(pendingIntent);
			startForeground(1, notifBuilder.build());
		}
		// If the system kills the service, it recreates it and calls onStartCommand again, which
		// requests updates anew.
		return Service.START_STICKY;
	}
}
