package app.leaderboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;

import com.welriria.POWDERHORN.R;
import com.welriria.app.TappedApp;
import com.welriria.core.MapView;

import app.dialog.BaseActivity;
import app.sync.CamManager;

/**
 * A page that shows one image to pan and zoom (a webcam still): it sizes the zoom to the image as
 * the view is laid out, and hands a double tap to onDoubleTap. With hasCamImage, the page shows its
 * camera's still (args "camIndex") when CamManager has loaded it.
 */
public class MapHolder extends Fragment {
    public BaseActivity hostActivity;
    public Bundle args;
    public MapView imageView;
    public GestureDetectorCompat gestureDetector;
    public boolean zoomInitialized, fitToView, hasCamImage;

    private final BroadcastReceiver camReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int index = args.getInt("camIndex");
            if (intent.getIntExtra("noteIndex", -1) == index)
                imageView.setImageBitmap(CamManager.getInstance().getCamImage(index));
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        if (hasCamImage)
            TappedApp.localBroadcastManager.registerReceiver(camReceiver, new IntentFilter(CamManager.CAM_UPDATED_ACTION));
    }

    @Override
    public void onStop() {
        TappedApp.localBroadcastManager.unregisterReceiver(camReceiver);
        super.onStop();
    }

    /** What a double tap on the image does; nothing here. */
    public void onDoubleTap() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        hostActivity = (BaseActivity) getActivity();
        args = getArguments();
        View view = inflater.inflate(R.layout.fragview_image, container, false);
        imageView = view.findViewById(R.id.image);
        imageView.addOnLayoutChangeListener(new ZoomLayoutListener(this));
        gestureDetector = new GestureDetectorCompat(hostActivity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                MapHolder.this.onDoubleTap();
                return true;
            }
        });
        imageView.setOnTouchListener((v, event) -> {
            gestureDetector.onTouchEvent(event);
            return v.onTouchEvent(event);
        });
        return view;
    }
}
