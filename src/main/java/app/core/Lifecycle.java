package app.core;

/** Base of the services started with the sharing session; it declares no members. */
public interface Lifecycle {
}
