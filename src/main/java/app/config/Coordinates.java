/*
 * Declares a stored route of location samples kept oldest first, with pruning by age, merging of
 * another route, a second list and a priority, all persisted through Persistable.
 */
package app.config;

import app.data.Persistable;
import app.data.LocationSample;
import app.core.LocationView;
import app.util.Deque;

/** A route: location points oldest first (LocationHistory). */
public interface Coordinates extends Persistable {
	LocationView<LocationSample> getView();
	void detach(Deque<LocationSample> other);
	boolean prune(long currentTimeMillis, boolean wipe, long age);
	boolean addIfNewer(LocationSample lp, long age);
	void merge(Coordinates other, long age);
	void setLocations(Deque<LocationSample> lst);
	int getCount();
	int getPriority();
	void setPriority(int x);
	int length();
	void append(LocationSample p);
	Deque<LocationSample> getOtherList();
	Deque<LocationSample> getLocations();
}
