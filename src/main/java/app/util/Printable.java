package app.util;

/** Marks a model type that can be shown as text; it declares no members. */
public interface Printable {
}
