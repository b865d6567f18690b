package app.dialog;

import android.content.DialogInterface;

/**
* A dialog click listener that does nothing.
*/
public class NoOpClickListener implements DialogInterface.OnClickListener {

/**
 * The activity argument is not stored; it only matches the other listeners' constructors.
 */
public NoOpClickListener(BaseActivity activity) {
}
/**
* This method will be invoked when a button in the dialog is clicked.
*
* @param dialog
* the dialog that received the click
* @param which
* the button that was clicked (ex.
* {@link DialogInterface#BUTTON_POSITIVE}) or the position
* of the item clicked
*/
@Override
public void onClick(DialogInterface dialog, int which) {
}
}
