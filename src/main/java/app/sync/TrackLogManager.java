/*
 * Turns daily track-log files in the app files directory into per-day logs of runs, and keeps two
 * lists with running totals: logs for the configured year range and seasonLogs for the current
 * season. loadLog reads a file and filters its points, and buildLog splits them into runs through
 * buildRun. logCache creates entries on a miss by calling loadLog then buildLog, and the two
 * AsyncTasks fill the lists through that cache under LOCK. addLog and deleteLog keep the cache,
 * both lists and both summaries in step and broadcast the update actions. The segments array is
 * shared scratch space for buildLog, so each build in this class runs while LOCK is held.
 */
package app.sync;

import android.os.AsyncTask;
import android.util.LruCache;

import com.welriria.app.TappedApp;

import app.codec.ConfigValue;
import app.codec.DataNumber;
import app.codec.DateValue;
import app.codec.GeoValue;
import app.codec.JsonArray;
import app.codec.JsonObject;
import app.geo.TrackPoint;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class TrackLogManager
{
	/**
	 * Broadcast through TappedApp.broadcastAction each time logs or seasonLogs, or the summary
	 * computed from them, changes.
	 */
	public static final String
		logsUpdatedAction = TappedApp.packageName + ".logsUpdated",
		seasonLogsUpdatedAction = TappedApp.packageName + ".seasonLogsUpdated";

	/**
	 * Guards logCache, and with it every log build, because a cache miss runs buildLog, which
	 * reuses the shared segments array; every cache get, put and remove in this class happens
	 * inside it.
	 */
	public static final Object LOCK = new Object();
	/**
	 * Season picker parameters; updateSeasons rewrites its "values" map and its "state" entry.
	 */
	public static JsonObject seasonParams = (JsonObject)ConfigLoader.loadPlist(null, "SeasonYearParameters");

	public static final TrackLogManager INSTANCE = new TrackLogManager();

	/**
	 * fileNameFormat parses names of the form TrackLog_yy_MM_dd.plist, and formatLogName builds
	 * that same shape from fileDateFormat.
	 */
	public static final SimpleDateFormat
		fileDateFormat = new SimpleDateFormat("yy_MM_dd"),
		fileNameFormat = new SimpleDateFormat("'TrackLog_'yy_MM_dd'.plist'");

	public static final SimpleDateFormat
		shortDateFormat = new SimpleDateFormat("MMM d"),
		longDateFormat = new SimpleDateFormat("MMM d yyyy");

	/**
	 * Returns null when the name does not match fileNameFormat. The class-level lock serializes
	 * use of the shared formatter, which the background SeasonLoadTask also reaches.
	 */
	public static synchronized Date parseLogDate(String name)
	{
		Date logDate = null;

		try
		{
			logDate = fileNameFormat.parse(name);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return logDate;
	}

	public static String formatLogName(Date date)
	{
		return String.format("%s%s.plist", "TrackLog_", fileDateFormat.format(date));
	}

	/**
	 * Logs dated before the season start show the year, logs that ConfigLoader.isCurrent accepts
	 * show "Today", and all others show only month and day.
	 */
	public static String describeDate(JsonObject log)
	{
		Date logDate = ((DateValue)log.map.get("logDate")).date;

		if (logDate.before(TappedApp.userSession.seasonStart))
			return longDateFormat.format(logDate);

		return ConfigLoader.isCurrent(null, logDate) ? "Today": shortDateFormat.format(logDate);
	}

	/**
	 * Keeps every name in TappedApp.filesDir that starts with TrackLog_, in the order the
	 * directory listing returns them; callers sort when they need an order.
	 */
	public static ArrayList<String> listLogFiles()
	{
		String[] existing = TappedApp.filesDir.list();
		ArrayList<String> logs = new ArrayList<>(30);

		for (String name: existing)
		{
			if (name.startsWith("TrackLog_"))
				logs.add(name);
		}

		return logs;
	}

	/**
	 * Totals over a list of logs, filled by summarize from each log's logDrop, logDistance,
	 * logDuration and its logRuns count.
	 */
	public class LogSummary
	{
		public int count, runs;
		public float drop, distance, duration;
	}
	/**
	 * One detected turn in smoothed altitude. index is the point four behind where the trend
	 * flipped, direction is the trend before the turn (1 rising, -1 falling), and average is the
	 * eight-point mean there; lift and stationIndex are set in buildLog's second pass.
	 */
	public class LogSegment
	{
		public int index, direction, stationIndex;
		public double average;
		public JsonObject lift;
	}

	/**
	 * LogLoadTask accepts only seasons starting in firstYear..lastYear; addLog updates logs only
	 * when lastYear is the current season year.
	 */
	public int firstYear, lastYear;
	public final GregorianCalendar calendar = new GregorianCalendar();
	/**
	 * updateSeasons lowers this to the season year of the oldest log file.
	 */
	public int earliestYear = calendar.get(Calendar.YEAR);

	public LogSummary logSummary = new LogSummary();
	public LogSummary seasonSummary = new LogSummary();

	/**
	 * Allocated once and reused by every build; buildLog records no more than 250 turns per log.
	 */
	public final LogSegment segments[] = new LogSegment[250];
	/**
	 * On a miss, get() loads and builds the log. LruCache stores nothing when create returns null
	 * (unreadable file or no runs), so that name is rebuilt on its next get.
	 */
	public final LruCache<String,JsonObject> logCache = new LruCache<String,JsonObject>(60)
			{@Override public JsonObject create(String key) {return buildLog(loadLog(key), key);}};

	public JsonArray logs, seasonLogs;

	public TrackLogManager()
	{
		for (int a = 0; a < 250; a++)
			segments[a] = new LogSegment();
	}

	/**
	 * Linear scan of points in [start, end) after clamping to the list, comparing squared degree
	 * differences against pt's x (longitude) and y (latitude); when the range is empty it returns
	 * start unchanged.
	 */
	public final int nearestPointIndex(ArrayList<GeoValue> points, ConfigValue _pt, int start, int end)
	{
		LiftStatus.BasePoint pt = (LiftStatus.BasePoint)_pt;
		TrackPoint point = new TrackPoint();
		double metric, bestMetric = Double.MAX_VALUE;

		if (start < 0)
			start = 0;

		if (end > points.size())
			end = points.size();

		int bestPoint = start;

		for (int p = start; p < end; p++)
		{
			point.load(points.get(p));
			metric = (pt.x - point.position.longitude)*(pt.x - point.position.longitude)+(pt.y - point.position.latitude)*(pt.y - point.position.latitude);

			if (metric < bestMetric)
			{
				bestMetric = metric;
				bestPoint = p;
			}
		}

		return bestPoint;
	}

	/**
	 * Emits the kml_prefix.txt asset, then one kml_placemark.txt placemark per enabled run, filled
	 * with a running id and the run's points from trackStartPoint to trackEndPoint inclusive, then
	 * the closing tags. Returns null when log.count() is zero.
	 */
	public String buildKml(JsonObject log)
	{
		JsonArray logRuns = (JsonArray)log.map.get("logRuns");
		TrackPoint point = new TrackPoint();
		StringBuilder kml;

		if (log.count() > 0)
		{
			ArrayList<ConfigValue> logPoints = ((JsonArray)log.map.get("logPoints")).list;
			String prefix = ConfigLoader.readAsset("kml_prefix.txt");
			String placemark = ConfigLoader.readAsset("kml_placemark.txt");
			StringBuffer path;
			int trackStart, trackEnd;
			int id = 0;

			kml = new StringBuilder(prefix);

			for (JsonObject run: (ArrayList<JsonObject>)(ArrayList)logRuns.list)
			{
				if (run.getBoolean("trackEnabled"))
				{
					trackStart = (int)((DataNumber)run.map.get("trackStartPoint")).longValue;
					trackEnd = (int)((DataNumber)run.map.get("trackEndPoint")).longValue;
					path = new StringBuffer(25*(trackEnd - trackStart));

					for (; trackStart <= trackEnd; trackStart++)
					{
						point.load((GeoValue)logPoints.get(trackStart));
						// Locale.US keeps the decimal separator a dot whatever the device locale,
						// as KML coordinate lists need.
						path.append(String.format(Locale.US, "%.6f,%.6f,%.0f ",
								point.position.longitude, point.position.latitude, point.altitude));
					}

					kml.append(String.format(placemark, ++id, path));
				}
			}

			kml.append("</Document>\n</kml>");

			return kml.toString();
		}

		return null;
	}

	/**
	 * A miss loads and builds the log on the calling thread while LOCK is held.
	 */
	public JsonObject getCachedLog(String name)
	{
		synchronized (LOCK)
		{
			return logCache.get(name);
		}
	}

	/**
	 * Returns null for null points or when no run qualifies. The winter path finds turns in
	 * smoothed altitude and pairs tops with bottoms; the summer path only cuts the track where
	 * consecutive points jump apart.
	 */
	public final JsonObject buildLog(JsonArray logPoints, String name)
	{
		if (logPoints == null)
			return null;

		ArrayList<GeoValue> points = (ArrayList)logPoints.list;
		ArrayList<JsonObject> logRuns = new ArrayList<>(20);
		int N = points.size();

		if (!TappedApp.userSession.isSummer)
		{
			double altitude, oldAltitude = 0, baseAverage = 0;
			double alts[] = new double[8];
			TrackPoint point = new TrackPoint(), turnPoint = new TrackPoint(), spare = new TrackPoint();
			int state, last = 0;
			int segments = 0;
			JsonObject run;
			DataNumber topAlt;

			// eight-point altitude sums; each change of direction marks a turn
			for (int p = 0; p < N; p++)
			{
				point.load(points.get(p));
				// alts is a ring buffer, so altitude is the sum of the last eight altitudes;
				// before eight points arrive the unfilled slots count as zero.
				alts[p%8] = point.altitude;
				altitude = 0;

				for (int i = 0; i < 8; i++)
					altitude += alts[i];

				if (p >= 8)
				{
					// Trend of the eight-point sum against the previous one; a flat step (0) never
					// counts as a turn and leaves last as it was.
					state = (altitude > oldAltitude) ? 1: (altitude < oldAltitude) ? -1: 0;
					if (last == 0) last = state;

					if ((state != 0) && (last != state))
					{
						double average = oldAltitude/8.0;
						double previousAverage = (segments == 0) ? baseAverage: this.segments[segments - 1].average;
						// A turn counts only if its mean moved more than 10 m against the last
						// recorded turn. For example, with a previous average of 1500 m, turning
						// upward at 1488 m qualifies but 1495 m does not.
						boolean trackStartCandidate = (((state > 0) && (average < previousAverage - 10)) || ((state < 0) && (average > previousAverage + 10)));

						if (trackStartCandidate && (segments > 0))
						{
							// A turn within seven points of the previous recorded turn also needs
							// more than 10 s between that turn and the point four back.
							if (p <= this.segments[segments - 1].index + 4 + 3)
							{
								turnPoint.load(points.get(this.segments[segments - 1].index));
								point.load(points.get(p - 4));
								trackStartCandidate = (point.time - turnPoint.time > 10.0);	// more than 10 s after the previous turn
							}
						}

						if (trackStartCandidate && (segments < this.segments.length))
						{
							// When the new turn ends the same trend as the last recorded one, it
							// overwrites it, so recorded turns alternate in direction.
							if ((segments != 0) && (this.segments[segments - 1].direction == last))
								segments--;

							this.segments[segments].index = p - 4;
							this.segments[segments].direction = last;
							this.segments[segments++].average = average;
						}

						last = state;
					}
				}
				else baseAverage = altitude/8.0;

				oldAltitude = altitude;
			}

			// Second pass. A rising-trend turn is a top: it is matched to a lift and given a
			// station point. A falling-trend turn is a bottom: the run from the previous top's
			// station down to this one becomes a track.
			for (int s = 0; s < segments; s++)
			{
				if (this.segments[s].direction > 0)
				{
					// Averages up to eight points, starting 20 before the turn but not before the
					// previous turn, to locate the lift ridden. For example, with index 100,
					// previous turn 90 and next turn 150, first becomes 90, next becomes 98, and
					// points 90..97 are averaged.
					int first = this.segments[s].index - 4 - 16;
					int previous = (s == 0) ? 0: this.segments[s - 1].index;
					int next = (s < segments - 1) ? this.segments[s + 1].index: N;

					if (first < previous) first = previous;
					if (first + 8 < next) next = first + 8;

					double latSum = 0, lonSum = 0;

					for (int p = first; p < next; p++)
					{
						point.load(points.get(p));
						latSum += point.position.latitude;
						lonSum += point.position.longitude;
					}

					double count = next - first;

					run = LiftStatus.getInstance().liftAt(lonSum/count, latSum/count);

					if (run != null)
					{
						topAlt = (DataNumber)run.map.get("topAlt");

						if (topAlt != null)
						{
							point.load(points.get(this.segments[s].index));

							// A lift whose top is more than 100 m above the turn point is
							// rejected, and a nearest-lift search replaces it.
							if (topAlt.doubleValue - point.altitude > 100.0)	// lift top is more than 100 m above this point
								run = null;
						}
					}

					if (run == null)
					{
						point.load(points.get(this.segments[s].index));
						run = LiftStatus.getInstance().nearestLiftTo(point.position.longitude, point.position.latitude, true, 0.0011111);
					}

					this.segments[s].lift = run;

					if (this.segments[s].lift != null)	// find nearest point to designated station point
					{
						// Station is the point within 12 on either side of the turn closest to the
						// lift's topPoint.
						this.segments[s].stationIndex = nearestPointIndex(points, this.segments[s].lift.map.get("topPoint"), this.segments[s].index - 12, this.segments[s].index + 12);
					}
					else	// find highest point
					{
						this.segments[s].stationIndex = findExtremeIndex(points, true, this.segments[s].index - 12, this.segments[s].index + 12);

						// An unmatched top reuses the previous turn's lift when that lift's topAlt
						// lies within 100 m of this station's altitude.
						if ((s != 0) && (this.segments[s - 1].lift != null))
						{
							point.load(points.get(this.segments[s].stationIndex));
							topAlt = (DataNumber)this.segments[s - 1].lift.map.get("topAlt");

							if ((topAlt != null) && (Math.abs(topAlt.doubleValue - point.altitude) < 100.0))
								this.segments[s].lift = this.segments[s - 1].lift;
						}
					}
				}
				else
				{
					point.load(points.get(this.segments[s].index));
					// Bottoms are matched with the narrower search distance, and the station is
					// taken from the eight points starting four before the turn.
					this.segments[s].lift = LiftStatus.getInstance().nearestLiftTo(point.position.longitude, point.position.latitude, false, 0.00055555);

					int first = this.segments[s].index - 4;	// find closest point to designated base station

					if (this.segments[s].lift != null)
						this.segments[s].stationIndex = nearestPointIndex(points, this.segments[s].lift.map.get("basePoint"), first, first + 8);
					else	// find lowest point
						this.segments[s].stationIndex = findExtremeIndex(points, false, first, first + 8);

					int runStart;

					// The first descent starts at point 0, or at the point among the first eight
					// closest to the top of the lift nearest point 0.
					if (s == 0)
					{
						point.load(points.get(0));
						run = LiftStatus.getInstance().nearestLiftTo(point.position.longitude, point.position.latitude, true, 0.0011111);
						runStart = (run != null) ? nearestPointIndex(points, run.map.get("topPoint"), 0, 8): 0;
					}
					else
					{
						// Later descents start at the previous top's station and carry its lift,
						// whose topAlt then sets the run's drop.
						runStart = this.segments[s - 1].stationIndex;
						run = this.segments[s - 1].lift;
					}

					JsonObject track = buildRun(points, runStart, this.segments[s].stationIndex, run);

					if (track != null)
						logRuns.add(track);
				}
			}

			// A log ending on a top still has the descent after it, which runs to the final point.
			if ((segments != 0) && (this.segments[segments - 1].direction == 1))
			{
				JsonObject finalRun = buildRun(points, this.segments[segments - 1].stationIndex, N - 1, this.segments[segments - 1].lift);

				if (finalRun != null)
					logRuns.add(finalRun);
			}
		}
		else
		{
			TrackPoint point, last = null;
			int start = 0;

			for (int p = 0; p < N; p++)
			{
				point = new TrackPoint(points.get(p));

				if (last != null)
				{
					double dx = point.position.longitude - last.position.longitude;
					double dy = point.position.latitude - last.position.latitude;

					// Written as a negated <= so that a NaN distance also cuts the track.
					if (!(dy*dy + dx*dx <= 1.56249996052793e-06))
					{
						JsonObject run = buildRun(points, start, p, null);

						if (run != null)
							logRuns.add(run);

						start = p;
					}
				}
				else start = p;

				last = point;
			}

			// Closes the trailing piece; buildRun discards it if it has too few points.
			if (start < N)
			{
				JsonObject run = buildRun(points, start, N - 1, null);

				if (run != null)
					logRuns.add(run);
			}
		}

		// Log totals are the sums of the per-run drop, distance and duration.
		if (logRuns.size() > 0)
		{
			JsonObject log = new JsonObject();
			float drop = 0.0f, distance = 0.0f, duration = 0.0f;

			for (JsonObject run: logRuns)
			{
				drop += (float)((DataNumber)run.map.get("trackDrop")).doubleValue;
				distance += (float)((DataNumber)run.map.get("trackDistance")).doubleValue;
				duration += (float)((DataNumber)run.map.get("trackDuration")).doubleValue;
			}

			log.put("logPoints", logPoints);
			log.put("logDrop", new DataNumber(drop));
			log.put("logDistance", new DataNumber(distance));
			log.put("logDuration", new DataNumber(duration));
			log.set("name", name);
			log.put("logRuns", new JsonArray(logRuns));
			log.set("logDate", parseLogDate(name));

			return log;
		}

		return null;
	}

	/**
	 * Same scan as nearestPointIndex but on altitude; a max search starts from 0, so when no
	 * altitude in range exceeds 0 the result is start.
	 */
	public final int findExtremeIndex(ArrayList<GeoValue> points, boolean max, int start, int end)
	{
		TrackPoint point = new TrackPoint();
		double bestAlt = max ? 0.0: Double.MAX_VALUE;

		if (start < 0)
			start = 0;

		if (end > points.size())
			end = points.size();

		int bestPoint = start;

		for (int p = start; p < end; p++)
		{
			point.load(points.get(p));

			if ((max && (point.altitude > bestAlt)) || (!max && (point.altitude < bestAlt)))
			{
				bestAlt = point.altitude;
				bestPoint = p;
			}
		}

		return bestPoint;
	}

	/**
	 * Iterates backwards so that remove(a) never shifts an index still to be visited. Only points
	 * with accuracy at most 30 and altitude at least TrackPoint.minAltitude are kept. The 48-byte
	 * form is read as six doubles (slot 4 accuracy, slot 3 altitude); other forms are
	 * Java-deserialized, and any that fail to read are dropped.
	 */
	public final JsonArray loadLog(String name)
	{
		JsonArray logPoints = (JsonArray)ConfigLoader.loadPlist(TappedApp.filesDir, name);
		ArrayList<ConfigValue> points = logPoints.list;
		GeoValue point;
		ByteBuffer wrap;
		DoubleBuffer buff;
		boolean good;

		for (int a = points.size(); --a >= 0;)
		{
			good = false;
			point = (GeoValue)points.get(a);
			int fieldCount = TrackPoint.fieldCount;

			if (point.bytes.length == 48)
			{
				wrap = ByteBuffer.wrap(point.bytes);
				buff = wrap.asDoubleBuffer();

				if (buff.get(4) <= 30.0)	// accuracy
					good = (buff.get(3) >= TrackPoint.minAltitude);
			}
			else
			{
				try
				{
					ByteArrayInputStream bais = new ByteArrayInputStream(point.bytes);
					ObjectInputStream input = new ObjectInputStream(bais);
					TrackPoint loc = (TrackPoint)input.readObject();

					if (loc.accuracy <= 30.0)
						good = (loc.altitude >= TrackPoint.minAltitude);
				}
				catch (Exception e) {}
			}

			if (!good)
				points.remove(a);
		}

		return logPoints;
	}

	/**
	 * AsyncTask.execute runs onPreExecute on the calling thread before returning, so the first
	 * call returns the new empty list, which fills as progress arrives. Call it on the main
	 * thread.
	 */
	public JsonArray getLogs()
	{
		if (logs == null)
			new LogLoadTask().execute();

		return logs;
	}

	/**
	 * Removes the file, notifies an active recorder, resets the live track for a log that
	 * ConfigLoader.isCurrent accepts, and drops the log from both lists and the cache. The getLogs
	 * and getSeasonLogs calls start a reload if a list is null.
	 */
	public void deleteLog(JsonObject log, boolean refresh)
	{
		String name = log.getString("name");

		new File(TappedApp.filesDir.getPath(), name).delete();

		LogRecorder recorder = TappedApp.dataStore;

		if (recorder.active)
			recorder.onMessage(name);

		if (ConfigLoader.isCurrent(null, log.getDate("logDate")))
			LocationTracker.getInstance().resetTrack(null);

		getLogs().list.remove(log);
		getSeasonLogs().list.remove(log);

		synchronized (LOCK)
		{
			logCache.remove(name);
		}

		if (refresh)
		{
			logSummary = summarize(logs);
			TappedApp.broadcastAction(logsUpdatedAction);
			seasonSummary = summarize(seasonLogs);
			TappedApp.broadcastAction(seasonLogsUpdatedAction);
		}
	}

	/**
	 * Clears both lists so the next getLogs or getSeasonLogs reloads. Finds the oldest file by
	 * name sort, which matches date order for yy_MM_dd names, and rebuilds the picker: entry "0"
	 * for all seasons, then 1, 2, … from the current season year down to earliestYear.
	 */
	public void updateSeasons()
	{
		logs = seasonLogs = null;

		Date firstLog = new Date();
		ArrayList<String> names = TrackLogManager.listLogFiles();

		if (names.size() > 0)
		{
			Collections.sort(names);
			firstLog = parseLogDate(names.get(0));
		}

		// Date.getYear counts from 1900. A first log dated before its year's season start month (a
		// zero-based Calendar month here) belongs to the previous season year.
		int year = earliestYear = firstLog.getYear() + 1900;

		calendar.clear();
		calendar.set(year, TappedApp.userSession.seasonStartMonth, 1);

		if (firstLog.before(calendar.getTime()))
			earliestYear--;

		JsonObject values = (JsonObject)seasonParams.map.get("values");
		String label, season, prefix = (TappedApp.userSession.showSeasonName ? (TappedApp.userSession.isSummer ? "Summer " : "Winter "): "");

		values.map.clear();
		values.set("0", String.format("All %sSeasons", prefix));
		year = TappedApp.userSession.currentSeasonYear;

		int a = 1;

		for (; year >= earliestYear; a++)
		{
			label = String.format("%d", a);
			season = String.format("%d", year);

			// Northern winters and southern summers cross the new year and are labelled
			// year–(year+1).
			if (TappedApp.userSession.southernHemisphere)
			{
				if (TappedApp.userSession.isSummer)	// season spans two years
					season += String.format ("\u2013%d", year + 1);
			}
			else if (!TappedApp.userSession.isSummer)		// season spans two years
				season += String.format ("\u2013%d", year + 1);

			values.set(label, String.format ("%s%s", prefix, season));
			year--;
		}

		// state is 1 when at least one season label was added.
		seasonParams.set("state", (a > 1) ? 1: 0);

		TappedApp.broadcastAction(logsUpdatedAction);
	}

	/**
	 * onPreExecute (main thread) empties logs and keeps only names dated within some season
	 * starting in firstYear..lastYear, that is from day 1 of seasonStartMonth through
	 * seasonLengthDays later, inclusive. The background pass builds logs through the cache,
	 * progress appends them in order, and completion sets logSummary.
	 */
	public class LogLoadTask extends AsyncTask<Void,JsonObject,Boolean>
	{
		public ArrayList<String> names;
		@Override public void onPreExecute()
		{
			int fy = firstYear, ly = lastYear;

			logs = new JsonArray(0);

			names = listLogFiles();

			ArrayList<String> valid = new ArrayList<>(names.size());
			Date logDate, firstDate, lastDate;

			for (String name: names)
			{
				logDate = parseLogDate(name);

				for (int y = fy; y <= ly; y++)
				{
					calendar.clear();
					calendar.set(y, TappedApp.userSession.seasonStartMonth, 1);
					firstDate = calendar.getTime();
					calendar.add(Calendar.DAY_OF_YEAR, TappedApp.userSession.seasonLengthDays);
					lastDate = calendar.getTime();

					if (!logDate.before(firstDate) && !logDate.after(lastDate))
					{
						valid.add(name);
						break;
					}
				}
			}

			Collections.sort(valid, new LogFileComparator(TrackLogManager.this));
			names = valid;
		}

		@Override public Boolean doInBackground(Void... params)
		{
			JsonObject log;

			for (String name: names)
			{
				synchronized (LOCK)
				{
					log = logCache.get(name);
				}

				if (log != null)
					publishProgress(log);
			}

			return false;
		}

		@Override public void onProgressUpdate(JsonObject... values)
		{
			// If updateSeasons nulled logs mid-load, the results from the task are dropped.
			if (logs != null)
			{
				logs.list.add(values[0]);

				// Broadcasts only on even counts to limit redraws; onPostExecute sends the final
				// one.
				if (logs.count()%2 == 0)
					TappedApp.broadcastAction(logsUpdatedAction);
			}
		}

		@Override public void onPostExecute(Boolean errors)
		{
			logSummary = summarize(logs);
			TappedApp.broadcastAction(logsUpdatedAction);
		}
	}

	public JsonArray getSeasonLogs()
	{
		if (seasonLogs == null)
			new SeasonLoadTask().execute();

		return seasonLogs;
	}

	/**
	 * Unlike LogLoadTask, it filters by seasonStart..seasonEnd in the background and swaps
	 * seasonLogs in only at the end, so the list stays empty until loading finishes.
	 */
	public class SeasonLoadTask extends AsyncTask<Void,Void,JsonArray>
	{
		public ArrayList<String> names;

		@Override public void onPreExecute()
		{
			seasonLogs = new JsonArray(0);

			names = listLogFiles();
			Collections.sort(names, new LogFileComparator(TrackLogManager.this));
		}

		@Override public JsonArray doInBackground(Void... params)
		{
			JsonArray validLogs = new JsonArray(names.size());
			JsonObject log;
			Date logDate;

			for (String name: names)
			{
				logDate = parseLogDate(name);

				if (!logDate.before(TappedApp.userSession.seasonStart) && !logDate.after(TappedApp.userSession.seasonEnd))
				{
					synchronized (LOCK)
					{
						log = logCache.get(name);
					}

					if (log != null)
						validLogs.list.add(log);
				}
			}

			return validLogs;
		}

		@Override public void onPostExecute(JsonArray values)
		{
			seasonLogs = values;
			seasonSummary = summarize(values);
			TappedApp.broadcastAction(seasonLogsUpdatedAction);
		}
	}

	/**
	 * A null list yields an all-zero summary.
	 */
	public final LogSummary summarize(JsonArray ajax_logs)
	{
		LogSummary summary = new LogSummary();
		JsonObject log;

		if (ajax_logs != null)
		{
			for (ConfigValue _log: ajax_logs.list)
			{
				log = (JsonObject)_log;
				summary.drop += (float)((DataNumber)log.map.get("logDrop")).doubleValue;
				summary.distance += (float)((DataNumber)log.map.get("logDistance")).doubleValue;
				summary.duration += (float)((DataNumber)log.map.get("logDuration")).doubleValue;

				summary.runs += ((JsonArray)log.map.get("logRuns")).count();
				summary.count++;
			}
		}

		return summary;
	}

	/**
	 * Returns null when end - start is 4 or less, or, outside summer, when the drop is not over 10
	 * m. Drop is the lift's topAlt, or the start altitude when there is no lift or topAlt is 0,
	 * minus the end altitude.
	 */
	public final JsonObject buildRun(ArrayList<GeoValue> points, int start, int end, JsonObject lift)
	{
		if (end <= start + 4) return null;

		TrackPoint startPoint = new TrackPoint(points.get(start));
		TrackPoint endPoint = new TrackPoint(points.get(end));

		double time = endPoint.time - startPoint.time, altitude = 0.0;
		DataNumber topAlt;

		if ((lift != null) && ((topAlt = (DataNumber)lift.map.get("topAlt")) != null))
			altitude = topAlt.doubleValue;

		if (altitude == 0.0)
			altitude = startPoint.altitude;

		if (!TappedApp.userSession.isSummer)
		{
			TrackPoint point = new TrackPoint();
			// The timed part begins at the point just before the first one 10 m below the start
			// altitude.
			int trackStart = start;

			for (int a = start + 1; a < end; a++)
			{
				point.load(points.get(a));

				if (point.altitude < startPoint.altitude - 10.0)
				{
					trackStart = a - 1;
					startPoint.load(points.get(trackStart));
					break;
				}
			}

			if (end <= trackStart)	// not enough points for a qualifying track
				return null;

			TrackPoint later = new TrackPoint();
			int a = end;
			double endTime;

			// step back over trailing gaps longer than 10 seconds
			do
			{
				later.load(points.get(a));
				a--;
				point.load(points.get(a));
				endTime = later.time;
			}
			while ((endTime > point.time + 10.0) && (a > trackStart));

			time = endTime - startPoint.time;
		}

		if ((altitude > endPoint.altitude + 10.0) || TappedApp.userSession.isSummer)
		{
			JsonObject run = new JsonObject();
			double speeds[] = new double[4];
			TrackPoint point = new TrackPoint();
			double maxSpeed = 0, distance = 0, lastTime = 0, last = 0, xLast = 0, yLast = 0;
			double xTemp, yTemp, zTemp, step, speed;
			int speedCount = 0;

			for (int a = start; a < end; a++)
			{
				point.load(points.get(a));

				// Only points later in time with both accuracies under 10 count; the first of them
				// sets the baseline, and each later one adds a 3-D step using
				// metersPerDegreeLongitude and 111111 m per degree of latitude.
				if ((point.time > lastTime) && (point.accuracy < 10.0) && (point.verticalAccuracy < 10.0))
				{
					if (last > 0.0)
					{
						xTemp = (point.position.longitude - xLast)*TappedApp.userSession.metersPerDegreeLongitude;
						yTemp = (point.position.latitude - yLast)*111111.0;
						zTemp = point.altitude - last;

						step = Math.sqrt(zTemp*zTemp + (yTemp*yTemp + xTemp*xTemp));
						speed = step/(point.time - lastTime);

						// Steps above 30 m/s still add distance but are left out of speed.
						// maxSpeed keeps the largest sum of the last four kept speeds, stored
						// divided by 4; for example, 10, 12, 14 and 16 give 13.
						if (speed < 30.0)
						{
							speeds[speedCount%4] = speed;
							speedCount++;

							if (speedCount >= 4)
							{
								double speedSum = speeds[0] + speeds[1] + speeds[2] + speeds[3];
								if (speedSum > maxSpeed) maxSpeed = speedSum;
							}
						}

						distance += step;
					}

					xLast = point.position.longitude;
					yLast = point.position.latitude;
					last = point.altitude;
					lastTime = point.time;
				}
			}

			System.currentTimeMillis();

			run.set("trackMaxSpeed", maxSpeed/4.0);
			run.set("trackDistance", distance);
			run.set("trackStartPoint", start);
			run.set("trackEndPoint", end);
			run.set("trackStartTime", startPoint.time);
			run.set("trackEnabled", Boolean.TRUE);
			run.set("trackDrop", altitude - endPoint.altitude);

			run.set("trackDuration", time);
			if (lift != null) run.put("tracklift", lift);

			return run;
		}

		return null;
	}

	/**
	 * Rejects dates outside the current season and builds under LOCK. A log that
	 * ConfigLoader.isCurrent matches with the one at the head of a list replaces it; otherwise the
	 * new log is inserted at index 0.
	 */
	public void addLog(JsonArray logPoints, Date date)
	{
		if (date.before(TappedApp.userSession.seasonStart) ||
				date.after(TappedApp.userSession.seasonEnd))
			return;	// reject
		JsonObject log;
		String name = formatLogName(date);

		synchronized (LOCK)
		{
			log = buildLog(logPoints, name);
		}

		if (log != null)
		{
			synchronized (LOCK)
			{
				logCache.put(name, log);
			}

			if (lastYear == TappedApp.userSession.currentSeasonYear)
			{
				if (getLogs().count() > 0 &&
						ConfigLoader.isCurrent(date, ((DateValue)((JsonObject)logs.get(0)).map.get("logDate")).date))
					logs.list.remove(0);
				logs.list.add(0, log);
				logSummary = summarize(logs);
				TappedApp.broadcastAction(logsUpdatedAction);
			}

			if (getSeasonLogs().count() > 0 &&
					ConfigLoader.isCurrent(date, ((DateValue)((JsonObject)seasonLogs.get(0)).map.get("logDate")).date))
				seasonLogs.list.remove(0);
			seasonLogs.list.add(0, log);
			seasonSummary = summarize(seasonLogs);
			TappedApp.broadcastAction(seasonLogsUpdatedAction);
		}
	}
}
