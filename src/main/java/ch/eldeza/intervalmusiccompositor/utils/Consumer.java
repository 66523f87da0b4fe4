/*
 * Declares a one-argument callback that accepts a value and returns nothing.
 */
package ch.eldeza.intervalmusiccompositor.utils;

public interface Consumer<T> {
    void accept(final T parameter);
}
