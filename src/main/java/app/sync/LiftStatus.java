/*
 * Loads the lift configuration, preferring a summer variant in summer, then fetches live status
 * from the configured URLs one at a time and merges it into the configured lifts. refresh resets
 * the statuses and starts the chain. loadNextUrl picks the next URL whose time window covers the
 * current minute. onSuccess and onFailure parse each response into parsedLifts, as JSON for two
 * resort ids or as XML through LiftXmlHandler, then call loadNextUrl again. After the last URL,
 * the entries are copied onto matching lifts, counted, sorted and placed into groups, and a
 * broadcast follows. The map lookups use geometry stored at config load.
 */
package app.sync;

import android.graphics.PointF;
import android.graphics.RectF;

import com.welriria.POWDERHORN.R;
import com.welriria.app.TappedApp;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import app.codec.DataNumber;
import app.codec.DataString;
import app.codec.GeoValue;
import app.codec.JsonArray;
import app.codec.JsonObject;
import app.dialog.ViewUtils;
import app.enums.AppMode;
import app.net.LoadCallback;

/**
 * Implements LoadCallback so the HTTP client can report each fetched URL to onSuccess or
 * onFailure, and those callbacks drive the fetch chain.
 */
public class LiftStatus implements LoadCallback {
  /**
   * Shared singleton created lazily by getInstance. The static counts, colors and title below are
   * likewise shared by all callers.
   */
  public static LiftStatus instance = null;
  /**
   * Broadcast action sent at the end of loadNextUrl, once the merged lift list, groups and counts
   * are final.
   */
  public static final String liftsUpdatedAction = TappedApp.packageName + ".liftsUpdated";
  // SI units (meters, kilometers) requested by the lift config
  public boolean siUnits = false;
  /**
   * Colors indexed by status code, filled in order from the config's iconColors list. The array
   * has room for seven codes.
   */
  public static final int[] statusColors = new int[7];
  /**
   * Same colors as statusColors with the alpha byte ANDed with 0xaa and the RGB part unchanged.
   * For example, opaque 0xff336699 becomes 0xaa336699.
   */
  public static final int[] statusFadedColors = new int[7];
  public static final String[] liftStatusNames = TappedApp.appContext.getResources().getStringArray(R.array.Lift_Status);
  /**
   * Squared ratio computed in the constructor. The nearest-lift searches multiply the squared
   * vertical difference by it before comparing distances.
   */
  public double mapScale;
  /**
   * Default filter keys, used when the config has no "keys" array.
   */
  public static final String[] filterKeys = {"status", "times", "duration", "rise", "length", "type", "capacity", "restaurant", "skipatrol", "restroom"};
  /**
   * Title of the URL currently being fetched. It is cleared at the start of each refresh.
   */
  public static String currentTitle;
  public JsonObject liftData;
  /**
   * Configured lift objects. Parsed statuses, hours and other fields are written into them in
   * place, and the map lookups iterate them.
   */
  public JsonArray lifts;
  public JsonArray keys;
  public JsonArray liftGroups;
  public int liftTotal;
  /**
   * Null from the start of a refresh until the merge at its end, so readers can tell when no count
   * is available yet.
   */
  public static DataNumber openLiftCount;
  public static DataNumber liftHoldCount;
  /**
   * Parsed from lastUpdated with timestampFormat, and only after a fetch cycle in which no URL
   * failed.
   */
  public Date lastUpdatedDate;
  public String lastUpdated;
  /**
   * Time of the last complete fetch cycle. It starts at the epoch, so the first refresh always
   * fetches. It is left unchanged after an incomplete cycle, so the next refresh retries.
   */
  public Date lastFetch;
  /**
   * English weekday name of the refresh day, such as "Monday". Modes 11 and 13 of the XML handler
   * treat an element with this name as today's hours section.
   */
  public String dayName;
  /**
   * Minutes since local midnight, set by loadNextUrl. For example, 14:30 gives 14*60+30 = 870.
   */
  public int minuteOfDay;
  /**
   * Zero for a forced refresh. It is also passed to the HTTP client with each fetch.
   */
  public long refreshInterval;
  /**
   * True from the start of a fetch chain until the final merge. refresh will not start another
   * chain while it is set.
   */
  public boolean fetching;
  /**
   * Index into the config's "urls" of the response being handled. onSuccess reads its block
   * markers from this entry.
   */
  public int urlIndex;
  /**
   * Entries parsed from all URLs of one refresh. They accumulate across responses and are merged
   * into lifts once the last URL is done.
   */
  public JsonArray parsedLifts;
  /**
   * Set when any URL fails, returns null or cannot be parsed. It blocks the lastFetch update and
   * triggers a toast.
   */
  public boolean incomplete;
  public SimpleDateFormat timestampFormat;
  /**
   * Built once in the constructor. dayName is formatted with it on each refresh.
   */
  public final SimpleDateFormat dayFormat;
  public String areaName;

  /**
   * Creates the instance on the first call. Construction loads the config, so the first caller
   * bears that cost.
   */
  public static LiftStatus getInstance() {
    if (instance == null)
      instance = new LiftStatus();

    return instance;
  }

  /**
   * Lift line on the map from base to top. Its axis-aligned bounding box lets liftAt rule out
   * lifts cheaply before measuring distance.
   */
  public static class LiftRect extends GeoValue {
    public PointF start;
    public PointF end;
    public RectF bounds;

    public LiftRect(PointF p1, PointF p2) {
      // store with p1 and p2 as endpoints of base and top respectively
      this.start = p1;
      this.end = p2;

      // The four branches order the coordinates so that bounds always has left <= right and top <=
      // bottom. Example: p1 = (2, 5) and p2 = (4, 1) give p1.x < p2.x and p2.y < p1.y, so bounds =
      // (2, 1, 4, 5).
      if (p1.x < p2.x) {
        if (p2.y < p1.y)
          bounds = new RectF(start.x, end.y, end.x, start.y);
        else
          bounds = new RectF(start.x, start.y, end.x, end.y);
      }
      else {
        if (p2.y < p1.y)
          bounds = new RectF(end.x, end.y, start.x, start.y);
        else
          bounds = new RectF(end.x, start.y, start.x, end.y);
      }
    }
  }

  /**
   * Single map point with double coordinates, stored for each lift's base and top and used by the
   * nearest-lift searches.
   */
  public static class BasePoint extends GeoValue {
    public double x;
    public double y;

    public BasePoint(PointF p) {
      x = p.x;
      y = p.y;
    }
  }

  public LiftStatus() {
    // loadConfig runs first so lifts and liftGroups exist before any refresh.
    loadConfig();
    dayFormat = new SimpleDateFormat("EEEE", Locale.ENGLISH);
    // The value is squared on the next line because the searches compare squared distances.
    mapScale = 111111.0 / TappedApp.userSession.scale;
    mapScale *= mapScale;
  }

  /**
   * Calling this again replaces liftData, lifts, groups and keys, and resets lastFetch to the
   * epoch so the next refresh fetches regardless of the interval.
   */
  public void loadConfig() {
    lastFetch = new Date(0);
    // In summer the summer config is tried first. A null result, or any non-summer session, falls
    // back to the base config.
    JsonObject map = !TappedApp.userSession.isSummer ? null : (JsonObject)ConfigLoader.loadPlist(null, "Lifts_summer");
    if (map == null) {
      map = (JsonObject)ConfigLoader.loadPlist(null, "Lifts");
    }

    liftData = map;
    liftGroups = null;
    keys = null;
    liftTotal = 0;

    if (map != null) {
      String fmt = map.getString("dateFormat");

      // Without a dateFormat entry, timestampFormat keeps its previous value. If that value is
      // null, timestamp parsing throws and the exception is caught where parsing happens.
      if (fmt != null) {
        timestampFormat = new SimpleDateFormat(fmt);
      }

      lifts = (JsonArray)liftData.map.get("lifts");
      Iterator<?> iter = lifts.iterator();
      while (iter.hasNext()) {
        int s;
        JsonObject p = (JsonObject)iter.next();
        String icon = p.getString("icon");
        // The icon name is resolved to a drawable resource id once here, so views can use
        // liftImage directly.
        s = TappedApp.getDrawableId(icon);
        p.set("liftImage", s);

        // Only lifts with both endpoints get geometry. The others have no liftRect or basePoint,
        // and the map lookups skip them through their catch blocks.
        if (p.map.containsKey("gbottom") && p.map.containsKey("gtop")) {
          PointF gtop = ConfigLoader.toPointF(p.map.get("gtop"));
          PointF gbot = ConfigLoader.toPointF(p.map.get("gbottom"));
          // The bottom point is passed as start and the top as end, matching LiftRect's
          // base-to-top order.
          p.put("liftRect", new LiftRect(gbot, gtop));
          p.put("basePoint", new BasePoint(gbot));
          p.put("topPoint", new BasePoint(gtop));
        }
      }

      liftGroups = (JsonArray)liftData.map.get("liftGroups");
      keys = (JsonArray)liftData.map.get("keys");
      // A config without its own keys list gets one DataString per filterKeys entry, in the same
      // order.
      if (keys == null) {
        keys = new JsonArray(filterKeys.length);

        for (String k : filterKeys) {
          keys.items.add(new DataString(k));
        }
      }

      // Colors are assigned by position: the first iconColors entry is used for status 0, the
      // second for status 1, and so on.
      iter = ((JsonArray)liftData.map.get("iconColors")).iterator();

      for (int i = 0; iter.hasNext(); i++) {
        int c = ConfigLoader.parseColor(iter.next().toString());
        statusColors[i] = c;
        statusFadedColors[i] = c & 0xaaffffff;
      }
      JsonObject m = liftData;
      siUnits = m.getBoolean("SIUnits");
    }
    else {
      // With no config, the lift list is empty rather than null, so loops over lifts still run.
      // liftGroups and keys stay null.
      lifts = new JsonArray(0);
    }

  }

  /**
   * Starts a fetch chain when the interval has elapsed and no chain is running, then returns
   * whether a chain is in progress. It returns false at once when no config is loaded.
   */
  public boolean refresh(boolean force) {
    if (liftData != null) {
      // Forcing sets the interval to zero, so any time elapsed since lastFetch qualifies.
      refreshInterval = force ? 0 : AppPrefs.getRefreshInterval("pref_refreshLifts");

      if (!fetching && System.currentTimeMillis() - lastFetch.getTime() > refreshInterval) {
        // Every lift is set to status 4, the code all unrecognized statuses map to. A lift missing
        // from the new data therefore shows nothing left over from the previous fetch.
        for(JsonObject j : lifts) {
          j.put("status", new DataNumber(4));
        }

        openLiftCount = null;
        lastUpdated = null;
        lastUpdatedDate = null;
        currentTitle = null;
        // Computed once per refresh, so every URL in this chain uses the same day.
        dayName = dayFormat.format(new Date());

        if (TappedApp.isNetworkConnected()) {
          // A fresh list for this cycle. urlIndex and incomplete are reset before the first
          // loadNextUrl so the callbacks read the right entry.
          parsedLifts = new JsonArray(20);
          incomplete = false;
          urlIndex = 0;
          fetching = true;
          loadNextUrl(0);
        }
        else {
          // Without a network, lift statuses stay at 4 and fetching stays false, so refresh
          // returns false.
          ConfigLoader.showMessage("Lift status not available");
        }
      }

      return fetching;
    }

    return false;
  }

  /**
   * Parses one response into parsedLifts and always moves on to the next URL, so the chain
   * continues even when this response is unusable.
   */
  @Override
  public void onSuccess(String res, String url) {
    if (res != null) {
      JsonArray urls = (JsonArray)liftData.map.get("urls");
      JsonObject entry = (JsonObject)urls.get(urlIndex);
      String marker = entry.getString("blockStart");

      // When the URL entry names a blockStart, the response is cut to the text from that marker
      // through the end of blockEnd. Example: "ab<x>1</x>cd" with markers "<x>" and "</x>" keeps
      // "<x>1</x>". If either marker is not found, the full response is kept.
      if (marker != null && marker.length() > 0) {
        int i = ViewUtils.findIndex(marker, res);

        if (i >= 0) {
          String endMarker = entry.getString("blockEnd");
          // The search for the end marker starts at the start marker's index, so an earlier
          // blockEnd occurrence is ignored.
          int i2 = res.indexOf(endMarker, i);

          if (i2 >= 0) {
            res = res.substring(i, i2 + endMarker.length());
          }
        }
      }

      if (ConfigLoader.isJson(res)) {
        JsonArray items = (JsonArray) ConfigLoader.parseJson(res);

        if (items != null) {
          // Only resort ids 5 and 13 have a JSON mapping. For any other id, a JSON response adds
          // no entries and does not mark the cycle incomplete.
          switch(TappedApp.resortId) {
            case 5: case 13:
              // Latest timestamp seen so far. Starting at the epoch means the first parsable
              // TimeStamp always wins.
              Date d = new Date(0);

              for (JsonObject item : items) {
                JsonObject lift = new JsonObject();
                String name = item.getString("Name");

                lift.putString("name", name);
                lift.putString("liftID", item.getString("Id"));

                // This one named item uses its own name as groupName instead of the feed's
                // location fields.
                if (name.equals("Tube Town")) {
                  lift.putString("groupName", name);
                }
                else {
                  lift.put("groupKey", item.map.get("LocationId"));
                  lift.put("groupName", item.map.get("Location"));
                }

                lift.put("openTime", item.map.get("OpenTime"));
                lift.put("closeTime", item.map.get("CloseTime"));

                // Only the newest parsable TimeStamp becomes lastUpdated. Unparsable ones are
                // skipped silently.
                try {
                  Date d2 = timestampFormat.parse(item.getString("TimeStamp"));

                  if (d2.after(d)) {
                    d = d2;
                    lastUpdated = item.getString("TimeStamp");
                  }
                }
                catch (Exception ignored) {
                }

                int status = ((DataString)item.map.get("StatusId")).asInt();
                // Maps the feed's StatusId to the internal code: 1 stays 1, 2 becomes 0, 3 becomes
                // 2, 4 becomes 3, and anything else becomes 4. For example, StatusId "3" gives
                // status 2.
                status = status == 1 ? 1 : status == 2 ? 0 : status == 3 ? 2 : status == 4 ? 3 : 4;

                lift.put("status", new DataNumber(status));
                // Joins OpenTime and CloseTime into liftHours and drops the raw fields before the
                // entry is stored.
                computeLiftHours(lift, false);
                parsedLifts.items.add(lift);
              }

              break;
          }
        }
        else {
          // A JSON-looking response that parses to null counts as a failed URL.
          incomplete = true;
        }
      }
      else {
        // Non-JSON responses are treated as XML. A parse error marks the cycle incomplete but
        // keeps any entries the handler added before the error.
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // As Android's parser does by default, so the handler gets the local names it matches on.
        factory.setNamespaceAware(true);

        try {
          SAXParser xmlParser = factory.newSAXParser();
          XMLReader reader = xmlParser.getXMLReader();

          // refuse external entities from the fetched feed
          try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
          }
          catch (Exception ignored) {
          }

          reader.setContentHandler(new LiftXmlHandler());
          InputSource source = new InputSource(new StringReader(res));
          reader.parse(source);
        }
        catch (Exception e) {
          e.printStackTrace();
          incomplete = true;
        }
      }
    }
    else {
      incomplete = true;
    }

    // Advances from the index of the URL just handled. loadNextUrl may skip further entries whose
    // time window does not cover the current minute.
    loadNextUrl(urlIndex + 1);
  }

  /**
   * A failed URL marks the cycle incomplete, and the chain continues with the next entry, so one
   * bad URL does not stop the others.
   */
  @Override
  public void onFailure(String err, String url) {
    incomplete = true;
    loadNextUrl(urlIndex + 1);
  }

  /**
   * Returns the lift whose line passes closest to the point within a fixed distance, or null when
   * none does.
   */
  public JsonObject liftAt(double x, double y) {
    PointF p = new PointF((float)x, (float)y);
    RectF tmp = new RectF();
    double closest = Double.MAX_VALUE;
    JsonObject result = null;

    for (JsonObject j : lifts) {
      try {
        // For a lift without a liftRect, r is null and the exception is caught below, so that lift
        // is skipped.
        LiftRect r = (LiftRect) j.map.get("liftRect");
        tmp.set(r.bounds);
        // A negative inset grows the box on every side, so a point just beside a horizontal or
        // vertical lift line still passes the box test. For example, a box from 0 to 1 becomes
        // -0.000208335 to 1.000208335.
        tmp.inset(-0.000208335F, -0.000208335F);

        // check the bounding box first, then the distance to the lift line
        if (tmp.contains(p.x, p.y)) {
          double dist = ConfigLoader.distanceToSegment(r.start, r.end, p);

          // Both conditions must hold: the distance is under the fixed limit, and it is smaller
          // than that of any lift found so far.
          if (dist < 0.0004166699945926666 && dist < closest) {
            closest = dist;
            result = j;
          }
        }
      }
      catch (Exception ignored) {
      }
    }

    return result;
  }

  /**
   * Returns the lift whose base is nearest the point, weighting the vertical difference by
   * mapScale, or null when even the nearest base is too far.
   */
  public JsonObject nearestBaseLift(double x, double y) {
    double yWeight = mapScale * 1.2960000000000002e-07;
    double closest = Double.MAX_VALUE;
    JsonObject result = null;

    for (JsonObject j : lifts) {
      double dx, dy, dist;

      try {
        BasePoint p = (BasePoint)j.map.get("basePoint");

        dx = p.x - x;
        dy = p.y - y;
        // With c the constant on these lines, the distance is c*(mapScale*dy^2 + dx^2). Only the
        // relative weight of dy against dx decides which lift is closest.
        dist = dy * dy * yWeight + dx * dx * 1.2960000000000002e-07;

        if (dist < closest) {
          closest = dist;
          result = j;
        }
      }
      catch (Exception ignored) {
      }
    }

    // The limit yWeight*c equals mapScale*c^2, so the test reduces to mapScale*dy^2 + dx^2 <
    // mapScale*c.
    return closest < yWeight * 1.2960000000000002e-07 ? result : null;
  }

  /**
   * General form of nearestBaseLift: it searches tops or bases, and the caller supplies the
   * radius.
   */
  public JsonObject nearestLiftTo(double x, double y, boolean top, double searchRadius) {
    // Squared once so the comparisons below need no square roots.
    searchRadius *= searchRadius;
    double yWeight = mapScale * searchRadius;
    double closest = Double.MAX_VALUE;
    JsonObject result = null;

    for (JsonObject j : lifts) {
      double dx, dy, dist;

      try {
        BasePoint p = (BasePoint)j.map.get(top ? "topPoint" : "basePoint");
        dx = p.x - x;
        dy = p.y - y;
        // With r the original radius, the distance is r^2*(mapScale*dy^2 + dx^2).
        dist = dy * dy * yWeight + dx * dx * searchRadius;

        if (dist < closest) {
          closest = dist;
          result = j;
        }
      }
      catch (Exception ignored) {
      }
    }

    // The limit is mapScale*r^4, so a lift is returned only when mapScale*dy^2 + dx^2 <
    // mapScale*r^2. With mapScale = 4 and r = 1, a point offset by dy = 0.5 and dx = 0 gives 1 < 4
    // and is accepted, while dy = 1.5 gives 9 and is rejected.
    return closest < yWeight * searchRadius ? result : null;
  }

  // compute lift hours. compress strips the spaces from the hours
  public final void computeLiftHours(JsonObject j, boolean compress) {
    // Example: openTime "9:00 AM" and closeTime "4:00 PM" give "9:00 AM–4:00 PM", or
    // "9:00AM–4:00PM" when compressed. Any old liftHours is removed first, and the raw time fields
    // are always removed afterward, so the result lives only in liftHours.
    if (j != null) {
      String openTime = j.getString("openTime");
      String liftHours;

      j.map.remove("liftHours");

      if (openTime != null) {
        String closeTime = j.getString("closeTime");

        // A missing or empty closeTime leaves openTime as the whole hours text.
        if (closeTime != null && closeTime.length() > 0) {
          openTime = openTime + "–" + closeTime;
        }

        if (compress)
          liftHours = openTime.replaceAll(" ", "");
        else
          liftHours = openTime;

        j.putString("liftHours", liftHours);
      }

      j.map.remove("openTime");
      j.map.remove("closeTime");
    }
  }

  /**
   * Turns each feed format into entries. Most modes build an entry from an element's attributes
   * when it starts. Modes 6, 9, 11 and 13 instead collect child-element text into currentLift and
   * store it when the lift element ends. Modes 8 and 14 write the status straight into the
   * matching configured lift.
   */
  public class LiftXmlHandler extends DefaultHandler {
    /**
     * Non-null only while an element's text is being captured. characters appends to it and
     * endElement clears it.
     */
    public String text;
    /**
     * Lift being assembled across child elements. It is null outside a lift element, which stops
     * child-element captures from starting there.
     */
    public JsonObject currentLift;
    /**
     * True while inside the element named after today's weekday, so only that day's Open and Close
     * times are captured.
     */
    public boolean inSection;
    /**
     * True while inside the area element whose name matches the literal checked in mode 18's
     * winter branch. Only lifts inside that area are read.
     */
    public boolean inThredbo;

    @Override
    public void startElement (String namespaceURI, String sName, String qName, Attributes attrs) {
      int status;

      // The mode is derived from the resort id on every element, so each resort follows one fixed
      // branch for the whole feed.
      switch (AppMode.getMode(TappedApp.resortId)) {
        case 1: case 10:
          if (sName.equals("timestamp")) {
            // Starts capturing text. endElement in this mode copies whatever was captured into
            // lastUpdated.
            text = "";
          }
          else if (sName.equals("lift")) {
            JsonObject j = new JsonObject();
            j.putString("liftID", attrs.getValue("heading"));
            String s = attrs.getValue("status");
            // Example: status "hold" gives 2, "automatic" gives 6, and any unlisted value gives 4.
            status = s.equals("open") ? 1 : s.equals("closed") ? 0 : s.equals("hold") ? 2 : s.equals("automatic") ? 6 : 4;
            j.put("status", new DataNumber(status));
            parsedLifts.items.add(j);
          }
          break;

        case 2:
          if (sName.equals("lift")) {
            JsonObject j = new JsonObject();
            j.putString("liftID", attrs.getValue("id"));
            status = ViewUtils.toInt(attrs.getValue("lift_status"));

            // Only codes 0 and 1 are stored. Any other value leaves the entry without a status, so
            // the merge keeps the 4 set at refresh.
            if (status == 0 || status == 1) {
              j.put("status", new DataNumber(status));
            }

            parsedLifts.items.add(j);
          }
          break;

        case 5:
          if (sName.equals("_LastUpdated")) {
            text = "";
          }
          else if (sName.equals("Lift")) {
            JsonObject j = new JsonObject();
            j.putString("liftID", attrs.getValue("name"));
            String s = attrs.getValue("displayStatus");
            // "Standby" maps to 3 here, while several other modes map standby to 2.
            status = s.equals("Open") ? 1 : s.equals("Closed") ? 0 : s.equals("Standby") ? 3 : 4;
            j.put("status", new DataNumber(status));
            j.putString("openTime", attrs.getValue("times"));
            computeLiftHours(j, false);
            parsedLifts.items.add(j);
          }
          break;

        case 6:
          if (sName.equals("LastUpdate")) {
            text = "";
          }
          else if (sName.equals("lift")) {
            currentLift = new JsonObject();
            currentLift.putString("openTime", attrs.getValue("hours"));
            computeLiftHours(currentLift, false);
          }
          else if (currentLift != null && (sName.equals("Name") || sName.equals("Status"))) {
            // Name and Status text is captured only inside a lift, because currentLift is null
            // elsewhere.
            text = "";
          }
          break;

        // This mode tells elements apart by attributes, not tag names. type="lift" elements carry
        // status text and hours, while elements with a liftname attribute carry a Yes/No open flag
        // and a difficulty.
        case 7:
          if (sName.equals("lifttrails")) {
            lastUpdated = attrs.getValue("lastupdated");
          }
          else if ("lift".equals(attrs.getValue("type"))) {
            JsonObject j = new JsonObject();
            String id = attrs.getValue("id");
            j.putString("liftID", id);
            String s = attrs.getValue("status");

            if (s.equals("Open"))
              status = 1;
            else if (s.equals("Closed"))
              status = 0;
            else if (s.equals("Delayed"))
              status = 3;
            else if (s.equals("Scheduled"))
              status = 5;
            else if (s.equals("Windhold") || s.equals("Weather Hold") || s.equals("Maintenance Hold"))
              status = 2;
            else
              status = 4;

            j.put("status", new DataNumber(status));
            String hours = attrs.getValue("hoursOfOperation");

            // specialHours is used only when hoursOfOperation is absent. With neither, the entry
            // gets no liftHours.
            if (hours == null) {
              hours = attrs.getValue("specialHours");
            }

            if (hours != null) {
              j.putString("openTime", hours);
            }

            computeLiftHours(j, false);
            j.putString("liftMessage", attrs.getValue("message"));
            parsedLifts.items.add(j);

            // Every lift except id "11" gets its location as groupKey.
            if (!id.equals("11")) {
              j.putString("groupKey", attrs.getValue("location"));
            }
          }
          else if (attrs.getValue("liftname") != null) {
            JsonObject j = new JsonObject();
            j.putString("liftID", attrs.getValue("id"));
            String s = attrs.getValue("open");
            String difficulty = attrs.getValue("difficulty");
            status = 4;

            if (s != null) {
              if (s.equals("Yes"))
                status = 1;
              else if (s.equals("No"))
                status = 0;
            }

            j.put("status", new DataNumber(status));
            j.putString("groupKey", attrs.getValue("liftname"));

            if (difficulty != null) {
              j.putString("difficulty", difficulty);
            }

            parsedLifts.items.add(j);
          }
          break;

        case 8:
          if (sName.equals("lifttrails")) {
            lastUpdated = attrs.getValue("lastupdated");
          }
          else if (sName.equals("lift")) {
            String id = attrs.getValue("id");
            Iterator<?> iter = lifts.iterator();
            JsonObject j;

            // Walks the configured lifts until one has the element's id. With no match the method
            // returns, and the element is ignored.
            do {
              if (!iter.hasNext()) {
                return;
              }
              j = (JsonObject)iter.next();
            }
            while (!j.getString("liftID").equals(id));

            // statusID "1" gives 1, "3" gives 0, "7" gives 3 and "2" gives 2. A missing or other
            // value gives 4.
            String s = attrs.getValue("statusID");

            if (s == null)
              status = 4;
            else if (s.equals("1"))
              status = 1;
            else if (s.equals("3"))
              status = 0;
            else if (s.equals("7"))
              status = 3;
            else if (s.equals("2"))
              status = 2;
            else
              status = 4;

            j.put("status", new DataNumber(status));
          }
          break;

        case 9:
          if (sName.equals("lift")) {
            currentLift = new JsonObject();
          }
          else if (currentLift != null && (sName.equals("title") || sName.equals("status") || sName.equals("day_hours") || sName.equals("night_hours"))) {
            // Text of these children is captured only inside a lift. endElement stores it on
            // currentLift.
            text = "";
          }
          break;

        case 11: case 13:
          // Capture starts only while lastUpdated is still null, so once an update time has been
          // set, later LastUpdate elements are not captured.
          if (lastUpdated == null && sName.equals("LastUpdate")) {
            text = "";
          }
          else if (sName.equals("Lift")) {
            currentLift = new JsonObject();
          }
          else if (currentLift != null && (sName.equals("Name") || sName.equals("Status") || sName.equals("MountainAreaName"))) {
            text = "";
          }
          else if (currentLift != null && sName.equals(dayName)) {
            // The element named after today's weekday opens the section whose Open and Close
            // children hold today's hours.
            inSection = true;
          }
          else if (inSection && (sName.equals("Open") || sName.equals("Close"))) {
            text = "";
          }
          break;

        case 14:
          if (sName.equals("updated")) {
            text = "";
          }
          else if (sName.equals("lift")) {
            String id = attrs.getValue("id");
            Iterator<?> iter = lifts.iterator();
            JsonObject j;

            // Same lookup as mode 8: only a configured lift with this id is updated.
            do {
              if (!iter.hasNext()) {
                return;
              }
              j = (JsonObject)iter.next();
            }
            while (!j.getString("liftID").equals(id));

            String s = attrs.getValue("status");

            if (s == null)
              status = 4;
            else if (s.equals("open"))
              status = 1;
            else if (s.equals("closed"))
              status = 0;
            else if (s.equals("onHold"))
              status = 2;
            else if (s.equals("scheduled"))
              status = 5;
            else
              status = 4;

            j.put("status", new DataNumber(status));
          }
          break;

        case 15:
          if (sName.equals("updated")) {
            text = "";
          }
          else if (sName.equals("lift")) {
            JsonObject j = new JsonObject();
            j.putString("liftID", attrs.getValue("id"));
            String s = attrs.getValue("status");
            status = 4;

            if (s != null) {
              if (s.equals("Open"))
                status = 1;
              else if (s.equals("Closed"))
                status = 0;
            }

            j.put("status", new DataNumber(status));
            parsedLifts.items.add(j);
          }
          break;

        case 16:
          if (sName.equals("last_updated")) {
            text = "";
          }
          else if (sName.equals("item")) {
            JsonObject j = new JsonObject();
            j.putString("liftID", attrs.getValue("liftID"));
            String s = attrs.getValue("status");

            if (s == null)
              status = 4;
            else if (s.equals("Open"))
              status = 1;
            else if (s.equals("Closed"))
              status = 0;
            else if (s.equals("Standby"))
              status = 2;
            else
              status = 4;

            j.put("status", new DataNumber(status));
            j.putString("openTime", attrs.getValue("hoursOfOperation"));
            computeLiftHours(j, false);
            parsedLifts.items.add(j);
          }
          break;

        case 18:
          // In summer, this branch reads trail elements of the two listed types as lifts. In
          // winter, it reads lift elements inside the named area.
          if (TappedApp.userSession.isSummer) {
            if (sName.equals("walksBikeStatus")) {
              lastUpdated = attrs.getValue("updated");
            }
            else if (sName.equals("trail")) {
              String type = attrs.getValue("type");

              if ("Summer Lift".equals(type) || "Village Status".equals(type)) {
                JsonObject j = new JsonObject();
                // Only the exact value "open" counts as open. Every other value gives 0.
                status = attrs.getValue("status").equals("open") ? 1 : 0;
                j.put("status", new DataNumber(status));
                j.putString("liftID", attrs.getValue("name"));
                j.putString("groupKey", type);
                parsedLifts.items.add(j);
              }
            }
          }
          else if (sName.equals("area") && attrs.getValue("name").equals("Thredbo")) {
            inThredbo = true;
          }
          else if (inThredbo) {
            if (lastUpdated == null && sName.equals("updated")) {
              text = "";
            }
            else if (sName.equals("lift")) {
              JsonObject j = new JsonObject();
              j.putString("liftID", attrs.getValue("id"));
              String s = attrs.getValue("status");

              // The value is lowercased first, so "Open", "OPEN" and "Normal" all give 1.
              if (s == null)
                status = 4;
              else if ((s = s.toLowerCase()).equals("open") || s.equals("normal"))
                status = 1;
              else if (s.equals("closed"))
                status = 0;
              else if (s.equals("standby"))
                status = 2;
              else
                status = 4;

              j.put("status", new DataNumber(status));
              j.putString("openTime", attrs.getValue("hours"));
              computeLiftHours(j, false);
              parsedLifts.items.add(j);
            }
          }
          break;

        case 19:
          if (sName.equals("report")) {
            lastUpdated = attrs.getValue("updated");
          }
          else if (sName.equals("area")) {
            // The area name persists until the next area element, so each following lift takes it
            // as its groupName.
            areaName = attrs.getValue("name");
          }
          else if (sName.equals("lift")) {
            JsonObject j = new JsonObject();
            j.putString("liftID", attrs.getValue("name"));
            String s = attrs.getValue("status");

            if (s == null)
              status = 4;
            else if ((s = s.toLowerCase()).equals("open"))
              status = 1;
            else if (s.equals("close"))
              status = 0;
            else if (s.equals("onhold"))
              status = 2;
            else
              status = 4;

            j.put("status", new DataNumber(status));

            if (areaName != null) {
              j.putString("groupName", areaName);
            }

            j.putString("openTime", attrs.getValue("hours"));
            computeLiftHours(j, false);
            parsedLifts.items.add(j);
          }
          break;

        case 20:
          if (sName.equals("updated")) {
            text = "";
          }
          else if (sName.equals("area")) {
            areaName = attrs.getValue("name");
          }
          else if (sName.equals("lift")) {
            JsonObject j = new JsonObject();
            j.putString("liftID", attrs.getValue("id"));
            // The status is lowercased, so "Wind Hold" matches "wind hold" and gives 2.
            String s = attrs.getValue("status").toLowerCase();

            if (s.equals("open"))
              status = 1;
            else if (s.equals("closed"))
              status = 0;
            else if (s.equals("delayed"))
              status = 3;
            else if (s.equals("scheduled"))
              status = 5;
            else if (s.equals("wind hold"))
              status = 2;
            else
              status = 4;

            j.put("status", new DataNumber(status));

            if (areaName != null) {
              j.putString("groupKey", areaName);
            }

            j.putString("openTime", attrs.getValue("hours"));
            computeLiftHours(j, false);
            parsedLifts.items.add(j);
          }
          break;

        case 21: case 22: case 23: case 24: case 25:
          // Any of these three element names is treated as the update time.
          if (sName.equals("liftdatetime") || sName.equals("datetime") || sName.equals("updated")) {
            text = "";
          }
          else if (sName.equals("lift")) {
            JsonObject j = new JsonObject();
            j.putString("liftID", attrs.getValue("id"));
            String s = attrs.getValue("status").toLowerCase();

            if (s.equals("open"))
              status = 1;
            else if (s.equals("closed"))
              status = 0;
            else if (s.equals("standby"))
              status = 2;
            else if (s.equals("scheduled"))
              status = 5;
            else
              status = 4;

            j.put("status", new DataNumber(status));
            j.putString("openTime", attrs.getValue("hours"));
            computeLiftHours(j, false);

            // Only in summer is liftarea used as the grouping key.
            if (TappedApp.userSession.isSummer)
              j.putString("groupKey", attrs.getValue("liftarea"));

            parsedLifts.items.add(j);
          }
          break;

        default:
          break;
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
      if (text != null) {
        // SAX may deliver one element's text in several calls, so the pieces are appended rather
        // than assigned.
        text += String.valueOf(ch, start, length);
      }
    }

    @Override
    public void endElement (String namespaceURI, String sName, String qName) {
      // Nothing happens unless text is being captured, a lift is open or the named area is active,
      // so ordinary element ends are skipped.
      if (currentLift != null || text != null || inThredbo) {
        int status;

        switch (AppMode.getMode(TappedApp.resortId)) {
          case 1: case 10:
            // In this mode text is started only at a timestamp element, so whatever it holds at
            // the next element end becomes lastUpdated.
            lastUpdated = text;
            break;

          case 5:
            if (sName.equals("_LastUpdated")) {
              lastUpdated = text;
            }
            break;

          case 6:
            // The lift element's end stores the assembled entry. Clearing currentLift stops child
            // captures until the next lift.
            if (sName.equals("lift")) {
              JsonArray a = parsedLifts;
              JsonObject p = currentLift;
              a.items.add(p);
              currentLift = null;
            }
            else if (sName.equals("LastUpdate")) {
              lastUpdated = text;
            }
            else if (sName.equals("Name")) {
              currentLift.putString("name", text);
            }
            else if (sName.equals("Status")) {
              // "Standby" gives 2 here, and any unlisted text gives 4.
              status = text.equals("Open") ? 1 : text.equals("Closed") ? 0 : text.equals("Standby") ? 2 : 4;
              currentLift.put("status", new DataNumber(status));
            }
            break;

          case 9:
            if (sName.equals("lift")) {
              // Night hours are appended in parentheses before liftHours is computed. For example,
              // day "9-4" and night "5-9" give openTime "9-4 (Night: 5-9)".
              String nightHours = currentLift.getString("nightOpenTime");

              if (nightHours != null) {
                currentLift.putString("openTime", currentLift.getString("openTime") + " (Night: " + nightHours + ")");
              }

              computeLiftHours(currentLift, false);
              parsedLifts.items.add(currentLift);
              currentLift = null;
            }
            else if (sName.equals("title")) {
              currentLift.putString("liftID", text);
            }
            else if (sName.equals("status")) {
              status = text.equals("Open") ? 1 : text.equals("Closed") ? 0 : text.equals("Hold") ? 2 : text.equals("Expected") ? 5 : 4;
              currentLift.put("status", new DataNumber(status));
            }
            else if (sName.equals("day_hours")) {
              currentLift.putString("openTime", text);
            }
            else if (sName.equals("night_hours") && text.length() > 0) {
              // An empty night_hours is not stored, so no Night suffix is added.
              currentLift.putString("nightOpenTime", text);
            }
            break;

          case 11: case 13:
            if (sName.equals("Lift")) {
              computeLiftHours(currentLift, false);
              parsedLifts.items.add(currentLift);
              currentLift = null;
            }
            else if (sName.equals(dayName)) {
              inSection = false;
            }
            else if (sName.equals("LastUpdate")) {
              lastUpdated = text;
            }
            else if (sName.equals("Name")) {
              currentLift.putString("liftID", text);
            }
            else if (sName.equals("Status")) {
              // Order matters. The exact text "Open" gives 1 first, so a longer text starting with
              // "Open", such as "Open at 10", reaches the later startsWith test and gives 5. Any
              // text starting with "Closed" gives 0, and "Scheduled" gives 3.
              status = text.equals("Open") ? 1 : text.startsWith("Closed") ? 0 : (text.equals("Hold") || text.equals("Wind Hold")) ? 2 :
                  text.equals("Delayed") ? 3 : (text.equals("Expected") || text.startsWith("Open")) ? 5 : text.equals("Scheduled") ? 3 : 4;
              currentLift.put("status", new DataNumber(status));
            }
            else if (sName.equals("Open")) {
              currentLift.putString("openTime", text);
            }
            else if (sName.equals("Close")) {
              currentLift.putString("closeTime", text);
            }
            else if (sName.equals("MountainAreaName")) {
              currentLift.putString("groupKey", text);
            }
            break;

          // These modes only capture the update time here. Their lift elements were fully handled
          // when they started.
          case 14: case 15: case 20:
            if (sName.equals("updated")) {
              lastUpdated = text;
            }
            break;

          case 16:
            if (sName.equals("last_updated")) {
              lastUpdated = text;
            }
            break;

          case 18:
            if (!TappedApp.userSession.isSummer) {
              // Leaving the named area ends lift reading for this branch.
              if (sName.equals("area") && inThredbo) {
                inThredbo = false;
              }
              else if (text != null && sName.equals("updated")) {
                lastUpdated = text;
              }
            }
            break;

          case 21: case 22: case 23: case 24: case 25:
            if (sName.equals("liftdatetime") || sName.equals("datetime") || sName.equals("updated")) {
              lastUpdated = text;
            }
            break;

          default:
            break;
        }

        // Capture ends with each handled element, so text from one element does not carry into the
        // next.
        text = null;
      }
    }
  }

  /**
   * Chooses the next URL from idx onward whose time window covers the current minute and starts
   * its fetch. When none is left, it finishes the cycle by merging parsedLifts into lifts.
   */
  public final void loadNextUrl(int idx) {
    JsonArray urls = (JsonArray)liftData.map.get("urls");
    JsonObject tmp;
    String url;
    Date d = new Date();
    // Uses the calendar shared through ViewUtils, set to the current time here.
    GregorianCalendar calendar = ViewUtils.calendar;
    calendar.setTime(d);
    minuteOfDay = calendar.get(Calendar.HOUR_OF_DAY) * 60;
    minuteOfDay += calendar.get(Calendar.MINUTE);
    tmp = null;

    // An entry without startTime is always used. An entry with one is used only when startTime <=
    // minuteOfDay < endTime. Example: at minute 870, an entry with 600 and 960 is chosen, while
    // one with 960 and 1200 is skipped.
    while (idx < urls.size()) {
      tmp = (JsonObject)urls.get(idx);
      if (tmp.map.get("startTime") == null)
        break;

      int startTime = (int)((DataNumber)tmp.map.get("startTime")).value;

      if (minuteOfDay >= startTime && minuteOfDay < (int)((DataNumber)tmp.map.get("endTime")).value)
        break;

      idx++;
    }

    // Stored before fetching so onSuccess reads its block markers from the entry actually fetched.
    urlIndex = idx;
    if (idx < urls.size()) {
      url = tmp.getString("url");
      currentTitle = tmp.getString("displayTitle");
      // The response arrives later through onSuccess or onFailure, which call back here with the
      // next index.
      TappedApp.httpClient.fetch(this, url, null, refreshInterval);
    }
    else {
      fetching = false;
      // On an incomplete cycle, lastFetch is not advanced, so the next refresh fetches again
      // without waiting for the interval.
      if (incomplete) {
        TappedApp.showToast("Lift status information may be incomplete", 0);
      }
      else {
        lastFetch = new Date();
        try {
          // Failures here, such as a missing timestamp, are only logged. lastUpdatedDate then
          // stays null, as set by refresh.
          lastUpdatedDate = timestampFormat.parse(lastUpdated);
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }

      // Group lists are emptied so they can be rebuilt from the sorted lift list below.
      for(JsonObject group : liftGroups) {
        ((JsonArray)group.map.get("lifts")).items.clear();
      }

      int openCount = 0;
      int holdCount = 0;
      int normalLiftCount = 0;

      for(JsonObject lift : lifts) {
        // Hidden lifts are neither updated nor counted.
        if (lift.map.get("hidden") == null) {
          String liftId = lift.getString("liftID");
          String liftName = lift.getString("name");

          for(JsonObject parsedLift : parsedLifts) {
            // A parsed entry matches by liftID or by name. All of its fields overwrite the
            // configured lift's fields.
            if (liftId.equals(parsedLift.getString("liftID")) || liftName.equals(parsedLift.getString("name"))) {
              for (String key : parsedLift.keys())
                lift.put(key, parsedLift.getValue(key));

              // A counted match ends the search for that lift. A lift marked ignoreInCount keeps
              // scanning, so it can take fields from several matching entries.
              if (!lift.getBoolean("ignoreInCount")) {
                int i = (int)(((DataNumber)lift.map.get("status")).value);
                normalLiftCount++;

                // Status 1 counts as open, and for resort ids 5 and 13 status 3 also counts as
                // open. Status 2 counts as on hold.
                if (i == 1 || (i == 3 && (TappedApp.resortId == 5 || TappedApp.resortId == 13))) {
                  openCount++;
                }
                else if (i == 2) {
                  holdCount++;
                }
                break;
              }
            }
          }
        }
      }

      // The sort runs under TrackLogManager.LOCK, so it does not overlap other code that holds
      // that lock while using the list.
      synchronized (TrackLogManager.LOCK) {
        lifts.sort(true, "name");
      }

      // Each visible lift goes into the first group it matches. Because lifts were sorted first,
      // each group's list is in name order.
      for(JsonObject lift : lifts) {
        if (lift.map.get("hidden") != null)
          continue;

        grouploop:
        for(JsonObject group : liftGroups) {
          String groupName = group.getString("groupName");
          if (groupName != null && groupName.length() != 0) {
            // A group with a name matches on groupKey or groupName. A group whose groupName is
            // missing or empty accepts any lift that reaches it.
            if (!group.getString("groupKey").equals(lift.getString("groupKey")) && !groupName.equals(lift.getString("groupName")))
              continue grouploop;
          }
          ((JsonArray)group.map.get("lifts")).items.add(lift);
          break;
        }
      }

      // liftTotal holds the number of matched, counted lifts, openLiftCount the open ones and
      // liftHoldCount those on hold.
      liftTotal = normalLiftCount;
      // The counts are set before the broadcast, so receivers read the new values.
      openLiftCount = new DataNumber(openCount);
      liftHoldCount = new DataNumber(holdCount);
      // Sent even after an incomplete cycle, so listeners also update when some data is missing.
      TappedApp.broadcastAction(liftsUpdatedAction);
    }
  }
}
