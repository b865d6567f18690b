/*
 * Gives an Observer its keyed values and listener list by passing every call to one
 * EventDispatcher created with the given name.
 */
package app.config;

import app.model.SharingSession;
import app.model.Listener;
import app.model.Observer;

/** An Observer whose values and listeners are kept by its EventDispatcher. */
public abstract class ObservedBase implements Observer {
	public final EventDispatcher events;

	protected ObservedBase(String name) {
		events = new EventDispatcher(name);
	}

	@Override
	public void putValue(long key, Object value) {
		// Values live in the dispatcher's properties map, so anyone holding events sees them too.
		events.properties.put(key, value);
	}

	@Override
	public Object getValue(long key) {
		return events.properties.get(key);
	}

	@Override
	public boolean addListener(Listener listener) {
		return events.addListener(listener);
	}

	@Override
	public boolean removeListener(Listener listener) {
		return events.removeListener(listener);
	}

	@Override
	public void dispatchEvent(SharingSession context, int type, int flags, Object data) {
		// Only listeners registered when the event starts receive it; the data is passed on
		// unchanged.
		events.notify(this, context, type, flags, data);
	}
}
