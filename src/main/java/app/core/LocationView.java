package app.core;

/** A read-only view of a run of location points; it declares no members. */
public interface LocationView<T> {
}
