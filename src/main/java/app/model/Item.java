package app.model;

/**
 * Adds no members to Document; it is a distinct Document subtype.
 */
public interface Item extends Document {
} // interface Item
