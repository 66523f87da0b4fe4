/*
 * Base result callback whose error handler discards the message, leaving subclasses to implement
 * only onResult.
 */
package ch.eldeza.intervalmusiccompositor.utils;

public abstract class ErrorIgnoringCallback<T> implements ResultCallback<T> {

    @Override
    public void onError(final String message) {
        // do nothing
    }
}
