package app.config;

import app.data.Persistable;
import app.data.ScanConfig;
import app.core.LocationView;
import app.util.Deque;

/** A route: location points oldest first (LocationHistory). */
public interface Coordinates extends Persistable {
	LocationView<ScanConfig> getView();
	void detach(Deque<ScanConfig> other);
	boolean prune(long currentTimeMillis, boolean wipe, long age);
	boolean addIfNewer(ScanConfig lp, long age);
	void merge(Coordinates other, long age);
	void setLocations(Deque<ScanConfig> lst);
	int getCount();
	int getPriority();
	void setPriority(int x);
	int length();
	void append(ScanConfig p);
	Deque<ScanConfig> getOtherList();
	Deque<ScanConfig> getLocations();
}
