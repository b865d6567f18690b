package app.config;

/** An error the server reported: its kind, the error code and its detail text. */
public class ErrorEvent {
	public final int type;
	public final String error;
	public final String detail;

	public ErrorEvent(int type, String error, String detail) {
		this.type = type;
		this.error = error;
		this.detail = detail;
	}
}
