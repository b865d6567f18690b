/*
 * Shows one of several tile maps in a zoomable MapView, with up to four bottom buttons to switch
 * maps and each map's callouts laid out in a view overlay on every draw. Each map has a context in
 * contexts holding its location and scale; setMap saves the current one before switching, and
 * onPause writes them all to preferences with the map index. loadMap and onResume reset
 * layoutCount, so the next layout of the map view restores the context and re-shows the nav bar if
 * loadMap hid it. onCreate must run before onCreateView, because it selects mapDictionary and
 * allocates the callout lists.
 */
package app.leaderboard;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroupOverlay;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.welriria.POWDERHORN.R;
import com.welriria.app.TappedApp;
import com.welriria.core.FadingPanel;
import com.welriria.core.MapView;

import app.codec.DataNumber;
import app.codec.JsonArray;
import app.codec.JsonObject;
import app.dialog.BaseActivity;
import app.map.MapCallout;
import app.map.TileCache;
import app.map.TileMapDrawable;
import app.sync.AppPrefs;
import app.sync.ConfigLoader;
import app.viewer.ImmersiveFragment;
import app.ui.MapEventListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
* Fragment that shows a tiled map with callouts and buttons to switch between maps.
* The position and zoom of each map is kept as a context and saved on pause.
*/
public class MapViewController extends Fragment implements MapEventListener, ImmersiveFragment {

public static final String LOG_TAG = "MapViewController";

// Context keys
public static final String kMapLocation = "mapLocation";
public static final String kMapScale = "mapScale";
public BaseActivity hostActivity;
public MapView mapView;
public float HITSIZE = 40;
public JsonObject mapDictionary;
public Bundle args;
public int mapIndex;
public JsonArray maps;
public String kMapContextType;
public String kMapIndexType;

/**
 * One JsonObject per map index with kMapLocation and kMapScale entries, read from preferences in
 * onCreateView; when nothing is stored, it is built from each map's defaults.
 */
public JsonArray contexts = null;
/**
 * Set for a map when setMap leaves it; switching to a map not yet set clears contextRestored.
 */
public boolean[] contextInited = new boolean[MAXMAPCONTEXTS];
// Callouts of each map.
public ArrayList<HashMap>[] calloutLists = new ArrayList[MAXMAPCONTEXTS];
public static final int MAXMAPCONTEXTS = 6; // size of calloutLists
public static final int MAXDISPLAYCONTEXTS = 4; // number of map selection buttons
public boolean contextRestored;
public static final String kLocatableDictionary = "odic";
public static final String kLocatableCallout = "cview";
public static final String kLocatableAnnotation = "aview";
public static final Paint highlightPaintI;
public static final Paint highlightPaintO;
public FadingPanel bottomBar;
/**
 * -1 means no map is locked; at 0 or above, setLockedMap selects that map and showBars no longer
 * toggles the bottom bar.
 */
public int lockedMap;
public Button[] bottomButtons;
/**
 * Layout passes of mapView since the last load, resume or configuration change; the pass that sees
 * 0 restores the context, and showBars changes the nav bar only once it is above 0.
 */
private int layoutCount;
/**
 * Whether the host's nav container was visible before loadMap or a configuration change hid it, so
 * the layout listener can show it again.
 */
private boolean tabBarVisible;

static {
// Example: density 3 gives strokeBase 20, so the outer stroke is 30 px and the inner one 20 px; if
// the inner CLEAR paint is drawn over an outer stroke, it erases the middle and leaves a 5 px
// magenta rim on each side.
final float strokeBase = TappedApp.density * 10f / 1.5f;
    highlightPaintO = new Paint(Paint.ANTI_ALIAS_FLAG);
    highlightPaintO.setStyle(Paint.Style.STROKE);
    highlightPaintO.setStrokeCap(Paint.Cap.ROUND);
    highlightPaintO.setColor(0xFFFF00FF);
    highlightPaintO.setStrokeWidth(strokeBase + 10);

    highlightPaintI = new Paint(Paint.ANTI_ALIAS_FLAG);
    highlightPaintI.setStyle(Paint.Style.STROKE);
    highlightPaintI.setStrokeCap(Paint.Cap.ROUND);
    highlightPaintI.setStrokeWidth(strokeBase);
    highlightPaintI.setAlpha(255);
    highlightPaintI.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
}
private ViewGroupOverlay overlay;
/**
 * An empty Bundle is attached at construction, so args is non-null and newInstance can write to it
 * before onCreate.
 */
public MapViewController() {
setArguments(new Bundle());
args = getArguments();
    }

public static MapViewController newInstance(JsonObject dictionary) {
final MapViewController viewController = new MapViewController();
viewController.args.putBoolean("rotatable", true);
    return viewController;
}

/**
 * Pairs the locatable with a new MapCallout under the kLocatable keys; list i exists only after
 * onCreate and only for i below maps.count().
 */
public void addLocatableObject(JsonObject locatable, int i) {
final HashMap hash = new HashMap();
hash.put(kLocatableDictionary, locatable);
final MapCallout callout = new MapCallout(hostActivity, locatable, mapView);
hash.put(kLocatableCallout, callout);
calloutLists[i].add(hash);
}

public void clearLocatableObjects() {
final int count = maps.count();
for (int i = 0; i < count; i++) {
    calloutLists[i].clear();
}
}

/**
 * Runs from onDelegateDraw on every map draw, so the overlay always holds only the current map's
 * callouts at their present screen positions.
 */
public void drawLocatableObjects() {
overlay.clear();
final ArrayList<HashMap> locatables = calloutLists[mapIndex];
for (HashMap obj : locatables) {
final MapCallout callout = (MapCallout) obj.get(kLocatableCallout);

final MapView calloutMapView = callout.mapView;
RectF r = callout.frame;
float x = r.left;
float y = r.top;
calloutMapView.getImageMatrix().getValues(calloutMapView.matrixValues);
// Map the callout's top left corner to view coordinates (scale and translation only).
final float[] v = calloutMapView.matrixValues;
x = x * v[Matrix.MSCALE_X] + v[Matrix.MTRANS_X];
y = y * v[Matrix.MSCALE_Y] + v[Matrix.MTRANS_Y];
final PointF pos = new PointF(x, y);

// The callout is placed with its bottom edge on the point and its anchor anchorX pixels right of
// its left edge. Example: frame corner (100, 50), scale 2 and translation (-30, 10) give (170,
// 110); with anchorX 20 and height 40 the callout is laid out from left 150, top 70.
int tx = (int) (pos.x - callout.anchorX);
int ty = (int) pos.y;
ty -= callout.height;
callout.contentView.layout(tx, ty, tx + callout.width, ty + callout.height);
overlay.add(callout);
}
}

public MapView getMapView() {
return mapView;
}

public float horizontalPixelsPerMeter() {
return (float) ((DataNumber) mapDictionary.map.get("hPixelsPerMeter")).value;
}

/**
 * Only the right and bottom of mapRect set the map size. For example, a right of 5000 with
 * tileSize 256 gives ceil(19.53) = 20 columns.
 */
public void loadMap(int i) {
final JsonObject boundsDic = (JsonObject)maps.list.get(i);
final String baseName = boundsDic.getString("baseName");
final RectF bounds = ConfigLoader.toRectF(boundsDic.map.get("mapRect"));

final FrameLayout nc = hostActivity.navContainer;
this.tabBarVisible = (nc != null && nc.getVisibility() == View.VISIBLE);
hostActivity.setNavVisible(false);
// Makes the next mapView layout restore this map's context.
layoutCount = 0;
final TileMapDrawable imageDrawable = new TileMapDrawable();
final Context appContext = TappedApp.appContext;
final float tileSize = (float) ((DataNumber) TappedApp.userSession.config.map.get("tileSize")).value;
final float maxX = bounds.right;
final float maxY = bounds.bottom;
imageDrawable.baseName = baseName;

// In KiB; a 256 MiB heap gives 262144, so the cache gets 52428.
final int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);
// Use 1/5th of the available memory for the tile cache.
final int cacheSize = maxMemory / 5;
imageDrawable.tileCache = new TileCache(imageDrawable, cacheSize, appContext);

imageDrawable.resources = appContext.getResources();
imageDrawable.tileSize = tileSize;
imageDrawable.columns = Math.ceil(maxX / tileSize);
imageDrawable.mapWidth = maxX;
imageDrawable.mapHeight = maxY;
mapView.setImageDrawable(imageDrawable);
mapDictionary = (JsonObject)maps.list.get(i);
setActiveButton();
}

public float northRotation() {
return (float) ((DataNumber) mapDictionary.map.get("northRotation")).value;
}

@Override
public void onConfigurationChanged(Configuration newConfig) {
// Saved before super, so the position and zoom from before the change are kept.
saveCurrentMapContext();
super.onConfigurationChanged(newConfig);
final FrameLayout nc = this.hostActivity.navContainer;
this.tabBarVisible = nc != null && nc.getVisibility() == View.VISIBLE;
this.hostActivity.setNavVisible(false);

layoutCount = this.hostActivity.actionBar.isShowing() ? -1 : 0;
    }

@Override
public void onCreate(Bundle savedInstanceState) {
super.onCreate(savedInstanceState);
hostActivity = (BaseActivity)getActivity();
args = getArguments();
setHasOptionsMenu(true);
setLockedMap(-1);
// Saved instance state wins over the index stored in preferences; setMapIndex needs maps already
// filled.
final int mapIndex = savedInstanceState != null ? savedInstanceState.getInt(kMapIndexType) : AppPrefs.getInt(kMapIndexType);
setMapIndex(mapIndex);
if (args.getString("pageTitle") == null) {
args.putString("pageTitle", mapDictionary.getString("displayName"));
}

// Allocates a list for each map; more than MAXMAPCONTEXTS maps would overrun calloutLists.
final int count = maps.count();
for (int i = 0; i < count; i++) {
calloutLists[i] = new ArrayList(10);
}
}

@Override
public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
menu.clear();
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup parent,
final Bundle savedInstanceState) {

final View view = inflater.inflate(R.layout.fragview_map, parent, false);
overlay = ((ViewGroup) view.findViewById(R.id.overlayContainer)).getOverlay();
mapView = view.findViewById(R.id.mapView);
mapView.setMaxZoom(TappedApp.density);
// setMinScale runs on every layout, so the minimum zoom follows the view size.
mapView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
setMinScale();
// Only the first layout after the map is loaded or the fragment resumes (the first two after a
// configuration change with the action bar showing) places the map; later ones, such as the bars
// showing or hiding, keep the user's position and zoom.
if (layoutCount++ > 0) {
return;
}
// configureContext returns false here, so the stored context is restored; a subclass returning
// true skips that.
if (!configureContext()) {
restoreCurrentMapContext();
}
this.contextRestored = true;
if (this.tabBarVisible) {
hostActivity.setNavVisible(true);
}
});
mapView.delegate = this;
bottomBar = view.findViewById(R.id.bottomPanel);
bottomButtons = new Button[MAXDISPLAYCONTEXTS];

bottomButtons[0] = view.findViewById(R.id.b1);
bottomButtons[1] = view.findViewById(R.id.b2);
bottomButtons[2] = view.findViewById(R.id.b3);
bottomButtons[3] = view.findViewById(R.id.b4);
contexts = (JsonArray) AppPrefs.readPlist(kMapContextType);
if (contexts == null) { // build a default context for each map
contexts = new JsonArray(maps.count());
for (JsonObject mapData : maps) {
final JsonObject dict = new JsonObject();
// default position relative to the map size
final PointF mapLocation = ConfigLoader.toPointF(mapData.map.get("defaultPosition"));
final RectF bounds = ConfigLoader.toRectF(mapData.map.get("mapRect"));
// Example: defaultPosition (1200, 600) on a 2400 by 1200 mapRect becomes (0.5, 0.5); defaultScale
// is multiplied by density.
mapLocation.x /= (bounds.right - bounds.left);
mapLocation.y /= (bounds.bottom - bounds.top);

dict.put(kMapLocation, ConfigLoader.fromPointF(mapLocation));
final float mapScale = (float) ((DataNumber) mapData.map.get("defaultScale")).value;
dict.putFloat(kMapScale, mapScale * TappedApp.density);
contexts.list.add(dict);
}
}
// With a single map, no listener or text is set on any button.
if (maps.count() > 1) {
for (int i = 0; i < MAXDISPLAYCONTEXTS; i++) {
if (i < maps.count()) {
final JsonObject info = (JsonObject) maps.objectAt(i);
final int index = i;
bottomButtons[i].setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View view) {
setMap(index);
}
});
bottomButtons[i].setText(info.getString("displayName"));
} else {
bottomButtons[i].setVisibility(View.GONE);
}
}
}
mapView.setOnCreateContextMenuListener(this);
return view;
    }

@Override
public void onCreateContextMenu(ContextMenu menu, View v,
ContextMenu.ContextMenuInfo menuInfo) {
}

@Override
public void onDelegateDraw(Canvas c) {
drawLocatableObjects();
}

@Override
public void onDestroyView() {
super.onDestroyView();
}

@Override
public void onPause() {
super.onPause();
saveCurrentMapContext();
AppPrefs.savePlist(kMapContextType, contexts);
AppPrefs.putInt(kMapIndexType, mapIndex);
}

@Override
public void onResume() {
super.onResume();
// Makes the first layout after resuming restore the saved context.
this.layoutCount = 0;
this.hostActivity.revealBars();
}

@Override
public void onSaveInstanceState(Bundle savedState) {
savedState.putInt(kMapIndexType, mapIndex);
super.onSaveInstanceState(savedState);
}

public boolean configureContext() {
return false;
}

public void restoreCurrentMapContext() {
if (contexts.count() > mapIndex) {
final JsonObject context = (JsonObject) contexts.objectAt(mapIndex);
PointF mapLocation = ConfigLoader.toPointF(context.map.get(kMapLocation));
float mapScale = (float) ((DataNumber) context.map.get(kMapScale)).value;
// A NaN scale fails this comparison, so it is left unchanged and caught by the NaN check below.
if (mapScale < mapView.getMinZoom()) {
mapScale = mapView.getMinZoom();
}
if (Float.isNaN(mapScale) || Float.isNaN(mapLocation.x) || Float.isNaN(mapLocation.y)) {
// Fall back to the map's default position
final JsonObject mapData = (JsonObject) maps.objectAt(mapIndex);
mapLocation = ConfigLoader.toPointF(mapData.map.get("defaultPosition"));
// The fallback location is a fraction of the drawable's intrinsic size and the scale is density,
// matching how setZoom takes them.
mapLocation.x /= (float) mapView.getDrawable().getIntrinsicWidth();
mapLocation.y /= (float) mapView.getDrawable().getIntrinsicHeight();
mapScale = TappedApp.density;
}
mapView.setZoom(mapScale, mapLocation.x, mapLocation.y, mapView.scaleType);
}
}

public void saveCurrentMapContext() {
// Overwrites this map's entry; like restoring, skips a map the stored contexts have no entry for.
if (contexts.count() > mapIndex) {
final JsonObject context = (JsonObject) contexts.objectAt(mapIndex);
context.put(kMapScale, new DataNumber(mapView.getCurrentZoom()));
context.put(kMapLocation, ConfigLoader.fromPointF(mapView.getScrollPosition()));
}
}

/**
 * The current map's button is gray and the others use the session's text color; only the first
 * four maps have buttons.
 */
public void setActiveButton () {
for (int i = 0; i < maps.count() && i < MAXDISPLAYCONTEXTS; i++) {
bottomButtons[i].setTextColor(i==mapIndex ? 0xFF777777 : TappedApp.userSession.textColor);
}
}
	
public void setLockedMap(int lockedMap) {
this.lockedMap = lockedMap;
if (lockedMap >= 0) {
setMapIndex(lockedMap);
}
}

public void setMap(int i) {
// Negative indexes and the current map are ignored; saving comes before setMapIndex, or the new
// map's entry would be overwritten.
if (i >= 0 && i != mapIndex) {
saveCurrentMapContext();
this.contextInited[this.mapIndex] = true;
if (!this.contextInited[i]) {
this.contextRestored = false;
}
setMapIndex(i);
this.hostActivity.updateTitleFromFragment();
loadMap(this.mapIndex);
}
}

public void setMapIndex(int i) {
// Keeps mapDictionary in step with mapIndex; an index outside maps makes the list lookup throw.
mapDictionary = (JsonObject) maps.list.get(i);
this.mapIndex = i;
    }

public void setMinScale() {
// the minimum zoom makes the map cover the whole view
final Drawable d = mapView.getDrawable();
if (d != null) {
final int intrinsicWidth = d.getIntrinsicWidth();
final int intrinsicHeight = d.getIntrinsicHeight();
if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
    return;
}
float viewWidth = mapView.getWidth();
float viewHeight = mapView.getHeight();
float resortWidth = intrinsicWidth;
float resortHeight = intrinsicHeight;
// Example: a 1080 by 1920 view and a 4000 by 2000 map give max(0.27, 0.96) = 0.96, so the height
// fills the view and the width extends past it.
final float minScale = Math.max(viewWidth / resortWidth, viewHeight / resortHeight);
mapView.setMinZoom(minScale);
if (mapView.getCurrentZoom() < minScale) {
mapView.setZoom(minScale);
}
}
}

@Override
public void showBars(boolean visible) {
if (maps.count() > 1 && lockedMap < 0) {
if (bottomBar != null) {
bottomBar.setVisible(visible);
}
}
if (hostActivity.fragmentManager.getBackStackEntryCount() == 0 && layoutCount > 0) {
hostActivity.setNavVisible(visible);
}
}

@Override
public void touched(PointF point) {
hostActivity.revealBars();
}

public float verticalPixelsPerMeter() {
return (float) ((DataNumber) mapDictionary.map.get("vPixelsPerMeter")).value;
}

@Override
public void mapMoved() {
}
}
