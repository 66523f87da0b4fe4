/*
 * Numeric text preference for the start delay duration that turns every text it is given into a
 * whole number from 0 to 99 before the base class stores it.
 */
package ch.eldeza.intervalmusiccompositor.settings;

import static java.lang.Math.abs;
import static java.lang.Math.min;

import android.content.Context;
import android.util.AttributeSet;

public class StartDelayDurationPreference extends NumericEditTextPreference {

    public StartDelayDurationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Anything that is not a string, or is empty or not a number, yields 0; otherwise the absolute
     * value is capped, e.g. "7 " gives 7 and "-250" gives 250, then 99.
     */
    static int parseDurationValue(final Object newDurationValueObject) {
        int durationValue = 0;

        if (newDurationValueObject instanceof String) {
            try {
                durationValue = abs(Integer.parseInt(((String) newDurationValueObject).trim()));
                durationValue = min(durationValue, 99);
            } catch (Exception e) {
                // user entered something but it could not be parsed as number, we treat this as zero
            }
        }

        return durationValue;
    }

    @Override
    public void setText(final String durationValue) {
        // Typed and loaded values both pass through here, so only the sanitized number is saved.
        final String sanitizedDurationValue = String.valueOf(parseDurationValue(durationValue));
        super.setText(sanitizedDurationValue);
    }

}
