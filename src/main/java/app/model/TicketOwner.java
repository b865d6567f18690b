package app.model;

import app.config.TicketIcon;
import app.data.Persistable;

/** The owner of a ticket: whom it belongs to and the icon shown for it. */
public interface TicketOwner extends Persistable {
	TicketIcon getIcon();
	boolean matches(TicketOwner other);
}
