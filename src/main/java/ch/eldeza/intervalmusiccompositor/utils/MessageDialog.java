/*
 * Shows an alert with a fixed title, the message rendered in a NotificationDialogView, and an OK
 * button whose only action is to dismiss the dialog. The title and message are fixed at
 * construction. Each call to show builds a fresh dialog. The activity serves as the dialog
 * context, the context for the content view, and the source of the button text.
 */
package ch.eldeza.intervalmusiccompositor.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import ch.eldeza.intervalmusiccompositor.R;

public class MessageDialog {

    /**
     * Holds no state, and dismisses whichever dialog was clicked whatever the button index.
     */
    private static class DismissListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            dialog.dismiss();
        }
    }

    private final String title;

    private final String message;

    public MessageDialog(final String title, final String message) {
        this.title = title;
        this.message = message;
    }

    private View createContentView(final Context context) {
        final NotificationDialogView view = new NotificationDialogView(context);
        view.setText(message);
        return view;
    }

    private String getOkText(final Context context) {
        return context.getString(R.string.control_ok);
    }

    /**
     * The builder's show both creates and displays the dialog; the instance can be shown again
     * later.
     */
    public void show(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setPositiveButton(getOkText(activity), new DismissListener())
                .setView(createContentView(activity))
                .show();
    }
}
