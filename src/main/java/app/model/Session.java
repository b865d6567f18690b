/*
 * An Observer giving access to a Cache, a Header, links, groups and slots. It offers lookups by
 * name, a root slot and methods to add or remove links.
 */
package app.model;

import app.util.ReadOnlyList;

public interface Session extends Observer {
	String getName();

	Cache getCache();

	Header getHeader();

  Link findLink(String s);
  
  Slot slotFor(String name);
  
  Slot getRootSlot();
  
  Group findGroup(String gname);
  
  Slot slotNamed(String name);

  ReadOnlyList<Link> getLinks();

  ReadOnlyList<Group> getGroups();
  
  ReadOnlyList<Slot> getSlots();

  int getState();

  void addLink(Link link);

  void removeLink(Link link);
} // interface Session
