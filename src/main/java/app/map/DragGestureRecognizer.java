/*
 * The base recognizer calls tryCreateGestures on touch events. Only a finger going down, first or
 * additional, adds a DragGesture, which then follows that pointer id until it lifts or is
 * cancelled.
 */
package app.map;

import android.view.MotionEvent;

import com.google.ar.sceneform.HitTestResult;
import com.google.ar.sceneform.ux.BaseGestureRecognizer;
import com.google.ar.sceneform.ux.GesturePointersUtility;

/** Makes a DragGesture for each finger put down on the 3-D map. */
public class DragGestureRecognizer extends BaseGestureRecognizer<DragGesture> {
	public DragGestureRecognizer(GesturePointersUtility pointers) {
		super(pointers);
	}

	@Override
	protected void tryCreateGestures(HitTestResult hit, MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)
			gestures.add(new DragGesture(gesturePointersUtility, event));
	}
}
