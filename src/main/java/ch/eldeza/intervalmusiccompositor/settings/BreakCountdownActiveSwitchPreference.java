/*
 * Switch preference that stores no enabled state of its own: each isEnabled call asks the upgrade
 * status, so the switch is greyed out unless the break countdown is available.
 */
package ch.eldeza.intervalmusiccompositor.settings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.SwitchPreference;

import ch.eldeza.intervalmusiccompositor.utils.VersionInfo;

public class BreakCountdownActiveSwitchPreference extends SwitchPreference {

    public BreakCountdownActiveSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isEnabled() {
        return VersionInfo.getInstance().getUpgradeStatus().isBreakCountdownAvailable();
    }
}
