/*
 * Talks to a leaderboard web service over HTTP. It obtains an app token and a per-user token,
 * uploads the day's runs, creates, updates and deletes the user's record there, and fetches
 * leaderboards, summaries and group data. The constructor loads saved token data, retries any
 * pending action and registers a local broadcast receiver, so profile and logging events drive
 * later uploads. Writes go through request and reads through fetch; both enqueue on the shared
 * HTTP client and post successful results to the main handler, which fills fields such as
 * leaderboardData, userSummary and groupMemberships and broadcasts an action. Pending actions and
 * logs stay in preferences until the server confirms them.
 */
package app.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welriria.app.TappedApp;

import app.codec.ConfigValue;
import app.codec.DateValue;
import app.codec.DataNumber;
import app.codec.JsonArray;
import app.codec.JsonObject;

import app.leaderboard.LeaderboardDialog;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LeaderboardManager {

    /**
     * Set in the constructor; every request and fetch path is appended to it directly, so paths
     * are written without a leading slash.
     */
    public static String baseUrl;

    /**
     * Action names broadcast on the local bus as server results arrive, each prefixed by the app's
     * package name.
     */
    public static final String tokenRenewedAction = TappedApp.packageName + ".leadTokenRenewed";
    public static final String logPostedAction = TappedApp.packageName + ".leadLogPosted";
    public static final String userUpdatedAction = TappedApp.packageName + ".leadUserUpdated";
    public static final String leaderSummaryAction = TappedApp.packageName + ".leaderSummary";
    public static final String leaderUserSummaryAction = TappedApp.packageName + ".leaderUserSummary";
    public static final String imageLoadedAction = TappedApp.packageName + ".leaderImageLoaded";
    public static final String errorAction = TappedApp.packageName + ".leaderError";
    public static final String nameCheckAction = TappedApp.packageName + ".leaderNameCheck";
    public static final String groupsUpdatedAction = TappedApp.packageName + ".leaderGroupsUpdated";
    /**
     * Unlike the others, this action is received by this class, which answers it by showing the
     * sign-in dialog.
     */
    public static final String requestSignInAction = TappedApp.packageName + ".leaderRequestSignIn";
    public static final String userInfoUpdatedAction = TappedApp.packageName + ".leaderUserInfoUpdated";

    public static final LeaderboardManager instance = new LeaderboardManager();

    /**
     * Maps a substring of a server error text to the title and message shown to the user.
     */
    public static class ErrorInfo {
        public String matchText;
        public String title;
        public String message;
    }

    /**
     * Checked in order by handleKnownError, and the first entry whose matchText occurs anywhere in
     * the error text is used, so a more specific text must come before a shorter one it contains.
     */
    public ErrorInfo[] errorMessages = {
        new ErrorInfo() {{
            matchText = "Name has already been taken";
            title = "Cannot Create Group";
            message = "A group with that name is already in use.";
        }}, new ErrorInfo() {{
            matchText = "trying to mutate a resource";
            title = "Cannot Join Group";
            message = "The invitation was intended for another user.";
        }}, new ErrorInfo() {{
            matchText = "No user group found with that id";
            title = "Cannot Show Group";
            message = "You are not a member.";
        }}
    };

    /**
     * Persisted under "leaderData"; holds the "appToken" and "userToken" values, and
     * clearLeaderData keeps only "appToken".
     */
    public JsonObject leaderData;
    public Date lastUpdated;
    public File imageDir;
    /**
     * One-shot flag: set just before a request that must carry the app token instead of the user
     * token, and reset by the next non-auth request once its header is built.
     */
    public boolean useAppToken = false;
    /**
     * Set by every request call from whether its body holds "user_group_membership"; showMessage
     * reads it to choose between an alert dialog and an error broadcast.
     */
    public boolean isGroupRequest;
    /**
     * True while a resort-day upload is in flight, so uploadPendingLog does not start a second
     * one; cleared on both response and failure.
     */
    public boolean uploadingLog;

    public JsonObject leaderboardData;
    public JsonObject user;
    public JsonObject userSummary;
    public JsonArray groupMemberships;
    public JsonObject selectedGroup;
    public JsonArray extraProperties;
    /**
     * Appended to every summary and leaderboard URL; the constructor puts "resort_identifier" into
     * it.
     */
    public JsonObject queryParams = new JsonObject();

    public LeaderboardManager() {

        try {

            String token;

            // Set before any request is built, since authenticate below already uses it.
            baseUrl = "https://leaderboards.example/api/v1/";

            IntentFilter networkComs = new IntentFilter(".networkOn");

            // Logging changes are only listened for when tracking is not disabled for the session.
            if (!TappedApp.userSession.trackingDisabled) {
                networkComs.addAction(LocationTracker.ACTION_LOGGING_CHANGED);
            }

            networkComs.addAction(ProfileManager.profileCreatedAction);
            networkComs.addAction(ProfileManager.profileSignedInAction);
            networkComs.addAction(ProfileManager.profileSignedOutAction);
            networkComs.addAction(ProfileManager.profileDeletedAction);
            networkComs.addAction(ProfileManager.profileUpdatedAction);
            networkComs.addAction(requestSignInAction);

            BroadcastReceiver networkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    String action = intent.getAction();

                    if (LocationTracker.ACTION_LOGGING_CHANGED.equals(action)) {

                        // A log is uploaded only for a signed-in profile and only while bit 4 of
                        // the tracker modes is clear; the log is built from the live track and
                        // named after the track start date.
                        if (ProfileManager.instance.getUid() != null && (LocationTracker.getInstance().modes & 4) == 0) {

                            JsonObject log = TrackLogManager.INSTANCE.buildLog(LocationTracker.getInstance().track,
                                TrackLogManager.formatLogName(LocationTracker.getInstance().trackStart));

                            if (log != null) {
                                saveLog(log, false);
                            }
                        }

                    } else if (ProfileManager.profileCreatedAction.equals(action)) {
                        // Recorded before sending so that a create lost to a failure or restart is
                        // sent again by retryPendingAction; the marker is removed when the POST
                        // succeeds.
                        AppPrefs.putString("leadPendingAction", "pendingCreate");
                        sendProfile(false);
                    } else if (ProfileManager.profileSignedInAction.equals(action)) {
                        reauthenticate();
                    } else if (ProfileManager.profileSignedOutAction.equals(action)) {
                        // Signing out drops the user token and group state but keeps the app token
                        // for anonymous reads.
                        clearLeaderData();
                        // Broadcast that the user has been updated.
                        TappedApp.broadcastAction(LeaderboardManager.userUpdatedAction);
                    } else if (ProfileManager.profileDeletedAction.equals(action)) {

                        // The deleted profile's uid is stored as the pending action so the DELETE
                        // is repeated at the next start until its success clears the marker.
                        String uid = (String) intent.getSerializableExtra("noteTag");
                        AppPrefs.putString("leadPendingAction", uid);

                        LeaderboardManager.this.request(null, String.format("users/%s", uid), "DELETE");

                    } else if (ProfileManager.profileUpdatedAction.equals(action)) {
                        sendProfile(true);
                    } else if (requestSignInAction.equals(action)) {

                        // The dialog is shown through a transaction on the back stack, so back
                        // dismisses it.
                        DialogFragment signInDialog = LeaderboardDialog.newInstance(false);
                        FragmentManager fragmentManager = TappedApp.currentActivity.fragmentManager;
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.addToBackStack(null);
                        signInDialog.show(fragmentTransaction, "dialog");
                    }
                }
            };

            // Cached leaderboard images live here; trimImageCache bounds how many are kept.
            imageDir = new File(TappedApp.filesDir.getPath(), "leaderImages");
            if (!imageDir.exists()) {
                imageDir.mkdir();
            }

            queryParams.putString("resort_identifier", TappedApp.userSession.getResortId());

            leaderData = (JsonObject) AppPrefs.readPlist("leaderData");
            if (leaderData == null) {
                leaderData = new JsonObject();
            }

            // Without an app token no read can be authorized, so one is requested with no uid.
            token = leaderData.getString("appToken");

            if (token == null) {
                // We have no application token, fetch one.
                authenticate(null);
            }

            // A pending create re-authenticates on its own success and a pending delete clears the
            // user data, so either case makes the reauthenticate below unnecessary.
            boolean isPendingAction = retryPendingAction();

            if (!isPendingAction && ProfileManager.instance.getUid() != null && leaderData.map.get("userToken") == null) {
                // Profile has been set, but yet we have no user token. Re-authenticate.
                reauthenticate();
            }

            fetchGroupMemberships();

            // Registered last, after tokens and fields are set up, so events do not reach a
            // half-built manager.
            TappedApp.localBroadcastManager.registerReceiver(networkReceiver, networkComs);

            trimImageCache();

        } catch (Exception e) {
            // Any setup error is reported on the main thread rather than thrown out of the
            // constructor.
            TappedApp.mainHandler.post(new NetworkErrorTask(this, e));
        }
    }

    /**
     * With a null uid the server answer is stored as the app token; with a uid it is stored as the
     * user token, since the response handler looks for "user_external_id" in the URL. For uid
     * "abc" the path becomes "auth?app_id=<resort>&auth_id=<masterID>&user_external_id=abc".
     */
    public final void authenticate(String uid) {

        StringBuilder fullPath = new StringBuilder("auth");

        fullPath.append(String.format("?%s=%s", "app_id", TappedApp.userSession.getResortId()));
        fullPath.append(String.format("&auth_id=%s", TappedApp.userSession.resortData.getString("masterID")));

        if (uid != null) {
            fullPath.append(String.format("&%s=%s", "user_external_id", uid));
        }

        // Paths starting with "auth" get no Authorization header in request.
        request(null, fullPath.toString(), "POST");
    }

    /**
     * "leadPendingAction" holds either "pendingCreate" or the uid of a deleted profile, and the
     * matching request is sent again. Returns true when something was pending, which callers use
     * to skip a re-authentication or log upload.
     */
    public final Boolean retryPendingAction() {

        Boolean isPendingAction;
        String pendingAction = AppPrefs.getString("leadPendingAction");

        if (pendingAction != null) {

            if (pendingAction.equals("pendingCreate")) {
                sendProfile(false);
            } else {
                request(null, String.format("users/%s", pendingAction), "DELETE");
            }

            isPendingAction = true;
        } else {
            isPendingAction = false;
        }

        return isPendingAction;
    }

    /**
     * Drops every stored key except the app token, clears the group state derived from the user,
     * and saves the result.
     */
    public final void clearLeaderData() {

        for (String key : leaderData.keys()) {
            if (!key.equals("appToken")) {
                leaderData.map.remove(key);
            }
        }

        // Clear derived data.
        groupMemberships = null;
        selectedGroup = null;

        AppPrefs.savePlist("leaderData", leaderData);
    }

    /**
     * Signed in means the extra feature is on, a profile uid exists and a user token has been
     * received.
     */
    public boolean isSignedIn() {
        return TappedApp.hasExtraFeature && ProfileManager.instance.getUid() != null && leaderData.getString("userToken") != null;
    }

    public void checkDisplayName(String name) {

        try {
            // The name is URL-encoded; the answer arrives as a nameCheckAction broadcast, and an
            // encoding error means no request is sent.
            fetch(String.format("users/check_display_name?display_name=%s", URLEncoder.encode(name, "UTF-8")));
        } catch (Exception ignored) {
        }
    }

    public void sendProfile(boolean update) {

        // The "state" value here mirrors the server's is_private flag, written back by the user
        // response in fetch.
        JsonObject profileHelper = (JsonObject) AppPrefs.readPlist("leaderboardHideName");

        JsonObject newUser = new JsonObject();
        ProfileManager profileManager = ProfileManager.instance;

        Bitmap image = ConfigLoader.getBitmap("profile_image");

        String encodedImage;

        if (image != null) {
            // The image is shrunk to 32 by 32 pixels and sent as Base64 PNG without line breaks;
            // with no image an encoding of zero bytes is sent.
            image = Bitmap.createScaledBitmap(image, 32, 32, true);
            ByteArrayOutputStream imageData = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.PNG, 100, imageData);
            encodedImage = Base64.encodeToString(imageData.toByteArray(), Base64.NO_WRAP);
        } else {
            encodedImage = Base64.encodeToString(new byte[0], Base64.NO_WRAP);
        }

        newUser.putString("profile_image", encodedImage);
        newUser.putString("email_address", profileManager.profileStore.getString("email_address"));
        newUser.putString("display_name", profileManager.profileStore.getString("display_name"));
        // is_private is true when the stored state is above zero.
        newUser.put("is_private", new DataNumber(profileHelper.getInt("state") > 0));

        JsonObject postData = new JsonObject();
        postData.put("user", newUser);

        // An update PATCHes the existing user; a create POSTs to "users" with the external id and
        // resort, whose success clears the pending marker and requests a user token.
        if (update) {
            request(postData, String.format("users/%s", profileManager.getUid()), "PATCH");
        } else {
            newUser.putString("external_id", profileManager.getUid());
            newUser.putString("resort_identifier", TappedApp.userSession.getResortId());

            // A user being created has no user token yet, so this request carries the app token.
            useAppToken = true;

            request(postData, "users", "POST");
        }
    }

    // Send leaderboard tracks.
    public void saveLog(JsonObject log, boolean clear) {

        JsonObject resortDay = new JsonObject();
        resortDay.putString("log_date", DateFormatter.format(((DateValue) log.map.get("logDate")).date));
        resortDay.putString("resort_identifier", TappedApp.userSession.getResortId());
        JsonArray runs = (JsonArray) log.map.get("logRuns");
        JsonArray tracks = new JsonArray(runs.size());

        for (ConfigValue run : runs) {
            JsonObject track = (JsonObject) run;

            JsonObject newTrack = new JsonObject();
            // The run start is kept as a number and turned into a date before formatting.
            newTrack.putString("start_time", DateFormatter.format(DateValue.toDate(((DataNumber) track.map.get("trackStartTime")).value)));
            newTrack.put("duration", track.map.get("trackDuration"));
            newTrack.put("distance_vertical", track.map.get("trackDrop"));
            newTrack.put("distance_surface", track.map.get("trackDistance"));
            newTrack.put("speed_max", track.map.get("trackMaxSpeed"));

            // Runs without lift data are sent without "lift_identifier".
            JsonObject liftData = (JsonObject) track.map.get("tracklift");
            if (liftData != null) {
                newTrack.put("lift_identifier", liftData.map.get("masterID"));
            }

            tracks.items.add(newTrack);
        }

        resortDay.put("tracks", tracks);

        JsonObject postData = new JsonObject();
        postData.put("resort_day", resortDay);

        if (clear) {
            postData.put("force_replace_data", new DataNumber(true));
        }

        // Keep the resort day stored until it has been uploaded.
        AppPrefs.savePlist("leadPendingLog", postData);

        // The day is stored before upload, so a failed or skipped upload is retried later from
        // preferences.
        uploadPendingLog();
    }

    /**
     * Sends the stored resort day when the network is up and a profile exists. A save made while
     * an upload is in flight only overwrites the stored day; the success handler notices the
     * difference and calls this again.
     */
    public final void uploadPendingLog() {

        // If there is a resort day to save, send it.
        if (TappedApp.isNetworkConnected() && ProfileManager.instance.getUid() != null) {

            JsonObject postData = (JsonObject) AppPrefs.readPlist("leadPendingLog");

            // The uploadingLog guard keeps at most one resort-day POST in flight.
            if (postData != null && !uploadingLog) {
                uploadingLog = true;
                request(postData, String.format("users/%s/resort_days", ProfileManager.instance.getUid()), "POST");
            }
        }
    }

    public void reauthenticate() {
        // Request a user token for the signed-in profile.
        authenticate(ProfileManager.instance.getUid());
    }

    // Leaderboard functions.
    public void refresh(int bitFlags) {

        // Bit 2 requests the user summary, bit 1 the leaderboard.
        if ((bitFlags & 2) != 0 && ProfileManager.instance.getUid() != null) {

            String uid = ProfileManager.instance.getUid();
            StringBuilder fullPath = new StringBuilder(String.format("users/%s/summary", uid));

            String[] keys = queryParams.keys();
            int index = 0;

            for (String key : keys) {
                // The first parameter gets "?" and the rest "&"; with queryParams
                // {resort_identifier: R} the path becomes "users/u/summary?resort_identifier=R".
                fullPath.append(String.format((index++ > 0 ? "&%s=%s" : "?%s=%s"), key, queryParams.getString(key)));
            }

            // Starts with "&", so it relies on queryParams holding at least one key, which the
            // constructor provides.
            fullPath.append("&exclude_profile_image=true");

            fetch(fullPath.toString());
        }

        if ((bitFlags & 1) != 0) {

            StringBuilder fullPath = new StringBuilder("leaderboard");

            String[] keys = queryParams.keys();
            int index = 0;

            for (String key : keys) {
                fullPath.append(String.format((index++ > 0 ? "&%s=%s" : "?%s=%s"), key, queryParams.getString(key)));
            }

            if (ProfileManager.instance.getUid() != null) {
                fullPath.append(String.format("&%s=%s", "user_external_id", ProfileManager.instance.getUid()));
            }

            fullPath.append("&exclude_profile_image=true");

            if (selectedGroup != null) {
                fullPath.append(String.format("&user_group_id=%s", selectedGroup.getString("group_id")));
            }

            if (extraProperties != null) {
                // Uses the first two extraProperties entries, so that array needs at least two
                // items.
                fullPath.append(String.format("&additional_properties=[\"%s\",\"%s\"]", extraProperties.get(0), extraProperties.get(1)));
            }

            fetch(fullPath.toString());
        }
    }

    /**
     * Searches the members that fetch stored under "leadGroupMembers", so the group must have been
     * loaded with fetchGroup first. Returns null when no member has that external id.
     */
    public JsonObject findMember(String uid, JsonObject group) {

        JsonObject result;

        foundUser:
        {
            for (ConfigValue member : (JsonArray) group.map.get("leadGroupMembers")) {
                JsonObject user = (JsonObject) member;

                if (user.getString("user_external_id").equals(uid)) {
                    result = user;
                    // Leaving the labelled block skips the null assignment below, so a found
                    // member is returned.
                    break foundUser;
                }
            }

            result = null;
        }

        return result;
    }

    /**
     * On success the path holds "user_groups" but not "user_group_memberships", so the response
     * handler refetches the membership list.
     */
    public void deleteGroup(JsonObject group) {
        request(null, String.format("resorts/%s/user_groups/%s", TappedApp.userSession.getResortId(), group.getString("group_id")), "DELETE");
    }

    public void fetchGroupMemberships() {

        // Membership paths contain "user_group", so fetch sends the user token for them.
        if (ProfileManager.instance.getUid() != null) {
            fetch(String.format("users/%s/user_group_memberships", ProfileManager.instance.getUid()));
        }
    }

    /**
     * The response is merged into the matching entry of groupMemberships, which must already hold
     * this group.
     */
    public void fetchGroup(JsonObject group) {
        fetch(String.format("resorts/%s/user_groups/%s", TappedApp.userSession.getResortId(), group.getString("group_id")));
    }

    /**
     * Returns the first membership whose group_id equals id, or null; groupMemberships must
     * already be loaded.
     */
    public JsonObject findGroupById(int id) {

        JsonObject user = null;

        for (ConfigValue membership : groupMemberships) {
            JsonObject groupInfo = (JsonObject) membership;

            if (groupInfo.getInt("group_id") == id) {
                user = groupInfo;
                break;
            }
        }

        return user;
    }

    /**
     * On success the group id is read back out of this path and that group is fetched again.
     */
    public void removeMember(JsonObject member, JsonObject group) {
        request(null, String.format("resorts/%s/user_groups/%s/user_group_memberships/%s", TappedApp.userSession.getResortId(), group.getString("group_id"), member.getString("id")), "DELETE");
    }

    public final void trimImageCache() {

        File[] fileList = imageDir.listFiles();
        JsonArray imageList = new JsonArray(fileList.length);

        for (File imageFile : fileList) {
            JsonObject fileInfo = new JsonObject();
            fileInfo.putString("path", imageFile.getPath());
            fileInfo.putDate("date", new Date(imageFile.lastModified()));
            imageList.items.add(fileInfo);
        }

        // Entries are ordered by modification date before trimming.
        imageList.sort(false, "date");

        int i = imageList.size();

        // Deletes from the end of the sorted list and keeps entries 0 to 150: with 160 files,
        // indices 159 down to 151 are deleted and 151 remain.
        while (--i > 150) {
            new File(((JsonObject) imageList.get(i)).getString("path")).delete();
        }
    }

    /**
     * Network and parse errors from the HTTP threads are handed to the main thread for display.
     */
    public static void reportError(final LeaderboardManager manager, Throwable error) {
        TappedApp.mainHandler.post(new NetworkErrorTask(manager, error));
    }

    /**
     * A non-success status is handled on the main thread together with the parsed error body.
     */
    public static void postFailure(LeaderboardManager manager, JsonObject data, int status, String path, String method) {
        TappedApp.mainHandler.post(new LeaderboardErrorTask(manager, data, status, method, path));
    }

    /**
     * Fetches the user record itself; the response handler stores it in user and mirrors
     * is_private into preferences.
     */
    public static void fetchUserSummary(LeaderboardManager manager, String uid) {

        if (uid != null) {
            manager.fetch(String.format("users/%s", uid));
        }
    }

    /**
     * Returns true after showing the first matching known error, or false so the caller can handle
     * the error in a general way.
     */
    public static boolean handleKnownError(LeaderboardManager manager, String errorMsg, int status) {

        for (int i = 0; i < manager.errorMessages.length; i++) {

            if (errorMsg.contains(manager.errorMessages[i].matchText)) {
                manager.showMessage(status, manager.errorMessages[i].title, manager.errorMessages[i].message);
                return true;
            }
        }

        return false;
    }

    public final void showMessage(int status, String title, String message) {

        Bundle information = new Bundle();
        information.putInt("status", status);
        information.putString("title", title);
        information.putString("message", message);

        // Group requests show an alert at once; other errors are broadcast with status, title and
        // message for the current screen to show.
        if (isGroupRequest) {
            TappedApp.showAlertDialog(0, information.getString("title"), information.getString("message"));
        } else {
            TappedApp.broadcastWithParcelable(LeaderboardManager.errorAction, information);
        }
    }


    public final Call request(JsonObject data, String path, String method) {

        // Fixed at send time, so it reflects the latest request made, not the one whose response
        // comes later.
        isGroupRequest = data != null && data.map.containsKey("user_group_membership");

        final String url = baseUrl + path;

        MediaType mediaType = MediaType.parse("application/json;charset=UTF-8");
        String serialized = ConfigLoader.toJson(data);
        // A null body object yields an empty JSON body, as DELETE requests send.
        RequestBody body = RequestBody.create(serialized == null ? "" : serialized, mediaType);
        Request.Builder builder = new Request.Builder();

        builder.url(url);
        builder.method(method, body);

        if (!path.startsWith("auth")) {

            // useAppToken is consumed here, so it affects only this one request.
            builder.header("Authorization", String.format("Bearer %s", leaderData.getString(useAppToken ? "appToken" : "userToken")));
            useAppToken = false;
        }

        Request request = builder.build();

        Callback callback = new Callback() {

            @Override
            public void onResponse(Call call, Response response) {

                // Cleared before parsing, so a bad response body cannot keep later uploads
                // blocked.
                if (path.contains("resort_days")) {
                    uploadingLog = false;
                }

                try {
                    try (ResponseBody body = response.body()) {

                        String result = body.string();
                        // The body is parsed for both outcomes, as failures also carry a JSON
                        // error object.
                        final JsonObject resultData = (JsonObject) ConfigLoader.parse(result);

                        if (response.isSuccessful()) {

                            TappedApp.mainHandler.post(new Runnable() {
                                @Override
                                public void run() {

                                    if (path.startsWith("auth")) {

                                        // Only user sign-ins put "user_external_id" in the auth
                                        // URL, which tells the two token kinds apart.
                                        if (url.contains("user_external_id")) {

                                            // A user signed in.
                                            leaderData.put("userToken", resultData.map.get("token"));
                                            // If we have any leaderboard tracks, upload.
                                            uploadPendingLog();
                                            fetchUserSummary(LeaderboardManager.this, ProfileManager.instance.getUid());
                                            fetchGroupMemberships();
                                        } else {

                                            leaderData.put("appToken", resultData.map.get("token"));

                                            // We had no app token, check for any logs to upload.
                                            if (TappedApp.isNetworkConnected() && !retryPendingAction()) {
                                                uploadPendingLog();
                                            }
                                        }

                                        // Saved and announced for both token kinds, so listeners
                                        // may retry work that needed a token.
                                        AppPrefs.savePlist("leaderData", leaderData);
                                        TappedApp.broadcastAction(tokenRenewedAction);
                                    } else if (path.startsWith("users")) {

                                        if (path.contains("resort_days")) {
                                            // The uploaded resort day is no longer kept for retry.
                                            // A day stored while it was in flight is sent next.
                                            if (serialized.equals(ConfigLoader.toJson(AppPrefs.readPlist("leadPendingLog")))) {
                                                AppPrefs.remove("leadPendingLog");
                                            } else {
                                                uploadPendingLog();
                                            }

                                            TappedApp.broadcastAction(logPostedAction);
                                        } else {

                                            // A successful DELETE of the user clears local user
                                            // data and the pending delete marker.
                                            if ("DELETE".equals(method)) {
                                                clearLeaderData();
                                                AppPrefs.remove("leadPendingAction");
                                            } else if ("PATCH".equals(method)) {
                                                // Profile has been updated.
                                                fetchUserSummary(LeaderboardManager.this, ProfileManager.instance.getUid());
                                            } else {
                                                // A successful create clears "pendingCreate" and
                                                // requests a user token for the new user.
                                                AppPrefs.remove("leadPendingAction");
                                                reauthenticate();
                                            }

                                            // Notify listeners that the user has changed.
                                            TappedApp.broadcastAction(userUpdatedAction);
                                        }
                                    } else if (path.startsWith("resorts")) {

                                        if (path.contains("user_group_memberships")) {

                                            // The lookbehind takes the digits after
                                            // "user_groups/": for
                                            // "resorts/R/user_groups/42/user_group_memberships/7"
                                            // it yields "42".
                                            Matcher m = Pattern.compile("(?<=user_groups/)[0-9]+").matcher(path);
                                            String groupId = null;

                                            if (m.find()) {
                                                groupId = m.group(); // the digits
                                            }

                                            JsonObject group = findGroupById(Integer.parseInt(groupId));
                                            fetchGroup(group);
                                        } else if (path.contains("user_groups")) {
                                            // A group has changed, fetch the membership list again.
                                            fetchGroupMemberships();
                                        }
                                    }
                                }
                            });
                        } else {
                            // A non-success status goes to the error task with the parsed body,
                            // path and method.
                            postFailure(LeaderboardManager.this, resultData, response.code(), path, method);
                        }
                    }
                } catch (Exception | OutOfMemoryError e) {
                    // OutOfMemoryError is caught as well, so a huge body is reported instead of
                    // ending the HTTP thread.
                    reportError(LeaderboardManager.this, e);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {

                if (path.contains("resort_days")) {
                    uploadingLog = false;
                }

                reportError(LeaderboardManager.this, e);
            }
        };

        // The returned Call lets a caller cancel the request.
        return TappedApp.httpClient.enqueue(request, callback);
    }

    /**
     * Sends a GET, since no method or body is set, and routes the parsed answer by path prefix
     * into the manager's fields, followed by a broadcast.
     */
    public final void fetch(final String path) {

        final String url = baseUrl + path;

        Headers.Builder builder = new Headers.Builder();
        // Only paths containing "user_group" use the user token: "users/u/user_group_memberships"
        // sends it, while "users/u/summary" sends the app token.
        String requestToken = leaderData.getString(path.contains("user_group") ? "userToken" : "appToken");
        builder.add("Authorization", String.format("Bearer %s", requestToken));
        Headers headers = builder.build();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.headers(headers);

        Request request = requestBuilder.build();

        Callback callback = new Callback() {

            @Override
            public void onResponse(Call call, Response response) {

                try {
                    try (ResponseBody body = response.body()) {

                        String result = body.string();
                        final JsonObject jsonData = (JsonObject) ConfigLoader.parse(result);

                        if (response.isSuccessful()) {

                            TappedApp.mainHandler.post(new Runnable() {
                                                                @Override
                                                                public void run() {

                                                                    if (path.startsWith("leaderboard")) {

                                                                        // The time of this answer is kept in lastUpdated for
                                                                        // the screens that show it.
                                                                        leaderboardData = jsonData;
                                                                        lastUpdated = new Date();
                                                                        TappedApp.broadcastAction(leaderSummaryAction);

                                                                    } else if (path.startsWith("users")) {

                                                                        if (path.contains("summary")) {

                                                                            userSummary = (JsonObject) jsonData.map.get("user_summary");

                                                                            TappedApp.broadcastAction(leaderUserSummaryAction);

                                                                        } else if (path.contains("user_group_memberships")) {
                                                                            groupMemberships = (JsonArray) jsonData.map.get("user_group_memberships");
                                                                            TappedApp.broadcastAction(groupsUpdatedAction);
                                                                        } else if (path.contains("check_display_name")) {
                                                                            // The result is passed as the broadcast tag, with no
                                                                            // extra data.
                                                                            int status = jsonData.getInt("display_name_exists");
                                                                            TappedApp.broadcastWithTag(nameCheckAction, status, null);
                                                                        } else {
                                                                            user = (JsonObject) jsonData.map.get("user");
                                                                            JsonObject profileHelper = (JsonObject) AppPrefs.readPlist("leaderboardHideName");
                                                                            // is_private is stored as state 1 or 0, the value
                                                                            // sendProfile reads back when sending the profile.
                                                                            profileHelper.put("state", new DataNumber(user.getBoolean("is_private") ? 1 : 0));
                                                                            AppPrefs.savePlist("leaderboardHideName", profileHelper);
                                                                            TappedApp.broadcastAction(userInfoUpdatedAction);
                                                                        }

                                                                    } else if (path.startsWith("resorts")) {

                                                                        JsonObject group = (JsonObject) jsonData.map.get("user_group");
                                                                        JsonObject user = findGroupById(group.getInt("id"));
                                                                        // The group's members are attached to its entry in
                                                                        // groupMemberships, where findMember looks for them.
                                                                        user.put("leadGroupMembers", group.map.get("user_group_memberships"));
                                                                        TappedApp.broadcastAction(groupsUpdatedAction);
                                                                    }
                                                                }
                                                            }
                            );

                        } else {
                            // GET failures are reported with the method "GET".
                            postFailure(LeaderboardManager.this, jsonData, response.code(), path, "GET");
                        }
                    }
                } catch (Exception | OutOfMemoryError e) {
                    reportError(LeaderboardManager.this, e);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                reportError(LeaderboardManager.this, e);
            }
        };

        TappedApp.httpClient.enqueue(request, callback);
    }
}
