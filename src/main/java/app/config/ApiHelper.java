package app.config;

public class ApiHelper {

    /** Refuses a missing account value (e-mail, password) before it reaches the sign-in service. */
    public static String checkNotNull(String value) {
        if (value == null) throw new NullPointerException("value must not be null");
        return value;
    }
}
