/*
 * Describes the About screen as a navigation item: its id, its title and the activity to open. The
 * id and title are read as string resources from the given context each time they are asked for.
 */
package ch.eldeza.intervalmusiccompositor.about;

import android.app.Activity;
import android.content.Context;

import ch.eldeza.intervalmusiccompositor.R;
import ch.eldeza.intervalmusiccompositor.menu.NavigationItem;

public class AboutScreen implements NavigationItem {

    private final Context context;

    public AboutScreen(Context context) {
        this.context = context;
    }

    @Override
    public String getId() {
        // The id is a localized string taken from the subtitle resource, so it follows the device
        // language.
        return context.getString(R.string.about_sub_title);
    }

    @Override
    public Class<? extends Activity> getActivityClass() {
        return AboutActivity.class;
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.about_title);
    }
}
