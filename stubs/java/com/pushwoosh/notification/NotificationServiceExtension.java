/*
 * Stand-in for the Pushwoosh SDK's NotificationServiceExtension (not served in the version the
 * app calls). deliver() plays the push service: it makes the extension class that the app's
 * manifest names in meta-data "com.pushwoosh.notification_service_extension" and hands it the
 * message; a message the app leaves to the system (onMessageReceived false) is posted as a
 * notification, and open() is the user tapping it.
 */
package com.pushwoosh.notification;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public abstract class NotificationServiceExtension {

    static final String CHANNEL_ID = "pushwoosh_push_notification";

    private Context applicationContext;

    public boolean onMessageReceived(PushMessage message) {
        return false;
    }

    public void startActivityForPushMessage(PushMessage message) {
    }

    protected final Context getApplicationContext() {
        return applicationContext;
    }

    protected final boolean isAppOnForeground() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    /** Returns true when the app handled the message itself, false when it was posted as a notification. */
    public static boolean deliver(Context context, PushMessage message) throws Exception {
        NotificationServiceExtension extension = create(context);
        if (extension.onMessageReceived(message)) return true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager.getNotificationChannel(CHANNEL_ID) == null)
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(message.toJson().optString("header"))
                .setContentText(message.toJson().optString("title"));
        NotificationManagerCompat.from(context).notify(message.hashCode(), builder.build());
        return false;
    }

    public static void open(Context context, PushMessage message) throws Exception {
        create(context).startActivityForPushMessage(message);
    }

    private static NotificationServiceExtension create(Context context) throws Exception {
        Context app = context.getApplicationContext();
        ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
        String name = info.metaData == null ? null : info.metaData.getString("com.pushwoosh.notification_service_extension");
        if (name == null) throw new ClassNotFoundException("no com.pushwoosh.notification_service_extension meta-data");
        NotificationServiceExtension extension = (NotificationServiceExtension) Class.forName(name).getDeclaredConstructor().newInstance();
        extension.applicationContext = app;
        return extension;
    }
}
