/*
 * Opens a dialog for renaming a track list, with the soft keyboard shown. The title editor starts
 * with the current title; Save writes the new title into the TrackList and hands the list to the
 * callback, while Cancel leaves it untouched. After the dialog is shown, the Save button is tied
 * to the editor's validity so it is disabled while the typed title is blank.
 */
package ch.eldeza.intervalmusiccompositor.tracks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.WindowManager;
import android.widget.Button;

import ch.eldeza.intervalmusiccompositor.R;
import ch.eldeza.intervalmusiccompositor.compositor.TrackList;
import ch.eldeza.intervalmusiccompositor.utils.Consumer;

public class TrackListEditDialog {
    public void showEditDialog(final Activity context, final TrackList trackList, final Consumer<TrackList> callback) {
        // Null attributes, since the view is built in code rather than inflated from XML.
        final TrackListTitleEditor trackListTitleEditor = new TrackListTitleEditor(context, null);
        trackListTitleEditor.setTrackListTitle(trackList.getTitle());

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder
                .setCancelable(true)
                .setTitle(context.getString(R.string.track_list_edit_dialog_title))
                .setView(trackListTitleEditor)
                .setNegativeButton(context.getString(R.string.control_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        dialogInterface.cancel();
                    }
                })
                .setPositiveButton(context.getString(R.string.control_save), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        // Checked again because the button state only follows later edits; with an
                        // invalid title nothing is saved and the callback is not called.
                        if (trackListTitleEditor.isTitleValid()) {
                            trackList.setTitle(trackListTitleEditor.getTrackListTitle());
                            callback.accept(trackList);
                            dialogInterface.dismiss();
                        }
                    }
                });

        final AlertDialog alertDialog = builder.create();
        // Show keyboard by default when the dialog opens.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();
        // Must come after show(), since getButton does not return the dialog's buttons before
        // then. The enabled state then follows only later text changes, as the starting title was
        // set before this listener existed.
        bindSaveButton(trackListTitleEditor, alertDialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private void bindSaveButton(final TrackListTitleEditor trackListTitleEditor, final Button saveButton) {
        trackListTitleEditor.setValidListener(new Consumer<Boolean>() {
            @Override
            public void accept(final Boolean isEnabled) {
                saveButton.setEnabled(isEnabled);
            }
        });
    }
}
