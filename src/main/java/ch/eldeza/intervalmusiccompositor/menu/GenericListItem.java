/*
 * Inflates a two-line layout into itself and fills it once, during construction, with the
 * subclass's title and subtitle for the bound item.
 */
package ch.eldeza.intervalmusiccompositor.menu;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.eldeza.intervalmusiccompositor.R;

/**
 * Primitive list item displaying a title and a subtitle.
 *
 * @param <T>   Type of bound object.
 */
public abstract class GenericListItem<T> extends LinearLayout {

  private final T item;


  protected GenericListItem(Context context, T item) {
    super(context);

    this.item = item;

    // inflate attaches the layout to this view, so the findViewById calls in bind find its text
    // views.
    inflate(getContext(), R.layout.generic_list_item, this);

    // Called from this constructor, so getTitle and getSubtitle run before any fields a subclass
    // sets in its own constructor are assigned.
    bind();
  }


  private void bind() {
    TextView titleView = findViewById(R.id.generic_list_item_title);
    titleView.setText(getTitle(item));

    String text = getSubtitle(item);
    TextView subtitleView = findViewById(R.id.generic_list_item_text);
    subtitleView.setText(text);
    // A null or empty subtitle hides its view, leaving only the title line.
    if (text == null || text.isEmpty()) {
      subtitleView.setVisibility(GONE);
    }
  }


  protected abstract String getTitle(T model);

  protected abstract String getSubtitle(T model);
}
