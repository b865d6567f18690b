/*
 * Listener for the update prompt's Later button; its click does nothing.
 */
package app.dialog;

import android.content.DialogInterface;

public class LaterListener implements DialogInterface.OnClickListener {
public LaterListener(BaseActivity activity) {
    }

@Override
public void onClick(DialogInterface dialog, int which) {
}
}
