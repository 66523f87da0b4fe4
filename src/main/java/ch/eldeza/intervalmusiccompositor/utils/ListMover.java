/*
 * Moves one list element from a start index to a destination index by successive adjacent swaps,
 * shifting every element in between one step toward the start index.
 */
package ch.eldeza.intervalmusiccompositor.utils;

import java.util.Collections;
import java.util.List;

public class ListMover {

    public static void move(final List<?> list, final int initialPosition, final int destinationPosition) {
        // For example, move([a,b,c,d], 0, 2) swaps 0↔1 and then 1↔2, giving [b,c,a,d].
        if (initialPosition < destinationPosition) {
            for (int i = initialPosition; i < destinationPosition; i++) {
                Collections.swap(list, i, i + 1);
            }
        } else {
            // Equal positions also land in this branch, and the loop then performs no swaps.
            for (int i = initialPosition; i > destinationPosition; i--) {
                Collections.swap(list, i, i - 1);
            }
        }
    }
}
