/*
 * Ways to order the track list, each tied to a string resource for its label; constant names serve
 * as the stored preference values, and CREATION_DATE is the default.
 */
package ch.eldeza.intervalmusiccompositor.settings;

import ch.eldeza.intervalmusiccompositor.R;

public enum TrackListSortMethod {
    CREATION_DATE(R.string.settings_track_list_sort_method_CREATION_DATE),
    ALPHABETICALLY(R.string.settings_track_list_sort_method_ALPHABETICALLY),
    LAST_USED(R.string.settings_track_list_sort_method_LAST_USED);

    private final int titleResId;

    TrackListSortMethod(final int titleResId) {
        this.titleResId = titleResId;
    }

    public static TrackListSortMethod getDefault() {
        return CREATION_DATE;
    }

    public int getTitleResId() {
        return titleResId;
    }
}
