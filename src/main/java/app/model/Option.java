package app.model;

import app.util.ContactInfo;

/**
 * An Observer with text, a state, a contact, and selected and default flags.
 */
public interface Option extends Observer {
	String getText();
	int getState();
	ContactInfo getContact();
	boolean isSelected();
	boolean isDefault();
}//interface Option
