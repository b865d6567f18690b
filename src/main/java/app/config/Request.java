package app.config;

/** A request to the sharing server as its callbacks see it (BaseRequest). */
public interface Request {
}
