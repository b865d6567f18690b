package app.config;

import app.model.SharingSession;
import app.model.Listener;
import app.util.KeyedMap;
import app.util.SafeVector;

/** Listeners of one part of the sharing session, and values it keeps by long key. */
public class EventDispatcher {
	/** Event type and flag sent when a request fails for good (2048 is its success flag). */
	public static final int REQUEST_EVENT = 22;
	public static final int REQUEST_FAILED = 4096;

	public final String name;

	public SafeVector<Listener> listeners = new SafeVector<Listener>();

	public KeyedMap<Long, Object> properties = new KeyedMap<Long, Object>();

	public EventDispatcher(String name) {
		this.name = name;
	}

	public boolean addListener(Listener listener) {
		if (listener == null || listeners.contains(listener)) {
			return false;
		}
		listeners.addElement(listener);
		return true;
	}

	public boolean removeListener(Listener listener) {
		return listeners.removeElement(listener);
	}

	public boolean hasListener(Listener listener) {
		return listeners.contains(listener);
	}

	/**
	 * Hands the event from source to the listeners registered when it starts, so a listener may
	 * remove itself while being called.
	 */
	public void notify(Object source, SharingSession context, int type, int flags, Object data) {
		for (Object listener : listeners.toArray()) {
			((Listener) listener).dispatchEvent(context, type, flags, data);
		}
	}

	public void dispatch(AppHost host, int type, int flags, Object data) {
		notify(this, host, type, flags, data);
	}

	public void notifyFailed(TicketRequest request) {
		dispatch(request.host, REQUEST_EVENT, REQUEST_FAILED, request);
	}
}
