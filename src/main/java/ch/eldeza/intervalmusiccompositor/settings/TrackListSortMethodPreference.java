/*
 * List preference offering the three sort methods: it shows their localized labels but stores the
 * enum constant name, so the stored value maps back with valueOf. It is enabled only while the
 * upgrade status reports track sorting available.
 */
package ch.eldeza.intervalmusiccompositor.settings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import ch.eldeza.intervalmusiccompositor.utils.VersionInfo;

public class TrackListSortMethodPreference extends ListPreference {

    public TrackListSortMethodPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Labels and stored values are matched by index, so both arrays must list the constants in
        // the same order.
        String[] entries = new String[] {
                context.getString(TrackListSortMethod.CREATION_DATE.getTitleResId()),
                context.getString(TrackListSortMethod.ALPHABETICALLY.getTitleResId()),
                context.getString(TrackListSortMethod.LAST_USED.getTitleResId())
        };

        setEntries(entries);
        String[] entryValues = new String[] {
                TrackListSortMethod.CREATION_DATE.name(),
                TrackListSortMethod.ALPHABETICALLY.name(),
                TrackListSortMethod.LAST_USED.name()
        };
        setEntryValues(entryValues);
    }

    @Override
    public boolean isEnabled() {
        return VersionInfo.getInstance().getUpgradeStatus().isTrackSortingAvailable();
    }
}
