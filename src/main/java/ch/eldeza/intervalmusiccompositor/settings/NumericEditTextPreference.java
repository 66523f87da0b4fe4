/*
 * Base for text preferences that take numbers: each time the dialog's edit field is bound it is
 * switched to a numeric keyboard and its current text is selected.
 */
package ch.eldeza.intervalmusiccompositor.settings;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.preference.EditTextPreference;

public abstract class NumericEditTextPreference extends EditTextPreference {

    public NumericEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
            @Override
            public void onBindEditText(EditText editText) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                // Selecting the whole text lets the first keystroke replace the old value.
                editText.selectAll();
            }
        });
    }

}
