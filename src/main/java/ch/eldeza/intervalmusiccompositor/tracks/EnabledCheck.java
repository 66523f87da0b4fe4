/*
 * Single query asked before a drag or swipe may proceed.
 */
package ch.eldeza.intervalmusiccompositor.tracks;

public interface EnabledCheck {
    boolean isEnabled();
}
