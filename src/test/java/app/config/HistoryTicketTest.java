/*
 * Checks how HistoryTicket's state changes over time, its rules for adding segment records, and
 * its round trip through a JsonValue node. setTimes with true sets the start time and with false
 * the end time, and updateStateForTime compares against these. writeTo and readFrom carry the
 * code, message, records, times and route.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HistoryTicketTest {
    /**
     * Each record gets the same address, so the round trip can check it on the first record read
     * back.
     */
    static SegmentRecord record(int type, String tag) {
        SegmentRecord r = new SegmentRecord();
        r.type = type;
        r.tag = tag;
        r.address = "555-0100";
        return r;
    }

    @Test
    public void stateFollowsEndTimesAndOnlyMovesForward() {
        HistoryTicket ticket = new HistoryTicket(false);
        ticket.setTimes(1000, true);
        ticket.setTimes(1500, false);
        // 900 is before the start of 1000, so the state is 16. 1200 lies between 1000 and 1500, so
        // it is 32. 1600 is past the end, so it is 64. Each change returns true.
        assertTrue(ticket.updateStateForTime(900));
        assertEquals(16, ticket.getState());
        assertTrue(ticket.updateStateForTime(1200));
        assertEquals(32, ticket.getState());
        assertTrue(ticket.updateStateForTime(1600));
        assertEquals(64, ticket.getState());
        // Going back from 64 to 16 is refused and the state is kept, so the state only moves
        // forward.
        assertFalse(ticket.setState(16));
        assertEquals(64, ticket.getState());
    }

    @Test
    public void recordRulesAndStorageRoundTrip() {
        HistoryTicket ticket = new HistoryTicket(false);
        // A second type 4 record is refused, while type 6 is taken twice and type 8 is then
        // refused, which leaves three records.
        assertTrue(ticket.addRecord(record(4, null)));
        assertFalse(ticket.addRecord(record(4, null)));
        assertTrue(ticket.addRecord(record(6, null)));
        assertTrue(ticket.addRecord(record(6, null)));
        assertFalse(ticket.addRecord(record(8, null)));
        assertTrue(ticket.applyUpdate(60000, "hi", null));
        // The code comes back trimmed and upper-cased as "AB-12".
        ticket.setCode(" ab-12 ");
        ticket.setTimes(5000, true);
        ticket.setTimes(7000, false);
        LocationHistory route = new LocationHistory();
        for (long t : new long[] {100, 200}) {
            LocationPoint p = new LocationPoint();
            p.time = t;
            p.latitude = 46.5;
            route.append(p);
        }
        ticket.setRoute(route);
        JsonValue node = new JsonValue(JsonValue.JSON_OBJECT);
        ticket.writeTo(node, 0);

        HistoryTicket back = new HistoryTicket(false);
        back.readFrom(node);
        assertEquals("AB-12", back.getCode());
        assertEquals("hi", back.getMessage());
        assertEquals(3, back.records.size());
        assertEquals("555-0100", back.records.elementAt(0).getAddress());
        assertEquals(7000, back.lastTime);
        // 6000 lies between the stored times 5000 and 7000, so the state is 32.
        back.updateStateForTime(6000);
        assertEquals(32, back.getState());
        // a stored route can be stored again
        JsonValue again = new JsonValue(JsonValue.JSON_OBJECT);
        back.writeTo(again, 0);
        assertEquals(2, again.getChild("route").getChild("locs").size());
    }
}
