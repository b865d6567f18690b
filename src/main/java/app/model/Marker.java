package app.model;

/**
 * Adds no members to Base; it is a distinct Base subtype.
 */
public interface Marker extends Base {
} // interface Marker
