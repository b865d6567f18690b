/*
 * An identified record with code, kind, address, URL, message, times, viewers, state and type. It
 * takes an Environment context and brackets a client send with begin and complete calls.
 */
package app.model;

import app.util.Environment;
import app.util.Identified;

public interface Version extends Identified {
	String getCode();
	String getKind();
	String getAddress();
	String getUrl();
	String getMessage();
	String getTag();
	String getDetail();
	long getTime();
	long getLastViewed();
	int getViewers();
	int getState();
	int getType();
	void setContext(Environment context);
	void beginClientSend();
	void completeClientSend(boolean sent);
	Version clone();
}//interface Version
