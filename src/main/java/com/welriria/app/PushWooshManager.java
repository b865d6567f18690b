package com.welriria.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.NotificationManagerCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.pushwoosh.Pushwoosh;
import com.pushwoosh.notification.NotificationServiceExtension;
import com.pushwoosh.notification.PushMessage;
import com.pushwoosh.tags.Tags;
import com.pushwoosh.tags.TagsBundle;
import com.welriria.POWDERHORN.R;
import com.welriria.core.RTWorker;

import app.codec.JsonObject;
import app.sync.BannerManager;
import app.sync.AppPrefs;
import app.sync.ConfigLoader;
import app.sync.PushErrorLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Wraps the Pushwoosh SDK: sets it up, checks whether notifications are enabled and
 * handles the tag for the local push feature.
 */
public class PushWooshManager {
	public static PushWooshManager instance;
	public final Pushwoosh pushwoosh;
	public JsonObject pushConfig;
	public static String lastUrl;

	public static final String showUrlAction = TappedApp.packageName + ".showURL";

	public static PushWooshManager getInstance() {
		if (instance == null) instance = new PushWooshManager();
		return instance;
	}
 
	public PushWooshManager() {
		pushwoosh = Pushwoosh.getInstance();
		var codeInfo = (JsonObject) TappedApp.userSession.config.values.get("pushCode");
		pushwoosh.setAppId(codeInfo.getString("productionCode"));
		pushwoosh.setSenderId(TappedApp.appContext.getString(R.string.google_projectNumber));
	}

	/**
	 * Tests if notifications are enabled for this app on this device.
	 */
	public boolean isNotificationEnabled() {
		var status = NotificationManagerCompat.from(TappedApp.appContext);
		boolean enabled = status.areNotificationsEnabled();
		if (enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			enabled = false;
			NotificationChannel nc = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? status.getNotificationChannel("pushwoosh_push_notification") : null;
			if ((nc == null) || (nc.getImportance() != NotificationManager.IMPORTANCE_NONE)) enabled = true;
		}
		return enabled;
	}

	/**
	 * Sets the distance tag for the local push feature when it differs from the cached state.
	 */
	public void setLocalPushEnabled(boolean enabled) {
		// cached state of the tag, -1 when it has not been set yet
		int cachedState = AppPrefs.contains("localPushState") ? AppPrefs.getInt("localPushState") : -1;
		if (cachedState != (enabled ? 1 : 0)) {
			int notificationDistance = enabled ? 20000 : 100000;
			TagsBundle tags = Tags.intTag("basedistance", notificationDistance);
			if (pushwoosh != null) pushwoosh.setTags(tags, new PushErrorLogger(this));
			AppPrefs.putInt("localPushState", enabled ? 1 : 0);
		}
	}

	/**
	 * Handles incoming pushes: silent ones always, others only when notifications are enabled,
	 * and those only while the app is in the foreground.
	 */
	public static class RTNotificationServiceExtension extends NotificationServiceExtension {
		@Override
		public boolean onMessageReceived(PushMessage push) {
			if ((PushWooshManager.getInstance().isNotificationEnabled()) || push.isSilent()) {
				if (isAppOnForeground() || push.isSilent()) {
					var handler = new Handler(getApplicationContext().getMainLooper());
					handler.post(() -> handlePush(push));
				} else return false;
			}
			return true;
		}

		@Override
		public void startActivityForPushMessage(PushMessage message) {
			managePush(message);
		}

		private void handlePush(PushMessage push) {
			managePush(push);
		}

		/**
		 * Silent pushes schedule a refresh or set a banner; other pushes show a message dialog.
		 */
		private void managePush(PushMessage push) {
			try {
				var pushInfo = push.toJson();
				lastUrl = pushInfo.optString("l");
				if (push.isSilent()) {
					var json = (JsonObject) ConfigLoader.parse(push.getCustomData());
					int dataType = json.getInt("dataType");
					if (-1 == dataType) {
						Map<String, Object> keyValueMap = new HashMap<>();
						keyValueMap.put("pushData", push.getCustomData());
						Data data = new Data.Builder().putAll(keyValueMap).build();
						OneTimeWorkRequest refresh = new OneTimeWorkRequest.Builder(RTWorker.class).setInputData(data).build();
						WorkManager.getInstance(TappedApp.appContext).enqueue(Collections.singletonList(refresh));
					} else if (-2 == dataType) {
						// don't add it if lastUrl isn't defined
						if ((lastUrl != null) && (lastUrl.length() > 0)) json.putString("url", lastUrl);
						BannerManager.getInstance().setBanner(json);
					}
				} else {
					String alertTitle = pushInfo.optString("header");
					if (alertTitle.length() == 0) alertTitle = "From " + TappedApp.userSession.getDisplayName();
					if (lastUrl.length() > 0) {
						TappedApp.showMessageDialog(alertTitle, pushInfo.optString("title"), "More\u2026", "Cancel", showUrlAction, null);
					} else TappedApp.showMessageDialog(alertTitle, pushInfo.optString("title"), "OK", null, null, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
