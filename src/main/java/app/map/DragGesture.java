package app.map;

import android.view.MotionEvent;

import com.google.ar.sceneform.HitTestResult;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.ux.BaseGesture;
import com.google.ar.sceneform.ux.GesturePointersUtility;

/**
 * A one-finger drag on the 3-D map: it starts once the finger has moved a tenth of an inch, and
 * each move gives the position and the change since the last move (delta), in pixels. It ends
 * when the finger lifts.
 */
public class DragGesture extends BaseGesture<DragGesture> {
	public final int pointerId;
	public final Vector3 start, position, delta = new Vector3();

	public DragGesture(GesturePointersUtility pointers, MotionEvent event) {
		super(pointers);
		int index = event.getActionIndex();
		pointerId = event.getPointerId(index);
		start = new Vector3(event.getX(index), event.getY(index), 0);
		position = new Vector3(start);
	}

	/** Completes the gesture when the finger is gone; true while it is down. */
	private boolean down(MotionEvent event) {
		int action = event.getActionMasked();
		if (event.findPointerIndex(pointerId) < 0 || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			complete();
			return false;
		}
		return true;
	}

	@Override
	protected boolean canStart(HitTestResult hit, MotionEvent event) {
		if (!down(event))
			return false;
		int index = event.findPointerIndex(pointerId);
		return gesturePointersUtility.pixelsToInches((float) Math.hypot(event.getX(index) - start.x, event.getY(index) - start.y)) >= 0.1f;
	}

	@Override
	protected void onStart(HitTestResult hit, MotionEvent event) {
		updateGesture(hit, event);
	}

	@Override
	protected boolean updateGesture(HitTestResult hit, MotionEvent event) {
		if (!down(event))
			return false;
		int index = event.findPointerIndex(pointerId);
		delta.x = event.getX(index) - position.x;
		delta.y = event.getY(index) - position.y;
		position.x = event.getX(index);
		position.y = event.getY(index);
		return event.getActionMasked() == MotionEvent.ACTION_MOVE;
	}

	@Override
	protected DragGesture getSelf() {
		return this;
	}
}
