/*
 * Declares a callback that takes no argument and returns nothing, run through perform().
 */
package ch.eldeza.intervalmusiccompositor.utils;

public interface Action {
    void perform();
}
