/*
 * A LinearLayout that inflates the notification dialog layout into itself and lets callers set the
 * text of its content TextView.
 */
package ch.eldeza.intervalmusiccompositor.utils;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.eldeza.intervalmusiccompositor.R;

public class NotificationDialogView extends LinearLayout {

    private TextView contentView;

    public NotificationDialogView(final Context context) {
        super(context);
        // Inflation must come before findViews, because findViewById only searches the children
        // that inflation adds to this layout.
        inflateContent(context);
        findViews();
    }

    private void findViews() {
        contentView = findViewById(R.id.notificationDialogContent);
    }

    private void inflateContent(final Context context) {
        inflate(context, R.layout.view_notification_dialog_content, this);
    }

    public void setText(final String text) {
        contentView.setText(text);
    }
}
