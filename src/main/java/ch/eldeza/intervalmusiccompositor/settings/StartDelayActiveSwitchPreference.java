/*
 * Switch preference enabled only while the upgrade status reports the start delay available;
 * nothing is cached, each isEnabled call asks again.
 */
package ch.eldeza.intervalmusiccompositor.settings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.SwitchPreference;

import ch.eldeza.intervalmusiccompositor.utils.VersionInfo;

public class StartDelayActiveSwitchPreference extends SwitchPreference {

    public StartDelayActiveSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isEnabled() {
        return VersionInfo.getInstance().getUpgradeStatus().isStartDelayAvailable();
    }
}
