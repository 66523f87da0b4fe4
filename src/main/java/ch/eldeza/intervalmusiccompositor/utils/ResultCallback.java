package ch.eldeza.intervalmusiccompositor.utils;

/**
 * Receives either a result or an error message.
 */
public interface ResultCallback<T> {
    /**
     * Called instead of onResult when no result can be delivered.
     */
    void onError(final String message);

    void onResult(final T result);
}
