/*
 * Wraps an ArrayDeque: items go in at the back and are read or removed at the front, so they come
 * out in the order added. elements() walks them front to back without removing any.
 */
package app.util;

import app.core.LocationView;
import java.util.ArrayDeque;
import java.util.Enumeration;
import java.util.Iterator;

/** A double-ended queue, read front to back through a Cursor. */
public class Deque<T> implements LocationView<T> {
	public final ArrayDeque<T> items = new ArrayDeque<T>();

	public void addLast(T item) {
		items.addLast(item);
	}

	public T getFirst() {
		// Like removeFirst, this throws NoSuchElementException on an empty deque, so check isEmpty
		// first.
		return items.getFirst();
	}

	public T removeFirst() {
		return items.removeFirst();
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	public int size() {
		return items.size();
	}

	public Cursor<T> elements() {
		return new Cursor<T>(items.iterator());
	}

	public static class Cursor<T> implements Enumeration<T> {
		public final Iterator<T> it;

		public Cursor(Iterator<T> it) {
			this.it = it;
		}

		@Override
		public boolean hasMoreElements() {
			return it.hasNext();
		}

		@Override
		public T nextElement() {
			return it.next();
		}
	}
}
