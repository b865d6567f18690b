package app.model;

import app.config.Extent;
import app.util.Identified;

/**
 * clone returns Version, so copies need no cast.
 */
public interface Version extends Identified {
	long getId();
	String getHash();
	String getAuthor();
	String getKind();
	String getBody();
	void setDigest(String digest);
	Extent getSpan();
	Extent getExtent();
	Page getPage();
	String getSummary();
	String getNote();
	long getSize();
	boolean isDirty();
	String getComment();
	int getState();
	String getDigest();
	int getOrder();
	int getType();
	int getRevision();
	/**
	 * Pairs with getPage; digest, comment, locking and visibility also have setters here.
	 */
	void setPage(Page page);
	Version clone();
	void setLocked(boolean enabled);
	void setComment(String comment);
	boolean isMerged();
	boolean isVisible();
	void setVisible(boolean b);
	boolean apply(boolean update);
}//interface Version
