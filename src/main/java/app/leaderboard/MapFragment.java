package app.leaderboard;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.filament.IndirectLight;
import com.google.android.filament.Renderer;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.sceneform.SceneView;
import com.google.ar.sceneform.rendering.EngineInstance;
import com.welriria.POWDERHORN.R;
import com.welriria.app.TappedApp;

import d.d.d.b.i_2;
import d.d.d.b.k_2;
import d.d.d.b.q.b_2;
import d.d.d.b.q.c_2;
import d.d.d.b.r.b1;
import d.d.d.b.r.g1;
import d.d.d.b.r.l0;
import d.d.d.b.r.n0;
import d.d.d.b.r.x0;
import d.d.d.b.u.d_2;
import d.d.d.b.u.e_2;

import app.codec.ConfigValue;
import app.codec.DataNumber;
import app.codec.GeoValue;
import app.codec.JsonArray;
import app.codec.JsonObject;
import app.dialog.BaseActivity;
import app.map.DragGesture;
import app.map.DragGestureRecognizer;
import app.map.GeoPathBuilder;
import app.sync.MapProjection;
import app.sync.TrackLogManager;
import app.ui.BarsFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Draws a logged track onto the resort's base map and saves it as TerrainBase.jpg in cacheDir. It
 * then shows 3D-Map.gltf from the same directory in a SceneView.
 */
public class MapFragment extends androidx.fragment.app.Fragment implements BarsFragment
{
  public JsonObject		mapConfig;
  public BaseActivity		host;
  public Bundle		args;
  public SceneView		sceneView;
  public Uri			modelUri;

  public static boolean	flag;
  /**
   * This must be set before onCreate, since both file names resolve against it.
   */
  public static File		cacheDir;

  @Override public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    args = getArguments();
    host = (BaseActivity)getActivity();

    mapConfig = TappedApp.resort.getSettings();

    modelUri = Uri.fromFile(new File(cacheDir, "3D-Map.gltf"));

    // Needs a "logName" argument naming a cached log with logRuns and logPoints.
    JsonObject logData = TrackLogManager.INSTANCE.getCachedLog(args.getString("logName"));
    JsonArray trackRuns = (JsonArray)logData.values.get("logRuns");
    ArrayList<ConfigValue> trackPoints = ((JsonArray)logData.values.get("logPoints")).elements;

    Path traceLine = new Path();

    MapProjection.Viewport vp2 = TappedApp.resort.getViewport(mapConfig);
    GeoPathBuilder pathMaker = new GeoPathBuilder();

    for(Object run : trackRuns)
    {
      JsonObject aRun = (JsonObject)run;

      // Every run starts its own segment, marked with a circle.
      int validPoints = 0;

      if(aRun.getBoolean("trackEnabled"))
      {
	// Both bounds are inclusive indexes into logPoints. For example, 10 and 12 add points 10, 11
	// and 12.
	int startPos = (int)((DataNumber)aRun.values.get("trackStartPoint")).value;
	int endPos = (int)((DataNumber)aRun.values.get("trackEndPoint")).value;

	while(startPos <= endPos)
	{
	  pathMaker.add((GeoValue)trackPoints.get(startPos++));

	  PointF pos = TappedApp.resort.project(pathMaker.coordinates, vp2);

	  // Points projected to zero or negative x or y are skipped. The next valid point joins the
	  // previous valid one with a straight line.
	  if(pos.x > 0 && pos.y > 0)
	  {
	    ++validPoints;

	    if(validPoints == 1)
	    {
	      traceLine.addCircle(pos.x, pos.y, 6.6666665F, Path.Direction.CW);
	      // Moving to the centre makes the line start there rather than on the circle's edge.
	      traceLine.moveTo(pos.x, pos.y);
	    }

	    else
	      traceLine.lineTo(pos.x, pos.y);
	  }
	}
      }
    }

    Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);

    pen.setStyle(Paint.Style.STROKE);
    // Two density-independent pixels, e.g. 6 px at density 3.
    pen.setStrokeWidth(TappedApp.density * 2.0F);
    pen.setStrokeCap(Paint.Cap.ROUND);
    pen.setStrokeJoin(Paint.Join.ROUND);
    pen.setColor(Color.MAGENTA);

    Resources res = TappedApp.appContext.getResources();

    BitmapFactory.Options options = new BitmapFactory.Options();
    // Canvas needs a mutable bitmap, so the resource must decode as mutable.
    options.inMutable = true;
 
    int id = 0;

    // The suffix is appended straight to baseName. Winter is the fallback when the resort is not
    // in summer or has no summer image.
    if(TappedApp.resort.isSummer)
      id = TappedApp.getDrawableId(mapConfig.getString("baseName") + "summer");

    if(id == 0)
      id = TappedApp.getDrawableId(mapConfig.getString("baseName") + "winter");

    Bitmap bitmap = BitmapFactory.decodeResource(res, id, options);
    Canvas canvas = new Canvas(bitmap);

    // Mirrors vertically about the centre. On a 100 px high image, a path point at y=10 lands at
    // y=90.
    canvas.scale(1,-1,canvas.getWidth()/2.0F,canvas.getHeight()/2.0F);
    canvas.drawPath(traceLine, pen);

    try
    {
      File baseImage = new File(cacheDir, "TerrainBase.jpg");
      OutputStream fOut = new FileOutputStream(baseImage);

      // Write failures are only logged; the model still loads in onCreateView.
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
      fOut.flush();
      fOut.close();
    }
    catch(Exception e) { e.printStackTrace(); }
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.fragview_gltf, container, false);

    sceneView = view.findViewById(R.id.scene_view);

    d.d.d.b.t.f_2.a();

    b1.a_2 builder = new x0.b_2();

    builder.c = modelUri;
    builder.b = host;
    builder.a = modelUri;

    HashMap<String, String> headers = new HashMap<>();

    headers.put("Cache-Control", "max-stale=" + b1.a);
    builder.d_4 = d.d.d.b.t.i_2.b(host, builder.c, headers);
    builder.f = true;

    // Loading is asynchronous. ModelLoadConsumer runs on success and RenderFailureHandler on
    // failure.
    builder.a().thenAccept(new ModelLoadConsumer(this)).exceptionally(RenderFailureHandler.INSTANCE);

    g1 renderer = sceneView.getRenderer();
    l0 color = new l0(Color.LTGRAY);

    renderer.i.setClearColor(color.a, color.b, color.c, color.d);

    SceneTouchListener listener = new SceneTouchListener(this);
    k_2 scene = sceneView.getScene();

    scene.o.c = listener;

    // Make sure that the scene view always has the correct aspect ratio after layout changes.
    sceneView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
    {
      // x scale is fixed at 0.2, i.e. ±5 units. y scale is 1/y_range with y_range =
      // 5·height/width, which keeps units square. A 1080x1920 view gives y_range ≈ 8.89. A zero
      // width makes y_range infinite and the y scale 0.
      @Override public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7)
      {
	float a = sceneView.getHeight();
	float b = sceneView.getWidth(); 
	float y_range = a * 5 / b;
	
  	d.d.d.b.q.a_2 m = new d.d.d.b.q.a_2(new float[] {0.2f, 0.0f, 0.0f, 0.0f, 0.0f, 1f / y_range, 0.0f, 0.0f, 0.0f, 0.0f, -0.001f, 0.0f, 0.0f, 0.0f, -1.0f, 1.0f});
	sceneView.getScene().h.F.f(m.c);
      }
    });

    return(view);
  }

  @Override public void onDestroy()
  {
    super.onDestroy();

    // Teardown runs only while the field is set, and the field is cleared at the end, so a repeat
    // call does nothing.
    g1 sceneRenderer = sceneView.b;

    if(sceneRenderer != null)
    {
      sceneRenderer.s.detach();

      n0 engine = EngineInstance.a();
      IndirectLight indirectLight = sceneRenderer.n;

      if(indirectLight != null)
	engine.a.destroyIndirectLight(indirectLight);

      Renderer filamentRenderer = sceneRenderer.k;
      engine.a.destroyRenderer(filamentRenderer);

      com.google.android.filament.View filamentView = sceneRenderer.i;
      engine.a.destroyView(filamentView);

      g1.b();
      sceneView.b = null;
    }
  }

  @Override public void onPause()
  {
    super.onPause();
    sceneView.b();
  }

  @Override public void onResume()
  {
    super.onResume();

    try
    {
      sceneView.c();
    }
    catch(CameraNotAvailableException e) { throw new AssertionError("Failed to resume SceneView", e); }

    host.fragmentResumed();
  }

  @Override public void showBars(boolean showOrHide) {}

  public static class CameraNode extends d.d.d.b.u.n
  {
    public float panX, panY;
    public double latitude, longitude;

    public CameraNode(JsonObject mapConfig, d.d.d.b.u.o parent)
    {
      super(parent);

      // The drag recognizer is added to parent.e, which TouchDispatcher walks, so it receives
      // touches.
      new OrbitGesture(this, parent.b);

      DragGestureRecognizer dragRecognizer = new DragGestureRecognizer(parent.a);

      parent.e.add(dragRecognizer);

      new PanGesture(this, dragRecognizer);

      latitude = mapConfig.getDouble("viewLatitude");
      // Longitude is stored negated.
      longitude = -(mapConfig.getDouble("viewLongitude"));

      new c_2(l);
    }

    public static void updateCamera(CameraNode cameraNode)
    {
      // Latitude is clamped to 0..90 (95 becomes 90); longitude is left unbounded.
      if(cameraNode.latitude < 0)  	cameraNode.latitude = 0;
      if(cameraNode.latitude > 90)  	cameraNode.latitude = 90;

      b_2 latitudeQuaternion = new b_2(c_2.k(), 0);
      b_2 longitudeQuaternion = new b_2(c_2.p(), 0);
      b_2 perspectiveQuaternion = new b_2(c_2.c(), 0);

      b_2 a = b_2.c(longitudeQuaternion, latitudeQuaternion);
      b_2 b = b_2.c(a, perspectiveQuaternion);
      b_2 c = b_2.c(b, new b_2(c_2.k(), (float)cameraNode.latitude));
      b_2 d = b_2.c(c, new b_2(c_2.p(), (float)cameraNode.longitude));

      cameraNode.B(d);
      cameraNode.A(new c_2(cameraNode.panX, cameraNode.panY, 0));
    }
  }

  public static class OrbitGesture extends d_2
  {
    public float scale;
    public CameraNode cameraNode;

    public OrbitGesture(CameraNode cameraNode_2, d.d.d.b.u.b_2<e_2> twoFingerTwist)
    {
      super(cameraNode_2, twoFingerTwist);
      // 0.1 per unit of motion: a y movement of 50 adds 5 to latitude.
      scale = 0.1f;
      cameraNode = cameraNode_2;
    }

    @Override public boolean e(d.d.d.b.u.a_2 gesture)
    {
      e_2 twistGesture = (e_2) gesture;

      return(cameraNode.F());
    }

    @Override public void g(d.d.d.b.u.a_2 gesture)
    {
      e_2 twistGesture = (e_2)gesture;

      float y = new c_2(twistGesture.i).b * scale;
      float x = new c_2(twistGesture.i).a * scale;

      cameraNode.latitude += y;
      cameraNode.longitude += x;

      CameraNode.updateCamera(cameraNode);
    }

    @Override public void d(i_2 activeRayPose)
    {
      i();
      // The Handler binds to the calling thread's Looper. Zero delay still defers the update until
      // after the current message finishes.
      Handler h = new Handler();
      h.postDelayed(new Runnable()
      {
	public void run()
	{
	  CameraNode.updateCamera(cameraNode);
	}
      }
      , 0);
    }

    @Override public void h(d.d.d.b.u.a_2 releaseGesture) {}
  }

  public static class PanGesture extends d_2
  {
    public float scale;
    public CameraNode cameraNode;

    public PanGesture(d.d.d.b.u.n cameraNode_2, d.d.d.b.u.b_2<DragGesture> pan_rotate_gesture_detector)
    {
      super(cameraNode_2, pan_rotate_gesture_detector);

      // 0.01 per unit: a drag of 100 pans by 1. panY is subtracted, so positive y motion lowers
      // it.
      scale = 0.01f;
      cameraNode = (CameraNode)cameraNode_2;
    }

    @Override public boolean e(d.d.d.b.u.a_2 gesture)
    {
      DragGesture dragGesture = (DragGesture)gesture;

      return(cameraNode.F());
    }

    @Override public void g(d.d.d.b.u.a_2 gesture)
    {
      DragGesture dragGesture = (DragGesture) gesture;

      c_2 a = new c_2(dragGesture.i);
      c_2 b = new c_2(dragGesture.j);

      cameraNode.panX += b.a * scale;
      cameraNode.panY -= b.b * scale;

      CameraNode.updateCamera(cameraNode);
    }

    @Override public void d(i_2 activeRayPose)
    {
      i();
      Handler h = new Handler();
      h.postDelayed(new Runnable()
      {
	public void run()
	{
	  CameraNode.updateCamera(cameraNode);
	}
      }, 0);
    }

    @Override public void h(d.d.d.b.u.a_2 releaseGesture)
    {
    }
  }
}
