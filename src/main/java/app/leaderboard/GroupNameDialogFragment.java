/*
 * Asks for a group name in a dialog. On the positive button it either sends a ticket addressed to
 * that name (join mode), or views the group and registers GlympseManager as its listener. It then
 * pops the back stack to the "GlympseGroupViewController" entry. The caller must supply "mode" and
 * "pageTitle" arguments, and the positive button stays disabled until the groups' isValidName
 * accepts the text.
 */
package app.leaderboard;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.welriria.POWDERHORN.R;
import com.welriria.app.GlympseManager;

import app.dialog.BaseActivity;
import app.sync.ConfigLoader;
import app.util.DataUtil;
import app.util.FontHelper;
import app.model.SharingGroup;

public class GroupNameDialogFragment extends DialogFragment {

	public BaseActivity hostActivity;
	public boolean joinMode;
	public EditText groupNameField;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		hostActivity = (BaseActivity) getActivity();
		Bundle args = getArguments();
		// getArguments must be non-null here; a mode of true means join, and false means view.
		joinMode = args.getBoolean("mode");
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final View contentView = hostActivity.getLayoutInflater().inflate(R.layout.glympsegroupnameview, null);
		AlertDialog.Builder b = new AlertDialog.Builder(hostActivity, R.style.DialogTheme);
		b.setView(contentView);
		Bundle args = getArguments();
		String title = args.getString("pageTitle");
		b.setTitle(title).setMessage("Enter the name of the group");
		String buttonString = joinMode ? "Join" : "View";
		b.setPositiveButton(buttonString, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (joinMode) {
					GlympseManager.getInstance().sendTicketToAddress(groupNameField.getText().toString());
				} else {
					GlympseManager manager = GlympseManager.getInstance();
					SharingGroup group = manager.glympse.getGroups().viewGroup(groupNameField.getText().toString());
					if (group != null) {
						// When viewGroup returns null, no listener is added, but the back stack is
						// still popped.
						group.addListener(manager);
					}
				}
				
				// Flag 0 pops every entry above the named one and keeps the named entry on the
				// stack.
				hostActivity.fragmentManager.popBackStack("GlympseGroupViewController", 0);
				
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		
		AlertDialog dialog = b.create();
		
		// Looked up before the dialog shows, so that both the click handler and the show listener
		// can use it.
		groupNameField = contentView.findViewById(R.id.groupName);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				final Button positiveButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
				// The button exists only once the dialog is shown, hence this listener. It starts
				// disabled, so an empty name can't be submitted, and the watcher rechecks the name
				// after each edit.
				ConfigLoader.setViewEnabled(positiveButton, false);
				groupNameField.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						boolean enabled = GlympseManager.getInstance().glympse.getGroups().isValidName(s.toString());
						ConfigLoader.setViewEnabled(positiveButton, enabled);
						
					}
				});
			}
		});
		FontHelper.styleWindow(0, dialog.getWindow());
		return dialog;
	}

}
