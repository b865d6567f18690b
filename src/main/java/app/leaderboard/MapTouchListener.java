package app.leaderboard;

import android.view.MotionEvent;

import com.google.ar.sceneform.HitTestResult;
import com.google.ar.sceneform.Scene;

/**
 * Reveals the bars on every map touch (host.host.revealBars); the hit and event aren't passed on.
 */
public final class MapTouchListener implements Scene.OnPeekTouchListener {
	public final MapFragment host;

public MapTouchListener(MapFragment frag) {
	super();
	host = frag;
}

@Override
public final void onPeekTouch(HitTestResult hitTestResult, MotionEvent e) {
	host.host.revealBars();
}
}
