/*
 * Settings screen built from the settings XML that keeps three labels in step with their values:
 * the start delay and break countdown summaries show the duration, and the sort method
 * preference's title names the chosen method. Labels are set from stored values in onResume and,
 * on each change, from the new value parsed the same way the preference sanitizes it. Every change
 * listener returns true, so each change is accepted and saved.
 */
package ch.eldeza.intervalmusiccompositor.settings;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import ch.eldeza.intervalmusiccompositor.R;
import ch.eldeza.intervalmusiccompositor.utils.SettingsReader;

public class SettingsFragment extends PreferenceFragmentCompat {

    private Preference findPreferenceByKey(final String key) {
        return findPreference(key);
    }

    /**
     * The summary string is a format that takes the duration number as its argument.
     */
    private void updateBreakCountdownSummary(final int durationValue) {
        setPreferenceSummary(
                getString(R.string.settings_break_countdown_duration_key),
                getString(R.string.settings_break_countdown_duration_preview, durationValue)
        );
    }

    private void updateStartDelaySummary(final int durationValue) {
        setPreferenceSummary(
                getString(R.string.settings_start_delay_duration_key),
                getString(R.string.settings_start_delay_duration_preview, durationValue)
        );
    }

    private void setPreferenceSummary(final String preferenceKey, final String summary) {
        final Preference preference = findPreferenceByKey(preferenceKey);
        // The key must name a preference in the loaded XML; otherwise findPreference gives null.
        preference.setSummary(summary);
    }

    private void setPreferenceTitle(final String preferenceKey, final String title) {
        final Preference preference = findPreferenceByKey(preferenceKey);
        preference.setTitle(title);
    }

    private void updateTrackListSortMethod(final TrackListSortMethod trackSortMethod) {
        setPreferenceTitle(
                getString(R.string.settings_track_list_sort_method_key),
                getString(R.string.settings_track_list_sort_method_title, getString(trackSortMethod.getTitleResId()))
        );
    }

    @Override
    public void onResume() {
        super.onResume();

        // Values are read anew on every resume, so labels match what is stored even if it changed
        // while the screen was hidden.
        final SettingsReader settings = new SettingsReader(getContext());

        updateStartDelaySummary(settings.getStartDelayDuration());
        updateBreakCountdownSummary(settings.getBreakCountdownDuration());
        updateTrackListSortMethod(settings.getTrackSortMethod());
    }

    @Override
    public void onCreatePreferences(final Bundle bundle, final String rootKey) {
        addPreferencesFromResource(R.xml.settings);

        final Preference startDelayDurationPreference = findPreferenceByKey(getString(R.string.settings_start_delay_duration_key));
        startDelayDurationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The change listener runs before the value is saved, so it parses newValue with
                // the same rules as the preference's setText; e.g. "150" shows 99 and "abc" shows
                // 0.
                updateStartDelaySummary(StartDelayDurationPreference.parseDurationValue(newValue));
                return true;
            }
        });

        final Preference breakCountdownDurationPreference = findPreferenceByKey(getString(R.string.settings_break_countdown_duration_key));
        breakCountdownDurationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Uses the break countdown parser, which applies the same 0 to 99 rule to the new
                // text.
                updateBreakCountdownSummary(BreakCountdownDurationPreference.parseDurationValue(newValue));
                return true;
            }
        });

        final Preference trackSortMethodPreference = findPreferenceByKey(getString(R.string.settings_track_list_sort_method_key));
        trackSortMethodPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is the chosen entry value, an enum constant name; an unknown name
                // leaves the title as it was while the value is still accepted.
                try {
                    updateTrackListSortMethod(TrackListSortMethod.valueOf((String) newValue));
                } catch (Exception e) {
                    // ignore
                }
                return true;
            }
        });
    }

    /**
     * Called by the activity after the fragment is committed, with the key taken from the intent;
     * the key must exist in the loaded XML.
     */
    void scrollToPreferenceKey(final String preferenceKey) {
        final Preference preference = findPreferenceByKey(preferenceKey);
        scrollToPreference(preference);
    }
}
