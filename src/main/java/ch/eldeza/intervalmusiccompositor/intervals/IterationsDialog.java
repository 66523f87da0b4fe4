/*
 * Shows a dialog for the iteration count of the settings held in an IntervalsViewModel. A new
 * IterationEditor is prefilled from the current settings, and three buttons cancel, save the typed
 * count or switch to infinite repetition. Both saving paths change the settings in place and post
 * them back to the live data, then close the dialog. The save button is enabled only while the
 * editor's input is valid.
 */
package ch.eldeza.intervalmusiccompositor.intervals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.WindowManager;
import android.widget.Button;

import ch.eldeza.intervalmusiccompositor.R;
import ch.eldeza.intervalmusiccompositor.utils.Consumer;

public class IterationsDialog {

    private void bindValidation(final IterationEditor iterationEditor, final Button button) {
        iterationEditor.setValidListener(new Consumer<Boolean>() {

            @Override
            public void accept(Boolean isValid) {
                button.setEnabled(isValid);
            }

        });
    }

    public void show(final Activity context, final IntervalsViewModel viewModel) {
        final IterationEditor iterationEditor = new IterationEditor(context, null);

        IntervalSettings intervalSettings = viewModel.getIntervals().getValue();
        if (intervalSettings != null) {
            // An infinite count is passed as 0, which the editor shows as an empty field, so the
            // save button starts disabled.
            iterationEditor.setIterations(intervalSettings.isInfinite() ? 0 : intervalSettings.getIterations());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder
                .setCancelable(true)
                .setTitle(context.getString(R.string.iterations_edit_dialog_title))
                .setView(iterationEditor)
                .setNegativeButton(context.getString(R.string.control_cancel), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(context.getString(R.string.control_save), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        IntervalSettings intervalSettings = viewModel.getIntervals().getValue();
                        if (intervalSettings != null) {
                            // Counts of 4096 or more saved here count as infinite in
                            // IntervalSettings, e.g. 5000.
                            intervalSettings.setIterations(iterationEditor.getIterations());
                        }
                        viewModel.getIntervals().setValue(intervalSettings);

                        dialog.dismiss();
                    }
                })
                .setNeutralButton(context.getString(R.string.iterations_edit_dialog_set_infinite), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        IntervalSettings intervalSettings = viewModel.getIntervals().getValue();
                        if (intervalSettings != null) {
                            intervalSettings.setInfinite();
                        }
                        viewModel.getIntervals().setValue(intervalSettings);

                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        // Shows the soft keyboard with the dialog so the focused field can be typed into at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        dialog.show();

        // allow saving only while the input is valid
        final Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setEnabled(iterationEditor.isInputValid());
        bindValidation(iterationEditor, okButton);
    }

}
