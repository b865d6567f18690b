package app.model;

/**
 * Adds no members to Stack; it is a distinct Stack subtype.
 */
public interface Member extends Stack  {
} // interface Member
