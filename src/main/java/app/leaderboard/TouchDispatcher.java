package app.leaderboard;

import android.view.MotionEvent;

import com.google.ar.sceneform.HitTestResult;
import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.ux.TransformationSystem;

// Feeds each touch event to every gesture recognizer of the transformation system.
public class TouchDispatcher implements Scene.OnPeekTouchListener
{
  public final TransformationSystem transformationSystem;

  public TouchDispatcher(MapFragment owner, TransformationSystem transformationSystem) { super(); this.transformationSystem = transformationSystem; }

  @Override public void onPeekTouch(HitTestResult event, MotionEvent motionEvent)
  {
    // each recognizer makes, updates and finishes its gestures and tells their listeners
    transformationSystem.onTouch(event, motionEvent);
  }
}
