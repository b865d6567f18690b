package app.config;

import app.config.json.ResponseParser;
import app.core.ValueNode;

/** Fills a builder with the item the parser has just closed, when the parser finishes. */
public class ElementTask implements Runnable {
	public final ValueNode item;
	public final int depth;
	public final ElementBuilder builder;

	public ElementTask(ResponseParser parser, int depth, ElementBuilder builder) {
		this.item = parser.current;
		this.depth = depth;
		this.builder = builder;
	}

	@Override
	public void run() {
		builder.data = item;
	}
}
