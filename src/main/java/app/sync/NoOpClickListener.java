/*
 * Dialog click handler that takes no action on any button; the ProfileManager passed in is not
 * kept.
 */
package app.sync;

import android.content.DialogInterface;

public class NoOpClickListener implements DialogInterface.OnClickListener {
   public NoOpClickListener(ProfileManager profileManager) {
   }

   @Override
   public void onClick(DialogInterface dialog, int id) {
   }
}
