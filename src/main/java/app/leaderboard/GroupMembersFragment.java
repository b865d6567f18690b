/*
 * Lists the members of one leaderboard group in a single-section table and lets the group's owner
 * invite new members by email or phone. onCreate finds the group record by matching the
 * "groupName" argument against LeaderboardManager's groupMemberships, and every row, count and
 * permission check after that reads this record and its "leadGroupMembers" array. An invitation
 * comes either from the address typed into the add-member dialog or from a contact picked in the
 * contacts app, and both paths end in addMember, which posts the address through
 * LeaderboardManager. While the fragment is resumed, a local broadcast receiver redraws the table
 * whenever the manager announces that groups were updated.
 */
package app.leaderboard;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.welriria.POWDERHORN.R;
import com.welriria.app.TappedApp;

import app.codec.DataString;
import app.codec.JsonArray;
import app.codec.JsonObject;

import app.sync.LeaderboardManager;
import app.sync.ProfileManager;
import app.dialog.ViewUtils;

import app.util.FontHelper;

public class GroupMembersFragment extends SectionedTableFragment {

    /**
     * Chosen in onCreate as the first membership whose group_name matches; its is_owner flag gates
     * the menu, the footer and swipe-to-remove.
     */
    public JsonObject group;                    // the group for which members are listed
    /**
     * Entry field of the add-member dialog, reassigned each time the dialog is built and read
     * later by the Add button and the text watcher when they fire.
     */
    public TextView phoneField;
    /**
     * Chooses email or phone for the dialog's hint, input type and validation, the contact
     * picker's content type, the column read from the picked contact, and whether addMember strips
     * separators.
     */
    public boolean emailMode = true;   // email or phone entry mode
    /**
     * Built once in onCreate for the groups-updated action and reused by every onResume
     * registration.
     */
    public IntentFilter filter;

    /*
     * Refreshes the table when the groups change.
     */
    public final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any other action is ignored; dataUpdated redraws the rows from the same group
            // record.
            if (LeaderboardManager.groupsUpdatedAction.equals(action)) {
                dataUpdated();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // find the group by name
        LeaderboardManager manager = LeaderboardManager.instance;
        // The name is put into args by LeaderboardSettingsFragment before it pushes this fragment,
        // and the loop takes the first membership with that group_name.
        String name = args.getString("groupName");
        group = null;
        for (Object item : manager.groupMemberships) {
            JsonObject record = (JsonObject) item;
            if (record.getString("group_name").equals(name)) {
                group = record;
                break;
            }
        }
        filter = new IntentFilter(LeaderboardManager.groupsUpdatedAction);
        isGrouped = true;
        footersEnabled(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first, so a non-owner ends up with an empty menu and no way to open the
        // add-member dialog.
        menu.clear();
        if (group.getBoolean("is_owner")) {
            // group menu is available only to owner
            inflater.inflate(R.menu.leaderboard_group_member, menu);
            hostActivity.tintMenuIcons(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The add item exists only in the owner's menu, so only owners reach this dialog.
        if (item.getItemId() == R.id.leaderGroupMember) {
            // use the layout as a custom view
            LayoutInflater inflater = hostActivity.getLayoutInflater();
            View dialogLayout = inflater.inflate(R.layout.alert_addressview, null);
            TextView message = dialogLayout.findViewById(R.id.message);
            phoneField = dialogLayout.findViewById(R.id.phone);
            if (emailMode) {
                message.setText("Enter the member's email address");
                phoneField.setHint("Email address");
                // Note: must combine flags
                phoneField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            } else {
                message.setText("Enter the member's phone number");
                phoneField.setHint("Phone number");
                phoneField.setInputType(InputType.TYPE_CLASS_PHONE);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity, R.style.DialogTheme);
            builder.setView(dialogLayout);
            builder.setTitle("Add A Group Member");
            builder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The text is read when Add is tapped, so it is whatever passed the
                            // watcher's validation at that moment.
                            addMember(phoneField.getText().toString());
                        }
                    }
            );
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setNeutralButton("Find in Contacts", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The picker is launched only when ensurePermission returns true;
                            // otherwise the dialog closes with nothing added.
                            if (hostActivity.ensurePermission(Manifest.permission.READ_CONTACTS)) {
                                Intent intent = new Intent(Intent.ACTION_PICK,
                                        ContactsContract.Contacts.CONTENT_URI);
                                // The content type narrows the picker to email rows or phone rows,
                                // so the returned URI points at a single data row of that kind.
                                intent.setType(emailMode ?
                                        ContactsContract.CommonDataKinds.Email.CONTENT_TYPE :
                                        ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                                // The same request code is checked in onActivityResult to
                                // recognise this pick.
                                startActivityForResult(intent, 123);
                            }
                        }
                    }
            );
            final AlertDialog dialog = builder.create();
            // the positive button is only available once the dialog is shown
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    final Button button = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                    // Enabled at first only if the field already holds text; once the user types,
                    // the watcher below decides.
                    ViewUtils.setButtonEnabled(button, phoneField.getText().length() > 0);
                    // add a text change listener to validate the entry
                    phoneField.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count,
                                                      int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before,
                                                  int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            boolean enable = emailMode?
                                    Patterns.EMAIL_ADDRESS.matcher(s.toString()).matches()
                                    :
                                    PhoneNumberUtils.isGlobalPhoneNumber(s.toString());
                            ViewUtils.setButtonEnabled(button, enable);
                        }
                    });
                }
            });
            dialog.show();
            FontHelper.styleWindow(0, dialog.getWindow());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result of the contact pick started from the dialog's neutral button is handled;
        // a cancelled pick adds nothing.
        if (requestCode == 123) {
            // the selection is a phone number or an email address depending on emailMode
            if (resultCode == Activity.RESULT_OK) {
                Cursor cursor = null;
                try {
                    // the returned intent holds a URI to the selected contact data
                    Uri uri = data.getData();
                    // Email.DATA and Phone.NUMBER name the same underlying data column, so this
                    // projection also returns the address when an email row was picked.
                    String[] projection = new String[] {
                            ContactsContract.Contacts.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER
                    };
                    cursor = hostActivity.getContentResolver().query(uri, projection, null,
                            null, null);

                    // getColumnIndex returns -1 for a column not in the projection, which makes
                    // getString throw and lands in the catch below.
                    int column = cursor.getColumnIndex(emailMode?
                            ContactsContract.CommonDataKinds.Email.DATA
                            :
                            ContactsContract.CommonDataKinds.Phone.NUMBER);
                    // the first row holds the selected phone or email
                    cursor.moveToFirst();
                    addMember(cursor.getString(column));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The cursor is closed on both the success and the failure path.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Logs one analytics event each time the screen starts.
        TappedApp.logAnalyticsEvents("Leaderboard Group",null, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // stop listening to the broadcast
        TappedApp.localBroadcastManager.unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // start listening to the broadcast
        TappedApp.localBroadcastManager.registerReceiver(receiver, filter);
    }

    @Override
    public int numberOfSections() {
        return 1;
    }

    @Override
    public int numberOfRowsInSection(int section) {
        // the number is available from the group members array
        JsonArray members = (JsonArray) group.map.get("leadGroupMembers");
        // Yields zero rows until the group's member list has been fetched and stored under this
        // key.
        return (members != null)? members.count() : 0;
    }

    @Override
    public String titleForFooterInSection(int section) {
        // footer is displayed only to group owner
        return group.getBoolean("is_owner")?
                "Tap + to add a member. Swipe to remove a member." : null;
    }

    @Override
    public int viewTypeAt(IndexPath indexPath) {
        // There is only section 0, so every row has view type 0 and holderForType ignores the
        // type.
        return indexPath.section;
    }

    @Override
    public boolean canEditItemAt(IndexPath indexPath) {
        // only the group owner can remove a member
        return group.getBoolean("is_owner") && (indexPath.row > 0);
    }

    @Override
    public void removeItemAt(IndexPath indexPath) {
        // The swiped row's position indexes straight into the same members array that bind reads.
        final JsonArray members = (JsonArray) group.map.get("leadGroupMembers");
        final JsonObject memberRecord = (JsonObject)members.objectAt(indexPath.row);
        AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity, R.style.DialogTheme);
        String title = String.format("Really remove %s from group?",
                memberRecord.getString("display_name"));
        builder.setTitle(title);
        builder.setIcon(R.drawable.ic_dialog_alert);
        builder.setPositiveButton("Remove", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // When the user is not the owner, the code removes their own membership, found by
                // the signed-in uid, and not the swiped row.
                if (group.getBoolean("is_owner")) {
                    LeaderboardManager.instance.removeMember(memberRecord, group);
                } else {
                    LeaderboardManager manager = LeaderboardManager.instance;
                    manager.removeMember(manager.findMember(ProfileManager
                            .instance.getUid(), group), group);
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // reset swipe-to-delete
                cancelDelete(indexPath);
            }
        });
        builder.setCancelable(false); // don't allow the user to 'back out'
        final AlertDialog dialog = builder.create();
        dialog.show();
        FontHelper.styleWindow(0, dialog.getWindow());
    }

    @Override
    public RowHolder holderForType(int type) {
        // A single holder type serves every row.
        return new MemberCellHolder();
    }

    public class MemberCellHolder extends DetailRow {

        @Override
        public void bind(IndexPath indexPath) {
            JsonObject memberRecord = (JsonObject)((JsonArray) group.map.get("leadGroupMembers")).objectAt(indexPath.row);
            // Rows are shown disabled, matching the empty tappedAt, so tapping a member does
            // nothing.
            itemView.setEnabled(false);
            label.setText(memberRecord.getString("display_name"));
            String status = null;
            // Owner takes precedence; otherwise only the "PENDING_USER_ACCEPTANCE" status is
            // labelled, as "Pending".
            if (memberRecord.getBoolean("is_owner")) {
                status = "Owner";
            }
            else {
                if (memberRecord.getString("status").equals("PENDING_USER_ACCEPTANCE")) {
                    status = "Pending";
                }
            }
            // A null status clears the detail text, so accepted non-owner members show only their
            // name.
            detail.setText(status);
        }
    }

    @Override
    public void tappedAt(IndexPath indexPath) {
    }

    /**
     * Posts one address to the group's bulk-add endpoint; it is called from the dialog's Add
     * button and from the contact-pick result.
     */
    public final void addMember(String address) {
        // the address must be a JSON array of strings
        JsonArray array = new JsonArray(1);
        if (!emailMode) {
            // strip separators from the phone number
            address = PhoneNumberUtils.stripSeparators(address);
        }
        // The array always holds exactly one entry, and it is sent under "member_emails" whichever
        // mode is active.
        array.list.add(new DataString(address));
        LeaderboardManager manager = LeaderboardManager.instance;
        JsonObject body = new JsonObject();
        body.put("member_emails", array);
        // With resort id "r1" and group_id "g7", the path is
        // "resorts/r1/user_groups/g7/user_group_memberships/bulk_add".
        manager.request(body, String.format(
                "resorts/%s/user_groups/%s/user_group_memberships/bulk_add",
                TappedApp.userSession.getResortId(), group.getString("group_id")), "POST");
    }
}
