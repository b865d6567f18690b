/*
 * An Entity that receives events with the sharing session, event code, status and payload.
 */
package app.model;

import app.util.Entity;

public interface Listener extends Entity {
	void dispatchEvent(SharingSession context, int event, int status, Object data);
}//interface Listener
