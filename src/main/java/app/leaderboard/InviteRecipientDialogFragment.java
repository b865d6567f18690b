package app.leaderboard;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.welriria.POWDERHORN.R;
import com.welriria.app.TappedApp;

import app.util.FontHelper;

/**
 * Asks whom to invite to follow the user ("pageTitle" argument): "Choose Contact" opens the
 * contact picker, of e-mail addresses on tablets and of phone numbers elsewhere. The picked
 * contact goes to the target fragment's onActivityResult under the target request code.
 */
public class InviteRecipientDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder b = new AlertDialog.Builder(requireActivity(), R.style.DialogTheme);
		b.setTitle(getArguments().getString("pageTitle"))
				.setMessage("Choose the contact to send a link to your location")
				.setPositiveButton("Choose Contact", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent pick = new Intent(Intent.ACTION_PICK, TappedApp.isTablet
								? ContactsContract.CommonDataKinds.Email.CONTENT_URI
								: ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
						getTargetFragment().startActivityForResult(pick, getTargetRequestCode());
					}
				}).setNegativeButton("Cancel", null);
		AlertDialog dialog = b.create();
		FontHelper.styleWindow(0, dialog.getWindow());
		return dialog;
	}
}
