package app.core;

/** Common base of the JSON value types; it declares no members. */
public interface ValueBase {
}
