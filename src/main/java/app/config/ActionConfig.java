/*
 * Saves and loads an action's type, URL, method, headers and JSON body as named entries of a value
 * node.
 */
package app.config;

import app.core.ValueNode;
import app.data.Persistable;

public class ActionConfig implements Persistable {
	public String type;
	
	public String url;
	
	public String method;
	
	public ValueNode headers;
	
	public ValueNode json;
	
	@Override
	public void writeTo(ValueNode root, int flags) {
		root.putString("type", type);
		root.putString("url", url);
		root.putString("method", method);
		
		// A missing headers or body is replaced by an empty object that is kept on this instance,
		// so the node gets an object instead of null.
		if (headers == null) {
			headers = new JsonValue(JsonValue.JSON_OBJECT);
		}
		
		root.put("headers", headers);
		
		if (json == null) {
			json = new JsonValue(JsonValue.JSON_OBJECT);
		}
		
		root.put("json", json);
	}
	
	@Override
	public void readFrom(ValueNode root) {
		type = root.getString("type");
		url = root.getString("url");
		headers = root.getChild("headers");
		method = root.getString("method");
		json = root.getChild("json");
	}
}
