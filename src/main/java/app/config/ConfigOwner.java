package app.config;

/** Whatever a ConfigService is attached to; it declares no members. */
public interface ConfigOwner {
}
