/*
 * Stateless failure handler, shared through INSTANCE, that only logs a failed Drive file update
 * with its exception; nothing is retried.
 */
package app.sync;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

public final class DriveUpdateFailureListener implements OnFailureListener {
   public static final DriveUpdateFailureListener INSTANCE = new DriveUpdateFailureListener();

   @Override
   public final void onFailure(Exception exc) {
      Log.e("RTDriveMirrorManager", "Couldn't update file.", exc);
   }
}
