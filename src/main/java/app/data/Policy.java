package app.data;

/** A policy attached to a ticket; it declares no members. */
public interface Policy {
}
