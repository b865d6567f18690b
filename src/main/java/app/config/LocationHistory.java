/*
 * Keeps a deque of location samples with a count and priority. addIfNewer accepts only samples not
 * older than the latest it accepted. prune removes samples from the front while they are at least
 * age older than the given time, or every past sample when wipe is set. merge runs another
 * history's samples through addIfNewer and keeps a reference to that list until detach. Samples
 * are saved as objects in a "locs" array and read back as LocationPoint objects.
 */
package app.config;

import app.core.LocationView;
import app.core.ValueNode;
import app.data.LocationSample;
import app.util.Deque;

public class LocationHistory implements Coordinates {
	public int count;
	
	public LocationHistory() {
		count = 0;
		priority = 0;
	}
	
	public LocationHistory(int sz) {
		count = sz;
		priority = 0;
	}
	
	@Override
	public LocationView<LocationSample> getView() {
		return locations;
	}
	
	// The argument is ignored; only the reference to the last merge source is dropped.
	@Override
	public void detach(Deque<LocationSample> other) {
		otherList = null;
	}
	
	@Override
	public boolean prune(long currentTimeMillis, boolean wipe, long age) {
		boolean change = false;
		
		while (!locations.isEmpty()) {
			LocationSample lp = locations.getFirst();
			long ts = lp.getTime();
			// A sample in the future keeps difference -1, which is below the threshold and stops
			// pruning.
			long difference = -1;
			
			if (currentTimeMillis >= ts) {
				difference = currentTimeMillis - ts;
			}
			
			// With wipe the threshold is 0. Otherwise, with now 1000 and age 300, a sample at 800
			// has difference 200 and stays, ending the loop.
			if (difference < (wipe ? 0 : age)) {
				break;
			}
			else {
				locations.removeFirst();
				change = true;
			}
		}
		
		return change;
	}
	
	@Override
	public boolean addIfNewer(LocationSample lp, long age) {		
		// A non-positive age rejects every sample before its time is checked.
		if (age <= 0) {
			return false;
		}
		
		long ts = lp.getTime();
		
		// Equal timestamps are accepted; lastTimestamp starts at 0, and append and readFrom leave
		// it unchanged.
		if (ts < lastTimestamp) {
			return false;
		}
		
		lastTimestamp = ts;
		locations.addLast(lp);
		
		return true;		
	}
	
	@Override
	public void merge(Coordinates other, long age) {
		// The other history must be a LocationHistory, or the cast throws.
		LocationHistory chart = (LocationHistory)other;
		otherList = chart.locations;
		Deque.Cursor<LocationSample> cur = (Deque.Cursor<LocationSample>)otherList.elements();
		
		while (cur.hasMoreElements()) {
			LocationSample lp = (LocationSample)cur.nextElement();
			addIfNewer(lp, age);
		}
	}
	
	@Override
	public void writeTo(ValueNode o, int flags) {
		JsonValue lst = new JsonValue(JsonValue.JSON_ARRAY);
		Deque.Cursor<LocationSample> cur = (Deque.Cursor<LocationSample>)locations.elements();
		
		while (cur.hasMoreElements()) {
			// Every stored point must be a LocationPoint here, as readFrom makes them.
			LocationPoint lp = (LocationPoint)cur.nextElement();
			JsonValue node = new JsonValue(JsonValue.JSON_OBJECT);
			lp.writeTo(node, flags);
			lst.add(node);
		}
		
		o.put("locs", lst);
	}
	
	@Override
	public void readFrom(ValueNode root) {
		ValueNode lst = root.getChild("locs");
		
		if (lst != null) {
			int sz = lst.size();
			
			for (int i = 0; i < sz; i++) {
				ValueNode node = lst.get(i);
				LocationPoint lp = new LocationPoint();
				lp.readFrom(node);
				locations.addLast(lp);
			}
		}
	}
	
	@Override
	public void setLocations(Deque<LocationSample> lst) {
		locations = lst;
	}
	
	public void setCount(int x) {
		count = x;
	}
	
	@Override
	public int getCount() {
		return count;
	}
	
	@Override
	public int getPriority() {
		return priority;
	}
	
	@Override
	public void setPriority(int x) {
		priority = x;
	}
	
	@Override
	public int length() {
		return locations.size();
	}
	
	@Override
	public void append(LocationSample p) {
		locations.addLast(p);
	}
	
	@Override
	public Deque<LocationSample> getOtherList() {
		return otherList;
	}
	
	@Override
	public Deque<LocationSample> getLocations() {
		return locations;
	}
	
	public int priority;
	
	public Deque<LocationSample> locations = new Deque<LocationSample>();
	
	public Deque<LocationSample> otherList;
	
	public long lastTimestamp;
}
