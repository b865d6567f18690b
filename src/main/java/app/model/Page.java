package app.model;

import app.config.Coordinates;
import app.config.TravelMode;
import app.util.ReadOnlyList;
import app.util.Identified;
import app.util.Table;
import app.util.ValueNode;

import java.util.Enumeration;

/**
 * Declares clone as returning Page, so copies need no cast.
 */
public interface Page extends Observer, Identified {
  String getName();
	String getCaption();
	int getState();
	String getVersionTag();
	Document getDocument();
	Cursor2 getCursor();
	boolean isEnabled();
	Frame getFrame();
	ReadOnlyList<Version> getVersions();
	long getSize();
	boolean isLocked();
	String getKind();
	Page clone();
	boolean isOpen();
	boolean apply(boolean b, boolean msg);
	boolean isDirty();
	boolean isVisible();
	void setTag(String s);
	void setOwner(String owner);
	void setEnabled(boolean status);
	boolean isPinned();
	boolean hasVersion(Version cut);
	TravelMode getMode();
	long getStamp();
	String getBody();
	/**
	 * getIds enumerates Long values, matching the long id taken by getNode, update and
	 * getSettings.
	 */
	ValueNode getNode(long id, String key);
	long getTotal();
	boolean isHidden();
	Coordinates getOrigin();
	Coordinates getTarget();
	/**
	 * Returns a boolean result for the id, key and cursor given.
	 */
	boolean update(long id, String lastKey, Cursor2 cursor);
	Enumeration<Long> getIds();
	Version findVersion(String s);
	boolean isActive();
	long getLimit();
	boolean isClosed();
	boolean contains(Version cut);
	boolean isReady();
	Table<String, Setting> getSettings(long id);
}// interface Page
