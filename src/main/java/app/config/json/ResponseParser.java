package app.config.json;

import app.config.ElementTask;
import app.config.JsonValue;
import app.config.ParseHandler;
import app.config.codec.JsonCodec;
import app.core.ValueNode;
import app.util.SafeVector;
import java.util.Enumeration;

/** Walks a JSON response, reporting it to a ParseHandler. */
public class ResponseParser {
	public ParseHandler handler;
	/** The object or array closed last. */
	public ValueNode current;
	public final SafeVector<ElementTask> tasks = new SafeVector<ElementTask>();

	/** Returns false when the body is not JSON or the handler stops the walk. */
	public boolean parse(String body, ParseHandler handler) {
		ValueNode root = JsonCodec.parse(body);
		this.handler = handler;
		handler.parser = this;
		return root != null && walk(root, 1);
	}

	public boolean walk(ValueNode node, int depth) {
		if (JsonValue.JSON_ARRAY == node.type()) {
			if (!handler.onArrayStart(depth)) {
				return false;
			}
			for (int i = 0; i < node.size(); i++) {
				if (!value(node.get(i), depth)) {
					return false;
				}
			}
			current = node;
			return true;
		}
		for (Enumeration<String> keys = node.keys(); keys.hasMoreElements();) {
			handler.key = keys.nextElement();
			if (!value(node.getChild(handler.key), depth)) {
				return false;
			}
		}
		current = node;
		return (1 == depth) ? handler.onDocumentEnd(depth) : handler.onItemEnd(depth);
	}

	public boolean value(ValueNode node, int depth) {
		int type = node.type();
		if (JsonValue.JSON_ARRAY == type || JsonValue.JSON_OBJECT == type) {
			return walk(node, depth + 1);
		}
		return handler.handleValue(depth, new Event(node));
	}

	public void schedule(ElementTask task) {
		tasks.addElement(task);
	}

	/** Runs the tasks scheduled while walking. */
	public void finish() {
		for (ElementTask task : tasks) {
			task.run();
		}
		tasks.clear();
	}
}
