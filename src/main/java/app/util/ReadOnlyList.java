package app.util;

/** A list handed out for reading; callers cast it to SafeVector. */
public interface ReadOnlyList<T> {
}
