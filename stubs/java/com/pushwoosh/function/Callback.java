/*
 * Stand-in for the Pushwoosh SDK's Callback (not served in the version the app calls): receives
 * the Result of a Pushwoosh stand-in call.
 */
package com.pushwoosh.function;

public interface Callback<T, E extends Exception> {
    void process(Result<T, E> result);
}
