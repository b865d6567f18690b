package app.config;

/** The icon of a ticket's owner and the session status it is drawn with. */
public class TicketIcon {
	public String url;
	public int status;

	public TicketIcon(String url) {
		this.url = url;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
