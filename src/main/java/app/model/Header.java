package app.model;

/**
 * An Observer whose only added member is a string value.
 */
public interface Header extends Observer {
	String getValue();
}//interface Header
