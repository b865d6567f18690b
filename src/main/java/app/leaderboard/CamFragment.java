/*
 * Shows one camera's still image and, when the camera's entry has a video or control address, an
 * overlay the user can switch on and off. onCreateView picks the camera from CamManager by the
 * camIndex argument and sets the still bitmap. It then prepares either a VideoView or a WebView
 * and keeps it in activeView; at most one of the two is set, and video is preferred. A double tap
 * or the menu item calls toggleMedia, which flips the overlay's visibility and then refreshes the
 * title, options menu and bars to match. onStart shows a one-time hint when an overlay exists and
 * logs the page view.
 */
package app.leaderboard;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;

import com.welriria.POWDERHORN.R;
import com.welriria.app.TappedApp;

import app.codec.JsonObject;
import app.sync.AppPrefs;
import app.sync.CamManager;

/**
 cam fragment showing a still image, with live video or a web view when available
 */
public class CamFragment extends MapHolder {
    public VideoView videoView;
    public WebView webView;
    public View activeView;
    public JsonObject dictionary;
    public int camIndex;

    /**
     * Adds a filled circle to the title while the overlay is visible. The title goes into args,
     * and the host reads it from there through updateTitleFromFragment.
     */
    public final void showPageTitle(int index) {
        String cameraName = CamManager.getInstance().getCamName(index);
        String title;
        if (activeView != null && activeView.getVisibility() == View.VISIBLE) {
            title = String.format("%s \u25c9", cameraName);
        } else {
            title = cameraName;
        }
        args.putString("pageTitle",title);
        hostActivity.updateTitleFromFragment();
    }

    /**
     * Video is checked before the web view, which matches onCreateView setting at most one of
     * them. When neither exists, the method returns before touching the title or the menu.
     */
    public final void toggleMedia() {
        if (videoView != null) {
            if (videoView.getVisibility() == View.VISIBLE) {
                if (videoView.isPlaying()) videoView.stopPlayback();
                videoView.setVisibility(View.GONE);
                // The still image stays in the layout under the overlay: alpha 0 hides it while
                // video plays, and 255 shows it again.
                imageView.setImageAlpha(255);
            } else {
                imageView.setImageAlpha(0);
                videoView.setVisibility(View.VISIBLE);
                videoView.start();
            }
        } else if (webView != null) {
            if (webView.getVisibility() == View.VISIBLE) {
                webView.setVisibility(View.GONE);
            } else {
                webView.setVisibility(View.VISIBLE);
                // The page is loaded again each time the web view is shown, so it starts over
                // rather than resuming.
                webView.loadUrl(dictionary.getString("controlURL"));
            }
        } else return;

        showPageTitle(camIndex);
        // Rebuilds the menu so onCreateOptionsMenu swaps the switch icon to match the new
        // visibility.
        hostActivity.invalidateOptionsMenu();
        hostActivity.revealBars();
    }

    @Override
    public void onDoubleTap() {
        toggleMedia();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View thisView = super.onCreateView(inflater, container, savedInstanceState);

        // An index past the end falls back to the first camera. With an empty list nothing is
        // bound and activeView stays null, so neither the menu item nor the toggle has any effect.
        this.camIndex = getArguments().getInt("camIndex");
        int count = CamManager.getInstance().camList.size();
        if (count > 0) {
            if (camIndex >= count) camIndex = 0;
            this.dictionary = (JsonObject) CamManager.getInstance().camList.get(camIndex);
            hasCamImage = true;
            imageView.setImageBitmap(CamManager.getInstance().getCamImage(camIndex));
            // When an entry has both addresses, videoURL wins and controlURL is ignored.
            if (this.dictionary.getString("videoURL") != null) {
                videoView = thisView.findViewById(R.id.image_video);
                videoView.setVideoURI(Uri.parse(this.dictionary.getString("videoURL")));
                videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // Resetting the player and returning true marks the error as handled, so
                        // the user sees only this toast.
                        mp.reset();
                        TappedApp.showToast("Unable to show video", Toast.LENGTH_SHORT);
                        return true;
                    }
                });
                activeView = videoView;
            } else if (this.dictionary.getString("controlURL") != null) {
                webView = thisView.findViewById(R.id.image_web);
                webView.getSettings().setUseWideViewPort(true);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setDisplayZoomControls(false);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
                webView.setWebChromeClient(new WebChromeClient());

                //let the gesture detector see the touches too
                webView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Returning false lets the web view handle the touch as well, so double
                        // taps reach the gesture detector while the page still scrolls and zooms.
                        gestureDetector.onTouchEvent(event);
                        return false;
                    }
                });
                activeView = webView;
            }
        }

        //make sure we have an up-to-date options menu
        setHasOptionsMenu(true);
        // Lets the screen rotate with the sensor while a camera is shown.
        hostActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        return thisView;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()){
            case R.id.menu_camswitch:
                toggleMedia();
                return true;
        }

        // Every item is reported as handled, including items this fragment does not know.
        return true;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        menu.clear();
        if (activeView != null) {
            menuInflater.inflate(R.menu.cam_switch, menu);
            MenuItem camSwitch = menu.findItem(R.id.menu_camswitch);
            // The icon shows the mode a tap switches to: a still camera while the overlay is
            // visible, a movie camera otherwise.
            camSwitch.setIcon(activeView.getVisibility() == View.VISIBLE ? R.drawable.camera_still : R.drawable.camera_movie);
            hostActivity.tintMenuIcons(menu);
        }
    }

    @Override
    public void onStart () {
        super.onStart();
        // The preference flag is set before the dialog opens, so the hint appears only once across
        // launches.
        if (activeView != null && ! AppPrefs.getBoolean("pref_videoToggle")) {
            AppPrefs.putBoolean("pref_videoToggle",true);
            TappedApp.showAlertDialog(0, "Video Cams", "Double tap to switch between still image and live video");

        }

        // The key uses whatever title args holds at that moment, which may already carry the
        // circle marker from showPageTitle.
        String key = String.format("Cam %s", args.getString("pageTitle"));
        TappedApp.logAnalyticsEvents("Cam", key,null);
    }
}
