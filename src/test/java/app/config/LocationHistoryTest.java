/*
 * Checks that LocationHistory only accepts points newer than its last one and that prune drops old
 * points.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LocationHistoryTest {
    static LocationPoint at(long time) {
        LocationPoint p = new LocationPoint();
        p.time = time;
        return p;
    }

    @Test
    public void keepsPointsInTimeOrderAndPrunesOldOnes() {
        LocationHistory history = new LocationHistory();
        assertTrue(history.addIfNewer(at(4000), 1));
        assertTrue(history.addIfNewer(at(6000), 1));
        // 5000 is older than the last point at 6000, so it is refused. 7000 is newer but is still
        // refused when the second argument is 0.
        assertFalse(history.addIfNewer(at(5000), 1));
        assertFalse(history.addIfNewer(at(7000), 0));
        // Called with 10000 and 5000, prune drops the point at 4000, which is older than 10000 −
        // 5000, and keeps the one at 6000. With the flag true, the same call empties the history.
        assertTrue(history.prune(10000, false, 5000));
        assertEquals(1, history.length());
        assertEquals(6000, history.getLocations().getFirst().getTime());
        assertTrue(history.prune(10000, true, 5000));
        assertEquals(0, history.length());
    }
}
