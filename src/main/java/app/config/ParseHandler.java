package app.config;

import app.config.json.Event;
import app.config.json.ResponseParser;

/**
 * Receives a response as app.config.json.ResponseParser walks it; depth is the nesting of the
 * object or array holding the value (1 for the top-level object). The default keeps "result" and
 * the "time", "error" and "error_detail" of the response.
 */
public class ParseHandler {
	public ResponseParser parser;
	public String key;
	public long time;
	public String result;
	public String error;
	public String errorDetail;

	public boolean handleValue(int depth, Event e) {
		if (1 == depth && key.equals("result")) {
			result = e.readString(true);
		} else if (2 == depth && key.equals("time")) {
			time = e.longValue();
		} else if (2 == depth && key.equals("error")) {
			error = e.readString(true);
		} else if (2 == depth && key.equals("error_detail")) {
			errorDetail = e.readString(true);
		}
		return true;
	}

	public boolean onArrayStart(int depth) {
		return true;
	}

	public boolean onItemEnd(int depth) {
		return true;
	}

	public boolean onDocumentEnd(int depth) {
		return true;
	}
}
