/*
 * Compound view holding a Material text input for a track list title. A text watcher checks every
 * edit, showing an empty-title error on the layout and reporting validity to an optional listener.
 * Setting a title focuses the field and either selects all of it, when it equals the default title
 * for a new list, or puts the cursor at its end.
 */
package ch.eldeza.intervalmusiccompositor.tracks;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import ch.eldeza.intervalmusiccompositor.R;
import ch.eldeza.intervalmusiccompositor.utils.Consumer;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class TrackListTitleEditor extends LinearLayout {
    private TextInputLayout titleLayout;
    private TextInputEditText titleInput;
    private Consumer<Boolean> validListener;

    public TrackListTitleEditor(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Inflation must come first, because setupTextWatcher looks up the inflated child views.
        inflateLayout(context);
        setupTextWatcher();
    }

    private void setupTextWatcher() {
        titleLayout = findViewById(R.id.textInputLayout);
        titleInput = titleLayout.findViewById(R.id.trackListTitle);
        titleInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(final Editable text) {
                final boolean isValid = isValidTitle(text.toString());

                // The error text is only set when invalid; disabling the error below hides it
                // again once the title becomes valid.
                if (!isValid) {
                    titleLayout.setError(getContext().getResources().getString(R.string.track_list_edit_empty_title_warning));
                }
                titleLayout.setErrorEnabled(!isValid);
                notifyValidity(isValid);
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {}
        });
    }

    private void inflateLayout(final Context context) {
        inflate(context, R.layout.view_track_list_title_editor, this);
    }

    private boolean isDefaultTitle(final String title) {
        return title != null && title.equals(getContext().getString(R.string.track_list_default_title_for_new_list));
    }

    private boolean isValidTitle(final String title) {
        // Text that is blank after trimming is invalid, so "   " is rejected just like "".
        return title != null && !title.trim().isEmpty();
    }

    private void selectAllText() {
        titleInput.selectAll();
    }

    private void moveCursorToEnd() {
        titleInput.setSelection(titleInput.getText().length());
    }

    private void notifyValidity(final boolean isValidTitle) {
        if (validListener != null) {
            validListener.accept(isValidTitle);
        }
    }

    boolean isTitleValid() {
        return isValidTitle(getTrackListTitle());
    }

    String getTrackListTitle() {
        return titleInput.getText().toString();
    }

    void setTrackListTitle(final String trackListTitle) {
        // setText fires the watcher, so a listener already set is told the new validity right
        // here.
        titleInput.setText(trackListTitle);
        titleInput.requestFocus();

        // Selecting the whole default title lets the first keystroke replace it.
        if (isDefaultTitle(trackListTitle)) {
            selectAllText();
        } else {
            moveCursorToEnd();
        }
    }

    void setValidListener(final Consumer<Boolean> validListener) {
        this.validListener = validListener;
    }
}
