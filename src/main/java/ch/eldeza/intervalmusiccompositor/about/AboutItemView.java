/*
 * Builds the view for one About row by inflating the list-item layout into this LinearLayout and
 * filling in the title and text. Rows whose item has an action get underlined text and a touch
 * listener that runs the action.
 */
package ch.eldeza.intervalmusiccompositor.about;

import android.content.Context;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.eldeza.intervalmusiccompositor.R;

class AboutItemView extends LinearLayout {

    private final AboutItem item;

    AboutItemView(Context context, AboutItem item) {
        super(context);
        this.item = item;
        inflate(getContext(), R.layout.about_list_item, this);
        bindItem();
    }

    private void bindItem() {
        TextView title = findViewById(R.id.about_list_item_title);
        title.setText(item.getTitle());

        String text = item.getText();
        TextView description = findViewById(R.id.about_list_item_text);
        description.setText(text);

        // When the text is null or empty the text view is hidden, so only the title takes up
        // space.
        if (text == null || text.isEmpty()) {
            description.setVisibility(GONE);
        }

        if (item.hasAction()) {
            // The underline is the only visible sign that the row can be tapped.
            description.setPaintFlags(description.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // The action runs on the first touch-down and the event is consumed there.
                    // Other touch events return false and fall through to the default handling.
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        item.getAction().perform();
                        view.performClick();
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
    }
}
