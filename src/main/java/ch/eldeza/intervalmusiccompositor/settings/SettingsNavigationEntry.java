/*
 * Navigation item that opens the settings activity under the localized settings title; it reports
 * no id and keeps the context only to resolve that title.
 */
package ch.eldeza.intervalmusiccompositor.settings;

import android.app.Activity;
import android.content.Context;

import ch.eldeza.intervalmusiccompositor.R;
import ch.eldeza.intervalmusiccompositor.menu.NavigationItem;

public class SettingsNavigationEntry implements NavigationItem {

    private final Context context;

    public SettingsNavigationEntry(final Context context) {
        this.context = context;
    }

    @Override
    public String getId() {
        return null;
    }

    @Override
    public Class<? extends Activity> getActivityClass() {
        return SettingsActivity.class;
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.settings_title);
    }
}
