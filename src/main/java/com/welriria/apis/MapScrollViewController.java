/*
 * A map fragment that draws overlays on a scrollable map image in one of three display modes. In
 * locate mode it shows the user's position marker (rotated by heading), groomed and closed runs,
 * lift icons, and friends fetched through GlympseManager. In trails mode it highlights one trail
 * taken from `dictionary`, and in tracks mode it draws a day's recorded tracks and can replay them
 * as a moving bead. `newInstance` stores the mode in the arguments, and `onCreateView` builds the
 * per-map `logPaths` and picks `mapIndex`. `onDelegateDraw` then paints in map-image coordinates,
 * while tracker callbacks (`newPoint`, `newHeading`) and the replay loop (`updatePath` → animation
 * end → `nextPathStep`) update the shared marker state.
 */
package com.welriria.apis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentResultListener;

import com.welriria.POWDERHORN.R;
import com.welriria.app.GlympseManager;
import com.welriria.app.TappedApp;

import app.codec.ConfigValue;
import app.codec.DataNumber;
import app.codec.DataString;
import app.codec.GeoValue;
import app.codec.JsonArray;
import app.codec.JsonObject;
import app.data.codec.TrailShape;
import app.leaderboard.GlympseSharingController;
import app.leaderboard.LogSummaryFragment;
import app.leaderboard.MapViewController;
import app.leaderboard.SectionedTableFragment;
import app.tracking.UserLocationListener;
import app.map.MapDisplay;
import app.location.LocationFix;
import app.geo.MapPosition;
import app.geo.TrackPoint;
import app.sync.AppPrefs;
import app.sync.DateFormatter;
import app.sync.AppSettings;
import app.sync.ConfigLoader;
import app.sync.LiftStatus;
import app.sync.LocationTracker;
import app.sync.TrackLogManager;
import app.main.sync.TrailStatus;
import app.util.FontHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Registers itself as the location tracker's map listener in `configureContext` and as the
 * friend-location listener once a group result arrives. `markerRect`, `markerImage` and `logPaths`
 * are shared between those callbacks and drawing.
 */
public class MapScrollViewController extends MapViewController implements MapDisplay, Animation.AnimationListener, UserLocationListener, View.OnLongClickListener {

	/**
	 * Argument key holding the display mode. The mode values below also index `analyticsItems`, so
	 * a mode must stay within 0..3.
	 */
	public static final String ktrailMode = "trailMode";
	public static final int VMODE_LOCATE = 0;
	public static final int VMODE_TRAILS = 1;
	public static final int VMODE_SUMMER = 2;
	public static final int VMODE_TRACKS = 3;
	/**
	 * Indexed by `displayMode` in `onStart`. Modes with a null entry log the event with a null
	 * label.
	 */
	private static final String[] analyticsItems = new String[] { null, "Show Trail", null, "Show Tracks" };
	private BitmapDrawable markerImage;
	private BitmapDrawable headImage;
	private BitmapDrawable friendImage;
	private BitmapDrawable beadImage;
	private BitmapDrawable liftImage;
	private Drawable gpsIcon;
	/**
	 * Starts as an empty fix with accuracy 0, so the first real fix with any accuracy makes
	 * `newPoint` build `errorRect`.
	 */
	private Location currentLocation = new Location(LocationManager.GPS_PROVIDER);
	public PointF markerPoint;
	public PointF prevPoint;
	/**
	 * Marker bounds in map-image coordinates. Null means no marker is drawn in locate mode; in
	 * tracks mode it holds the bead's bounds for invalidation.
	 */
	private RectF markerRect = null;
	private RectF friendRect = null;
	private RectF errorRect;
	/**
	 * NaN until the first heading arrives. While NaN, `newPoint` picks the round bead instead of
	 * the heading arrow.
	 */
	private float currentHeading = Float.NaN;
	public boolean showMe;
	public boolean needZoom;
	private boolean showGroomed;
	private boolean showLifts;
	private boolean showClosed;
	/**
	 * Replay speed factors, chosen by the `pref_replayrate` preference, which must be 0..4. A
	 * factor of 10 plays 10 seconds of recorded time per second.
	 */
	private final double[] replayrates = new double[] { 5, 10, 15, 20, 25 };
	public double replayRate;
	public boolean needScrollToFriend;
	/**
	 * Replay cursor: the run within `logTracks[mapIndex]`, and the point within that run, for the
	 * next `updatePath` step.
	 */
	public int replayTrackIndex, replayTrackPoint;
	/**
	 * Time of the last replayed point, used to size the next step's animation.
	 */
	public double replayTrackTime;
	private Handler replayHandler;
	private Handler glympseHandler = new Handler();
	/**
	 * Per map index (at most 6): a list of runs, each a list of the GeoValue points that fall on
	 * that map. Built by `setDayLog`.
	 */
	public JsonArray[] logTracks;
	private JsonObject dayLog;
	public int displayMode;
	public IntentFilter filter;
	/**
	 * Per map index (at most 6): the shape drawn in tracks or trails mode. A non-null array also
	 * makes `newPoint` ignore location fixes.
	 */
	public Path[] logPaths;
	private Animation replayAnimation;
	/**
	 * Scratch objects reused on every draw and invalidate, so the drawing path allocates nothing.
	 */
	private final Transformation mTransformation = new Transformation();
	private final RectF invalidRect = new RectF();
	private final Rect roundedRect = new Rect();
	public RectF outlineBounds = new RectF();
	private final Paint outlinePaint = new Paint();
	private Paint trackPaint;
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private AlertDialog boundsAlert;

	public static MapScrollViewController newInstance(JsonObject dictionary) {
		return newInstance(dictionary, 0);
	}

	public static MapScrollViewController newInstance(JsonObject dictionary, int mode) {
		MapScrollViewController vc = new MapScrollViewController();
		vc.args.putBoolean("rotatable", true);
		vc.args.putInt(ktrailMode, mode);

		// Tracks mode keeps only the log's name in the arguments; `onCreateView` later loads the
		// cached log by that name. The other modes keep the dictionary in a field that
		// `onSaveInstanceState` serializes.
		if (mode == VMODE_TRACKS)
			vc.args.putString("logName", TrackLogManager.INSTANCE.formatLogName(dictionary.getDate("logDate")));
		else
			vc.dictionary = dictionary;
		// Keys the base controller uses to remember which map and view context this mode last
		// showed.
		vc.kMapIndexType = "trailMapIndex";
		vc.kMapContextType = "trailContext";
		return vc;
	}

	/**
	 * Sizes the marker by maxZoom/currentZoom, so it keeps roughly the same on-screen size as the
	 * user zooms. Example: a 40×40 image with max zoom 4 at zoom 2 gives aspect 2, dw = dh = 40,
	 * and an 80×80 rect centred on `markerPoint`. Requires `markerImage` and `markerPoint` to be
	 * set.
	 */
	private void configureMarkerRect() {
		float aspect = mapView.getMaxZoom() / mapView.getCurrentZoom();
		float dw = markerImage.getIntrinsicWidth() * aspect / 2;
		float dh = markerImage.getIntrinsicHeight() * aspect / 2;

		Rect reference = new Rect((int) (markerPoint.x - dw), (int) (markerPoint.y - dh), (int) (markerPoint.x + dw),
				(int) (markerPoint.y + dh));
		markerImage.setBounds(reference);
		markerRect = new RectF(markerPoint.x - dw, markerPoint.y - dh, markerPoint.x + dw, markerPoint.y + dh);
	}

	/**
	 * Maps a map-space rect through the current image matrix to view pixels and rounds it outward.
	 * It then adds 20 pixels on each side and repaints only that region; a null rect repaints
	 * nothing.
	 */
	private void invalidateMarkerRect(RectF updateRect) {
		if (updateRect != null) {
			mapView.getImageMatrix().mapRect(invalidRect, updateRect);
			invalidRect.roundOut(roundedRect);
			roundedRect.inset(-20, -20);
			mapView.invalidate(roundedRect);
		}
	}

	@Override
	public void userLocation(ArrayList<HashMap> locations) {
		clearLocatableObjects();
		for (HashMap dict : locations) {
			LocationFix ul = (LocationFix) dict.get("glympseUserLocation");
			MapPosition mloc = TappedApp.userSession.locate(ul);
			if (mloc.point.x == 0 || mloc.point.y == 0) {
				String result = null;
				if (locations.size() > 1)
					result = ul.latitude == 0 ? "One or more user's location is unknown" : "One or more users is off the map";
				else
					result = String.format(ul.latitude == 0 ? "%s's location is unknown" : "%s is off the map",
							dict.get("glympseNickname"));
				TappedApp.showToast(result, Toast.LENGTH_SHORT);
				continue;

			}
			// Each friend becomes an 80×80 rect at its map point, encoded in the same string form
			// the rect parser reads.
			JsonObject obj = new JsonObject();
			obj.put("rect", "{{" + mloc.point.x + "," + mloc.point.y + "},{80,80}}");

			TappedApp.showSpinner(null);
			// Minutes since the fix, truncated. A fix 7.5 minutes old gives 450000 / 60000 = 7, so
			// the label gets "[7 min ago]"; 5 minutes or less shows just the nickname.
			long age = (System.currentTimeMillis() - (Long) dict.get("glympseLocationTime")) / (1000 * 60);
			if (age > 5)
				obj.put("name", String.format("%s [%d min ago]", dict.get("glympseNickname"), age));
			else
				obj.put("name", dict.get("glympseNickname"));
			addLocatableObject(obj, mloc.mapIndex);
			// Only the first placeable friend after a group result is zoomed to; the flag is then
			// cleared.
			if (needScrollToFriend) {
				setMap(mloc.mapIndex);
				mapView.zoomToPoint(1f, mloc.point.x, mloc.point.y);

				needScrollToFriend = false;
			}
		}
		mapView.invalidate();
	}

	/**
	 * Each switch writes its own preference and redraws the map right away. The lifts switch uses
	 * the `showClosedLifts` key that `onStart` reads back into `showLifts`.
	 */
	private void showPopup() {
		LayoutInflater layoutInflater = hostActivity.getLayoutInflater();
		View popup = layoutInflater.inflate(R.layout.popup_trails, null);
		Switch groomedSw = (Switch) popup.findViewById(R.id.groomedSwitch);
		groomedSw.setChecked(showGroomed);
		Switch closedSw = (Switch) popup.findViewById(R.id.closedSwitch);
		closedSw.setChecked(showClosed);
		Switch liftsSw = (Switch) popup.findViewById(R.id.liftsSwitch);
		liftsSw.setChecked(showLifts);
		groomedSw.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showGroomed = ((Switch) view).isChecked();
				AppPrefs.putBoolean("showGroomed", showGroomed);
				mapView.invalidate();
			}
		});
		closedSw.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showClosed = ((Switch) view).isChecked();
				AppPrefs.putBoolean("showClosed", showClosed);
				mapView.invalidate();
			}
		});
		liftsSw.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showLifts = ((Switch) view).isChecked();
				AppPrefs.putBoolean("showClosedLifts", showLifts);
				mapView.invalidate();
			}
		});
		// create the popup window
		final PopupWindow popupWindow = new PopupWindow(popup, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		popupWindow.setElevation(5);
		// Shown centred over the fragment container, shifted 200 pixels up.
		popupWindow.showAtLocation((View) hostActivity.findViewById(R.id.fragmentContainer), Gravity.CENTER, 0, -200);
	}

	@Override
	public void newHeading(float h) {
		// The heading is made relative to the map's own north rotation. Only the marker area is
		// repainted, and nothing is repainted while `markerRect` is null.
		currentHeading = northRotation() + h;
		invalidateMarkerRect(markerRect);
	}

	@Override
	public int mapIndex() {
		return mapIndex;
	}

	@Override
	public void newPoint(PointF point, int pointMap, Location loc) {
		if (logPaths == null) {
			if (point.x > 0 && point.y > 0 && (lockedMap < 0 || pointMap == mapIndex)) {
				// A locate request switches to whichever map holds the point.
				if (showMe)
					setMap(pointMap);
				if (pointMap == mapIndex) {
					markerImage = Float.isNaN(currentHeading) ? beadImage : headImage;
					markerPoint = point;

					// The error radius is rebuilt when accuracy changes or a locate was requested.
					// It is twice the accuracy in metres, clamped to 75..400: accuracy 10 gives 20
					// → 75, and accuracy 300 gives 600 → 400. It is then converted to pixels per
					// axis.
					if (loc.getAccuracy() != currentLocation.getAccuracy() || showMe) {
						float radius = 2 * loc.getAccuracy();
						if (radius > 100 * 4) radius = 100 * 4;
						if (radius < 75) radius = 75;
						errorRect = new RectF(0, 0, radius * horizontalPixelsPerMeter(), radius * verticalPixelsPerMeter());
					}
					// A locate request centres the point at zoom 1 and is then consumed. Later
					// fixes only scroll enough to keep `markerRect` in view.
					if (showMe) {
						mapView.zoomToPoint(1.0f, point.x, point.y);
						configureMarkerRect();
						showMe = false;
					} else {
						configureMarkerRect();
						mapView.zoomToRect(markerRect);
					}
				} else {
					// A fix on another map hides the marker on this one.
					markerRect = null;
				}
				if (boundsAlert != null) {
					boundsAlert.dismiss();
					boundsAlert = null;
				}
			} else if (boundsAlert == null) {
				// Stored before the alert is built, so the dialog's coordinates are this off-map
				// fix. An alert is only shown while a locate request is pending.
				currentLocation = loc;
				if (showMe) {
					boundsAlert = outOfBoundsAlert();
					boundsAlert.show();
					FontHelper.styleWindow(View.SYSTEM_UI_FLAG_VISIBLE, boundsAlert.getWindow());
				}
			}
		}
		// Always kept, even when `logPaths` is set, so the next accuracy comparison and
		// `setIndicatorVisibility` use the latest fix.
		currentLocation = loc;
	}

	/**
	 * Clearing showMe here keeps later fixes from building another alert. OK, or cancelling, clears
	 * boundsAlert so a new one can be shown.
	 */
	public AlertDialog outOfBoundsAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.hostActivity, R.style.DialogTheme);

		// The title text depends on whether the session is in summer.
		builder.setTitle(getString(TappedApp.userSession.isSummer ? R.string.summerOutsideMapArea : R.string.outsideMapArea));
		builder.setIcon(R.drawable.ic_dialog_alert);
		builder.setMessage(String.format("Latitude: %.5f\nLongitude: %.5f", currentLocation.getLatitude(),
				currentLocation.getLongitude()));
		builder.setCancelable(true);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				boundsAlert = null;
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				boundsAlert = null;
			}
		});
		showMe = false;
		return builder.create();
	}

	@Override
	public void runModeChanged(int newMode, int oldMode) {
		// Rebuilding the menu lets `onPrepareOptionsMenu` recolour the locate icon for the new
		// mode bits.
		hostActivity.invalidateOptionsMenu();
		// When neither of the two low mode bits is set any more, the marker area is repainted and
		// the marker dropped.
		if ((newMode & 3) == 0) {
			invalidateMarkerRect(markerRect);
			markerRect = null;
		}
	}

	public void userLocation(LocationFix loc) {
		AppSettings session = TappedApp.userSession;
		// Always throws a NullPointerException.
		throw null;
	}

	@Override
	public boolean onLongClick(View view) {
		showPopup();
		return true;
	}

	@Override
	public void touched(PointF touchPoint) {
		if (displayMode == VMODE_LOCATE && !hostActivity.fragmentManager.isStateSaved() && (maps.count() == 1 || bottomBar.getVisibility() == View.VISIBLE)) {
			JsonObject hitLift = null;
			JsonArray lifts = LiftStatus.getInstance().lifts;

			// Only lifts on the current map are tested. Each consecutive pair of coordinates is a
			// segment whose box, grown by 25, filters out far touches before the exact distance is
			// computed.
			for (JsonObject lift : lifts) {
				DataNumber liftMap = (DataNumber) lift.values.get("map");
				if (liftMap == null || (int) liftMap.longValue != mapIndex)
					continue;
				JsonArray coords = (JsonArray) lift.values.get("coordinates");

				if (coords != null) {
					// `minImpact` starts over for each lift. So a later lift with any segment
					// within 25 replaces an earlier hit, while within one lift the closest segment
					// is kept.
					double minImpact = Double.MAX_VALUE;
					int j = 0;
					do {
						PointF p0 = ConfigLoader.toPointF(coords.get(j));
						PointF p1 = ConfigLoader.toPointF(coords.get(j + 1));
						RectF boundingBox;
						if (p0.x < p1.x) {
							boundingBox = new RectF(p0.x, p1.y, p1.x, p0.y);
						} else {
							boundingBox = new RectF(p1.x, p1.y, p0.x, p0.y);
						}
						boundingBox.inset(-25, -25);
						if (boundingBox.contains(touchPoint.x, touchPoint.y)) {
							double impact = ConfigLoader.distanceToSegment(p0, p1, touchPoint);
							if (impact < 25 && impact < minImpact) {
								minImpact = impact;
								hitLift = lift;
							}
						}
						j++;
					} while (j + 1 < coords.count());
				}
			}
			// A lift hit opens its detail dialog. Otherwise, in winter with run status loaded, the
			// touch is tested against runs.
			if (hitLift != null)
				new LiftsViewController.LiftDetailDialog(hostActivity, hitLift);
			else if (!TappedApp.userSession.isSummer && TrailStatus.getInstance().runs != null)
				showRunAt(touchPoint);
		}
		super.touched(touchPoint);

	}

	/**
	 * Runs are hit as lifts are: the closest segment of a run drawn on this map, within 25 units,
	 * opens that run's summary. The summary gets a copy without the drawn shapes, which it saves
	 * as data.
	 */
	private void showRunAt(PointF touchPoint) {
		JsonObject hitRun = null;
		double minImpact = 25;
		for (JsonObject run : TrailStatus.getInstance().runs) {
			// The location string for this map is a colon-separated list of points; a run without
			// one contributes no segments. `minImpact` is shared across all runs, so the closest
			// run within 25 wins.
			String location = run.getString(TrailStatus.locationKeys[mapIndex]);
			String[] points = location == null ? new String[0] : location.split(":");
			for (int j = 0; j + 1 < points.length; j++) {
				double impact = ConfigLoader.distanceToSegment(ConfigLoader.toPointF(new DataString(points[j])),
						ConfigLoader.toPointF(new DataString(points[j + 1])), touchPoint);
				if (impact < minImpact) {
					minImpact = impact;
					hitRun = run;
				}
			}
		}
		if (hitRun != null) {
			LogSummaryFragment summary = new LogSummaryFragment();
			// Keys are stripped from the copy, so the shared run in TrailStatus keeps the shapes
			// `onDelegateDraw` still paints.
			summary.logEntry = (JsonObject) hitRun.copy();
			for (String key : TrailStatus.pathKeys)
				summary.logEntry.remove(key);
			hostActivity.showFragmentWithTitle(summary, hitRun.getString("name"));
		}
	}

	/**
	 * Performs one replay step: it animates the bead from the previous point to the next. Replay
	 * stops (the animation becomes null) when this map has no tracks or the last run is done. The
	 * end of a run advances to the next one after a 500 ms pause.
	 */
	public void updatePath() {
		if (logTracks[mapIndex] == null || replayTrackIndex >= logTracks[mapIndex].count()) {
			replayAnimation = null;
			return;
		}
		JsonArray logRun = (JsonArray) logTracks[mapIndex].get(replayTrackIndex);
		TrackPoint loc = new TrackPoint();
		if (replayTrackPoint >= logRun.count()) {
			replayTrackIndex += 1;
			replayTrackPoint = 0;
			replayHandler.removeCallbacks(nextPathStep);

			replayHandler.postDelayed(nextPathStep, 500);
			return;
		}
		loc.load(((GeoValue) logRun.get(replayTrackPoint)));
		PointF locpt = TappedApp.userSession.pointFor(loc.position, mapIndex);
		// At the very first point the map zooms to it and `prevPoint` becomes that point, so the
		// first animation has zero length.
		if (replayTrackIndex == 0 && replayTrackPoint == 0) {
			mapView.zoomToPoint(1.0f, locpt.x, locpt.y);
			prevPoint = locpt;
		}
		double delay;
		// The first point of each run gets 2 seconds. Later points use the recorded gap, capped at
		// 20 and replaced by 20 when negative, then divided by the rate. A gap of 8 at rate 10
		// gives a 0.8 s animation. The post-increment advances the cursor here.
		if (replayTrackPoint++ == 0)
			delay = 2.0;
		else {
			double dt = loc.time - replayTrackTime;
			if (dt > 20 || dt < 0)
				dt = 20;
			delay = dt / replayRate;
		}

		// The bead is placed at the previous point and the TranslateAnimation shifts it toward the
		// new point. `onDelegateDraw` applies that shift to the canvas on each frame.
		float dw = beadImage.getIntrinsicWidth() / 2;
		float dh = beadImage.getIntrinsicHeight() / 2;

		Rect reference = new Rect((int) (prevPoint.x - dw), (int) (prevPoint.y - dh), (int) (prevPoint.x + dw),
				(int) (prevPoint.y + dh));
		beadImage.setBounds(reference);
		markerRect = new RectF(prevPoint.x - dw, prevPoint.y - dh, prevPoint.x + dw, prevPoint.y + dh);
		mapView.zoomToRect(markerRect);
		replayAnimation = new TranslateAnimation(0, locpt.x - prevPoint.x, 0, locpt.y - prevPoint.y);
		replayAnimation.setDuration((long) (delay * 1000));

		// An animation not attached to a view must be initialized before `getTransformation` is
		// called on it.
		replayAnimation.initialize(20, 20, mapView.getWidth(), mapView.getWidth());
		replayAnimation.setAnimationListener(this);
		replayAnimation.startNow();
		prevPoint = locpt;
		replayTrackTime = loc.time;
	}

	@Override
	public void onAnimationEnd(Animation arg0) {
		// Posting at the front of the queue starts the next step right after this segment ends.
		// Removing `nextPathStep` from `replayHandler` is how sharing and a restarted replay
		// cancel it.
		replayHandler.postAtFrontOfQueue(nextPathStep);
	}

	/**
	 * A single shared Runnable, so `removeCallbacks` can cancel any pending step.
	 */
	private final Runnable nextPathStep = new Runnable() {
		@Override
		public void run() {
			updatePath();
		}
	};

	@Override
	public void onAnimationRepeat(Animation arg0) {
	}

	@Override
	public void onAnimationStart(Animation arg0) {
	}

	/**
	 * Trail data in trails mode; it may carry `lockedMap` as a numeric string. It survives
	 * recreation through `onSaveInstanceState`.
	 */
	public JsonObject dictionary = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		maps = TappedApp.userSession.getMaps();
		super.onCreate(savedInstanceState);

		// After recreation the dictionary comes back from the serialized bytes instead of
		// `newInstance`.
		if (savedInstanceState != null)
			dictionary = (JsonObject) ConfigLoader.deserialize(savedInstanceState.getByteArray("dictionary"));
		if (dictionary != null)
			if (dictionary.values.get("lockedMap") != null)
				setLockedMap(((DataString) dictionary.values.get("lockedMap")).asInt());
		displayMode = getArguments().getInt(ktrailMode, VMODE_LOCATE);
		beadImage = (BitmapDrawable) TappedApp.appContext.getDrawable(R.drawable.indicator);
		headImage = (BitmapDrawable) TappedApp.appContext.getDrawable(R.drawable.headindicator);
		friendImage = (BitmapDrawable) TappedApp.appContext.getDrawable(R.drawable.friendindicator);
		liftImage = (BitmapDrawable) TappedApp.appContext.getDrawable(R.drawable.xmark);

		linePaint.setStyle(Paint.Style.STROKE);
		// A stroke width of about 6.67 dp, converted to pixels by screen density.
		linePaint.setStrokeWidth(6.666666666f * TappedApp.density);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();

		if (displayMode == VMODE_LOCATE) {

			if (((JsonObject) maps.get(mapIndex)).values.get("gridXOrigin") != null) {
				inflater.inflate(R.menu.trailmap_main, menu);

				if (GlympseManager.syncedAction != null) {
				}
			}
		}
		else if (displayMode == VMODE_TRACKS)
			inflater.inflate(R.menu.trailmap_track, menu);
		hostActivity.tintMenuIcons(menu, R.id.menu_locateMe);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		if (displayMode == VMODE_TRACKS) {
			mapIndex = setDayLog(TrackLogManager.INSTANCE.getCachedLog(args.getString("logName")));
			replayRate = replayrates[AppPrefs.getIntFromString("pref_replayrate")];
			replayHandler = new Handler();

			trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			trackPaint.setStyle(Paint.Style.STROKE);
			trackPaint.setStrokeWidth(2.0f * TappedApp.density);
			trackPaint.setStrokeJoin(Paint.Join.ROUND);
			trackPaint.setStrokeCap(Paint.Cap.ROUND);
			trackPaint.setColor(Color.MAGENTA);
		} else {
			if (displayMode == VMODE_TRAILS)
				mapIndex = setTrailPaths(dictionary);

			filter = new IntentFilter();
			filter.addAction(TrailStatus.trailsUpdatedAction);
			filter.addAction(LiftStatus.liftsUpdatedAction);

			if (!TappedApp.userSession.isSummer && displayMode == VMODE_LOCATE)
				mapView.setOnLongClickListener(this);
			getParentFragmentManager().setFragmentResultListener("GlympseGroupViewController", this, resultListener);

		}
		loadMap(mapIndex);
		return view;
	}

	@Override
	public void onDelegateDraw(Canvas canvas) {
		super.onDelegateDraw(canvas);
		canvas.save();
		Matrix matrix = mapView.getImageMatrix();
		canvas.concat(matrix);
		if (displayMode == VMODE_TRACKS) {
			if (logPaths[mapIndex] != null)
				canvas.drawPath(logPaths[mapIndex], trackPaint);
			// Calling `invalidateMarkerRect` inside draw schedules the next frame, which keeps the
			// bead moving until `replayAnimation` becomes null.
			if (replayAnimation != null) {
				replayAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mTransformation);
				Matrix animationMatrix = mTransformation.getMatrix();
				canvas.concat(animationMatrix);

				beadImage.draw(canvas);
				invalidateMarkerRect(markerRect);
			}
		}
		else if (displayMode == VMODE_LOCATE) {
			if (!TappedApp.userSession.isSummer) {
				// Runs fully outside the clip are skipped with `quickReject`, but not on
				// hardware-accelerated canvases.
				boolean fullRedraw = canvas.isHardwareAccelerated();
				JsonArray runs = TrailStatus.getInstance().runs;
				if (runs != null) {
					String key = TrailStatus.pathKeys[mapIndex];
					for (JsonObject run : runs) {
						TrailShape path = (TrailShape) run.getObject(key);
						if (path == null || (fullRedraw == false && canvas.quickReject(path.path, Canvas.EdgeType.AA)))
							continue;
						DataNumber status = (DataNumber) run.values.get("runStatus");
						// A missing or true `runStatus` counts as open. Open runs are drawn only
						// when groomed and the groomed toggle is on, using the line paint for
						// shape type 1 and the area paint otherwise. Closed runs are drawn only
						// with `showClosed`.
						if (status == null || status.isTrue()) {
							boolean groomed = run.getBool("groomed");
							if (groomed && showGroomed) {
								if (path.type == 1)
									canvas.drawPath(path.path, TrailStatus.groomedLinePaint);
								else
									canvas.drawPath(path.path, TrailStatus.groomedPaint);
							}
						} else {
							if (showClosed)
								canvas.drawPath(path.path, TrailStatus.closedPaint);
						}
					}
				}
				// Each visible lift on this map gets an icon centred on its first coordinate and
				// tinted by `statusColors[status]`. Hidden lifts and lifts with status 1 are
				// skipped, and status must index `statusColors`.
				if (showLifts) {
					int w = liftImage.getIntrinsicWidth() / 2;
					int h = liftImage.getIntrinsicHeight() / 2;
					for (JsonObject lift : LiftStatus.getInstance().lifts) {
						if (lift.getBool("hidden"))
							continue;
						int status = lift.getInt("status");
						if (status == 1)
							continue;
						DataNumber liftMap = (DataNumber) lift.values.get("map");
						if (liftMap == null || (int) liftMap.longValue != mapIndex)
							continue;
						JsonArray coords = (JsonArray) lift.values.get("coordinates");
						if (coords != null) {
							PointF loc = ConfigLoader.toPointF(coords.get(0));
							Rect reference = new Rect((int) (loc.x - w), (int) (loc.y - h), (int) (loc.x + w),
									(int) (loc.y + h));
							liftImage.setBounds(reference);
							liftImage.setColorFilter(LiftStatus.statusColors[status], PorterDuff.Mode.SRC_ATOP);
							liftImage.draw(canvas);
						}
					}
				}
			}
			if (friendRect != null)
				friendImage.draw(canvas);
			if (markerRect != null) {
				// The rect is rebuilt on each frame so the marker follows the current zoom. Only
				// the heading arrow is rotated; the bead is drawn unrotated.
				configureMarkerRect();
				if (markerImage == headImage)
					canvas.rotate(currentHeading, markerRect.centerX(), markerRect.centerY());
				markerImage.draw(canvas);
			}
		}
		else if (displayMode == VMODE_TRAILS) {
			if (logPaths[mapIndex] != null) {
				logPaths[mapIndex].computeBounds(outlineBounds, true);
				outlineBounds.inset(-18, -18);
				// The two highlight paints are composited in their own layer, sized to the path
				// bounds plus 18 on each side.
				canvas.saveLayer(outlineBounds, outlinePaint, Canvas.ALL_SAVE_FLAG);
				canvas.drawPath(logPaths[mapIndex], MapViewController.highlightPaintO);
				canvas.drawPath(logPaths[mapIndex], MapViewController.highlightPaintI);
				canvas.restore();
			}
		}
		canvas.restore();
	}

	/**
	 * Tears down friend tracking: it repaints the friend area, cancels the 60 s timeout, detaches
	 * the listener, empties the user entries, unpauses the manager, drops the locatable objects
	 * and hides the spinner.
	 */
	private void stopTrackingFriends() {
		invalidateMarkerRect(friendRect);
		friendRect = null;
		glympseHandler.removeCallbacksAndMessages(null);
		GlympseManager.getInstance().userLocationListener = null;
		GlympseManager manager = GlympseManager.getInstance();
		manager.userEntries.clear();
		manager.setPaused(false);
		clearLocatableObjects();
		TappedApp.showSpinner(null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopTrackingFriends();
		LocationTracker.getInstance().mapListener = null;
	}

	@Override
	public boolean configureContext() {
		boolean needZoom = false;
		if (!contextRestored) {
			markerRect = null;
			if (displayMode == VMODE_LOCATE) {
				if (((JsonObject) maps.get(mapIndex)).values.get("gridXOrigin") != null) {
					LocationTracker.getInstance().mapListener = this;
				} else {
					LocationTracker.getInstance().mapListener = null;
				}
				setIndicatorVisibility();
			} else if (displayMode == VMODE_TRACKS || displayMode == VMODE_TRAILS) {
				if (logPaths[mapIndex] != null) {
					RectF boundingBox = new RectF();
					logPaths[mapIndex].computeBounds(boundingBox, true);
					mapView.zoomToRect(boundingBox);
					needZoom = true;
				}
			}
		}
		return needZoom;
	};

	/**
	 * When a friend group is chosen, this controller starts receiving friend locations. The next
	 * placeable friend is zoomed to, and all tracking stops after 60 seconds.
	 */
	private final FragmentResultListener resultListener = new FragmentResultListener() {
		@Override
		public void onFragmentResult(String key, Bundle bundle) {
			if (!key.equals("GlympseGroupViewController")) return;
			GlympseManager.getInstance().userLocationListener = MapScrollViewController.this;

			needZoom = true;
			needScrollToFriend = true;
			TappedApp.showSpinner("");
			glympseHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					stopTrackingFriends();
				}
			}, 60000);
		}
	};


	/**
	 * Either status broadcast triggers a full redraw, so new run and lift states show at once.
	 */
	public BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (TrailStatus.trailsUpdatedAction.equals(intent.getAction())|| LiftStatus.liftsUpdatedAction.equals(intent.getAction())) {
				MapScrollViewController.this.dataUpdated();
			}
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Locate works only while this map has a tracker listener. It sets the tracker modes and
		// raises `showMe`, so the next fix centres the map.
		if (menuItem.getItemId() == R.id.menu_locateMe) {
			if (LocationTracker.getInstance().mapListener != null) {
				if (menuItem.getItemId() == R.id.menu_locateMe) {
					LocationTracker.getInstance().setModes(1);
					TappedApp.logAnalyticsEvents("Trail Map", "Locate user", null);
					showMe = true;
				}
			} else
				TappedApp.showAlertDialog(0, "Cannot Show Your Location", "Location service is not available for this map");
		} else if (menuItem.getItemId() == R.id.menu_glympse) {
			SectionedTableFragment page = new GlympseSharingController();
			page.args.putString("pageTitle", "Location Sharing");
			hostActivity.showFragment(page);
		} else if (menuItem.getItemId() == R.id.menu_share) {

			// The PNG is written to the cache directory and exposed through FileProvider with the
			// package name as authority. If anything fails, the share still goes out with a null
			// stream URI. Any running replay is then cancelled.
			String pngname = TappedApp.appName + " tracks " + TrackLogManager.describeDate(dayLog);
			Bitmap bitmap = imageAttachment();

			Uri imageUri = null;
			try {
				File file = new File(TappedApp.appContext.getCacheDir(), pngname + ".png");
				FileOutputStream fOut = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				fOut.flush();
				fOut.close();
				imageUri = FileProvider.getUriForFile(TappedApp.appContext, TappedApp.packageName, file);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Intent i = new Intent(Intent.ACTION_SEND);
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			i.putExtra(Intent.EXTRA_SUBJECT, String.format("%s Tracks from %s", TrackLogManager.describeDate(dayLog), TappedApp.appName));
			i.putExtra(Intent.EXTRA_TEXT, String.format("%s", messageBody()));
			i.setType("image/*");
			i.putExtra(android.content.Intent.EXTRA_STREAM, imageUri);
			hostActivity.startActivity(Intent.createChooser(i, "Share Tracks from " + TappedApp.appName));
			replayHandler.removeCallbacks(nextPathStep);
		} else if (menuItem.getItemId() == R.id.map_replay) {
			// Replay restarts from the first point of the first run after any pending step is
			// cancelled.
			replayTrackIndex = replayTrackPoint = 0;
			replayHandler.removeCallbacks(nextPathStep);
			updatePath();
		} else
			return super.onOptionsItemSelected(menuItem);
		return true;
	}

	@Override
	public void onPause() {
		// Saves whether mode bit 2 was on, so `onResume` can restore it, then sets the tracker
		// modes for the paused state.
		if (displayMode == VMODE_LOCATE) {
			AppPrefs.putBoolean("mapTracking", (LocationTracker.getInstance().modes & 2) != 0);
			LocationTracker.getInstance().setModes(18);
		}

		super.onPause();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The locate icon gets one colour while mode bit 1 is on and the session tint colour
		// otherwise.
		MenuItem item = menu.findItem(R.id.menu_locateMe);

		if (item != null) {
			Drawable icon = item.getIcon();
			if ((LocationTracker.getInstance().modes & 1) > 0)
				icon.setColorFilter(0xff00ff00, PorterDuff.Mode.SRC_ATOP);
			else {
				int color = (TappedApp.userSession.tintColor);
				icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// If tracking was on at pause, it is resumed and the next fix recentres the map.
		if (displayMode == VMODE_LOCATE) {
			if (AppPrefs.getBoolean("mapTracking")) {
				LocationTracker.getInstance().setModes(2);
				showMe = true;
			}
		}
	}

	/**
	 * Crops the map to the track bounds plus 10 on each side. Each side is widened to at least the
	 * smaller view side divided by density, then clipped to the image. Example: a 1080-wide view
	 * at density 3 gives 360, so a 100-wide track at left 500 becomes 370..730. Returns null when
	 * this map has no track.
	 */
	public Bitmap imageAttachment() {
		Bitmap imagebitmap = null;

		if (logPaths[mapIndex] != null) {
			Drawable sourceDrawable = mapView.getDrawable();
			RectF pathbounds = new RectF();
			logPaths[mapIndex].computeBounds(pathbounds, false);
			pathbounds.inset(-10, -10);

			int minsize = (int) (((mapView.getWidth() < mapView.getHeight() ? mapView.getWidth() : mapView.getHeight()) / TappedApp.density));
			if (pathbounds.width() < minsize) {
				pathbounds.left -= (minsize - pathbounds.width()) / 2;
				if (pathbounds.left < 0) pathbounds.left = 0;
				pathbounds.right = pathbounds.left + minsize;
			}
			if (pathbounds.height() < minsize) {
				pathbounds.top -= (minsize - pathbounds.height()) / 2;
				if (pathbounds.top < 0) pathbounds.top = 0;
				pathbounds.bottom = pathbounds.top + minsize;
			}
			pathbounds.intersect(0, 0, sourceDrawable.getIntrinsicWidth(), sourceDrawable.getIntrinsicHeight());
			// The image matrix is translated so the crop's top-left corner lands at the bitmap
			// origin; `mapView` then draws into an RGB_565 bitmap.
			mapView.getImageMatrix().setTranslate(-pathbounds.left, -pathbounds.top);
			imagebitmap = Bitmap.createBitmap((int) (pathbounds.right - pathbounds.left), (int) (pathbounds.bottom - pathbounds.top), Bitmap.Config.RGB_565);
			Canvas imageCanvas = new Canvas(imagebitmap);
			mapView.draw(imageCanvas);
		}
		return imagebitmap;
	}

	/**
	 * Counts the enabled runs and sums their vertical drop, or their distance in summer. Three
	 * enabled runs give "3 Runs (…)." followed by the formatted total. Each enabled run must carry
	 * the chosen stat.
	 */
	public String messageBody() {
		String message = "";
		JsonArray runs = (JsonArray) dayLog.values.get("logRuns");
		float totalvertical = 0;
		String stat = "trackDrop";
		String format = "%d Runs (%s).\n";
		if (TappedApp.userSession.isSummer) {
			stat = "trackDistance";
			format = "%d Tracks (%s).\n";
		}
		int enabledruns = 0;
		for (JsonObject run : runs) {
			if (run.getBool("trackEnabled")) {
				totalvertical += (float) ((DataNumber) run.values.get(stat)).doubleValue;
				enabledruns++;
			}
		}
		message = String.format(format, enabledruns, ConfigLoader.formatLength(totalvertical, true));
		return message;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Drawn shapes are removed before serializing. After recreation, `setTrailPaths` rebuilds
		// them from the location strings.
		if (displayMode == VMODE_TRAILS) {
			int mapcount = maps.count();
			for (int j = 0; j < mapcount && j < 6; ++j)
				dictionary.remove(TrailStatus.pathKeys[j]);
		}
		outState.putByteArray("dictionary", ConfigLoader.serialize(dictionary));
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The receiver is registered in the same modes that build `filter` and unregister in
		// `onStop`. The toggles are reloaded from preferences, and both status feeds are
		// refreshed.
		if (displayMode == VMODE_LOCATE || displayMode == VMODE_TRAILS) {
			TappedApp.localBroadcastManager.registerReceiver(receiver, filter);
			showGroomed = AppPrefs.getBoolean("showGroomed");
			showClosed = AppPrefs.getBoolean("showClosed");
			showLifts = AppPrefs.getBoolean("showClosedLifts");
			TrailStatus.getInstance().refresh(false);
			LiftStatus.getInstance().refresh(false);
			if (displayMode == VMODE_LOCATE && !TappedApp.userSession.isSummer) {
				// In winter locate mode, the trail popup opens until the note date is current, and
				// the date is then recorded. Otherwise a centred toast shows the status time, at
				// most once per 300 seconds and only while this map is the visible fragment.
				boolean first = !ConfigLoader.isCurrent(null, AppPrefs.getDate("trailmapNoteDate"));
				if (first) {
					showPopup();
					AppPrefs.putDate("trailmapNoteDate", null);
				} else {
					TrailStatus session = TrailStatus.getInstance();
					String updatetext = null;
					if (TappedApp.currentActivity.getVisibleFragment() instanceof MapScrollViewController) {
						if (session.lastUpdated != null && System.currentTimeMillis() > session.lastNoticeTime + (300 * 1000)) {
							session.lastNoticeTime = System.currentTimeMillis();
							updatetext = String.format("Trail status last updated\n%s", DateFormatter.formatDate(session
									.lastUpdated));
						}
					}
					if (updatetext != null) {
						Toast toast = Toast.makeText(hostActivity, updatetext, Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				}
			}
		}
		TappedApp.logAnalyticsEvents("Trail Map", analyticsItems[displayMode], null);
	}

	@Override
	public void onStop() {
		if (displayMode == VMODE_LOCATE || displayMode == VMODE_TRAILS) {
			TappedApp.localBroadcastManager.unregisterReceiver(receiver);
		}

		super.onStop();
	}

	public void setIndicatorVisibility() {
		// When tracking is attached and bits 1–2 are on, the marker is dropped if the last fix
		// maps to (0,0) on this map.
		if (LocationTracker.getInstance().mapListener != null && (LocationTracker.getInstance().modes & 3) > 0) {
			LocationFix loc = new LocationFix(currentLocation);
			PointF point = TappedApp.userSession.pointFor(loc, mapIndex);
			if (point.x != 0 || point.y != 0) {
			} else {
				markerRect = null;
			}
		}
	}

	public int setDayLog(JsonObject log) {
		JsonArray runs = (JsonArray) log.values.get("logRuns");
		int firstmap = -1;
		dayLog = log;
		logPaths = new Path[6];
		logTracks = new JsonArray[6];
		if (runs != null) {
			ArrayList<ConfigValue> points = ((JsonArray) log.values.get("logPoints")).items;
			TrackPoint loc = new TrackPoint();
			int mapcount = maps.count();
			for (int j = 0; j < mapcount && j < 6; ++j) {
				for (JsonObject run : runs) {
					if (!run.getBool("trackEnabled"))
						continue;
					int istart = (int) ((DataNumber) run.values.get("trackStartPoint")).longValue;
					int iend = (int) ((DataNumber) run.values.get("trackEndPoint")).longValue;
					int count = 0;
					for (int i = istart; i <= iend; ++i) {
						GeoValue point = (GeoValue) points.get(i);
						loc.load(point);
						PointF pointF = TappedApp.userSession.pointFor(loc.position, j);
						if (pointF.x > 0 && pointF.y > 0) {
							// The first kept point of a run creates the map's containers if
							// needed, marks the start with a small circle and begins a new run
							// list. Later points extend the line.
							if (count++ == 0) {
								if (logPaths[j] == null) {
									logPaths[j] = new Path();
									logTracks[j] = new JsonArray(runs.count());
									if (firstmap < 0)
										firstmap = j;
								}
								logPaths[j].addCircle(pointF.x, pointF.y, 6.6666667f, Path.Direction.CW);
								logPaths[j].moveTo(pointF.x, pointF.y);
								logTracks[j].items.add(new JsonArray(run.size()));
							} else {
								logPaths[j].lineTo(pointF.x, pointF.y);
							}
							ArrayList<ConfigValue> p = logTracks[j].items;
							((JsonArray) p.get(p.size() - 1)).items.add(point);
						}
					}
				}
			}
		}
		if (firstmap < 0)
			firstmap = 0;
		return firstmap;
	}

	/**
	 * For each map with a location string, the shape is the prebuilt one if present. Otherwise it
	 * comes from a multi-point string, from a single non-zero point with radius 30, or, for
	 * "{0,0}", from the dictionary's rect. The first such map is returned even when no shape was
	 * built, and 0 when there is none.
	 */
	public int setTrailPaths(JsonObject dict) {
		logPaths = new Path[6];
		int firstmap = -1;
		if (dict != null) {
			int mapCount = maps.count();
			for (int j = 0; j < mapCount && j < 6; ++j) {
				String locstring = dict.getString(TrailStatus.locationKeys[j]);
				if (locstring != null) {
					TrailShape path = (TrailShape) dict.getObject(TrailStatus.pathKeys[j]);
					if (path != null)
						logPaths[j] = path.path;
					else {
						String[] loc = locstring.split(":");
						if (loc.length > 1) {
							TrailShape mpath = new TrailShape(loc);
							logPaths[j] = mpath.path;
						} else if (!"{0,0}".equals(locstring)) {
							PointF fpoint = ConfigLoader.toPointF(new DataString(loc[0]));
							if (fpoint.x != 0)
								logPaths[j] = new TrailShape(fpoint, 30f).path;
						}
						else if (dict.values.get("rect") != null) {
							locstring = dict.getString("rect");
							RectF rect = ConfigLoader.toRectF(new DataString(locstring));
							if (rect != null)
								logPaths[j] = new TrailShape(rect).path;
						}
					}
					if (firstmap < 0)
						firstmap = j;
				}
			}
		}
		if (firstmap < 0)
			firstmap = 0;
		return firstmap;
	}

	/**
	 * Repaints the whole map so the latest run and lift states are drawn.
	 */
	public void dataUpdated() {
		mapView.invalidate();
	}
}
