/*
 * Navigation entry that opens UpgradeActivity, with its id and title both read from string
 * resources.
 */
package ch.eldeza.intervalmusiccompositor.upgrade;

import android.app.Activity;
import android.content.Context;

import ch.eldeza.intervalmusiccompositor.R;
import ch.eldeza.intervalmusiccompositor.menu.NavigationItem;

public class UpgradeMenuItem implements NavigationItem {
    private final Context context;

    public UpgradeMenuItem(final Context context) {
        this.context = context;
    }

    @Override
    public String getId() {
        // The id is a localized string resource, resolved through the stored context on each call.
        return context.getString(R.string.upgrade_sub_title);
    }

    @Override
    public Class<? extends Activity> getActivityClass() {
        return UpgradeActivity.class;
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.upgrade_title);
    }
}
