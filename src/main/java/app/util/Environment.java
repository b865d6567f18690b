package app.util;

/** The platform the sharing session runs on (see AppContext). */
public interface Environment {
}
