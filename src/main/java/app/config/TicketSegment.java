package app.config;

import app.data.Persistable;
import app.model.Version;

/** A record of a ticket (an invite) as the session keeps it (SegmentRecord). */
public interface TicketSegment extends Version, Persistable {
	void bindTo(AppHost session);
	ManagedTicket getOwnerTicket();
	void mergeWith(AppHost session, TicketSegment other);
}
