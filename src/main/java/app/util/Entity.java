package app.util;

/** Base of the sharing model's value types; it declares no members. */
public interface Entity {
}
