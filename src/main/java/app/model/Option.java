package app.model;

/**
 * An Observer with text, a state, and selected and default flags.
 */
public interface Option extends Observer {
	String getText();
	int getState();
	boolean isSelected();
	boolean isDefault();
}//interface Option
