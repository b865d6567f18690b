/*
 * Shows one group from GlympseManager: a first section with a single invite row and, when the
 * group has members, a second section listing each member with status text. The group id comes
 * from the arguments. The group data is read again in onCreate, on every resume and whenever the
 * receiver hears of a member or ticket change; the last two are followed by dataUpdated. The
 * section number doubles as the view type, so section 0 builds InviteRow and every other section
 * builds MemberRow. The receiver is registered in onResume and removed in onPause, so updates
 * arrive only while the fragment is resumed.
 */
package app.leaderboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.welriria.app.GlympseManager;
import com.welriria.app.TappedApp;

import app.codec.DataNumber;
import app.codec.JsonArray;
import app.codec.JsonObject;
import app.util.DataUtil;

/**
 glympse group detail fragment
 */

public class GroupFragment extends SectionedTableFragment {

    public String groupId;     //glympse group id
    public IntentFilter filter;
    public JsonObject group;

    @Override
    public void onCreate(@Nullable Bundle icicle) {
        super.onCreate(icicle);

        this.filter = new IntentFilter(GlympseManager.groupMemberChangedAction);
        this.filter.addAction(GlympseManager.ticketChangedAction);

        this.groupId = this.args.getString("groupID");
        this.isGrouped = true;
        // The title is built from the raw group id.
        this.args.putString("pageTitle", String.format("Group %s", this.groupId));
        this.group = GlympseManager.getInstance().getGroupData(this.groupId);
    }

    @Override
    public void onResume() {
        super.onResume();
        TappedApp.localBroadcastManager.registerReceiver(this.refreshReceiver, this.filter);
        // Reads the group again on each resume, because the receiver is unregistered while paused
        // and misses changes made then.
        this.group = GlympseManager.getInstance().getGroupData(this.groupId);
        this.dataUpdated();
    }

    @Override
    public void onPause() {
        super.onPause();
        TappedApp.localBroadcastManager.unregisterReceiver(this.refreshReceiver);
    }

    @Override
    public int viewTypeAt(IndexPath indexPath) {
        return indexPath.section;
    }

    @Override
    public void tappedAt(IndexPath indexPath) {
       if (indexPath.section == 0) {
            // Shares using the group's own glympseGroupID field rather than the groupId argument.
            GlympseManager.getInstance().shareGroupByIntent(this.group.getString("glympseGroupID"));
        }
    }

    @Override
    public int numberOfSections() {
        JsonArray members = (JsonArray) this.group.map.get("glympseGroupMembers");
        // Without members, the table has only the invite section.
        return members == null || members.size() == 0? 1 : 2;
    }

    @Override
    public int numberOfRowsInSection(int section) {
        int count = 0;
        if (section == 0) {
            count = 1;
        } else {
            JsonArray members = (JsonArray) this.group.map.get("glympseGroupMembers");
            if (members != null) count = members.size();
        }
        return count;
    }

    @Override
    public String titleForHeaderInSection(int section) {
        return section == 0 ? null : "Group Members";
    }

    @Override
    public RowHolder holderForType(int viewType) {
        RowHolder rowHolder;
        if (viewType == 0) {
            rowHolder = new InviteRow();
        } else rowHolder = new MemberRow();
        return rowHolder;
    }

    /**
     row holders
     */
    public class InviteRow extends SimpleRow {
        @Override
        public void bind(IndexPath indexPath) {
            label.setText("Invite Others to Join the Group");
        }
    }

    public class MemberRow extends SubtitleRow {

        @Override
        public void bind(IndexPath indexPath) {
            JsonObject member = null;
            if (indexPath.section == 1) {
                JsonArray members = (JsonArray) group.map.get("glympseGroupMembers");
                member = (JsonObject) members.get(indexPath.row);
            }
            // Ticket state and expiry drive the detail text. If bit 0x40 of the state is set, the
            // expired wording is used; otherwise the remaining time is shown, but only when bit 1
            // is clear and expiry is positive.
            JsonObject ticket = (JsonObject) member.map.get("glympseUserTicket");
            String memberId = member.getString("glympseUserID");
            String nickName;
            // The signed-in user's own row is marked with (me).
            if (memberId.equals(GlympseManager.getInstance().getSelfUser().getName())) {
                nickName = String.format("%s (me)", member.getString("glympseNickname"));
            } else nickName = member.getString("glympseNickname");
            label.setText(nickName == null ? "" : nickName);
            int state = (int) ((DataNumber) ticket.map.get("glympseTicketState")).value;
            int expiry = GlympseManager.getInstance().minutesUntilExpiry((DataNumber) ticket.map.get("glympseTicketExpires"));
            String detailString = "";
            int mask = 0x40;
            if ((state & mask) != 0) {

                StringBuilder msg = DataUtil.newBuilder(detailString);
                detailString = DataUtil.appendFormat("Expired %s ago.", new Object[]{GlympseManager.getInstance().formatDuration(expiry)}, msg);
            } else {    //not expired
                mask = 1;
                if ((state & mask) == 0 ) {
                    if (expiry > 0) {
                        StringBuilder msg = DataUtil.newBuilder(detailString);
                        detailString = DataUtil.appendFormat("%s left.", new Object[]{GlympseManager.getInstance().formatDuration(expiry)}, msg);
                    }
                }
            }
            // minutesUntilExpiry also turns the update stamp into minutes. The update note is
            // appended after any expiry text, which is why it begins with a space.
            DataNumber updated = (DataNumber) member.map.get("glympseUserUpdated");
            if (updated != null) {
                String updatedString = GlympseManager.getInstance().formatDuration(GlympseManager.getInstance().minutesUntilExpiry(updated));
                StringBuilder msg = DataUtil.newBuilder(detailString);
                detailString = DataUtil.appendFormat(" Updated %s ago.", new Object[]{updatedString}, msg);
            }
            detail.setText(detailString);
        }
    }

    /**
     broadcast receiver for group updates
     */
    public BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only these two actions, so this check matches every broadcast
            // delivered here.
            if ( GlympseManager.groupMemberChangedAction.equals(intent.getAction())
                || GlympseManager.ticketChangedAction.equals(intent.getAction())) {
                // refresh group
                group = GlympseManager.getInstance().getGroupData(groupId);
                dataUpdated();
            }
        }
    };

}
