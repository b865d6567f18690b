package app.sync;

import android.util.Log;

public final class DriveUpdateFailureListener implements d.d.b.b.l.e_2 {
   public static final DriveUpdateFailureListener INSTANCE = new DriveUpdateFailureListener();

   @Override
   public final void b(Exception exc) {
      Log.e("RTDriveMirrorManager", "Couldn't update file.", exc);
   }
}
