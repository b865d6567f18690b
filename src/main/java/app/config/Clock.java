/*
 * Supplies the current time; EventStore takes its instance from the host.
 */
package app.config;

public interface Clock {
	long getTime();
}
