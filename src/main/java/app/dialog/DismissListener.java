/*
 * Dialog click listener whose click does nothing; the activity is not stored.
 */
package app.dialog;

import android.content.DialogInterface;

public class DismissListener implements DialogInterface.OnClickListener {

public DismissListener(BaseActivity activity) {
}

@Override
public void onClick(DialogInterface dialog, int which) {
}
}
