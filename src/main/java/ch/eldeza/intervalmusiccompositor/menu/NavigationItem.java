/*
 * Describes a menu entry by id, title and the activity class it opens.
 */
package ch.eldeza.intervalmusiccompositor.menu;

import android.app.Activity;

public interface NavigationItem {

    String getId();

    String getTitle();

    Class<? extends Activity> getActivityClass();

}
