/*
 * An Observer with a name, a Version, and start and end Tags.
 */
package app.model;

public interface Group extends Observer {
	String getName();
	Version getVersion();
	Tag getStartTag();
	Tag getEndTag();
}//interface Group
