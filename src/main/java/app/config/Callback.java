package app.config;

import app.core.ValueNode;

/** The outcome of a request, handed to the task that ran it. */
public abstract class Callback<T> {
	public T task;

	public abstract void onSuccess(Request request, ValueNode result);

	public abstract void onError(Request request, String message);
}
