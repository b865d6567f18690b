package app.model;

import app.util.ContactInfo;
import app.util.ReadOnlyList;
import app.util.ScanConfig;

/**
 * Pages can be read as a list, as the active or default page, or by name through pageNamed and
 * hasPage.
 */
public interface Frame extends Observer {
	String getName();
	String getCaption();
	Page getActivePage();
	ScanConfig getScanConfig();
	Page getDefaultPage();
	Page pageNamed(String name);
	Option getOption();
	boolean isOpen();
	boolean isMaximized();
	ReadOnlyList<Page> getPages();
	boolean hasPage(String name);
	boolean accepts(ContactInfo info);
}// interface Frame
