package app.model;

import app.util.ReadOnlyList;

/**
 * getWindows filters by a flag, while getAllWindows takes no argument.
 */
public interface Tab extends Observer {
	String getName();
	String getKind();
	int getState();
	ReadOnlyList<Window> getWindows(boolean b);
	ReadOnlyList<Window> getAllWindows();
	Window findWindow(String window);
	void refresh();
}//interface Tab
