/*
 * Opens SettingsActivity under Robolectric and works its preference fragment directly, as a user's
 * dialog or list choice would. It checks that every setting is shown and that premium-only
 * switches are disabled in basic mode, and that the duration fields store sanitized numbers shown
 * as "<n> s" summaries. It also checks that the sort method's title follows its value and is read
 * back by SettingsReader, and that a "setting" extra scrolls the list to that key. open builds the
 * activity and keeps it in a field for the scroll test; enter passes the text through the change
 * listener before storing it.
 */
package ch.eldeza.intervalmusiccompositor.settings;

import static ch.eldeza.intervalmusiccompositor.Fixtures.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.LinearLayoutManager;

import ch.eldeza.intervalmusiccompositor.AppHost;
import ch.eldeza.intervalmusiccompositor.R;
import ch.eldeza.intervalmusiccompositor.utils.SettingsReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Kept by open so that settingExtraScrollsToItsKey can reach the window.
     */
    private SettingsActivity activity;

    private PreferenceFragmentCompat open(Intent intent) {
        activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        AppHost.settle();
        // The fragment is expected in android.R.id.content; any other placement makes this cast
        // fail or return null.
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static <T extends Preference> T find(PreferenceFragmentCompat fragment, int keyId) {
        // Keys are string resources, so the id is resolved to the key text first; the generic
        // return lets callers assign to the preference type they expect without a cast.
        return fragment.findPreference(app().getString(keyId));
    }

    /**
     * As the preference's dialog does when the user confirms a value.
     */
    private static void enter(EditTextPreference preference, String text) {
        // The value is stored only when the listener accepts it; a listener that stores its own
        // sanitized value and returns false leaves setText uncalled.
        if (preference.callChangeListener(text)) {
            preference.setText(text);
        }
    }

    @Test
    public void everySettingIsShownAndPremiumOnlyOnesAreLockedInBasic() {
        PreferenceFragmentCompat fragment = open(new Intent(app(), SettingsActivity.class));

        for (int key : new int[] {R.string.settings_start_delay_active_key, R.string.settings_start_delay_duration_key,
                R.string.settings_start_delay_sound_key, R.string.settings_break_countdown_active_key,
                R.string.settings_break_countdown_duration_key, R.string.settings_track_sort_visible_key,
                R.string.settings_track_list_sort_method_key}) {
            assertNotNull(find(fragment, key));
        }
        // A fresh app is in basic mode, so these three premium switches must be disabled.
        assertFalse(find(fragment, R.string.settings_start_delay_active_key).isEnabled());
        assertFalse(find(fragment, R.string.settings_break_countdown_active_key).isEnabled());
        assertFalse(find(fragment, R.string.settings_track_sort_visible_key).isEnabled());
        PreferenceScreen screen = fragment.getPreferenceScreen();
        // Each direct child of the screen is expected to carry the "(only in premium)" suffix in
        // its title.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            assertTrue(screen.getPreference(i).getTitle().toString().endsWith("(" + app().getString(R.string.only_in_premium_mode) + ")"));
        }
    }

    @Test
    public void durationsAreStoredSanitizedWithTheirSummaries() {
        PreferenceFragmentCompat fragment = open(new Intent(app(), SettingsActivity.class));
        EditTextPreference startDelay = find(fragment, R.string.settings_start_delay_duration_key);
        EditTextPreference breakCountdown = find(fragment, R.string.settings_break_countdown_duration_key);
        SettingsReader settings = new SettingsReader(app());

        // Worked values: " -7 " has its spaces and sign dropped and becomes 7, "250" is capped at
        // 99, and "soon" below is not a number and gives 0.
        enter(startDelay, " -7 ");
        enter(breakCountdown, "250");
        assertEquals(7, settings.getStartDelayDuration());
        assertEquals("7 s", startDelay.getSummary().toString());
        assertEquals(99, settings.getBreakCountdownDuration());
        assertEquals("99 s", breakCountdown.getSummary().toString());

        // A bad entry replaces the earlier 7 with 0 rather than keeping the old value.
        enter(startDelay, "soon");
        assertEquals(0, settings.getStartDelayDuration());
        assertEquals("0 s", startDelay.getSummary().toString());
    }

    @Test
    public void sortMethodShowsItsTitleAndIsReadBack() {
        PreferenceFragmentCompat fragment = open(new Intent(app(), SettingsActivity.class));
        ListPreference sortMethod = find(fragment, R.string.settings_track_list_sort_method_key);
        // With nothing stored, creation date is the default and is shown after the colon.
        assertEquals("Sort track lists: By creation date", sortMethod.getTitle().toString());

        // The stored value is the enum constant's name, the same text SettingsReader turns back
        // into TrackListSortMethod.
        if (sortMethod.callChangeListener("ALPHABETICALLY")) {
            sortMethod.setValue("ALPHABETICALLY");
        }

        assertEquals("Sort track lists: Alphabetically", sortMethod.getTitle().toString());
        assertEquals(TrackListSortMethod.ALPHABETICALLY, new SettingsReader(app()).getTrackSortMethod());
    }

    @Test
    public void settingExtraScrollsToItsKey() {
        String key = app().getString(R.string.settings_track_list_sort_method_key);
        PreferenceFragmentCompat fragment = open(new Intent(app(), SettingsActivity.class).putExtra("setting", key));
        View root = activity.getWindow().getDecorView();
        // Two layout passes with settling between them give a scroll requested after the first
        // layout a chance to take effect before the position is read.
        for (int i = 0; i < 2; i++) {
            // At 250 px tall not every row fits, so there is room to scroll; in a taller window
            // the first visible row could stay 0 and the test would fail.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(250, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 250);
            AppHost.settle();
        }

        assertTrue(((LinearLayoutManager) fragment.getListView().getLayoutManager()).findFirstVisibleItemPosition() > 0);
    }
}
