/*
 * Shows the leaderboard settings as a two-section table: section 0 has three fixed rows (tips
 * page, sign-in status and the hide-name choice), and section 1 lists the user's group memberships
 * from LeaderboardManager. Tapping a group fetches its members if the record lacks them and pushes
 * GroupMembersFragment. The add item, present only when hasSpecialFeature is set, opens a dialog
 * that creates a group with a POST. Swiping a group either deletes it or removes the user from it.
 * A receiver registered between onResume and onPause redraws the table on group, auth, sign-in,
 * sign-out and user-info broadcasts, and a fragment result listener registered in onCreate resends
 * the profile when a result arrives under "ChoiceListController".
 */
package app.leaderboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentResultListener;

import com.welriria.POWDERHORN.R;
import com.welriria.apis.WebViewController;
import com.welriria.app.TappedApp;

import app.codec.DataNumber;
import app.codec.JsonObject;

import app.sync.AppPrefs;
import app.sync.LeaderboardManager;
import app.sync.ProfileManager;
import app.dialog.ViewUtils;

import app.util.FontHelper;

public class LeaderboardSettingsFragment extends SectionedTableFragment {

    /**
     * Assigned each time the create-group dialog is built; the Create button and the text watcher
     * both read it later.
     */
    public EditText groupNameField;    // entry field in alert view

    /**
     * Refreshes the table when groups, sign-in state or user info change.
     */
    public final BroadcastReceiver dataReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // These five actions are exactly the ones added to filter in onCreate, and each of
            // them triggers a redraw.
            if (LeaderboardManager.groupsUpdatedAction.equals(action) ||
                ProfileManager.authChangedAction.equals(action) ||
                ProfileManager.profileSignedOutAction.equals(action) ||
                ProfileManager.profileSignedInAction.equals(action) ||
                LeaderboardManager.userInfoUpdatedAction.equals(action)) {
                dataUpdated();
            }
        }
    };
    /**
     * Built in onCreate and reused by every onResume registration.
     */
    public IntentFilter filter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        filter = new IntentFilter(LeaderboardManager.groupsUpdatedAction);
        filter.addAction(ProfileManager.authChangedAction);
        filter.addAction(ProfileManager.profileSignedOutAction);
        filter.addAction(ProfileManager.profileSignedInAction);
        filter.addAction(LeaderboardManager.userInfoUpdatedAction);
        isGrouped = true;
        footersEnabled(true);
        // create a listener for the result of the choice dialog
        getParentFragmentManager().setFragmentResultListener("ChoiceListController", this, choiceListener);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        // The same flag also controls the section 1 header and footer and which help page the tips
        // row opens.
        if (TappedApp.hasSpecialFeature) {
            inflater.inflate(R.menu.leaderboard_group, menu);
            hostActivity.tintMenuIcons(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.leaderGroup) {
            ProfileManager profileManager = ProfileManager.instance;
            // A signed-out user gets an alert instead of the dialog, since a group needs an owner.
            if (profileManager.getUid() == null) {
                TappedApp.showAlertDialog(0, "Cannot Create Group",
                    "You must be signed-in to create a group.");
            }
            else {
                // use the layout as a custom view
                LayoutInflater inflater = hostActivity.getLayoutInflater();
                View dialogLayout = inflater.inflate(R.layout.alert_nameview, null);
                // create the alert dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity, R.style.DialogTheme);
                builder.setView(dialogLayout);
                builder.setTitle("New Group");
                builder.setMessage("Enter the name of the group");
                builder.setPositiveButton("Create", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final LeaderboardManager manager = LeaderboardManager.instance;
                        // By this point the watcher has removed any double quotes, and the button
                        // can only be enabled once the name has at least 6 characters.
                        String name = groupNameField.getText().toString();
                        JsonObject group = new JsonObject();
                        group.putString("name", name);
                        JsonObject body = new JsonObject();
                        body.put("user_group", group);
                        // With resort id "r1", this posts {"user_group":{"name":...}} to
                        // "resorts/r1/user_groups".
                        manager.request(body, String.format("resorts/%s/user_groups",
                                TappedApp.userSession.getResortId()), "POST");
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Canceled.
                    }
                });
                final AlertDialog dialog = builder.create();
                // Looked up before the dialog is shown, so the watcher and the Create listener see
                // the same field.
                groupNameField = dialogLayout.findViewById(R.id.groupName);
                groupNameField.setHint("minimum 6 characters");
                // the positive button is only available once the dialog is shown
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        final Button button = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                        // Create starts disabled because the field is empty when the dialog first
                        // appears.
                        ViewUtils.setButtonEnabled(button, false);
                        // add a text change listener to validate the entry
                        groupNameField.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) { }
                            @Override
                            public void afterTextChanged(Editable s) {
                                // remove quotes
                                String string = groupNameField.getText().toString();
                                // setText fires afterTextChanged again, but that second pass finds
                                // no quote, so the recursion stops after one level. The selection
                                // is then moved to the end because setText resets the cursor; for
                                // example, typing a"b leaves ab with the cursor after b.
                                if (string.contains("\"")) {
                                    groupNameField.setText(string.replace("\"", ""));
                                    groupNameField.setSelection(groupNameField.getText().length());
                                }
                                // enable the button if the name is long enough
                                ViewUtils.setButtonEnabled(button, groupNameField.getText().length()>= 6);
                            }
                        });
                    }
                });
                dialog.show();
                FontHelper.styleWindow(0, dialog.getWindow());
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        TappedApp.logAnalyticsEvents("Leaderboard Settings",null, null);
    }

    @Override
    public void onPause() {
        // Paired with the registration in onResume, so the receiver is active only while the
        // fragment is in the foreground.
        super.onPause();
        // stop listening to the broadcast
        TappedApp.localBroadcastManager.unregisterReceiver(dataReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // start listening to the broadcast
        TappedApp.localBroadcastManager.registerReceiver(dataReceiver, filter);
    }

    @Override
    public int numberOfSections() {
        // Section 0 holds the fixed settings and section 1 the groups; section 1 may be empty but
        // still exists.
        return 2;
    }

    @Override
    public int numberOfRowsInSection(int section) {
        if (section == 0) {
            return 3;   // fixed settings
        }
        else {
            // the number of groups is available from the member groups array
            LeaderboardManager manager = LeaderboardManager.instance;
            // Null-checked, so the groups section has zero rows until memberships are loaded.
            return (manager.groupMemberships != null)? manager.groupMemberships.count() : 0;
        }
    }

    @Override
    public String titleForHeaderInSection(int section) {
        // Without the special feature the groups section has no header and no footer.
        if (section == 1 && TappedApp.hasSpecialFeature) {
            return "Groups I belong to";
        }
        else {
            return null;
        }
    }

    @Override
    public String titleForFooterInSection(int section) {
        if (TappedApp.hasSpecialFeature && (section == 1)) {
            LeaderboardManager manager = LeaderboardManager.instance;
            // The swipe instructions are added only when at least one group is listed, because
            // until then there is nothing to swipe.
            return ((manager.groupMemberships != null) && (manager.groupMemberships.count() > 0))?
                    "Tap + to create a group. Tap a group to add or remove members.\n\n" +
                            "Swipe to delete a group you created, or to remove yourself from a " +
                            "group created by someone else."
                    :
                    "Tap + to create a group.";
        }
        else {
            return null;
        }
    }

    @Override
    public int viewTypeAt(IndexPath indexPath) {
        // The type equals the section, but holderForType returns the same holder for both
        // sections.
        return indexPath.section;
    }

    @Override
    public boolean canEditItemAt(IndexPath indexPath) {
        // Only group rows can be swiped; the three fixed settings rows never can.
        return indexPath.section == 1;
    }

    @Override
    public void removeItemAt(IndexPath indexPath) {
        // if the user is an owner, this is a delete confirmation but if the user is a member
        // it is a remove self confirmation.
        // retrieve the group from the membership record
        final LeaderboardManager manager = LeaderboardManager.instance;
        // The row index maps directly to the position in groupMemberships, the same mapping that
        // bind and tappedAt use.
        final JsonObject groupRecord = (JsonObject)manager.groupMemberships.objectAt(indexPath.row);
        String title;
        String message;
        String okButtonTitle;
        // An owner's swipe deletes the whole group, while a member's swipe removes only
        // themselves, so the title, message and button label differ.
        if (groupRecord.getBoolean("is_owner")) {
            title = String.format("Really delete group %s?",groupRecord.getString("group_name"));
            message = "All members will be removed from the group.";
            okButtonTitle = "Delete";
        }
        else {
            title = String.format("Really remove yourself from group %s?",
                    groupRecord.getString("group_name"));
            message = "To rejoin you must be invited.";
            okButtonTitle = "Remove";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity, R.style.DialogTheme);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setIcon(R.drawable.ic_dialog_alert);
        builder.setPositiveButton(okButtonTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // yes - either delete the group or remove the member
                if (groupRecord.getBoolean("is_owner")) {
                    LeaderboardManager.instance.deleteGroup(groupRecord);
                }
                else {
                    // The user's own membership is looked up by the signed-in uid, because the
                    // swiped record is the group and not a member.
                    LeaderboardManager manager = LeaderboardManager.instance;
                    manager.removeMember(manager.findMember(ProfileManager
                            .instance.getUid(), groupRecord), groupRecord);
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Canceled. Reset swipe-to-delete
                cancelDelete(indexPath);
            }
        });
        // Without this, dismissing the dialog would skip cancelDelete and leave the row in its
        // swiped state.
        builder.setCancelable(false); // don't allow the user to 'back out'
        final AlertDialog dialog = builder.create();
        dialog.show();
        FontHelper.styleWindow(0, dialog.getWindow());
    }

    @Override
    public RowHolder holderForType(int type) {
        // One holder handles both sections and branches on the section inside bind.
        return new SettingsCellHolder();
    }

    public class SettingsCellHolder extends DetailRow {

        @Override
        public void bind(IndexPath indexPath) {
            // Section 0 rows are fixed by position: 0 is tips, 1 is sign-in status and 2 is the
            // hide-name setting.
            if (indexPath.section == 0) {
                // there are 3 fixed rows for settings
                switch (indexPath.row) {
                    case 0:
                        label.setText("Leaderboard Tips");
                        break;
                    case 1:
                        // row 1 shows sign-in status
                        ProfileManager profileManager = ProfileManager.instance;
                        if (profileManager.getUid() != null) {
                            label.setText("Signed In");
                            // The display name is wrapped in typographic double quotes after "as".
                            detail.setText(String.format("as \u201c%s\u201d",profileManager.profileStore
                                    .getString("display_name")));
                        } else {
                            label.setText("Not Signed In");
                            detail.setText("sign in to post scores");
                        }
                        break;
                    case 2:
                        // row 2 shows hide-name status
                        final JsonObject popupSettings = (JsonObject) AppPrefs
                                .readPlist("leaderboardHideName");
                        label.setText(popupSettings.getString("name"));
                        // detail text depends on the chosen option
                        JsonObject value = (JsonObject) popupSettings.map.get("values");
                        String state = ((DataNumber) popupSettings.map.get("state")).stringValue();
                        detail.setText(value.getString(state));
                        break;
                }
            }
            else {
                // show the group names
                LeaderboardManager manager = LeaderboardManager.instance;
                JsonObject groupRecord = (JsonObject) manager.groupMemberships.objectAt(indexPath.row);
                label.setText(groupRecord.getString("group_name"));
                boolean isOwner = groupRecord.getBoolean("is_owner");
                // An empty detail string, rather than null, leaves groups the user only belongs to
                // without any detail text.
                detail.setText(isOwner?"Created by me" : "");
            }
        }
    }
    @Override
    public void tappedAt(IndexPath indexPath) {
        if (indexPath.section == 0) {
            if (indexPath.row == 0) {
                // The special feature picks the bundled help page variant that also covers groups.
                if (TappedApp.hasSpecialFeature) {
                    hostActivity.showFragment(WebViewController
                            .newInstance("file:///android_asset/help/Leaderboard_g.html",
                                    "Leaderboard"));
                }
                else {
                    hostActivity.showFragment(WebViewController
                            .newInstance("file:///android_asset/help/Leaderboard.html",
                                    "Leaderboard"));
                }
            }
            else if (indexPath.row == 1) {
                ProfileManager profileManager = ProfileManager.instance;
                // A signed-out user gets the sign-in dialog, and a signed-in user gets the account
                // dialog.
                if (profileManager.getUid() == null) {
                    DialogFragment signInDialog = LeaderboardDialog.newInstance(false);
                    signInDialog.show(hostActivity.fragmentManager.beginTransaction().addToBackStack(null), "dialog");
                }
                else {
                    profileManager.showAccountDialog(hostActivity, false);
                }
            }
            else if (indexPath.row == 2) {
                // The hide-name choice is offered only when the user is signed in; otherwise an
                // alert explains why.
                if (ProfileManager.instance.getUid() != null) {
                    JsonObject popupSettings = (JsonObject)AppPrefs.readPlist("leaderboardHideName");
                    DialogFragment choiceDialog = ChoiceDialog.newInstance(popupSettings, null);
                    choiceDialog.show(hostActivity.fragmentManager.beginTransaction().addToBackStack(null), "dialog");
                }
                else {
                    TappedApp.showAlertDialog(0, "Leaderboard Display",
                        "You must be signed in to change display properties.");
                }
            }
        }
        else if (indexPath.section == 1) {
            LeaderboardManager manager = LeaderboardManager.instance;
            JsonObject groupRecord = (JsonObject)manager.groupMemberships.objectAt(indexPath.row);
            // GroupMembersFragment reads this key and shows zero rows while it is absent; its
            // receiver redraws on the groups-updated broadcast.
            if (!groupRecord.map.containsKey("leadGroupMembers")) {
                manager.fetchGroup(groupRecord);
            }
            // push a GroupMembersFragment to the stack
            String groupName = groupRecord.getString("group_name");
            GroupMembersFragment fragment = new GroupMembersFragment();
            // groupName is the key that GroupMembersFragment.onCreate matches against group_name,
            // and pageTitle holds the same name.
            fragment.args.putString("pageTitle", groupName);
            fragment.args.putString("groupName", groupName);
            hostActivity.showFragment(fragment);
        }
    }

    // sends the profile again when the choice dialog delivers a result
    public final FragmentResultListener choiceListener = new FragmentResultListener() {
        @Override
        public void onFragmentResult(String requestKey, final Bundle bundle) {
            // The key is checked again here even though the listener was registered only for this
            // key.
            if (requestKey.equals("ChoiceListController")) {
                LeaderboardManager.instance.sendProfile(true);
            }
        }
    };
}
