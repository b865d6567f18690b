package app.leaderboard;

import android.view.MotionEvent;

import app.map.GestureMap;
import app.map.MapSurface;

/**
 * Forwards every map touch to host.host.onMapTouched; the map and event aren't passed on.
 */
public final class MapTouchListener implements GestureMap.TouchListener {
	public final MapFragment host;

public MapTouchListener(MapFragment frag) {
	super();
	host = frag;
}

@Override
public final void onTouch(MapSurface map, MotionEvent e) {
	host.host.onMapTouched();
}
}
