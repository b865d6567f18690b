package app.model;

import app.config.TicketIcon;
import app.data.Persistable;

/** The owner of a ticket: whom it belongs to and the icon shown for it. */
public interface DataUtil extends Persistable {
	TicketIcon getIcon();
	boolean matches(DataUtil other);
}
