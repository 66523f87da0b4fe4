/*
 * Provides a field for the iteration count that checks the text after every edit, shows an error
 * while it is not a positive whole number and passes each result to one optional listener.
 * isInputValid and getIterations parse the current text the same way as that check.
 */
package ch.eldeza.intervalmusiccompositor.intervals;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import ch.eldeza.intervalmusiccompositor.R;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import ch.eldeza.intervalmusiccompositor.utils.Consumer;

public class IterationEditor extends LinearLayout {

    private TextInputLayout inputLayout;
    private TextInputEditText iterationsInput;
    private Consumer<Boolean> validListener;

    public IterationEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
        bindInput();
    }

    /**
     * Letters, an empty string or a number beyond the long range all give 0, which validation
     * rejects.
     */
    private long parseIterations(String input) {
        try {
            return Long.parseLong(input);
        }
        catch (Throwable e) {
            return 0;
        }
    }

    private void bindInput() {
        inputLayout = findViewById(R.id.textInputLayout);
        iterationsInput = inputLayout.findViewById(R.id.iterations);

        iterationsInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                boolean isValid = isValidIterations(s.toString());
                if (!isValid) {
                    // The message is set only for invalid text; disabling the error below hides it
                    // once the text becomes valid.
                    inputLayout.setError(getContext().getResources().getString(R.string.iterations_edit_dialog_zero_warning));
                }
                inputLayout.setErrorEnabled(!isValid);

                notifyValidity(isValid);
            }

        });
    }

    private void inflateLayout(Context context) {
        inflate(context, R.layout.view_iteration_editor, this);
    }

    private boolean isValidIterations(String iterations) {
        // "12" passes, while "", "0", "-3" and "abc" fail.
        return (iterations != null) && !iterations.isEmpty() && (0 < parseIterations(iterations));
    }

    private void notifyValidity(boolean isValid) {
        if (validListener != null) {
            validListener.accept(isValid);
        }
    }

    public boolean isInputValid() {
        return isValidIterations(iterationsInput.getText().toString());
    }

    public long getIterations() {
        return parseIterations(iterationsInput.getText().toString());
    }

    public void setIterations(long iterations) {
        // Zero shows as empty; focus plus select-all lets the first keystroke replace the value.
        // setText also runs the watcher, so a listener already set hears the new validity.
        iterationsInput.setText((iterations == 0) ? "" : String.valueOf(iterations));
        iterationsInput.requestFocus();
        iterationsInput.selectAll();
    }

    void setValidListener(Consumer<Boolean> listener) {
        this.validListener = listener;
    }

}
