/*
 * A dialog button listener whose constructor argument and click callback are both ignored.
 */
package app.sync;

import android.content.DialogInterface;

public class DismissListener implements DialogInterface.OnClickListener {

    public DismissListener(ProfileManager profileManager) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
