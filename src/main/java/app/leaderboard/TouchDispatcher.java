package app.leaderboard;

import android.view.MotionEvent;

import d.d.d.b.u.b_2;

// Feeds each touch event to every gesture recognizer of the transformation system.
public class TouchDispatcher implements d.d.d.b.k_2.a_2
{
  public final d.d.d.b.u.o scene;

  public TouchDispatcher(MapFragment owner, d.d.d.b.u.o scene_2) { super(); scene = scene_2; }

  @Override public void a(d.d.d.b.h_2 event, MotionEvent motionEvent)
  {
    for(int sceneIndex=0;sceneIndex < scene.e.size();sceneIndex++)
    {
      b_2 processor = scene.e.get(sceneIndex);
      processor.a(event, motionEvent);

      // Listeners in processor.c hear a gesture only on the event where it started, because c is
      // cleared on every other event.
      for(int gestureIndex=0;gestureIndex < processor.b.size();gestureIndex++)
      {
        d.d.d.b.u.a_2 gesture = (d.d.d.b.u.a_2)processor.b.get(gestureIndex);

        if(!gesture.b && gesture.a(event, motionEvent))
        {
          gesture.b = true;
          gesture.c = true;
          gesture.g(event, motionEvent);
        }

        else
	{
          gesture.c = false;

          if(gesture.b && gesture.h(event, motionEvent))
	  {
            d.d.d.b.u.a_2.a_3 onGestureFinishedListener = gesture.f;

            if(onGestureFinishedListener != null)
	    {
              d.d.d.b.u.a_2 detectedGesture = gesture.d();
              ((d.d.d.b.u.d_2)onGestureFinishedListener).g(detectedGesture);
            }
          }
        }

        if(gesture.c)
	  for(int listenerIndex=0;listenerIndex < processor.c.size();listenerIndex++)
      	    ((b_2.a_2)processor.c.get(listenerIndex)).c(gesture);
      }

      // Removal happens after the forward loop and walks backwards, so no removal shifts a gesture
      // that is still to be visited.
      for(int gestureIndex = processor.b.size() - 1; gestureIndex >= 0; --gestureIndex)
      {
	d.d.d.b.u.a_2 gestureRecognizer = (d.d.d.b.u.a_2) processor.b.get(gestureIndex);

	if(gestureRecognizer.d_4)
	  processor.b.remove(gestureIndex);
      }
    }
  }
}
