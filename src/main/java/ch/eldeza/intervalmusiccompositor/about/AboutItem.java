/*
 * Holds one fixed About row: a title, an optional text and an optional action. A row built without
 * an action stores null.
 */
package ch.eldeza.intervalmusiccompositor.about;

import ch.eldeza.intervalmusiccompositor.utils.Action;

public class AboutItem {

    private final String title;
    private final String text;
    private final Action action;

    AboutItem(String title, String text) {
        this(title, text, null);
    }

    AboutItem(String title, String text, Action action) {
        this.title = title;
        this.text = text;
        this.action = action;
    }

    Action getAction() {
        return action;
    }

    String getText() {
        return text;
    }

    String getTitle() {
        return title;
    }

    /**
     * AboutItemView checks this before calling getAction().perform(), so a row without an action
     * never calls it.
     */
    boolean hasAction() {
        return action != null;
    }
}
