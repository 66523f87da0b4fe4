/*
 * Describes the help screen as a navigation entry whose title and id come from string resources
 * and which opens HelpActivity.
 */
package ch.eldeza.intervalmusiccompositor.help;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import ch.eldeza.intervalmusiccompositor.R;
import ch.eldeza.intervalmusiccompositor.menu.NavigationItem;

public class HelpMenuEntry implements NavigationItem {

    private final Context context;

    public HelpMenuEntry(Context context) {
        this.context = context;
    }

    private boolean isCompatVersion() {
        // True on API level 22 and below, where getId returns the compat subtitle instead of the
        // normal one.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    @Override
    public String getId() {
        return isCompatVersion() ? context.getString(R.string.help_sub_title_compat) : context.getString(R.string.help_sub_title);
    }

    @Override
    public Class<? extends Activity> getActivityClass() {
        return HelpActivity.class;
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.help_title);
    }

}
