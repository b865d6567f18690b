/*
 * Holds UNSET_VALUE, a constant set to 0 in the static initializer.
 */
package app.sync;

import com.welriria.app.TappedApp;

public class SyncConstants {
   public static final int UNSET_VALUE;

   static {
      UNSET_VALUE = 0;
      String appName = TappedApp.packageName;
   }

}
