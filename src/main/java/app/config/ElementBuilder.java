package app.config;

import app.core.ValueNode;
import app.model.Element;

/** One list item of a response (kind 2: a linked account); an ElementTask fills data. */
public class ElementBuilder implements Element {
	public final Object owner;
	public int kind;
	public ValueNode data;

	public ElementBuilder(Object owner) {
		this.owner = owner;
	}
}
