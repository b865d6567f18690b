/*
 * Builds the location-sharing screen as a grouped table fed by two JSON arrays from
 * GlympseManager. The first array is followingList: its first entry holds individually followed
 * users under "glympseGroupMembers", and its later entries are groups. The second is inviteList,
 * the active tickets. Section 0 holds three guide rows, section 1 the followed users and section 2
 * the groups. Section 3 holds the tickets and exists only when there are any. A local broadcast
 * receiver, registered between onResume and onPause, reloads both arrays and redraws on sync,
 * ticket, group or foreground events. Taps, deletions and accessory taps go through
 * dictionaryForSectionRow to GlympseManager calls, dialogs and TicketActionClickListener.
 */
package app.leaderboard;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;

import com.welriria.POWDERHORN.R;
import com.welriria.apis.WebViewController;
import com.welriria.app.GlympseManager;
import com.welriria.app.TappedApp;

import app.codec.DataNumber;
import app.codec.JsonArray;
import app.codec.JsonObject;
import app.sync.ConsentListener;
import app.sync.DeclineConsentListener;
import app.sync.DismissListener;
import app.sync.ProfileManager;
import app.sync.ShowDialogListener;
import app.util.DataUtil;
import app.util.FontHelper;
import app.util.SafeVector;
import app.config.ManagedTicket;
import app.config.SharingConsent;
import app.model.SharingUser;
import app.model.SharingGroup;
import app.model.Version;
import app.model.Member;

import java.util.Iterator;
import java.util.Vector;

public class GlympseSharingController extends SectionedTableFragment {

	/**
	 * Header titles indexed by section number; titleForHeaderInSection only ever reads indices 1
	 * and 3.
	 */
	public final static String[] sectionTitles = {
		"",
		"People I Can Follow",
		" ",
		"People Who Can Follow Me"		
	};

	/**
	 * Titles for the three rows of section 0, indexed by row.
	 */
	public final static String[] guideTitles = {
	  "Location Sharing Guide",
	  "Share by Joining Group",
	  "Share Privately"
	};

	/**
	 * Entry 0 must exist, because hasGroups, numberOfRowsInSection and dictionaryForSectionRow
	 * read it without a size check.
	 */
	public JsonArray followingList;
	public JsonArray inviteList;

	/**
	 * Built once in onCreate and reused for each registration in onResume.
	 */
	public IntentFilter intentFilter;

	/**
	 * The ticket-action dialog last shown; tappedAt dismisses it before building a new one, and
	 * TicketActionClickListener sets it to null after a click.
	 */
	public AlertDialog actionDialog;
	
	public final BroadcastReceiver refreshReceiver = new BroadcastReceiver()
    {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	  		if(GlympseManager.syncedAction.equals(action) ||
	  		GlympseManager.ticketChangedAction.equals(action)||
	  		GlympseManager.groupsChangedAction.equals(action) ||
	  		GlympseManager.groupMemberChangedAction.equals(action) ||
	  		".appToForeground".equals(action))
        	{
        		// Both arrays are replaced wholesale rather than patched, so any of the five
        		// actions leads to a full redraw through dataUpdated.
        		followingList = GlympseManager.getInstance().getGroupsData();
        		inviteList = GlympseManager.getInstance().getActiveTickets();
        		dataUpdated();
        	}
		}
    	
    };
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These five actions must match those tested in refreshReceiver.onReceive; an action
		// tested there but not added here would never be delivered.
		intentFilter = new IntentFilter(GlympseManager.syncedAction);
		intentFilter.addAction(GlympseManager.groupsChangedAction);
		intentFilter.addAction(GlympseManager.ticketChangedAction);
		intentFilter.addAction(GlympseManager.groupMemberChangedAction);
		intentFilter.addAction(".appToForeground");
		
		isGrouped = true;

		footersEnabled(true);

		followingList = GlympseManager.getInstance().getGroupsData();
		inviteList = GlympseManager.getInstance().getActiveTickets();
		
		// The manager stays paused while this screen exists; onDestroy clears the pause only when
		// userEntries is empty.
		GlympseManager.getInstance().setPaused(true);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Any entry in userEntries keeps the pause set after the screen is destroyed.
		boolean clearPause = GlympseManager.getInstance().userEntries.size() > 0;
		if (!clearPause) GlympseManager.getInstance().setPaused(false);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so a paused screen gets no broadcasts and the
		// receiver is not registered twice.
		TappedApp.localBroadcastManager.unregisterReceiver(refreshReceiver);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		TappedApp.logAnalyticsEvents("Glympse", null, null);
	}

	@Override
	public void onResume() {
		super.onResume();
		TappedApp.localBroadcastManager.registerReceiver(refreshReceiver, intentFilter);
	}
    
	@Override
	public int numberOfSections() {
		// Sections 0 to 2 always exist, even when empty; section 3 exists only while inviteList
		// has at least one ticket.
		return (inviteList.size() > 0) ? 4 : 3;
	}

	/**
	 * True when there is a group after entry 0 or any individually followed user. For example, a
	 * one-entry list whose member array has two users gives true, and a one-entry list with no
	 * members gives false.
	 */
	public final boolean hasGroups() {
		JsonObject tempDict = (JsonObject) followingList.get(0);
		JsonArray group = (JsonArray)tempDict.map.get("glympseGroupMembers");
		return followingList.size() > 1 || group.size() > 0;
	}

	@Override
	public int numberOfRowsInSection(int section) {
    	if (section == 0) return 3;
    	if (section == 1) 
    	{
    		JsonObject tempDict = (JsonObject) followingList.get(0);
    		JsonArray group = (JsonArray)tempDict.map.get("glympseGroupMembers");
    		return group.size();
    	}
    	
    	// Entry 0 is the followings holder, so a list of three entries gives two group rows and a
    	// single-entry list gives none.
    	if (section == 2) return followingList.size() - 1;
	
		return inviteList.size();
	}

	@Override
	public int viewTypeAt(IndexPath indexPath) {
		// Each section gets its own view type, but holderForType returns the same row class for
		// all, and bind switches on the section itself.
		return indexPath.section;
	}

	@Override
	public boolean canEditItemAt(IndexPath indexPath) {
		// The guide rows in section 0 are not editable; every row in sections 1 to 3 can reach
		// removeItemAt.
		return indexPath.section > 0;
	}

	/**
	 * Example: a type-7 invite with address "ridgecrew" gives "ridgecrew (group)". Any other type
	 * with a null or empty recipient falls back to its address.
	 */
	public final String inviteLabel(JsonObject invite) {
		int type = (int)((DataNumber)invite.map.get("glympseInviteType")).value;
		// Invite type 7 is a group invite
		if (type == 7)
		{
			return String.format("%s (group)", invite.getString("glympseInviteAddress"));
		} else {
			String name = invite.getString("glympseInviteRecipient");
			if (name != null && name.length() > 0) return name;
			return invite.getString("glympseInviteAddress");
		}
	}

	/**
	 * Maps table rows to data: section 1 reads the members of followingList entry 0, section 2
	 * skips past that entry, and section 3 reads inviteList. Section 0 has no backing data and
	 * gets null.
	 */
	public JsonObject dictionaryForSectionRow(IndexPath indexPath) {
		if (indexPath.section == 1) //Followings
		{
			JsonObject tempDict = (JsonObject) followingList.get(0);
			JsonArray group = (JsonArray)tempDict.map.get("glympseGroupMembers");
			return (JsonObject) group.get(indexPath.row);
		} else if (indexPath.section == 2) { //Groups
			// Row 0 of section 2 is followingList entry 1.
			return (JsonObject)followingList.get(indexPath.row+1);
		} else if (indexPath.section == 3)
		{
			return (JsonObject) inviteList.get(indexPath.row);
		}
		return null;
	}

	@Override
    public String titleForHeaderInSection(int section)
    {
		// The followings header shows only when hasGroups is true, so with nothing followed and no
		// groups section 1 has no header.
		if ((section == 1 && hasGroups()) //Followings
		|| section == 3) //Tickets
		{
	    	return sectionTitles[section];
		}
        return null;
    }

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code matches the target code given to InviteRecipientDialogFragment in
		// tappedAt.
		if (requestCode == 123 && resultCode == Activity.RESULT_OK) {
			
            Cursor c = null;
            try {
                boolean isTablet = TappedApp.isTablet;
                Uri uri = data.getData();
                String[] projection = {
						ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Phone.NUMBER};
                c = hostActivity.getContentResolver().query(uri, projection, null, null, null);
                
                int dataColumn = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int nameColumn = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                
                // Only the first row of the result is read. Any failure here, including null data
                // or an empty cursor, lands in the catch below, and no invite is sent.
                c.moveToFirst();
                String phoneNumber = c.getString(dataColumn);
                String name = c.getString(nameColumn);
                // Separators are stripped only on phones; on tablets the number is sent as the
                // contact stores it.
                if (!isTablet)
                {
                	phoneNumber = PhoneNumberUtils.stripSeparators(phoneNumber);
                }
                JsonObject dict = new JsonObject();
                // A missing contact name becomes an empty recipient, which makes inviteLabel show
                // the address instead.
                if (name == null) name = "";
                dict.putString("glympseInviteRecipient", name);
                dict.putString("glympseInviteAddress", phoneNumber);
                // The dictionary uses the same keys that inviteLabel reads back from active
                // tickets.
                GlympseManager.getInstance().sendInvite(dict);
                
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }

	@Override
	public void tappedAt(IndexPath indexPath) {
		// Row 0 opens the bundled help page. Rows 1 and 2 first need a signed-in profile, then
		// location permission, then sharing consent, before their dialog opens.
		if (indexPath.section == 0)
		{
			if (indexPath.row == 0)
			{
				hostActivity.showFragment(WebViewController.newInstance("file:///android_asset/help/Glympse.html", "Using Glympse"));
			} else
			{
				ProfileManager pm = ProfileManager.instance;
	            // Without a user ID, a sign-in or create-account prompt is shown instead,
	            // depending on whether an email address is stored, and the tap ends there.
	            if (pm.getUid() == null) {
	            	String message = null;
	            	String positive = null;
	            	if (pm.profileStore.getString("email_address") != null) {
	            		message = ProfileManager.signInMessage;
	            		positive = "Sign In";
	            	} else {
	            		message = ProfileManager.createAccountMessage;
	            		positive = "Create";
	            	}
	                AlertDialog.Builder builder = new AlertDialog.Builder(TappedApp.currentActivity);
	                builder.setIcon(R.drawable.ic_dialog_alert)
	                        .setMessage(message)
	                        .setIcon(R.mipmap.ic_launcher)
	                        .setCancelable(false)
	                        .setPositiveButton(positive, new ShowDialogListener(pm))
	                        .setNegativeButton("Cancel", new DismissListener(pm))
	                        .create().show();
		            return;
	            }
				
				// When ensurePermission returns false, nothing more happens on this tap.
				if(hostActivity.ensurePermission(android.Manifest.permission.ACCESS_FINE_LOCATION))
				{
					GlympseManager gm = GlympseManager.getInstance();
					SharingConsent consent = gm.glympse.getConsent();
					boolean consented;
					if (consent.isGranted()) {
						consented = true;
					} else {
						// Ask for consent first; sharing continues only on a later tap
						android.app.AlertDialog consentDialog = new android.app.AlertDialog.Builder(hostActivity, R.style.DialogTheme)
								.setTitle("Your Privacy").setMessage(R.string.glympse_gdpr_message)
								.setPositiveButton("I Consent", new ConsentListener(gm, consent))
								.setNegativeButton("I Decline", new DeclineConsentListener(gm, consent)).create();
						consentDialog.setCanceledOnTouchOutside(false);
						consentDialog.show();
						FontHelper.styleWindow(0, consentDialog.getWindow());
						consented = false;
					}
					if(consented) {
						if (indexPath.row == 1) //Join a group
						{
							GroupNameDialogFragment joinDialog = new GroupNameDialogFragment();
							Bundle arguments = new Bundle();
							// The Bundle is attached before it is filled, which still works
							// because the dialog reads this same object later in its onCreate. A
							// "mode" of true makes GroupNameDialogFragment send a ticket to the
							// typed name.
							joinDialog.setArguments(arguments);
							arguments.putBoolean("mode", true);
							arguments.putString("pageTitle", "Join a Group");
							FragmentTransaction ft = hostActivity.fragmentManager.beginTransaction();
							ft.addToBackStack(null);
							joinDialog.show(ft,"glympseGroup");
						} else
						{
							InviteRecipientDialogFragment sendInvite = new InviteRecipientDialogFragment();
							Bundle arguments = new Bundle();
							sendInvite.setArguments(arguments);
							arguments.putBoolean("mode", false);
							arguments.putString("pageTitle", "Invite a Follower");
							// Makes this fragment the target, with the request code that
							// onActivityResult checks.
							sendInvite.setTargetFragment(this, 123);
							FragmentTransaction ft = hostActivity.fragmentManager.beginTransaction();
							ft.addToBackStack(null);
							sendInvite.show(ft,"glympseRecipient");
						}
					}
				}
			}
			return;
		}
		JsonObject dict = dictionaryForSectionRow(indexPath);
		
		if (indexPath.section == 1) //Followings
		{
			// Posts an empty result under "GlympseGroupViewController" and pops this screen before
			// following the user by ID.
			getParentFragmentManager().setFragmentResult("GlympseGroupViewController", new Bundle());
			hostActivity.getSupportFragmentManager().popBackStack();
			GlympseManager.getInstance().addUser(dict.getString("glympseUserID"));
			
		} else if (indexPath.section == 2) //Groups
		{
			getParentFragmentManager().setFragmentResult("GlympseGroupViewController", new Bundle());
			hostActivity.getSupportFragmentManager().popBackStack();
			GlympseManager gm = GlympseManager.getInstance();
			// The plus one assumes the SDK's group list has the same order as followingList, whose
			// entry 0 is the followings holder. Every member of that group is then added by user
			// name.
			int groupIndex = indexPath.row + 1;
			Iterator iterator = ((SafeVector) ((SharingGroup) ((SafeVector) gm.glympse.getGroups().getGroupsList()).elementAt(groupIndex)).getMembers())
					.iterator();
			while (iterator.hasNext())
			{
				gm.addUser(((Member) iterator.next()).getUser().getName());
			}
		} else {
			// Ticket actions
			
			try {
				// The empty catch also absorbs the exception thrown when actionDialog is still
				// null.
				actionDialog.dismiss();
			} catch (Exception e) {}
			
			AlertDialog.Builder b = new AlertDialog.Builder(hostActivity, R.style.DialogTheme);
			JsonObject ticket = (JsonObject) inviteList.get(indexPath.row);
			JsonArray invites = (JsonArray)ticket.map.get("glympseTicketInvites");
			JsonObject invite = (JsonObject) invites.get(0);
			String ticketId = ticket.getString("glympseTicketID");

			String[] recipientActions;
			int state = (int)((DataNumber)ticket.map.get("glympseTicketState")).value;
			// Resend is the only action when the ticket state has the 0x40 "expired" bit, as bind
			// tests it, or the first invite's state is 8, which bind shows as "Failed to send.".
			// Only the first invite is checked.
			if ((state & 0x40) != 0 || (int)((DataNumber)invite.map.get("glympseInviteState")).value == 8)
			{
				recipientActions = new String[1];
				recipientActions[0] = "Resend Glympse";
			} else {
				recipientActions = new String[2];
				recipientActions[0] = "Extend Glympse";
				recipientActions[1] = "Expire Glympse";
			}
			
    		String addressString = inviteLabel(invite);
			// TicketActionClickListener tells resend from extend and expire by the array length,
			// and it treats item 0 as extend, so the size and order of this array decide what each
			// item does.
			b.setTitle(addressString).setItems(recipientActions, new TicketActionClickListener(this, recipientActions, ticketId));
			actionDialog = b.create();
			actionDialog.show();
			FontHelper.styleWindow(0, actionDialog.getWindow());
		}
	}
	
	@Override
	public void removeItemAt(IndexPath indexPath) {
		// dict is null for section 0, which canEditItemAt marks as not editable.
		JsonObject dict = dictionaryForSectionRow(indexPath);
		
		if (indexPath.section == 1) //Following
		{
			GlympseManager gm = GlympseManager.getInstance();
			String userID = dict.getString("glympseUserID");
			// The lookup can miss if the SDK data has changed since the last refresh; a null
			// result leaves the delete with no effect.
			SharingUser user = gm.glympse.getUsers().findUser(userID);
			if (user != null)
			{
				user.unfollow();
			}
		} else if (indexPath.section == 2) //Groups
		{
			GlympseManager gm = GlympseManager.getInstance();
			String groupID = dict.getString("glympseGroupID");
			SharingGroup group = gm.glympse.getGroups().findGroup(groupID);
			if (group != null)
			{
				group.leave();
			}
		} else if (indexPath.section == 3) //Tickets
		{
			GlympseManager gm = GlympseManager.getInstance();
			String ticketID = dict.getString("glympseTicketID");
			ManagedTicket ticket = gm.glympse.getTicketManager().findTicket(ticketID);
			if (ticket != null)
			{
				Vector invites = (SafeVector) ticket.getRecords();
				// The walk runs backwards so that removing a record does not shift the records
				// still to be visited. Group invites (type 7) also leave the group named by their
				// address.
				for (int i=invites.size();--i>=0;)
				{
					Version invite = (Version) invites.elementAt(i);
					if (invite.getType() == 7)
					{
						SharingGroup group = gm.glympse.getGroups().findGroup(invite.getAddress());
						if (group != null)
						{
							group.leave();
						}
					}
					ticket.removeRecord(invite, true);
				}
				// The ticket is truncated only after all of its records have been removed.
				ticket.truncate();
			}
		}
	}
	
	@Override
	public void tappedAccessoryAt(IndexPath indexPath) {
		JsonObject dict = dictionaryForSectionRow(indexPath);
		// Only group rows react to the accessory, opening GroupFragment for that group ID; other
		// sections ignore the tap.
		if (indexPath.section == 2) //Group
		{
			String groupID = dict.getString("glympseGroupID");
			GroupFragment viewController = new GroupFragment();
			viewController.args.putString("groupID", groupID);
	        hostActivity.showFragment(viewController);
		}
	}

	@Override
	public String titleForFooterInSection(int section) {
		if (section == 0)
		{
			// The general footer shows only in the fully empty state: nothing followed, no groups
			// and no tickets.
			if (!hasGroups() && inviteList.size() == 0) return getString(R.string.glympseFooterGeneral);
		}
		if (section == 2)
		{
			if (hasGroups()) return getString(R.string.glympseFooterGroup);
		}
		if (section == 3)
		{
			return "This list shows individuals and groups who can follow you.";
		}
		return null;
	}

	@Override
	public RowHolder holderForType(int viewType) {
		return new SharingRowHolder();
	}

	// Rows

	public class SharingRowHolder extends SubtitleRow {
		
		@Override
		public void bind(IndexPath indexPath) {
			if(indexPath.section == 0)
			{
				label.setText(guideTitles[indexPath.row]);
				// Row 0 is the help entry and gets no detail text.
				if (indexPath.row == 1)
				{
					detail.setText("Create or join a group of friends to follow on the trail map");
				} else if (indexPath.row == 2)
				{
					detail.setText("Invite friends to follow you on the trail map");
				} else {
					detail.setText(null);
				}
			} else if (indexPath.section == 1)
			{
				JsonObject dict = dictionaryForSectionRow(indexPath);
				label.setText(dict.getString("glympseNickname"));
				JsonObject ticket = (JsonObject)dict.map.get("glympseUserTicket");
				DataNumber ticketExpires = (DataNumber)ticket.map.get("glympseTicketExpires");
				int minutes = GlympseManager.getInstance().minutesUntilExpiry(ticketExpires);
				String detailText;
				// A positive count shows the time left and, when an update timestamp exists, how
				// long ago it was. Otherwise the zero or negative count goes straight to
				// formatDuration for the expired text.
				if (minutes > 0)
				{
					StringBuilder builder = DataUtil.newBuilder("");
					detailText = DataUtil.appendFormat("%s left.", new Object[]{GlympseManager.getInstance().formatDuration(minutes)}, builder);
					DataNumber lastUpdated = (DataNumber)dict.map.get("glympseUserUpdated");
					
					if (lastUpdated != null)
					{
						StringBuilder updatedBuilder = DataUtil.newBuilder(detailText);
						// The update age uses the same minutesUntilExpiry helper, applied to the
						// update timestamp.
						detailText = DataUtil.appendFormat(" Updated %s ago.", new Object[]{GlympseManager.getInstance().formatDuration(GlympseManager.getInstance().minutesUntilExpiry(lastUpdated))}, updatedBuilder);
					}
				} else {
					StringBuilder builder = DataUtil.newBuilder("");
					detailText = DataUtil.appendFormat("Expired %s ago.", new Object[]{GlympseManager.getInstance().formatDuration(minutes)}, builder);
				}
				detail.setText(detailText);
				
			} else if (indexPath.section == 2)
			{
				JsonObject dict = dictionaryForSectionRow(indexPath);
				label.setText(String.format("%s (group)", dict.getString("glympseGroupName")));
				JsonArray group = (JsonArray)dict.map.get("glympseGroupMembers");
				int size = 0;
				// A group without a member array shows "0 member(s)".
				if (group != null)
				{
					size = group.size();
				}
				detail.setText(String.format("%d member(s)", size));
				accessoryImage.setImageBitmap(moreImage);
			} else
			{
				JsonObject ticket = dictionaryForSectionRow(indexPath);
				JsonArray invites = (JsonArray)ticket.map.get("glympseTicketInvites");
				// A ticket with several invites gets a generic label and no detail; only
				// single-invite tickets get status text.
				if (invites.size() > 1)
				{
					label.setText("Invited Viewers");
					detail.setText(null);
				} else {
					JsonObject invite = (JsonObject) invites.get(0);
					int viewers = (int)((DataNumber)invite.map.get("glympseInviteViewers")).value;
					int inviteState = (int)((DataNumber)invite.map.get("glympseInviteState")).value;
					int minutes;
					String detailText;
					// State 8 replaces all timing and viewer text.
					if (inviteState == 8)
					{
						detailText = "Failed to send.";
					} else {
						DataNumber ticketExpires = (DataNumber)ticket.map.get("glympseTicketExpires");
						minutes = GlympseManager.getInstance().minutesUntilExpiry(ticketExpires);
				        int state = (int)((DataNumber)ticket.map.get("glympseTicketState")).value;
						// tappedAt tests the same 0x40 bit.
						boolean expired = (state & 0x40) != 0;
				        if (expired)
						{
							StringBuilder builder = DataUtil.newBuilder("");
							detailText = DataUtil.appendFormat("Expired %s ago.", new Object[]{GlympseManager.getInstance().formatDuration(minutes)}, builder);
						} else {
							StringBuilder builder = DataUtil.newBuilder("");
							detailText = DataUtil.appendFormat("%s left.", new Object[]{GlympseManager.getInstance().formatDuration(minutes)}, builder);
						}
						// append viewer info
						boolean viewed = (state & 0x10) != 0;
						// The viewer suffix needs both the 0x10 state bit and a positive viewer
						// count.
						if (viewed && viewers > 0)
						{
							DataNumber lastViewed = (DataNumber)invite.map.get("glympseInviteLastViewed");
							minutes = GlympseManager.getInstance().minutesUntilExpiry(lastViewed);
							StringBuilder builder = DataUtil.newBuilder(detailText);
							detailText = DataUtil.appendFormat(" %d viewers (last %s ago).", new Object[]{viewers, GlympseManager.getInstance().formatDuration(minutes)}, builder);
						}
					}
					label.setText(inviteLabel(invite));
					detail.setText(detailText);
				}
			}
		}
	}
}
