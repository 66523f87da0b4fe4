/*
 * Switch preference enabled only while the upgrade status reports track sorting available; the
 * status is queried on each isEnabled call rather than stored.
 */
package ch.eldeza.intervalmusiccompositor.settings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.SwitchPreference;

import ch.eldeza.intervalmusiccompositor.utils.VersionInfo;

public class SortTracksSwitchPreference extends SwitchPreference {

    public SortTracksSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isEnabled() {
        return VersionInfo.getInstance().getUpgradeStatus().isTrackSortingAvailable();
    }
}
