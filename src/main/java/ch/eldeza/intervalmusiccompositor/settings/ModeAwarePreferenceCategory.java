/*
 * Preference category whose title is recomputed on each request to append a premium-only note
 * outside premium mode, and whose summary may wrap.
 */
package ch.eldeza.intervalmusiccompositor.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceViewHolder;

import ch.eldeza.intervalmusiccompositor.R;
import ch.eldeza.intervalmusiccompositor.utils.VersionInfo;

/**
 * This preference category will display an notice depending on the current version mode (standard or premium).
 */
public class ModeAwarePreferenceCategory extends PreferenceCategory {

    public ModeAwarePreferenceCategory(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean isPremiumMode() {
        return VersionInfo.getInstance().getUpgradeStatus().isPremium();
    }

    @Override
    public CharSequence getTitle() {
        CharSequence baseTitle = super.getTitle();
        // Because the mode is read on every call, the note follows the current upgrade status;
        // e.g. a title "Tracks" becomes "Tracks (" plus the premium-only text plus ")".
        if (!isPremiumMode()) {
            baseTitle = String.format("%s (%s)", baseTitle, getContext().getString(R.string.only_in_premium_mode));
        }
        return baseTitle;
    }

    @Override
    public void onBindViewHolder(final PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The bound layout may lack a summary view, hence the null check; lifting single-line mode
        // lets a long summary wrap to at most three lines.
        final TextView summaryView = (TextView)holder.findViewById(android.R.id.summary);
        if (summaryView != null) {
            summaryView.setSingleLine(false);
            summaryView.setMaxLines(3);
        }
    }
}
