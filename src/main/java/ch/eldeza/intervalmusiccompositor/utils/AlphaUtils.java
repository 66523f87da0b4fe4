/*
 * Maps an active flag to full or reduced opacity, as a fraction or as a 0–255 value.
 */
package ch.eldeza.intervalmusiccompositor.utils;

public class AlphaUtils {

    public static float getAlpha(final boolean isActive) {
        return isActive ? 1f : 0.3f;
    }

    public static int getAlphaByte(final boolean isActive) {
        // An inactive flag gives 0.3 × 255 = 76.5, which the int cast truncates to 76.
        return (int) (getAlpha(isActive) * 255f);
    }
}
