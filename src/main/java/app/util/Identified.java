package app.util;

/** Marks a model type that carries an identity; it declares no members. */
public interface Identified {
}
