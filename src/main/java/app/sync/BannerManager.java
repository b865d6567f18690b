package app.sync;

import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.codec.JsonObject;

import com.welriria.POWDERHORN.R;
import com.welriria.apis.WebViewController;
import com.welriria.app.TappedApp;

import java.util.Date;

public class BannerManager {
    public JsonObject banner;
    public PopupWindow popup;

    public static BannerManager instance;

    /**
     * Created on first use. It restores the banner that setBanner saved, so the banner is still
     * there after a restart.
     */
    public static BannerManager getInstance() {
        if (instance == null) {
            instance = new BannerManager();

            // Read any saved banner from AppPrefs
            instance.banner = (JsonObject)AppPrefs.readPlist("bannerDictionary");
        }

        return instance;
    }

    /**
     * Shows the banner only inside its start/expiry window, only after repeatInterval minutes
     * since the last display, and only while the shown count is below repeatLimit. A missing key
     * or a bad date throws, which is caught below, and nothing is shown.
     */
    public void showBanner() {
        // Display current banner
        if (banner != null) {
            Date now = new Date();

            try {
                // Parse the banner start time
                Date bannerStart = DateFormatter.parse(banner.getString("startTime"));
                // Calculate the corresponding expiration time
                long ms = bannerStart.getTime() + banner.getLong("validMinutes") * 60L * 1000L;
                Date bannerExpires = new Date(ms);

                // Show banner if between banner.startTime and expiration time
                if (bannerStart.before(now) && bannerExpires.after(now)) {
                    Date lastDisplay = AppPrefs.getDate("bannerLastDisplay");

                    // Show it again only once banner.repeatInterval minutes have passed since the last display
                    if (lastDisplay == null || (now.getTime() - lastDisplay.getTime()) > (banner.getLong("repeatInterval") * 60L * 1000L)) {
                        // Check to see if we've displayed this banner more than banner.repeatLimit times
                        int displayCount = AppPrefs.getInt("kBannerDisplayCount");
                        int repeatLimt = banner.getInt("repeatLimit");

                        // Don't display it if we've exeeded the set amount
                        if (displayCount < repeatLimt) {
                            int priority = banner.getInt("priority");
                            String url = banner.getString("url");
                            View popupView = TappedApp.currentActivity.getLayoutInflater().inflate(R.layout.dialog_banner, null);
                            popupView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (url != null) {
                                        // Display the url in a new WebViewController
                                        WebViewController webView = WebViewController.newInstance(banner.getString
                                                ("url"), TappedApp.appName);
                                        FragmentManager fragmentManager = TappedApp.currentActivity.getSupportFragmentManager();
                                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                                        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
                                        transaction.addToBackStack(webView.getClass().getName());
                                        transaction.add(R.id.fragmentContainer, webView);
                                        transaction.commit();
                                    }

                                    // Dismiss the banner
                                    popup.dismiss();
                                }
                            });

                            TextView titleView = (TextView)popupView.findViewById(com.pushwoosh.R.id.title);
                            TextView messageView = (TextView)popupView.findViewById(R.id.message);
                            ImageView iconView = (ImageView)popupView.findViewById(R.id.image);

                            // Set title
                            String title = banner.getString("title");

                            if (title != null && title.length() > 0) {
                                titleView.setText(title);
                            } else {
                                titleView.setVisibility(View.GONE);
                            }

                            // Set message and icon
                            String message = banner.getString("message");

                            // If there's a url, then append (Tap for more information...)
                            if (url != null) {
                                message += "\n\u00A0\nTap for more information…";
                            }

                            messageView.setText(message);

                            // Note that priority is displayed as the banner icon
                            int iconId = priority == 0 ? R.drawable.alert_info : R.drawable.alert_warn;
                            iconView.setImageResource(iconId);

                            // Display popup window centered in the parent container
                            popup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams
                                    .WRAP_CONTENT);

                            popup.setElevation(5.0f);

                            // Display centered in the container with a 400 px offset above center
                            popup.showAtLocation((View) TappedApp.currentActivity.findViewById(R.id.fragmentContainer), Gravity.CENTER, 0, -400);

                            // Dismiss popup after 5 seconds if there's no url
                            if (priority == 0 && url == null) {
                                handler.postDelayed(dismissRunnable, 5000);
                            }

                            // Update the banner display count
                            displayCount++;
                            AppPrefs.putInt("kBannerDisplayCount", displayCount);
                            AppPrefs.putDate("bannerLastDisplay", null);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A banner with priority 1 or more is ignored completely, and the current banner and its
     * counters stay as they were.
     */
    public void setBanner(JsonObject newBanner) {
        // Accept only a banner with priority below 1 and save it as the global banner; otherwise, disregard
        if (newBanner.getInt("priority") < 1) {
            // Confirm url is properly formatted
            String url = newBanner.getString("url");

            if (url != null && !url.startsWith("http") && !url.startsWith("HTTP")) {
                newBanner.putString("url", "http://" + url);
            }

            banner = newBanner;

            // Dismiss any previous popup
            if (popup != null) {
                // Closes the old popup so it is not left on screen next to the new banner.
                popup.dismiss();
            }

            // Save new banner dictionary to AppPrefs
            AppPrefs.savePlist("bannerDictionary", banner);

            // Reset AppPrefs banner display attributes
            AppPrefs.putDate("bannerLastDisplay", new Date(0));
            AppPrefs.putInt("kBannerDisplayCount", 0);

            // Display the new banner if the app is in the foreground
            if (TappedApp.isForeground) {
                showBanner();
            }
        }
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Banner popup message-related

    public final Handler handler = new Handler();

    /**
     * Sets popup to null after dismissing, so a second run or a later check does not dismiss it
     * again.
     */
    public final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            if (popup != null) {
                popup.dismiss();
                popup = null;
            }
        }
    };
}
