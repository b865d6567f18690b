/*
 * Renders the 3D-Map.gltf terrain model with Sceneform and bakes a track log into a map image.
 * onCreate projects each enabled run of the named log onto the seasonal base map, draws the runs
 * in magenta on a vertically flipped canvas, and writes the result to TerrainBase.jpg in the
 * shared cacheDir. onCreateView then loads the model asynchronously, installs the touch listener
 * and resets an orthographic projection on every layout change. CameraNode keeps orbit angles and
 * pan offsets, and OrbitGesture and PanGesture change them and call updateCamera, which turns them
 * into the node's rotation and position.
 */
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

import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.sceneform.SceneView;
import com.welriria.POWDERHORN.R;
import com.welriria.app.TappedApp;

import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.ModelRenderable;
import com.google.ar.sceneform.utilities.AndroidPreconditions;
import com.google.ar.sceneform.ux.BaseTransformationController;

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
import app.viewer.ImmersiveFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class MapFragment extends androidx.fragment.app.Fragment implements ImmersiveFragment
{
  public JsonObject		mapConfig;
  public BaseActivity		host;
  public Bundle		args;
  public SceneView		sceneView;
  public Uri			modelUri;

  public static boolean	assetsCopied;
  /**
   * Static and shared; must be set before onCreate, which builds both the model URI and the
   * TerrainBase.jpg path from it.
   */
  public static File		cacheDir;

  @Override public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    args = getArguments();
    host = (BaseActivity)getActivity();

    mapConfig = TappedApp.userSession.resortData;

    modelUri = Uri.fromFile(new File(cacheDir, "3D-Map.gltf"));

    // The log named by the logName argument must already be cached; its logRuns index into the
    // shared logPoints array.
    JsonObject logData = TrackLogManager.INSTANCE.getCachedLog(args.getString("logName"));
    JsonArray trackRuns = (JsonArray)logData.values.get("logRuns");
    ArrayList<ConfigValue> trackPoints = ((JsonArray)logData.values.get("logPoints")).elements;

    Path traceLine = new Path();

    MapProjection.Viewport viewport = TappedApp.userSession.getViewport(mapConfig);
    GeoPathBuilder pathMaker = new GeoPathBuilder();

    for(Object run : trackRuns)
    {
      JsonObject aRun = (JsonObject)run;

      // Every run starts its own segment, marked with a circle.
      int validPoints = 0;

      if(aRun.getBoolean("trackEnabled"))
      {
	// Both indexes are inclusive: start 10 and end 12 add points 10, 11 and 12.
	int startPos = (int)((DataNumber)aRun.values.get("trackStartPoint")).value;
	int endPos = (int)((DataNumber)aRun.values.get("trackEndPoint")).value;

	while(startPos <= endPos)
	{
	  pathMaker.add((GeoValue)trackPoints.get(startPos++));

	  // Each point goes into the builder before its coordinates are projected with the viewport
	  // for mapConfig.
	  PointF pos = TappedApp.userSession.project(pathMaker.coordinates, viewport);

	  // Points projecting to zero or negative x or y are skipped. The first kept point of a run
	  // draws a start circle and begins a new subpath, so separate runs are never joined. Example:
	  // if a run's first point projects to (-3, 40) and the next to (15, 20), the circle goes at
	  // (15, 20).
	  if(pos.x > 0 && pos.y > 0)
	  {
	    ++validPoints;

	    if(validPoints == 1)
	    {
	      traceLine.addCircle(pos.x, pos.y, 6.6666665F, Path.Direction.CW);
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
    pen.setStrokeWidth(TappedApp.density * 2.0F);
    pen.setStrokeCap(Paint.Cap.ROUND);
    pen.setStrokeJoin(Paint.Join.ROUND);
    pen.setColor(Color.MAGENTA);

    Resources res = TappedApp.appContext.getResources();

    BitmapFactory.Options options = new BitmapFactory.Options();
    // Canvas can only draw into a mutable bitmap, so the decoded base map must be mutable.
    options.inMutable = true;
 
    int id = 0;

    // Summer sessions try baseName + summer; when that lookup gives 0, or in winter, baseName +
    // winter is used.
    if(TappedApp.userSession.isSummer)
      id = TappedApp.getDrawableId(mapConfig.getString("baseName") + "summer");

    if(id == 0)
      id = TappedApp.getDrawableId(mapConfig.getString("baseName") + "winter");

    Bitmap bitmap = BitmapFactory.decodeResource(res, id, options);
    Canvas canvas = new Canvas(bitmap);

    // Mirrors vertically about the center: with a bitmap 1000 pixels high, a path point at y 100
    // lands at 900.
    canvas.scale(1,-1,canvas.getWidth()/2.0F,canvas.getHeight()/2.0F);
    canvas.drawPath(traceLine, pen);

    File baseImage = new File(cacheDir, "TerrainBase.jpg");
    try (OutputStream fOut = new FileOutputStream(baseImage))
    {
      // Full-quality JPEG; a write failure is only printed and onCreate still completes.
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
      fOut.flush();
    }
    catch(Exception e) { e.printStackTrace(); }
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.fragview_gltf, container, false);

    sceneView = view.findViewById(R.id.scene_view);

    // Throws when the device's API level is below Sceneform's minimum, before any rendering setup.
    AndroidPreconditions.checkMinAndroidApiLevel();

    ModelRenderable.Builder builder = ModelRenderable.builder();

    builder.setSource(host, modelUri);
    // Using the model URI as the registry id lets builds of the same file share one loaded
    // renderable.
    builder.setRegistryId(modelUri);

    builder.setIsFilamentGltf(true);

    // Loading is asynchronous: the model arrives later through ModelLoadConsumer for this
    // fragment, and failures go to RenderFailureHandler.
    builder.build().thenAccept(new ModelLoadConsumer(this)).exceptionally(RenderFailureHandler.INSTANCE);

    com.google.ar.sceneform.rendering.Renderer renderer = sceneView.getRenderer();
    com.google.ar.sceneform.rendering.Color color = new com.google.ar.sceneform.rendering.Color(Color.LTGRAY);

    renderer.setClearColor(color);

    MapTouchListener listener = new MapTouchListener(this);
    Scene scene = sceneView.getScene();

    scene.addOnPeekTouchListener(listener);

    // Make sure that the scene view always has the correct aspect ratio after layout changes.
    sceneView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
    {
      @Override public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
      {
	float a = sceneView.getHeight();
	float b = sceneView.getWidth(); 
	// With column-major data this is an orthographic projection: x spans -5 to 5 and y spans plus
	// or minus y_range, keeping units square. Example: 1080 wide and 1920 high gives y_range 8.89,
	// so 10 by 17.8 units fill 1080 by 1920 pixels.
	float y_range = a * 5 / b;
	
  	com.google.ar.sceneform.math.Matrix m = new com.google.ar.sceneform.math.Matrix(new float[] {0.2f, 0.0f, 0.0f, 0.0f, 0.0f, 1f / y_range, 0.0f, 0.0f, 0.0f, 0.0f, -0.001f, 0.0f, 0.0f, 0.0f, -1.0f, 1.0f});
	sceneView.getScene().getCamera().setProjectionMatrix(m);
      }
    });

    return(view);
  }

  @Override public void onDestroy()
  {
    super.onDestroy();

    com.google.ar.sceneform.rendering.Renderer sceneRenderer = sceneView.getRenderer();

    if(sceneRenderer != null)
    {
      sceneView.destroy();
    }
  }

  @Override public void onPause()
  {
    super.onPause();
    sceneView.pause();
  }

  @Override public void onResume()
  {
    super.onResume();

    try
    {
      sceneView.resume();
    }
    catch(CameraNotAvailableException e) { throw new AssertionError("Failed to resume SceneView", e); }

    host.updateTitleFromFragment();
  }

  @Override public void showBars(boolean showOrHide) {}

  /**
   * Holds the camera's orbit angles in degrees and its pan offset. Orbiting listens on the
   * transformation system's own drag recognizer, while panning uses a separate
   * DragGestureRecognizer registered here.
   */
  public static class CameraNode extends com.google.ar.sceneform.ux.BaseTransformableNode
  {
    public float panX, panY;
    public double latitude, longitude;

    public CameraNode(JsonObject mapConfig, com.google.ar.sceneform.ux.TransformationSystem parent)
    {
      super(parent);

      new OrbitGesture(this, parent.getDragRecognizer());

      DragGestureRecognizer dragRecognizer = new DragGestureRecognizer(parent.getGesturePointersUtility());

      parent.addGestureRecognizer(dragRecognizer);

      new PanGesture(this, dragRecognizer);

      latitude = mapConfig.getDouble("viewLatitude");
      longitude = -(mapConfig.getDouble("viewLongitude"));
    }

    /**
     * Latitude is clamped to 0..90 first, so 120 becomes 90. The three zero-angle quaternions are
     * identities, so the rotation reduces to latitude about the right axis followed by longitude
     * about the up axis. The pan offset becomes the local position at z 0.
     */
    public static void updateCamera(CameraNode cameraNode)
    {
      if(cameraNode.latitude < 0)  	cameraNode.latitude = 0;
      if(cameraNode.latitude > 90)  	cameraNode.latitude = 90;

      Quaternion latitudeQuaternion = Quaternion.axisAngle(Vector3.right(), 0);
      Quaternion longitudeQuaternion = Quaternion.axisAngle(Vector3.up(), 0);
      Quaternion perspectiveQuaternion = Quaternion.axisAngle(Vector3.back(), 0);

      Quaternion a = Quaternion.multiply(longitudeQuaternion, latitudeQuaternion);
      Quaternion b = Quaternion.multiply(a, perspectiveQuaternion);
      Quaternion c = Quaternion.multiply(b, Quaternion.axisAngle(Vector3.right(), (float)cameraNode.latitude));
      Quaternion d = Quaternion.multiply(c, Quaternion.axisAngle(Vector3.up(), (float)cameraNode.longitude));

      cameraNode.setLocalRotation(d);
      cameraNode.setLocalPosition(new Vector3(cameraNode.panX, cameraNode.panY, 0));
    }
  }

  public static class OrbitGesture extends BaseTransformationController
  {
    public float scale;
    public CameraNode cameraNode;

    public OrbitGesture(CameraNode node, com.google.ar.sceneform.ux.BaseGestureRecognizer<com.google.ar.sceneform.ux.DragGesture> twoFingerTwist)
    {
      super(node, twoFingerTwist);
      scale = 0.1f;
      cameraNode = node;
    }

    @Override public boolean canStartTransformation(com.google.ar.sceneform.ux.BaseGesture gesture)
    {
      // Only a selected camera node starts an orbit; PanGesture uses the same rule.
      return(cameraNode.isSelected());
    }

    @Override public void onContinueTransformation(com.google.ar.sceneform.ux.BaseGesture gesture)
    {
      com.google.ar.sceneform.ux.DragGesture twistGesture = (com.google.ar.sceneform.ux.DragGesture)gesture;

      // Each update adds the gesture's current position, not its movement, times scale: a position
      // x of 200 adds 20 degrees of longitude per update.
      float y = new Vector3(twistGesture.getPosition()).y * scale;
      float x = new Vector3(twistGesture.getPosition()).x * scale;

      cameraNode.latitude += y;
      cameraNode.longitude += x;

      CameraNode.updateCamera(cameraNode);
    }

    @Override public void onActivated(Node activeRayPose)
    {
      updateActiveAndEnabled();
      // A Handler with delay 0 runs updateCamera on this thread's looper after the current call
      // returns.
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

    @Override public void onEndTransformation(com.google.ar.sceneform.ux.BaseGesture releaseGesture) {}
  }

  public static class PanGesture extends BaseTransformationController
  {
    public float scale;
    public CameraNode cameraNode;

    public PanGesture(com.google.ar.sceneform.ux.BaseTransformableNode node, com.google.ar.sceneform.ux.BaseGestureRecognizer<DragGesture> pan_rotate_gesture_detector)
    {
      super(node, pan_rotate_gesture_detector);

      scale = 0.01f;
      // The node must be a CameraNode, or this cast throws ClassCastException.
      cameraNode = (CameraNode)node;
    }

    @Override public boolean canStartTransformation(com.google.ar.sceneform.ux.BaseGesture gesture)
    {
      return(cameraNode.isSelected());
    }

    @Override public void onContinueTransformation(com.google.ar.sceneform.ux.BaseGesture gesture)
    {
      DragGesture dragGesture = (DragGesture) gesture;

      Vector3 b = new Vector3(dragGesture.delta);

      // Adds the gesture's delta times 0.01: a delta of (30, -20) adds 0.3 to panX and 0.2 to
      // panY, since subtracting y makes a negative y delta raise panY.
      cameraNode.panX += b.x * scale;
      cameraNode.panY -= b.y * scale;

      CameraNode.updateCamera(cameraNode);
    }

    @Override public void onActivated(Node activeRayPose)
    {
      updateActiveAndEnabled();
      Handler h = new Handler();
      h.postDelayed(new Runnable()
      {
	public void run()
	{
	  CameraNode.updateCamera(cameraNode);
	}
      }, 0);
    }

    @Override public void onEndTransformation(com.google.ar.sceneform.ux.BaseGesture releaseGesture)
    {
    }
  }
}
