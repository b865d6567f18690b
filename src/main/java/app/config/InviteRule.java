/*
 * Describes an invite rule as a geo trigger. writeTo nests the invite code, its two flags and a
 * "geo_circle" rule under "event", and puts the action under "action". readFrom reads the same
 * shape back, plus an "id", and rebuilds the location from the stored lat, lng and radius through
 * GeoFactory. As a trigger it reports its id as name, type 6 and version 1, has no page or flag,
 * and is never active.
 */
package app.config;

import app.core.Location;
import app.core.ValueNode;
import app.geo.GeoFactory;
import app.model.Flag;
import app.model.Page;
import app.model.GeoTrigger;

public class InviteRule implements GeoTrigger {
	public String id;
	
	public String inviteCode;
	
	public boolean initial;
	
	public boolean recurring;
	
	public Location location;
	
	public ActionConfig action;
	
	@Override
	public void writeTo(ValueNode root, int flags) {
		JsonValue eventNode = new JsonValue(JsonValue.JSON_OBJECT);
		eventNode.putString("type", "invite");
		eventNode.putString("invite_code", inviteCode);
		eventNode.putBoolean("initial", initial);
		eventNode.putBoolean("recurring", recurring);
		JsonValue ruleNode = new JsonValue(JsonValue.JSON_OBJECT);
		ruleNode.putString("type", "geo_circle");
		
		// Without a location the rule holds only its type, and readFrom then finds no center and
		// leaves location unset.
		if (location != null) {
			JsonValue centerNode = new JsonValue(JsonValue.JSON_OBJECT);
			centerNode.putDouble("lat", location.getLatitude());
			centerNode.putDouble("lng", location.getLongitude());
			ruleNode.put("center", centerNode);
			ruleNode.putDouble("radius", location.getRadius());
		}
		
		eventNode.put("rule", ruleNode);
		root.put("event", eventNode);
		JsonValue actionNode = new JsonValue(JsonValue.JSON_OBJECT);
		
		// A null action still writes an empty "action" object.
		if (action != null) {
			action.writeTo(actionNode, 0);
		}
		
		root.put("action", actionNode);	
	}
	
	@Override
	public void readFrom(ValueNode root) {
		id = root.getString("id");	
		ValueNode eventNode = root.getChild("event");
		
		if (eventNode != null) {
			inviteCode = eventNode.getString("invite_code");
			// A missing flag reads as false, since getBoolean returns false for an absent key.
			initial = eventNode.getBoolean("initial");
			recurring = eventNode.getBoolean("recurring");
			ValueNode ruleNode = eventNode.getChild("rule");
			
			if (ruleNode != null) {
				ValueNode centerNode = ruleNode.getChild("center");
				
				// A rule written without a location has no center.
				if (centerNode != null) {
					location = GeoFactory.create(centerNode.getDouble("lat"), 
							centerNode.getDouble("lng"), 
							ruleNode.getDouble("radius"), 
							null);
				}
			}
		}
		
		ValueNode actionNode = root.getChild("action");			
		
		// A missing action node leaves any earlier action on this object in place.
		if (actionNode != null) {
			action = new ActionConfig();
			action.readFrom(actionNode);
		}
	}
		
	@Override
	public String getName() {
		return id;
	}
	
	@Override
	public Location getLocation() {
		return location;
	}
	
	@Override
	public int getType() {
		return 6;
	}
	
	@Override
	public int getVersion() {
		return 1;
	}
	
	@Override
	public Page getPage() {
		return null;
	}
	
	@Override
	public Flag getFlag() {
		return null;
	}
	
	@Override
	public boolean isActive() {
		return false;
	}
}
