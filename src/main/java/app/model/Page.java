/*
 * An observable, identified record with state, code, message, timing, an owning user and a list of
 * Versions. Callers can clone it, set it enabled, request a cancel, clear fields or apply an
 * update, and each of these actions returns a boolean.
 */
package app.model;

import app.util.ReadOnlyList;
import app.util.Identified;

public interface Page extends Observer, Identified {
  String getName();
	int getState();
	String getCode();
	String getMessage();
	long getEndTime();
	long getTotalDuration();
	boolean isClient();
	boolean isBeforeDeadline();
	boolean isEnabled();
	SharingUser getUser();
	ReadOnlyList<Version> getRecords();
	Page clone();
	boolean isVisible();
	void setEnabled(boolean status);
	boolean requestCancel();
	boolean clearFields(boolean clearMessage, boolean clearDestination);
	/**
	 * Returns a boolean result for the duration, message and destination given.
	 */
	boolean applyUpdate(long duration, String message, Place destination);
	boolean isActive();
}// interface Page
