/*
 * Holds one JSON value as a tagged node: type selects which of number, longValue, flag, text,
 * properties or items has meaning. Only the type constructor creates containers. Mutators and
 * keyed getters do nothing, or return null, zero or false, when the node lacks the matching
 * container, so a call on the wrong kind is ignored rather than failing. clone deep-copies
 * children. Equality compares type first and then content, recursing through children, and
 * hashCode caches its result in a HashBuilder.
 */
package app.config;

import app.core.ValueBase;
import app.core.ValueNode;
import app.util.DataUtil;
import app.util.ReadOnlyList;
import app.util.KeyedMap;
import app.util.SafeVector;
import app.util.StringUtils;
import java.util.Enumeration;

public class JsonValue implements ValueNode {
	/**
	 * The tags are distinct bit values, but the code only compares them for equality.
	 */
	public static final int JSON_ARRAY = 1;
	
	public static final int JSON_OBJECT = 2;
	
	public static final int JSON_DOUBLE = 4;
	
	public static final int JSON_LONG = 8;
	
	public static final int JSON_BOOLEAN = 16;
	
	public static final int JSON_STRING = 32;
	
	public static final int JSON_NULL = 64;
	
	public int type;
	
	/**
	 * Null until hashCode first runs.
	 */
	public HashBuilder hashCache;
	
	public double number;
	
	public long longValue;
	
	public boolean flag;
	
	public KeyedMap<String, ValueNode> properties;
	
	public SafeVector<ValueNode> items;
	
	public String text;
	
	/**
	 * number starts as NaN so that doubleValue on a null node does not read as zero.
	 */
	public JsonValue() {
		type = JSON_NULL;
		number = Double.NaN;
	}
	
	public JsonValue(int t) {
		type = t;
		// Only arrays get items and only objects get properties; any other tag passed here leaves
		// both null.
		items = (JSON_ARRAY == t) ? new SafeVector<ValueNode>() : null;
		properties = (JSON_OBJECT == t) ? new KeyedMap<String, ValueNode>() : null;
	}
	
	public JsonValue(double x) {
		type = JSON_DOUBLE;
		number = x;
		// The cast truncates toward zero, e.g. 2.9 gives longValue 2 and -2.9 gives -2.
		longValue = (long)x;
	}
	
	public JsonValue(long x) {
		type = JSON_LONG;
		longValue = x;
		number = (double)x;
	}
	
	public JsonValue(String x) {
		type = JSON_STRING;
		text = x;
	}
	
	public JsonValue(boolean x) {
		type = JSON_BOOLEAN;
		flag = x;
	}

	@Override
	public String getString(String name) {
		String x = null;
		
		// Returns null for a missing key or a non-object node; a non-string JsonValue child also
		// gives null, because stringValue returns its unset text.
		if (properties != null) {
			ValueNode node = (ValueNode)properties.get(name);
			
			if (node != null) {
				x = node.stringValue();
			}
		}		
		
		return x;
	}
	
	@Override
	public Enumeration<String> keys() {
		return (properties != null) ? properties.keys() : null;
	}
	
	@Override
	public void remove(int index) {
		if (items != null) {
			items.removeElementAt(index);
		}
	}
	
	@Override
	public int size() {
		// Arrays report their item count, objects their key count, and scalars 0.
		int sz = 0;
		
		if (items != null) {
			sz = items.size();
		}
		else if (properties != null) {
			sz = properties.size();
		}
		
		return sz;
	}
	
	@Override
	public double doubleValue() {
		return number;
	}
	
	@Override
	public boolean booleanValue() {
		return flag;
	}
	
	@Override
	public void add(ValueNode child) {
		if (items != null) {
			items.addElement(child);
		}
	}
 	
	@Override
	public void remove(String name) {
		if (properties != null) {
			properties.remove(name);
		}
	}
		
	@Override
	public void insert(int index, ValueNode child) {
		// An index equal to size appends at the end; larger indices are ignored.
		if (items != null && items.size() >= index) {
			items.insertElementAt(child, index);
		}
	}
	
	@Override
	public ValueNode get(int index) {
		ValueNode node = null;
		
		if (items != null && items.size() > index) {
			node = (ValueNode)items.elementAt(index);
		}
		
		return node;
	}
	
	@Override
	public String getStringAt(int index) {
		String x = null;
		
		if (items != null && items.size() > index) {
			x = ((ValueNode)items.elementAt(index)).stringValue();
		}
		
		return x;
	}
	
	@Override
	public void put(String name, ValueNode child) {
		if (properties != null) {
			properties.put(name, child);
		}
	}
	
	@Override
	public ValueNode getChild(String name) {
		return (properties != null) ? (ValueNode)properties.get(name) : null;
	}
	
	@Override
	public boolean isObject() {
		return JSON_OBJECT == type;
	}
	
	@Override
	public ReadOnlyList<ValueNode> getList() {
		// Returns the items field itself, so changes through it are seen by this node; non-arrays
		// return null.
		return items;
	}

	@Override
	public long getLong(String name) {
		long x = 0;
		
		if (properties != null) {
			ValueNode node = (ValueNode)properties.get(name);
			
			if (node != null) {
				x = node.longValue();
			}
		}
		
		return x;
	}
	
	@Override
	public double getDouble(String name) {
		double x = 0;
		
		if (properties != null) {
			ValueNode node = (ValueNode)properties.get(name);
			
			if (node != null) {
				x = node.doubleValue();
			}
		}
		
		return x;
	}
	
	@Override
	public long longValue() {
		return longValue;
	}
	
	@Override
	public boolean getBoolean(String name) {
		boolean x = false;
		
		if (properties != null) {
			ValueNode node = (ValueNode)properties.get(name);
			
			if (node != null) {
				x = node.booleanValue();
			}
		}
		
		return x;
	}
	
	@Override
	public String stringValue() {
		return text;
	}
	
	@Override
	public int type() {
		return type;
	}
	
	@Override
	public void setBoolean(boolean b) {
		// Clearing the containers and text matches the new type, while number and longValue keep
		// their old values.
		type = JSON_BOOLEAN;
		flag = b;
		items = null;
		properties = null;
		text = null;
	}
	
	@Override
	public boolean containsKey(String name) {
		return (properties != null) ? properties.containsKey(name) : false;
	}
	
	@Override
	public void removeElement(ValueNode item) {
		if (items != null) {
			items.removeElement(item);
		}
	}
	
	@Override
	public void putString(String name, String value) {
		if (properties != null) {
			DataUtil.putString(value, properties, name);
		}
	}
	
	@Override
	public ValueNode clone() {
		// The type constructor gives the copy fresh containers for arrays and objects, which the
		// switch fills with cloned children.
		JsonValue copy = new JsonValue(type);
		copy.longValue = longValue;
		copy.flag = flag;
		copy.number = number;
		copy.text = text;
		
		switch (type) {
		case JSON_ARRAY:
			int sz = items.size();
			
			for (int i = 0; i < sz; i++) {
				ValueNode node = (ValueNode)items.elementAt(i);
				copy.items.addElement(node.clone());
			}
			
			break;
		case JSON_OBJECT:
			Enumeration<String> it = properties.keys();
			
			while (it.hasMoreElements()) {				
				String key = it.nextElement();
				ValueNode node = (ValueNode)properties.get(key);
				
				copy.properties.put(key, node.clone());
			}
			
			break;
		}	
		
		return copy;
	}
	
	@Override
	public void putDouble(String name, double x) {
		if (properties != null) {
			properties.put(name, new JsonValue(x));
		}
	}
	
	@Override
	public void putLong(String name, long x) {
		if (properties != null) {
			DataUtil.putLong(x, properties, name);
		}
	}
	
	@Override
	public void putBoolean(String name, boolean x) {
		if (properties != null) {
			properties.put(name, new JsonValue(x));
		}
	}
	
	@Override
	public boolean equals(Object other) {
		return other instanceof JsonValue && valueEquals((ValueBase)other);
	}
	
	// The hash is computed once and cached; later changes to the value do not update it.
	@Override
	public int hashCode() {
		if (hashCache == null) {
			hashCache = new HashBuilder();
			
			switch (type) {
			case JSON_ARRAY:
				int sz = items.size();
				
				for (int i = 0; i < sz; i++) {
					ValueNode node = (ValueNode)items.elementAt(i);
					hashCache.mix(node.hashCode());
				}
				
				break;
			case JSON_OBJECT:
				Enumeration<String> it = properties.keys();
				
				while (it.hasMoreElements()) {				
					String key = it.nextElement();
					ValueNode node = (ValueNode)properties.get(key);
					
					// Keys are not mixed, so objects with the same values under different keys can
					// share a hash; valueEquals still tells them apart.
					hashCache.mix(node.hashCode());
				}
				
				break;
			
			case JSON_DOUBLE:
				hashCache.mixLong(Double.doubleToLongBits(number));
				break;
			
			case JSON_LONG:
				hashCache.mixLong(longValue);
				break;
			
			case JSON_STRING:				
				hashCache.mix(text.hashCode());
				break;
			
			case JSON_BOOLEAN:
				// True mixes 0 and false mixes 1, e.g. a true node hashes to 17*37+0 = 629.
				hashCache.mix(flag ? 0 : 1);
				break;
			
			case JSON_NULL:
				hashCache.mix(0);
				break;
			}
		}
			
		return hashCache.hash;
	}
	
	@Override
	public boolean valueEquals(ValueBase other) {
		// The cast throws for a ValueBase that is not a JsonValue; equals checks instanceof first.
		JsonValue that = (JsonValue)other;
		
		if (that == null) {
			return false;
		}
		
		// A double node and a long node holding the same number are unequal here, because their
		// tags differ.
		if (type != that.type) {
			return false;
		}
		
		boolean eq = true;
		
		switch (type) {
		case JSON_ARRAY:
			int sz = items.size();
			
			if (sz != that.items.size()) {
				return false;
			}
			
			for (int i = 0; i < sz; i++) {
				ValueNode node = (ValueNode)items.elementAt(i);
				ValueNode currentNode = (ValueNode)that.items.elementAt(i);
				
				if (!node.valueEquals(currentNode)) {
					return false;
				}
			}
			
			break;
		case JSON_OBJECT:
			if (properties.size() != that.properties.size()) {
				return false;
			}
			
			Enumeration<String> it = properties.keys();
			
			while (it.hasMoreElements()) {				
				String key = it.nextElement();
				ValueNode node = (ValueNode)properties.get(key);
				ValueNode currentNode = that.properties.get(key);
				
				// Equal sizes, plus every key of this object found with an equal value in the
				// other, mean both have the same key set.
				if (currentNode == null || !node.valueEquals(currentNode)) {
					return false;
				}
			}
			
			break;
		
		case JSON_DOUBLE:
			// Because == is used, a NaN double node is never equal to any node.
			eq = number == that.number;
			break;
		
		case JSON_LONG:
			eq = longValue == that.longValue;
			break;
		
		case JSON_STRING:				
			eq = StringUtils.equal(text, that.text);
			break;
		
		case JSON_BOOLEAN:
			eq = flag == that.flag;
			break;
		}
		
		// JSON_NULL matches no case and leaves eq true, so any two null nodes are equal.
		return eq;
	}
}
