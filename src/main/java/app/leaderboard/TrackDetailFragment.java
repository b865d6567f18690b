/*
 * Shows one cached track log as a grouped two-section table. Section 0 lists actions (Google
 * Earth, KML or GPX email, leaderboard post, Strava post), and section 1 lists the log's runs with
 * checkboxes. onCreate loads the log by its logName argument and fills sectionTypes with the
 * action codes open to this user; action rows map their row index through that array in both bind
 * and tappedAt. Checking a run writes trackEnabled back into the log, and GPX export uses that
 * flag to pick runs. A broadcast receiver, registered in onStart and removed in onStop, turns post
 * results into toasts or alerts.
 */
package app.leaderboard;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welriria.POWDERHORN.R;
import com.welriria.app.TappedApp;

import app.codec.ConfigValue;
import app.codec.DataNumber;
import app.codec.DateValue;
import app.codec.GeoValue;
import app.codec.JsonArray;
import app.codec.JsonObject;
import app.geo.TrackPoint;
import app.sync.AppPrefs;
import app.sync.ConfigLoader;
import app.sync.DateFormatter;
import app.sync.LeaderboardManager;
import app.sync.StravaUploader;
import app.sync.TrackLogManager;
import app.util.FontHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

@SuppressWarnings("ConstantConditions")
public class TrackDetailFragment extends SectionedTableFragment {
	/**
	 * Action code for each action row, filled in onCreate; at most five of the ten slots are set,
	 * and only the first rowCount are read.
	 */
	public final int[] sectionTypes = new int[10];
	public JsonObject logEntry;
	public DateFormat timeFormat;
	/**
	 * Number of action rows; it is incremented while sectionTypes is filled, so it must be 0 when
	 * onCreate runs.
	 */
	public int rowCount;
	public IntentFilter postedFilter;
	/**
	 * Action string shared by the intent filter and the receiver's first branch; which string is
	 * used depends on TappedApp.hasExtraFeature.
	 */
	public final static String postedAction = TappedApp.hasExtraFeature ? LeaderboardManager.logPostedAction : TappedApp.packageName + ".noLogPosted";

	public final BroadcastReceiver postedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Compares the action against each of the four registered actions. A Strava error
			// shows the message from the noteTag bundle when there is one, and otherwise a generic
			// text.
			if (postedAction.equals(intent.getAction())) {
				Toast.makeText(hostActivity, "Statistics Posted to Leaderboard", Toast.LENGTH_SHORT).show();
			} else if (LeaderboardManager.errorAction.equals(intent.getAction())) {
				TappedApp.showAlertDialog(0, "Leaderboard Error", "Unable to post statistics");
			} else if (StravaUploader.logPostedAction.equals(intent.getAction())) {
				Toast.makeText(hostActivity, "Activity Posted to Strava", Toast.LENGTH_SHORT).show();
			} else if (StravaUploader.errorAction.equals(intent.getAction())) {
				final Bundle note = intent.getParcelableExtra("noteTag");
				TappedApp.showAlertDialog(0, "Strava Error", note != null ? note.getString("message") : "Unable to post activity");
			}
		}
	};

	public class TrackRowHolder extends CheckboxRow {
		public TrackRowHolder() {
			super();
		}

		/**
		 * Stores the new state on the run at this row, so the log itself changes and later GPX
		 * exports see the change.
		 */
		@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			final JsonArray logRuns = (JsonArray) logEntry.get("logRuns");
			final JsonObject run = (JsonObject) logRuns.getAt(indexPath().row);
			run.put("trackEnabled", new DataNumber(isChecked));
		}

		@Override public void bind (IndexPath indexPath) {
			final int row = indexPath.row;
			final JsonArray logRuns = (JsonArray) logEntry.get("logRuns");
			final JsonObject run = (JsonObject) logRuns.getAt(row);
			final double startTime = ((DataNumber) run.get("trackStartTime")).doubleValue;
			final String startTimeText = timeFormat.format(DateValue.fromMillis(startTime));
			String liftText;
			final double distance = ((DataNumber) run.get("trackDistance")).doubleValue;
			final double elevation = ((DataNumber) run.get("trackDrop")).doubleValue;
			final double duration = ((DataNumber) run.get("trackDuration")).doubleValue;
			// Limited sessions show distance and duration only; other sessions show vertical drop,
			// duration, average and max speed, and the lift name.
			if (TappedApp.userSession.isLimited) {
				label.setText(String.format("%d (%s)  %s", row + 1, startTimeText, ConfigLoader.formatLength((float) distance, true)));
				detail.setText(String.format("%s", ConfigLoader.formatHours(duration)));
			} else {
				final float maxSpeed = (float) ((DataNumber) run.get("trackMaxSpeed")).doubleValue;
				// Speeds are multiplied by 3600/1000 before formatting, e.g. 10 becomes 36; a max
				// of zero shows two dashes.
				final String maxText = (maxSpeed > 0) ? ConfigLoader.formatSpeed(maxSpeed * 3600.0f / 1000.0f, true) : "\u2014\u2014";
				String avgText = "\u2014\u2014";
				// Average speed is distance over duration and is formatted only when positive;
				// otherwise the dashes stay.
				final double speed = distance / duration;
				if (speed > 0) avgText = ConfigLoader.formatSpeed((float) (speed * 3600.0 / 1000.0), true);
				// A run with a lift object gets a "From <name>" line above the timing text.
				if (run.get("tracklift") != null) {
					final JsonObject tracklift = (JsonObject) run.get("tracklift");
					final ConfigValue liftName = (ConfigValue) tracklift.get("name");
					liftText = new StringBuilder("From ").append(liftName).append("\n").toString();
				} else
					liftText = "";
				label.setText(String.format("%d (%s)  %s", row + 1, startTimeText, ConfigLoader.formatLength((float) elevation, true)));
				// When resortId is 2, the speed figures are left out.
				if (TappedApp.resortId == 2)
					detail.setText(String.format("%s%s", liftText, ConfigLoader.formatDuration((long) duration)));
				else
					detail.setText(String.format("%s%s, %s (max %s)", liftText, ConfigLoader.formatDuration((long) duration), avgText, maxText));
			}
			// Checkbox reflects the same trackEnabled field that onCheckedChanged writes.
			checkBox.setChecked(((DataNumber) run.get("trackEnabled")).asBoolean());
		}
	}

	public class ActionRowHolder extends DetailRow {
		public ActionRowHolder() {
			super();
		}

		@Override
		public void bind(IndexPath indexPath) {
			// The label follows whatever action code onCreate placed at this row. Only the Strava
			// row sets the accessory image.
			switch (sectionTypes[indexPath.row]) {
				case 0:
					label.setText("View in Google Earth");
					image.setImageResource(R.drawable.kmldoc);
					break;
				case 1:
					label.setText("Email as KML Document");
					image.setImageResource(R.drawable.kmldoc);
					break;
				case 2:
					label.setText("Email as GPX Document");
					image.setImageResource(R.drawable.map);
					break;
				case 3:
					label.setText("Post Log to Leaderboard");
					image.setImageResource(R.drawable.leaderboard_small);
					break;
				case 4:
					label.setText("Post to Strava as Activity");
					image.setImageResource(R.drawable.strava);
					accessoryImage.setImageBitmap(moreImage);
					break;
			}
		}
	}

/**
 * Section number is the view type: 0 gives action rows, and anything else gives run rows.
 */
@Override public int viewTypeAt(IndexPath indexPath) {return indexPath.section;}
@Override public int numberOfSections() {return 2;}

@Override @NonNull public RowHolder holderForType(int viewType) {
	if (viewType == 0) return new ActionRowHolder();
	return new TrackRowHolder();}

@Override public int numberOfRowsInSection(int section) {
	// Section 1 has one row per entry in logRuns.
	if (section == 0) return rowCount;
	final JsonArray logRuns = (JsonArray) logEntry.get("logRuns");
	return logRuns.size();}

@Nullable
@Override public String titleForHeaderInSection(int section) {
	if (section == 1) {
		if (TappedApp.userSession.isLimited) return "Distance";
		// Run header totals the log, formatting logDrop as a length and logDistance divided by
		// 1000 as a distance.
		return String.format("Vertical: %s; Surface: %s", ConfigLoader.formatLength(logEntry.getFloat("logDrop"), true), ConfigLoader.formatDistance(logEntry.getFloat("logDistance") / 1000.0f, true));
	}
	return null;
}

@Override public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	isGrouped = true;
	final String logName = args.getString("logName");
	logEntry = TrackLogManager.INSTANCE.getCachedLog(logName);

	timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
	postedFilter = new IntentFilter(postedAction);
	postedFilter.addAction(LeaderboardManager.errorAction);
	postedFilter.addAction(StravaUploader.logPostedAction);
	postedFilter.addAction(StravaUploader.errorAction);
	// Codes 0 to 2 always fill rows 0 to 2, and the export branch in tappedAt relies on this when
	// it tests the row directly.
	sectionTypes[rowCount++] = 0;
	sectionTypes[rowCount++] = 1;
	sectionTypes[rowCount++] = 2;
	// Leaderboard posting is offered only to signed-in, non-limited users who have the extra
	// feature; e.g. a limited user without Strava settings gets three action rows.
	if (!TappedApp.userSession.isLimited && TappedApp.hasExtraFeature && LeaderboardManager.instance.isSignedIn())
		sectionTypes[rowCount++] = 3;
	// The Strava action is offered when the resort's configuration holds its client settings.
	if (TappedApp.userSession.config.containsKey("strava"))
		sectionTypes[rowCount++] = 4;
	setHasOptionsMenu(true);
}

@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	// Clears the menu, so this screen shows no options items.
	menu.clear();
}

@Override public void onStart() {
	super.onStart();
	// Registered here and unregistered in onStop, so broadcasts that arrive while the fragment is
	// stopped are not shown.
	TappedApp.localBroadcastManager.registerReceiver(postedReceiver, postedFilter);
	TappedApp.logAnalyticsEvents("Tracks: Detail View", null, null);
}

@Override public void onStop() {
	super.onStop();
	final FragmentManager fragmentManager = getParentFragmentManager();
	// Sends an empty result under this key to the parent fragment manager each time the fragment
	// stops.
	fragmentManager.setFragmentResult("TrackDetailController", null);
	TappedApp.localBroadcastManager.unregisterReceiver(postedReceiver);
}

@Override public void tappedAt(IndexPath indexPath) {
	if (indexPath.section != 0) return;
	switch (sectionTypes[indexPath.row]) {
		case 0:
			try {
				// Any exception in this block, including getApplicationInfo's when the package is
				// absent, shows the install alert; a null Uri does nothing.
				hostActivity.getPackageManager().getApplicationInfo("com.google.earth", 0);
				final Uri uri = ConfigLoader.writeTempFile("ge_file.kml", TrackLogManager.INSTANCE.buildKml(logEntry));
				if (uri != null) {
					final Intent sendIntent = new Intent(Intent.ACTION_VIEW);
					sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					sendIntent.setDataAndType(uri, "application/vnd.google-earth.kml+xml");
					sendIntent.putExtra("com.google.earth.EXTRA.tour_feature_id", "my_tracks");
					startActivity(sendIntent);
					TappedApp.logAnalyticsEvents("Tracks: Google Earth", null, null);
				}
			} catch (Exception e) {
				TappedApp.showAlertDialog(0, "Unable to Display Tracks", "To use this feature you must have Google Earth installed.");
			}
			break;
		case 1:
		case 2:
			// File name is the log date as abbreviated month, day and year, followed by "-Tracks"
			// and the extension.
			final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM-d-yyy-'Tracks'");
			String mimeType = "application/vnd.google-earth.kml+xml";
			String gpxText;
			String extension;
			// Row 1 always holds code 1 (KML) and row 2 holds code 2 (GPX), so the row alone picks
			// the format.
			if (indexPath.row == 1) {
				gpxText = TrackLogManager.INSTANCE.buildKml(logEntry);
				extension = ".kml";
			} else {
				final JsonArray logRuns = (JsonArray) logEntry.get("logRuns");
				final TrackPoint pointState = new TrackPoint();
				// An empty log leaves the text null, which is passed on to writeTempFile.
				if (logEntry.count() > 0) {
					final ArrayList<ConfigValue> logPoints = ((JsonArray) logEntry.get("logPoints")).items;
					final StringBuilder gpx = new StringBuilder(ConfigLoader.readAsset("gpx_prefix.txt"));
					final String pointTemplate = ConfigLoader.readAsset("gpx_trackpoint.txt");
					// Track numbers start at 0 and advance only for enabled runs, so exported
					// tracks are numbered consecutively.
					int trackNumber = 0;
					for (final Object item : logRuns) {
						final JsonObject run = (JsonObject) item;
						// Runs unchecked in the list are skipped.
						if (run.getBoolean("trackEnabled")) {
							int pointIndex = (int) ((DataNumber) run.get("trackStartPoint")).longValue;
							final int endPoint = (int) ((DataNumber) run.get("trackEndPoint")).longValue;
							// Capacity allows about 100 characters per point.
							final StringBuilder track = new StringBuilder((endPoint - pointIndex) * 100);
							final JsonObject tracklift = (JsonObject) run.get("tracklift");
							track.append(String.format("<trk><name>%s</name><number>%d</number><trkseg>\n",
									tracklift != null ? tracklift.getString("name") : "Unknown Lift", trackNumber++));
							// One formatted trackpoint per log point of the run
							for (; pointIndex <= endPoint; pointIndex++) {
								// Point indexes are inclusive at both ends, e.g. start 10 and end
								// 12 write three points; one TrackPoint is reloaded for each.
								pointState.load((GeoValue) logPoints.get(pointIndex));
								track.append(String.format(pointTemplate,
										pointState.position.latitude,
										pointState.position.longitude,
										pointState.altitude,
										DateFormatter.format(DateValue.fromMillis(pointState.time)),
										pointState.speed / 32.0));
							}
							gpx.append(track);
							gpx.append("</trkseg></trk>\n");
						}
					}
					// This closing tag ends the document begun by the gpx_prefix asset.
					gpxText = gpx.append("</gpx>").toString();
				} else
					gpxText = null;
				extension = ".gpx";
				mimeType = "application/gpx+xml";
			}
			final String fileName = dateFormat.format(((DateValue) logEntry.get("logDate")).value) + extension;
			final Uri uri = ConfigLoader.writeTempFile(fileName, gpxText);

			// Shares the file through a chooser with read permission granted on the Uri; a null
			// Uri shows a toast instead.
			if (uri != null) {
				final Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, TappedApp.appName + " Log");
				sendIntent.putExtra(Intent.EXTRA_TEXT, "The attached file contains tracks from " + TappedApp.userSession.getDisplayName() + ".");
				sendIntent.setType(mimeType);
				sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
				startActivity(Intent.createChooser(sendIntent, "Tracks from " + TappedApp.appName));
				TappedApp.logAnalyticsEvents("Tracks: Email", null, null);
			} else
				TappedApp.showToast("Unable to Create Attachment", Toast.LENGTH_SHORT);
			break;
		case 3:
			// postedReceiver shows the leaderboard success or error broadcasts.
			LeaderboardManager.instance.saveLog(logEntry,true);
			break;
		case 4:
			// The consent dialog appears until OK is tapped once; Cancel keeps the flag unset, so it
			// appears again on the next tap. After consent, a tap posts straight away.
			final DialogInterface.OnClickListener post = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Reaching this listener, whether through OK or by the direct call below,
					// records consent.
					AppPrefs.putBoolean("stravaConsentShown", true);
					// Uploader is a lazily created shared instance. The log is stored as its
					// pending activity before the token is checked, so it is set on every path.
					if (StravaUploader.instance == null) {
						StravaUploader.instance = new StravaUploader();
					}
					final StravaUploader uploader = StravaUploader.instance;
					final JsonObject activityLog = uploader.pendingActivity = logEntry;
					final JsonObject token = uploader.stravaData;
					// Token missing or about to expire: refresh it or authorize first
					if ((token != null ? token.getLong("expires_at") : 0L) - System.currentTimeMillis() / 1000L < 5L) {
						final JsonObject currentToken = uploader.stravaData;
						// A stored refresh token is exchanged by a POST with the client ID and
						// secret from stravaConfig. Without a refresh token, the user is sent to
						// the authorize page with a redirect to the app's URL scheme.
						if (currentToken != null && currentToken.getString("refresh_token") != null) {
							uploader.sendRequest("",
									"https://www.strava.com/oauth/token"
									+ String.format("?%s=%s", "client_id", uploader.stravaConfig.getString("clientID"))
									+ String.format("&client_secret=%s", uploader.stravaConfig.getString("clientSecret"))
									+ "&grant_type=refresh_token"
									+ String.format("&refresh_token=%s", uploader.stravaData.getString("refresh_token")),
									"POST");
						} else {
							final String urlScheme = TappedApp.appContext.getResources().getString(R.string.app_urlScheme);
							final Uri authorizeUri = Uri.parse("https://www.strava.com/oauth/mobile/authorize")
									.buildUpon().appendQueryParameter("client_id", uploader.stravaConfig.getString("clientID"))
									.appendQueryParameter("redirect_uri", String.format("%s://tracks.example", urlScheme))
									.appendQueryParameter("response_type", "code")
									.appendQueryParameter("approval_prompt", "auto")
									.appendQueryParameter("scope", "activity:write,read").build();
							final Intent viewIntent = new Intent(Intent.ACTION_VIEW, authorizeUri);
							try {
								TappedApp.currentActivity.startActivity(viewIntent);
							} catch (Exception e) {
								TappedApp.showAlertDialog(0, "Unable to Open Strava", "Strava is not installed.");
							}
						}
					} else {
						// Token is valid for at least five more seconds, so the upload starts at
						// once.
						uploader.uploadActivity(activityLog);
					}
				}
			};
			if (!AppPrefs.getBoolean("stravaConsentShown")) {
				final AlertDialog alertDialog = new AlertDialog.Builder(hostActivity, R.style.DialogTheme)
						.setTitle("Strava")
						.setMessage("When you post your runs, Strava recalculates vertical distance and surface distance, which may not match values displayed by the app. Surface distance includes lift rides.\n\nThe app accesses your Strava account only to post your data.")
						.setPositiveButton("OK", post)
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Cancel writes false explicitly, so the dialog shows again on the
								// next tap.
								AppPrefs.putBoolean("stravaConsentShown", false);
							}
						}).create();
				// Outside taps can't dismiss the dialog, so the user must choose OK or Cancel.
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.show();
				FontHelper.styleWindow(0, alertDialog.getWindow());
			} else
				post.onClick(null, DialogInterface.BUTTON_POSITIVE);
			break;
	}
}

@Override public void tappedAccessoryAt(@NonNull IndexPath indexPath) {
	// Choices come from the stored stravaWinterType plist, and the dialog is shown through a
	// transaction added to the back stack.
	final JsonObject options = (JsonObject) AppPrefs.readPlist("stravaWinterType");
	final DialogFragment dialog = ChoiceDialog.newInstance(options, null);
	final FragmentManager fragmentMan = hostActivity.fragmentManager;
	final FragmentTransaction fragmentTrans = fragmentMan.beginTransaction();
	fragmentTrans.addToBackStack(null);
	dialog.show(fragmentTrans, "dialog");
}
}
