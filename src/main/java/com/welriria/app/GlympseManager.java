/*
 * Keeps one shared location-sharing session and connects it to the app. getInstance creates the
 * manager and calls start, which registers a broadcast receiver, opens the session and subscribes
 * this object as its listener. dispatchEvent then follows session, ticket, user and group events,
 * subscribing to new objects and re-broadcasting changes under package-prefixed action names.
 * Other methods read the session and turn tickets, users and groups into JsonObject and JsonArray
 * maps, build tickets from the saved profile, and hand invite links to an SMS or e-mail app.
 * Profile fields, userEntries and session are shared state, and each session-using method needs
 * start to have run first.
 */
package com.welriria.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import app.factory.TicketFactory;

import com.glympse.android.hal.GlympseService;

import app.util.DataUtil;
import app.codec.JsonArray;
import app.codec.JsonObject;
import app.codec.DataNumber;
import app.model.Page;
import app.model.SharingUser;
import app.model.Stack;
import app.model.Listener;
import app.model.Observer;
import app.model.SharingSession;
import app.model.SharingGroup;
import app.model.Member;
import app.model.Version;
import app.util.ReadOnlyList;
import app.data.LocationSample;
import app.util.AppContext;
import app.platform.AvatarDrawable;
import app.util.SafeVector;
import app.config.LogSettings;
import app.config.SmsInvite;
import app.config.ManagedTicket;
import app.config.AppImpl;
import app.leaderboard.AppFragments;
import app.location.LocationFix;
import app.sync.LocationTracker;
import app.sync.AppPrefs;
import app.sync.ConfigLoader;
import app.sync.ProfileManager;
import app.tracking.UserLocationListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Implements Listener so the session, and every ticket, user and group subscribed in
 * dispatchEvent, call back into this one object.
 */
public class GlympseManager implements Listener {
    //  Public fields
    public static final String syncedAction;
    public static final String groupsChangedAction;
    public static final String groupInvalidAction;
    public static final String groupMemberChangedAction;
    public static final String ticketChangedAction;
    public static final String smsSentAction;
    /**
     * Set only by getInstance, which has no synchronization around its null check.
     */
    public static GlympseManager instance = null;

    //  Session
    public SharingSession session = null;
    /**
     * Assigned together with session in start and in the session-ended branch of dispatchEvent, so
     * both fields always hold the same object or both are null.
     */
    public SharingSession glympse = null;
    public static final String apiKey;
    /**
     * Reset to false by start and set from the return code of setSessionActive; setSharingEnabled
     * keeps sharing on while it is true.
     */
    public boolean isActive;
    /**
     * 0 keeps sharing always on in applyUpdateMode; any other value, including the -1 that start
     * sets, makes sharing follow a LocationTracker mode bit.
     */
    public int updateMode;

    //  Profiles
    public String nickname;
    public String phone;
    /**
     * Read from the profile's glympseDuration; the default profile saved by the static block
     * stores 14400.
     */
    public int durationMinutes;

    //  Custom properties
    public final ArrayList<HashMap> userEntries;
    /**
     * While this is null pushUserLocation stores nothing and returns false.
     */
    public UserLocationListener userLocationListener;
    public String shareMessage;
    public String shareMessageForUser;

    //  Utilities
    public final Handler handler;


//  Static constructors

    static
    {
        // Prefixing the package name keeps the action strings specific to this app;
        // TappedApp.broadcastAction sends the first five, and smsSentAction is received through
        // the app-context registration in start.
        syncedAction = DataUtil.concat(new StringBuilder(), TappedApp.packageName, ".GSynced");
        groupsChangedAction = DataUtil.concat(new StringBuilder(), TappedApp.packageName, ".GGroupsChanged");
        groupInvalidAction = DataUtil.concat(new StringBuilder(), TappedApp.packageName, ".GGroupInvalid");
        groupMemberChangedAction = DataUtil.concat(new StringBuilder(), TappedApp.packageName, ".GGroupMemberChanged");
        ticketChangedAction = DataUtil.concat(new StringBuilder(), TappedApp.packageName, ".GTicketChanged");
        smsSentAction = DataUtil.concat(new StringBuilder(), TappedApp.packageName, ".SMSSent");

        // Needs the user session config to contain a glympse object; the key is read once, when
        // the class loads.
        JsonObject glympseConfig = (JsonObject) TappedApp.userSession.config.values.get("glympse");
        apiKey = glympseConfig.getString("androidProduction");

        // Seeds a default profile only when none is saved, so refreshProfile and dispatchEvent can
        // read gProfile later.
        JsonObject config = (JsonObject) AppPrefs.readPlist("gProfile");
        if (config == null)
        {
            config = new JsonObject();
            config.set("glympseDuration", 14400);
            config.set("glympseUpdateMode", 0);
            AppPrefs.savePlist("gProfile", config);
        }
    }

    public static GlympseManager getInstance() {
        if (instance == null) {
            instance = new GlympseManager();
            // Placeholder text used until applyProfile rebuilds it with the nickname.
            instance.shareMessage = String.format("Tap the link to track my location at %s", TappedApp.userSession.getDisplayName());
            instance.start(TappedApp.appContext);
        }
        return instance;
    }

    public GlympseManager() {
        //  Prepare storage
        new Handler();
        new Handler();
        // Used by setSessionActive for delayed rechecks; a Handler built without a Looper argument
        // binds to the constructing thread's Looper, so that thread must have one.
        handler = new Handler();
        userEntries = new ArrayList<HashMap>(10);
    }


//  Session management

    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        // One receiver handles both registrations from start: refresh, logging and profile actions
        // come through the local broadcast manager, and smsSentAction comes through the app
        // context.
        @Override
        public void onReceive(final Context ctx, final Intent intent) {
            if (AppFragments.refreshAction.equals(intent.getAction())) {
                configureLogging();
                refreshProfile();
            }
            else if (LocationTracker.ACTION_LOGGING_CHANGED.equals(intent.getAction())) {
                // A logging change can flip the LocationTracker mode bit that applyUpdateMode
                // reads when updateMode is not 0.
                applyUpdateMode();
            }
            else if (ProfileManager.profileCreatedAction.equals(intent.getAction()) ||
                    ProfileManager.profileSignedInAction.equals(intent.getAction()) ||
                    ProfileManager.profileUpdatedAction.equals(intent.getAction()))
            {
                refreshProfile();
            }
            else if (ProfileManager.profileSignedOutAction.equals(intent.getAction()))
            {
                // Signing out asks every ticket in the session's list to cancel.
                ReadOnlyList tempTickets = session.getTicketManager().getTicketList();
                Vector tickets = (SafeVector) tempTickets;
                // Walks from the end, so if cancelling drops an entry from the list, the entries
                // still to visit keep their indices.
                for (int ndx = tickets.size(); --ndx >= 0;) {
                    ((Page) tickets.elementAt(ndx)).requestCancel();
                }
            }
            else if (smsSentAction.equals(intent.getAction())) {
                // The sender's result code decides success, and the mere presence of a request
                // extra picks the request wording over the sent wording.
                boolean success = getResultCode() == Activity.RESULT_OK;
                boolean request = null != intent.getStringExtra("request");
                String message;
                if (success) {
                    message = request ? "Glympse Requested via SMS" : "Glympse Sent via SMS";
                }
                else {
                    message = request ? "Failed to Send Request" : "Failed to Send Glympse";
                }

                Toast.makeText(TappedApp.appContext, message, Toast.LENGTH_SHORT).show();
            }
        }
    };


//  Properties

    public String formatDuration(int minutes) {
        // Drops the sign, so -90 formats the same as 90.
        if (minutes < 0) {
            minutes = -minutes;
        }
        // Example: 90 gives 1 hour and 30 minutes, so "1 hr 30 min"; 1500 gives 25 hours, then 1
        // day and 1 hour, so "1 day 1 hr".
        int hours = minutes / 60;
        if (hours != 0) {
            // Minutes are reduced to the remainder only when at least one whole hour was taken
            // out; otherwise they are kept as given.
            minutes = minutes % 60;
        }
        int days = hours / 24;
        String formatted = "";
        if (days != 0) {
            hours = hours % 24;
            StringBuilder sb = DataUtil.newBuilder(formatted);
            formatted = DataUtil.appendFormat(days == 1 ? "%d day" : "%d days", new Object[]{days}, sb);
        }
        if (hours != 0) {
            StringBuilder sb = DataUtil.newBuilder(formatted);
            formatted = DataUtil.appendFormat(days > 0 ? " %d hr" : "%d hr", new Object[] { hours }, sb);
        }
        // Minutes appear only below one day, so a value of 0 yields "0 min", while 1500 leaves its
        // minute remainder out.
        if (days == 0) {
            StringBuilder sb = DataUtil.newBuilder(formatted);
            formatted = DataUtil.appendFormat(hours > 0 ? " %d min" : "%d min", new Object[] { minutes }, sb);
        }
        return formatted;
    }

    /**
     * Casts the read-only list to SafeVector for its size and iteration, then converts each group
     * through groupToData.
     */
    public JsonArray getGroupsData() {
        ReadOnlyList<SharingGroup> groups = session.getGroups().getGroupsList();
        JsonArray result = new JsonArray(((SafeVector) groups).size());
        for (Object item : (SafeVector) groups) {
            JsonObject groupJson = groupToData((SharingGroup) item);
            result.items.add(groupJson);
        }
        return result;
    }

    /**
     * Treats the expiry and session time as milliseconds and adds 30 s before integer division.
     * Example: expiry 90,000 ms ahead gives 120,000 / 60,000 = 2. Division truncates toward zero,
     * so an expiry 40 minutes past gives -39. An expiry of 0 or less returns 0.
     */
    public int minutesUntilExpiry(DataNumber expires) {
        long expired = expires.longValue;
        if (expired > 0L) {
            long expiresMillis = expired + 30000L - session.getTime();
            return (int) (expiresMillis / 60000);
        }
        return 0;
    }

    /**
     * The share preference becomes false only when enable is false and the session is not active.
     */
    public void setSharingEnabled(boolean enable) {
        if (enable || this.isActive) {
            session.getSettings().setSharePref(true);
        }
        else {
            session.getSettings().setSharePref(false);
        }
    }

    /**
     * profileInfo must hold glympseDuration and glympseUpdateMode as DataNumber values, because
     * both are cast and unboxed without checks.
     */
    public void applyProfile(JsonObject profileInfo) {
        nickname = profileInfo.getString("glympseNickname");
        phone = profileInfo.getString("glympsePhone");

        AvatarDrawable avatar = null;
        // Passes a null avatar to the self user when no bitmap is saved under glympseAvatar.
        Bitmap bitmap = ConfigLoader.getBitmap("glympseAvatar");
        if (bitmap != null) {
            BitmapDrawable drawable = new BitmapDrawable(TappedApp.appContext.getResources(), bitmap);
            avatar = new AvatarDrawable(drawable);
        }

        SharingUser user = getSelfUser();
        user.setNickname(nickname);
        user.setAvatar(avatar);

        DataNumber durationValue = (DataNumber) profileInfo.values.get("glympseDuration");
        durationMinutes = (int) durationValue.value;

        DataNumber updateModeValue = (DataNumber) profileInfo.values.get("glympseUpdateMode");
        updateMode = (int) updateModeValue.value;

        // Runs after updateMode is assigned, so the sharing preference reflects the profile just
        // applied.
        applyUpdateMode();
        // Both messages are rebuilt here; sendInvite and the resend branch of dispatchEvent attach
        // shareMessage to new tickets.
        shareMessage = String.format("Tap the link to track %s's location at %s", nickname, TappedApp.userSession.getDisplayName());
        shareMessageForUser = String.format("Tap the link to share your location at %s with %s", TappedApp.userSession.getDisplayName(), nickname);
    }

    public final void applyUpdateMode() {
        // Does nothing before start or after the session-ended event clears session.
        if (session != null) {
            if (updateMode == 0) {
                setSharingEnabled(true);
            }
            else {
                // Any updateMode other than 0 follows bit 4 of the tracker modes; for example,
                // modes 5 gives 5 & 4 = 4, so sharing is enabled.
                int modes = LocationTracker.getInstance().modes;
                boolean isActive = (modes & 4) != 0;
                setSharingEnabled(isActive);
            }
        }
    }

    public void setPaused(boolean pause) {
        if (pause) {
            session.getGroups().resume();
            session.getUsers().resume();
        }
        else {
            session.getGroups().pause(true);
            session.getUsers().pause(true);
        }
    }


//  Configuration

    public void start(Context ctx) {
        // Runs only while session is null, so repeated calls do nothing until the session-ended
        // branch of dispatchEvent clears it.
        if (session == null) {
            IntentFilter filter = new IntentFilter(AppFragments.refreshAction);
            filter.addAction(LocationTracker.ACTION_LOGGING_CHANGED);
            filter.addAction(ProfileManager.profileCreatedAction);
            filter.addAction(ProfileManager.profileSignedInAction);
            filter.addAction(ProfileManager.profileUpdatedAction);
            filter.addAction(ProfileManager.profileSignedOutAction);
            TappedApp.localBroadcastManager.registerReceiver(receiver, filter);

            filter = new IntentFilter(smsSentAction);
            TappedApp.appContext.registerReceiver(receiver, filter);

            // -1 is not 0, so any applyUpdateMode call before a profile is applied follows the
            // tracker bit.
            updateMode = -1;
            isActive = false;
            String pin = apiKey;
            Class<TicketFactory> locker = TicketFactory.class;
            SharingSession shared;
            // Reuses the session held by GlympseService when there is one; otherwise it builds one
            // from the application context and apiKey.
            synchronized (locker) {
                synchronized (locker) {
                    shared = GlympseService.a;
                    if (shared == null) {
                        Context appCtx = ctx.getApplicationContext();
                        AppContext glympse = new AppContext(appCtx);
                        shared = new AppImpl(glympse, "api.glympse.com", pin, null);
                    }
                }
            }
            glympse = session = shared;

            //  Disable polling on a frequent basis
            shared.setPollInterval(60 * 60 * 24 * 1000);

            // The listener is added before start so that events raised by start already reach
            // dispatchEvent.
            session.addListener(this);
            session.start();
            session.setSessionActive(false);
            session.getSettings().setLocationTracking(true);
            // The session is capped at one ticket.
            session.getTicketManager().setMaxTickets(1);
            session.getUsers().setMode(1);
            // Needs session to be set, so it comes after the assignment above.
            configureLogging();
        }
    }

    /**
     * Keeps a ticket only if one of its invites is in state 4, and then only if bit 0x40 of its
     * state is clear or it expired less than about 30 minutes ago. Example: an expiry 45 minutes
     * past gives -45 and drops the ticket, while an expiry of 0 gives 0 and keeps it.
     */
    public JsonArray getActiveTickets() {
        ReadOnlyList<Page> tickets = session.getTicketManager().getTicketList();
        JsonArray result = new JsonArray(((SafeVector) tickets).size());
        for (Object item : (SafeVector) tickets) {
            Page ticket = (Page) item;
            boolean isActive = false;
            ReadOnlyList<Version> invites = ticket.getRecords();
            if (((SafeVector) invites).size() > 0) {
                Iterator iterator = ((SafeVector) invites).iterator();
                while (true) {
                    if (!iterator.hasNext()) {
                        break;
                    }
                    Version invite = (Version) iterator.next();
                    if (invite.getState() == 4) {
                        isActive = true;
                        break;
                    }
                }
            }
            if (!isActive) {
                continue;
            }

            JsonObject ticketJson = ticketToData(ticket);
            if (((ticket.getState() & 0x40) == 0) ||
                    (minutesUntilExpiry((DataNumber) ticketJson.values.get("glympseTicketExpires")) >= -30)) {
                result.items.add(ticketJson);
            }
        }
        return result;
    }
    

//  User location

    public final boolean pushUserLocation(SharingUser user) {
        // Only the first entry whose glympseUser equals the user is updated, and then the whole
        // userEntries list goes to the listener. Without a scan, a LocationFix with default
        // coordinates is stored and any earlier glympseLocationTime stays. Returns true only when
        // a listener is set and the user is found.
        if (userLocationListener != null) {
            boolean userFound = false;
            for (HashMap userData : userEntries) {
                SharingUser record = (SharingUser) userData.get("glympseUser");
                if (!user.equals(record)) {
                    continue;
                }
                userFound = true;
                LocationFix userLocation = new LocationFix();
                LocationSample scan = user.getScan();
                if (scan != null) {
                    userLocation.longitude = scan.getLongitude();
                    userLocation.latitude = scan.getLatitude();
                    long time = scan.getTime();
                    userData.put("glympseLocationTime", time);
                }
                userData.put("glympseUserLocation", userLocation);
                break;
            }

            if (userFound) {
                userLocationListener.userLocation(userEntries);
                return true;
            }
        }

        return false;
    }

    public SharingUser getSelfUser() {
        // Needs an open session; before start or after the session ends, session is null.
        return session.getUsers().getSelf();
    }


//  Tickets

    public boolean sendInvite(JsonObject inviteInfo) {
        // Passes durationMinutes * 1000 as the ticket duration, adds one invite of kind 6, and
        // stores shareMessage under key 100, which sendTicketInvites later reads back.
        // glympseInviteAddress must be present, because toString is called on it directly.
        int durationMs = durationMinutes * 1000;
        Page ticket = TicketFactory.createTicket(durationMs, null, null);
        String recipient = inviteInfo.getString("glympseInviteRecipient");
        String address = inviteInfo.values.get("glympseInviteAddress").toString();
        Version invite = TicketFactory.createInvite(6, recipient, address);
        ((ManagedTicket) ticket).addRecord(invite);
        ((ManagedTicket) ticket).putValue(100L, shareMessage);
        return session.sendTicket(ticket);
    }

    /**
     * Delivers every invite in state 3 through an outside app. Each beginClientSend is matched by
     * completeClientSend, with sent false whenever no activity could be launched, so the invite's
     * send is always finished.
     */
    public final void sendTicketInvites(Page ticket) {
        Vector invites = (SafeVector) ticket.getRecords();
        int count = invites.size();
        for (int ndx = 0; ndx < count; ndx++) {
            Version invite = (Version) invites.elementAt(ndx);
            //  Deliver pending invites through an e-mail or SMS app
            if (invite.getState() == 3) {
                String address = invite.getAddress();
                // Tickets with a value under key 101 link to glympser.html, and all others to
                // glympse.html, giving URLs like <webURL>/glympse.html?<scheme>=<code>.
                String page = ticket.getValue(101L) == null ? "glympse.html" : "glympser.html";
                boolean sent = true;
                String url = String.format("%s/%s?%s=%s", TappedApp.userSession.config.getString("webURL"), page, TappedApp.urlScheme, invite.getCode());
                String message = String.format("%s: %s", ticket.getValue(100L), url);
                invite.beginClientSend();
                // Tablets get an e-mail chooser under request code 121; other devices get an SMS
                // compose intent under 122, and shareGroupByIntent uses the same codes.
                if (TappedApp.isTablet) {
                    Intent shareIntent = new Intent("android.intent.action.SEND");
                    shareIntent.putExtra("android.intent.extra.EMAIL", new String[]{address});
                    shareIntent.putExtra("android.intent.extra.SUBJECT", String.format("Follow me at %s", TappedApp.userSession.getDisplayName()));
                    shareIntent.putExtra("android.intent.extra.TEXT", message);
                    shareIntent.setType("text/plain");
                    if (TappedApp.currentActivity != null) {
                        Intent chooser = Intent.createChooser(shareIntent,
                                DataUtil.newBuilder("Send Glympse to ").append(this.nickname).toString());
                        if (chooser != null) {
                            TappedApp.currentActivity.startActivityForResult(chooser, 121);
                        }
                        else {
                            sent = false;
                        }
                    }
                    else {
                        sent = false;
                    }
                }
                else {
                    Intent shareIntent = new Intent("android.intent.action.SENDTO", Uri.parse("smsto:" + address));
                    shareIntent.putExtra("sms_body", message);
                    shareIntent.putExtra("exit_on_sent", true);
                    if (TappedApp.currentActivity != null) {
                        // With no app able to take the SMS intent, nothing is launched and the
                        // invite is completed as not sent.
                        if (shareIntent.resolveActivity(TappedApp.appContext.getPackageManager()) == null) {
                            sent = false;
                        }
                        if (sent) {
                            TappedApp.currentActivity.startActivityForResult(shareIntent, 122);
                        }
                    }
                    else {
                        sent = false;
                    }
                }
                invite.completeClientSend(sent);
            }
        }
    }

    /**
     * Builds a kind 7 SmsInvite flagged for SMS delivery; unlike sendInvite, no message is stored
     * under key 100. Returns whatever session.sendTicket returns.
     */
    public boolean sendTicketToAddress(String address) {
        int durationMs = durationMinutes * 1000;
        Page ticket = TicketFactory.createTicket(durationMs, null, null);
        Version invite = SmsInvite.create(7, null, null, address);
        ((SmsInvite) invite).sendViaSms = true;
        ((ManagedTicket) ticket).addRecord(invite);
        return session.sendTicket(ticket);
    }

    /**
     * code must be at least one character long, since substring(1) throws on an empty string.
     */
    public boolean acceptInvite(String code) {
        // A group link's code is "!" and the group's id: accepting shares the location with it.
        return sendTicketToAddress(code.substring(1));
    }

    /**
     * Returns null when the session has no group with this id.
     */
    public JsonObject getGroupData(String group) {
        SharingGroup tab = session.getGroups().findGroup(group);
        JsonObject result = null;
        if (tab != null) {
            result = groupToData(tab);
        }
        return result;
    }

    public void shareGroupByIntent(String group) {
        String intentAction;
        String intentData;
        Intent shareIntent;
        int requestCode;
        // The "!" in front of the group id is the same prefix that acceptInvite strips when the
        // link comes back.
        String url = String.format("%s/glympser.html?%s=!%s", TappedApp.userSession.config.getString("webURL"), TappedApp.urlScheme, group);
        String message = String.format("Tap the link to share your location at %s with the Glympse group \"%s\": %s", TappedApp.userSession.getDisplayName(), group, url);
        if (TappedApp.isTablet) {
            intentAction = "android.intent.action.SENDTO";
            intentData = "mailto:";
            shareIntent = new Intent(intentAction);
            shareIntent.setData(Uri.parse(intentData));
            shareIntent.putExtra("android.intent.extra.SUBJECT", String.format("Share your location at %s", TappedApp.userSession.getDisplayName()));
            shareIntent.putExtra("android.intent.extra.TEXT", message);
            requestCode = 121;
        }
        else {
            intentAction = "android.intent.action.SENDTO";
            intentData = "smsto:";
            shareIntent = new Intent(intentAction);
            shareIntent.setData(Uri.parse(intentData));
            shareIntent.putExtra("sms_body", message);
            shareIntent.putExtra("exit_on_sent", true);
            requestCode = 122;
        }
        // If an app can take the intent but no activity is current, nothing happens and no alert
        // is shown.
        if (shareIntent.resolveActivity(TappedApp.appContext.getPackageManager()) != null) {
            if (TappedApp.currentActivity != null)
                TappedApp.currentActivity.startActivityForResult(shareIntent, requestCode);
        }
        else {
            TappedApp.showAlertDialog(0, "Cannot Send Invitation", "No app is available.");
        }
    }


//  Serialization

    public final JsonObject ticketToData(Page ticket) {
        // Null strings are left out and numbers are always written, so glympseTicketExpires is
        // always there for getActiveTickets and groupToData. Invite details are added only for
        // tickets where isClient is false and at least one record exists.
        JsonObject result = new JsonObject();
        String name = ((ManagedTicket) ticket).getId();
        if (name != null) {
            result.set("glympseTicketID", name);
        }
        int state = ticket.getState();
        result.set("glympseTicketState", state);
        String message = ticket.getMessage();
        if (message != null) {
            result.set("glympseTicketMessage", message);
        }
        long expires = ticket.getEndTime();
        result.set("glympseTicketExpires", expires);
        long duration = ticket.getTotalDuration();
        result.set("glympseTicketDuration", duration);
        String code = ticket.getCode();
        if (code != null) {
            result.set("glympseTicketCode", code);
        }


        boolean isClient = ticket.isClient();
        if (!isClient) {
            boolean isWatched = ticket.isBeforeDeadline();
            result.set("glympseTicketWatched", isWatched);
            boolean isActive = ticket.isActive();
            result.set("glympseTicketActive", isActive);
            ReadOnlyList<Version> records = ticket.getRecords();
            if (((SafeVector) records).size() > 0) {
                JsonArray invites = new JsonArray(((SafeVector) records).size());
                for (Object item : (SafeVector) records) {
                    Version invite = (Version) item;
                    JsonObject inviteInfo = new JsonObject();
                    String recipient = invite.getKind();
                    if (recipient != null) {
                        inviteInfo.set("glympseInviteRecipient", recipient);
                    }
                    String address = invite.getAddress();
                    if (address != null) {
                        inviteInfo.set("glympseInviteAddress", address);
                    }
                    String url = invite.getUrl();
                    if (url != null) {
                        inviteInfo.set("glympseInviteURL", url);
                    }
                    String inviteCode = invite.getCode();
                    if (inviteCode != null) {
                        inviteInfo.set("glympseInviteCode", inviteCode);
                    }
                    String inviteMessage = invite.getMessage();
                    if (inviteMessage != null) {
                        inviteInfo.set("glympseInviteMessage", inviteMessage);
                    }
                    long lastViewed = invite.getLastViewed();
                    inviteInfo.set("glympseInviteLastViewed", lastViewed);
                    int inviteState = invite.getState();
                    inviteInfo.set("glympseInviteState", inviteState);
                    int viewers = invite.getViewers();
                    inviteInfo.set("glympseInviteViewers", viewers);
                    int type = invite.getType();
                    inviteInfo.set("glympseInviteType", type);
                    invites.items.add(inviteInfo);
                }
                result.put("glympseTicketInvites", invites);
            }
        }

        return result;
    }

    public final JsonObject userToData(SharingUser user) {
        // The location is written as two %f values in braces; for example, latitude 47.5 and
        // longitude -122.25 give "{{47.500000},{-122.250000}}".
        JsonObject result = new JsonObject();
        String name = user.getName();
        if (name != null) {
            result.set("glympseUserID", name);
        }
        String nickname = user.getNickname();
        if (nickname != null) {
            result.set("glympseNickname", nickname);
        }
        if (user.getTicket() != null) {
            JsonObject ticketInfo = ticketToData(user.getTicket());
            result.put("glympseUserTicket", ticketInfo);
        }
        LocationSample bundle = user.getScan();
        if (bundle != null) {
            long time = bundle.getTime();
            result.set("glympseUserUpdated", time);
            String location = String.format("{{%f},{%f}}", Double.valueOf(bundle.getLatitude()), Double.valueOf(bundle.getLongitude()));
            result.set("glympseUserLocation", location);
        }

        return result;
    }

    public final JsonObject groupToData(SharingGroup group) {
        // A group with a null or empty label leaves the self user out of its member list; named
        // groups include it.
        JsonObject result = new JsonObject();
        boolean protectGroup = group.getLabel() == null || group.getLabel().length() == 0;

        String groupId = group.getId();
        if (groupId != null) {
            result.set("glympseGroupID", groupId);
        }
        String label = group.getLabel();
        if (label != null) {
            result.set("glympseGroupName", label);
        }
        int state = group.getState();
        result.set("glympseGroupState", state);
        ReadOnlyList<Member> members = group.getMembers();
        if (((SafeVector) members).size() > 0) {
            JsonArray elements = new JsonArray(((SafeVector) members).size());
            for (Object item : (SafeVector) members) {
                Member member = (Member) item;
                SharingUser user = member.getUser();
                // Members with no user or no user name are skipped.
                if (user != null && user.getName() != null && (!protectGroup || !user.getName().equals(getSelfUser().getName()))) {
                    JsonObject memberInfo = userToData(user);

                    Page ticket = user.getTicket();
                    // Applies the same 30-minute expiry rule as getActiveTickets; the
                    // glympseUserTicket lookup is reached only when the user has a ticket, so
                    // userToData has already written that key.
                    if ((ticket == null) || ((ticket.getState() & 0x40) == 0) ||
                            (minutesUntilExpiry((DataNumber) ((JsonObject) memberInfo.values.get("glympseUserTicket")).values.get("glympseTicketExpires")) >= -30)) {
                        memberInfo = userToData(user);
                        elements.items.add(memberInfo);
                    }
                }
            }
            result.put("glympseGroupMembers", elements);
        }

        return result;
    }

    public void addUser(String userID) {
        // Matches existing entries by glympseUserID so a user is added only once; a null userID
        // skips the search, so no existing entry is found.
        HashMap userTuple = null;
        for (HashMap tuple : userEntries) {
            if (userID == null) {
                continue;
            }
            Object testID = tuple.get("glympseUserID");
            if (userID.equals(testID)) {
                userTuple = tuple;
                break;
            }
        }

        if (userTuple == null) {
            SharingUser user = session.getUsers().findUser(userID);
            if (user != null) {
                // Before a new entry is stored, setPaused is called with true, and the user's
                // current location is pushed right after the entry is added.
                setPaused(true);
                userTuple = new HashMap();
                userTuple.put("glympseUser", user);
                userTuple.put("glympseUserID", userID);
                userTuple.put("glympseNickname", user.getNickname());
                userEntries.add(userTuple);
                pushUserLocation(user);
            }
        }
    }

    public void refreshProfile() {
        // gProfile exists because the static block seeds it; glympseDuration is kept from the
        // saved copy, while the update mode, nickname and avatar are replaced from prefs and the
        // profile store.
        JsonObject profileConfig = (JsonObject) (AppPrefs.readPlist("gProfile"));
        profileConfig.set("glympseUpdateMode", AppPrefs.getIntFromString("pref_shareupdatemode"));

        ProfileManager profileManager = ProfileManager.instance;
        String nickname = profileManager.profileStore.getString("display_name");
        profileConfig.set("glympseNickname", nickname);
        String avatar = profileManager.profileStore.getString("profile_image");
        profileConfig.set("glympseAvatar", avatar);
        AppPrefs.savePlist("gProfile", profileConfig);

        applyProfile(profileConfig);
    }

    public final void configureLogging() {
        // The pref_stoplogs index selects from the table, so 2 selects 20; values outside 0 to 4
        // throw.
        LogSettings settings = session.getLogSettings();
        settings.setLogLevel(0, 100);
        int ndx = AppPrefs.getIntFromString("pref_stoplogs");
        settings.setLogLevel((new int[]{0, 10, 20, 30, 40})[ndx], 100);
    }


//  Sharing

    public void setSessionActive(boolean pause) {
        // Removing earlier callbacks leaves at most one recheck pending. While active, isActive is
        // true, so the applyUpdateMode call below forces sharing on; when inactive, the preference
        // is re-evaluated after 4 seconds.
        if (session != null) {
            int code = session.setSessionActive(pause);
            isActive = (code != 0);
            handler.removeCallbacksAndMessages(null);
            if (!isActive) {
                Runnable recheck = new Runnable() {
                    @Override
                    public void run() {
                        applyUpdateMode();
                    }
                };

                handler.postDelayed(recheck, 4000L);
            }
            else {
                applyUpdateMode();
            }
        }
    }


//  Glympse handlers

    @Override
    public void dispatchEvent(SharingSession source, int code, int detail, Object extra) {
        // Events are sorted by code and then by detail bits. Within each code, the else-if chain
        // runs only the first matching branch, in the order written, so a broad mask placed
        // earlier can shadow later ones.
        if (1 == code) {
            if ((detail & 0x20) != 0) {
                // Copies the self user's nickname, avatar and the update-mode pref back into
                // gProfile and reapplies it; an empty nickname leaves the saved one unchanged.
                JsonObject profileConfig = (JsonObject) (AppPrefs.readPlist("gProfile"));

                String userName = getSelfUser().getNickname();
                nickname = userName;
                if (nickname != null && nickname.length() > 0) {
                    profileConfig.set("glympseNickname", nickname);
                }
                // The avatar must be a BitmapDrawable; when there is no drawable, the saved bitmap
                // is left as it is.
                BitmapDrawable drawable = (BitmapDrawable) getSelfUser().getAvatarHolder().getDrawable();
                if (drawable != null) {
                    Bitmap bitmap = drawable.getBitmap();
                    String localPath = "glympseAvatar";
                    ConfigLoader.saveBitmap(localPath, bitmap);
                }
                int updateMode = AppPrefs.getIntFromString("pref_shareupdatemode");
                profileConfig.set("glympseUpdateMode", updateMode);
                AppPrefs.savePlist("gProfile", profileConfig);
                applyProfile(profileConfig);
            }
            else if ((detail & 0x40) != 0) {
                // Subscribes to the groups container and the first group, so at least one group
                // must exist.
                source.getGroups().addListener(this);
                ReadOnlyList<SharingGroup> groups = source.getGroups().getGroupsList();
                SharingGroup startGroup = (SharingGroup) ((SafeVector) groups).elementAt(0);
                startGroup.addListener(this);
            }
            else if ((detail & 0x80) != 0) {
                // Undoes everything start set up, both receiver registrations included, and clears
                // session so that a later start opens a new session.
                source.getGroups().removeListener(this);
                ReadOnlyList<SharingGroup> groups = source.getGroups().getGroupsList();
                SharingGroup startGroup = (SharingGroup) ((SafeVector) groups).elementAt(0);
                startGroup.removeListener(this);
                TappedApp.localBroadcastManager.unregisterReceiver(receiver);
                TappedApp.appContext.unregisterReceiver(receiver);
                session.removeListener(this);
                glympse = session = null;
            }
            else if ((detail & 0x100000) != 0) {
                source.handleStack((Stack) extra);
            }
            else if ((detail & 0x200000) != 0) {
                // Resets the page carried by the Stack with the current duration and shareMessage,
                // then sends it.
                Page ticket = ((Stack) extra).getPage();
                String message = shareMessage;
                int duration = durationMinutes;
                int durationMs = duration * 1000;
                ticket.clearFields(true, true);
                ticket.applyUpdate(durationMs, null, null);
                ticket.putValue(100L, message);
                source.sendTicket(ticket);
            }
            else if ((detail & 0xf8000) != 0) {
                if ((detail & 0x8000) != 0) {
                    Page ticket = (Page) extra;
                    ticket.addListener(this);
                    TappedApp.broadcastAction(ticketChangedAction);
                }
                else if ((detail & 0x10000) != 0) {
                    Page ticket = (Page) extra;
                    ticket.removeListener(this);
                    TappedApp.broadcastAction(ticketChangedAction);
                }
            }
            else if ((detail & 0x7900) != 0) {
                if ((detail & 0x800) != 0) {
                    SharingUser user = (SharingUser) extra;
                    user.addListener(this);

                    Observer ticket = user.getTicket();

                    if (ticket != null) {
                        ticket.addListener(this);
                    }
                }
                else if ((detail & 0x1000) != 0) {
                    SharingUser user = (SharingUser) extra;

                    Observer ticket = user.getTicket();

                    if (ticket != null) {
                        ticket.removeListener(this);
                    }
                    user.removeListener(this);
                }

                if ((detail & 0x100) == 0) {
                    TappedApp.broadcastAction(groupMemberChangedAction);
                }
            }
        }
        else if (3 == code) {
            // The 0x40 check is separate from the chain below, so with both 0x40 and 2 set, the
            // user's ticket is first unsubscribed and then subscribed again.
            if ((detail & 0x40) != 0) {
                Observer ticket = ((SharingUser) extra).getTicket();
                if (ticket != null) {
                    ticket.removeListener(this);
                }
            }

            if ((detail & 2) != 0) {
                Observer ticket = ((SharingUser) extra).getTicket();
                if (ticket != null) {
                    ticket.addListener(this);
                }
            }
            else if ((detail & 8) != 0) {
                Page ticket = (Page) extra;
                ticket.removeListener(this);
            }
        }
        else if (4 == code) {
            // With 0x80 set, the ticket's user location goes to pushUserLocation; a null extra is
            // ignored.
            if ((detail & 0x80) != 0) {
                if (extra != null) {
                    Page ticket = (Page) extra;
                    SharingUser user = ticket.getUser();
                    pushUserLocation(user);
                }
            }
            else if ((detail & 0x1f000) != 0) {
                // 0x1f000 covers 0x1000 to 0x10000; only 0x1000 sends invites, but every bit in
                // the mask broadcasts a ticket change.
                if ((detail & 0x1000) != 0) {
                    Page ticket = (Page) extra;
                    sendTicketInvites(ticket);
                }
                TappedApp.broadcastAction(ticketChangedAction);
            }
            else if ((detail & 0x20000) != 0) {
                Page ticket = (Page) extra;
                sendTicketInvites(ticket);
            }
            else if ((detail & 0x12) != 0) {
                TappedApp.broadcastAction(ticketChangedAction);
            }
            else if ((detail & 0x531f7fa) != 0) {
            }
        }
        else if (9 == code) {
            // A removed group raises groupInvalidAction only if its state is 1 and the ticket
            // manager has loaded; groupsChangedAction goes out either way.
            if ((detail & 0x20) != 0) {
                TappedApp.broadcastAction(syncedAction);
            }
            else if ((detail & 4) != 0) {
                SharingGroup group = (SharingGroup) extra;
                group.addListener(this);
                TappedApp.broadcastAction(groupsChangedAction);
            }
            else if ((detail & 8) != 0) {
                SharingGroup group = (SharingGroup) extra;
                group.removeListener(this);
                if (group.getState() == 1 && source.getTicketManager().isLoaded()) {
                    TappedApp.broadcastAction(groupInvalidAction);
                }
                TappedApp.broadcastAction(groupsChangedAction);
            }
        }
        else if (10 == code) {
            if ((detail & 0x100) != 0) {
                SharingGroup group = (SharingGroup) extra;
                ReadOnlyList<Member> members = group.getMembers();
                // A group with exactly one member opens the share-link intent for that group.
                if (((SafeVector) members).size() == 1) {
                    shareGroupByIntent(group.getId());
                }
            }
            else if ((detail & 0x30) != 0) {
                TappedApp.broadcastAction(groupMemberChangedAction);
            }
            else if ((detail & 1) != 0) {
                SharingGroup group = (SharingGroup) extra;
                group.removeListener(this);
                TappedApp.broadcastAction(groupInvalidAction);
            }
        }
    }


//  Listener classes

    public static class ServiceReceiver extends BroadcastReceiver {
        /**
         * getInstance already starts the manager, so the start(context) call here does nothing
         * once a session is set; the NOTIFICATION action is received but not acted on.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.glympse.android.hal.service.STARTED".equals(intent.getAction())) {
                GlympseManager.getInstance().start(context);
            }
            else if ("com.glympse.android.hal.service.NOTIFICATION".equals(intent.getAction())) {
            }
        }
    }
}
