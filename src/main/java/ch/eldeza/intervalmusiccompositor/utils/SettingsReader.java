/*
 * Reads the user's settings from the default shared preferences, with both keys and fallback
 * defaults taken from string resources. Integer settings are stored as strings and parsed. The
 * sort method is stored as an enum constant name. The boolean settings fall back to their resource
 * text, parsed, when no value is stored. The preferences object sits in a static field that each
 * constructor call overwrites, so every instance reads through the one set by the most recent
 * construction.
 */
package ch.eldeza.intervalmusiccompositor.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import ch.eldeza.intervalmusiccompositor.R;
import ch.eldeza.intervalmusiccompositor.settings.TrackListSortMethod;

public class SettingsReader {

    /**
     * Static, so it is shared by all instances and replaced whenever a new SettingsReader is
     * constructed.
     */
    private static SharedPreferences preferences;

    private final Context context;

    public SettingsReader(final Context context) {
        this.context = context;

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        context.getSharedPreferences("ch.eldeza.intervalmusiccompositor", Context.MODE_PRIVATE);

    }

    private String getResString(final int id) {
        return context.getString(id);
    }

    public int getBreakCountdownDuration() {
        final String valueString = preferences.getString(getResString(R.string.settings_break_countdown_duration_key), getResString(R.string.settings_break_countdown_duration_default));
        // Integer.parseInt throws NumberFormatException when the stored or default text is not a
        // whole number; this method applies no fallback, unlike getTrackSortMethod.
        return Integer.parseInt(valueString);
    }

    public int getStartDelayDuration() {
        final String valueString = preferences.getString(getResString(R.string.settings_start_delay_duration_key), getResString(R.string.settings_start_delay_duration_default));
        return Integer.parseInt(valueString);
    }

    public TrackListSortMethod getTrackSortMethod() {
        final String value = preferences.getString(getResString(R.string.settings_track_list_sort_method_key), getResString(R.string.settings_track_list_sort_method_default));
        // valueOf requires the exact constant name, including case; any other stored text makes it
        // throw IllegalArgumentException, and the enum's default is returned instead.
        try {
            return TrackListSortMethod.valueOf(value);
        } catch (IllegalArgumentException e) {
            return TrackListSortMethod.getDefault();
        }
    }

    public boolean isBreakCountdownActive() {
        // Boolean.parseBoolean yields true only for the text "true", ignoring case; any other
        // default text means false. The same holds for the three methods below.
        return preferences.getBoolean(getResString(R.string.settings_break_countdown_active_key), Boolean.parseBoolean(getResString(R.string.settings_break_countdown_active_default)));
    }

    public boolean isTrackSortVisible() {
        return preferences.getBoolean(getResString(R.string.settings_track_sort_visible_key), Boolean.parseBoolean(getResString(R.string.settings_track_sort_visible_default)));
    }

    public boolean isStartDelayActive() {
        return preferences.getBoolean(getResString(R.string.settings_start_delay_active_key), Boolean.parseBoolean(getResString(R.string.settings_start_delay_active_default)));
    }

    public boolean isStartDelaySound() {
        return preferences.getBoolean(getResString(R.string.settings_start_delay_sound_key), Boolean.parseBoolean(getResString(R.string.settings_start_delay_sound_default)));
    }
}
