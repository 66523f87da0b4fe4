/*
 * Adapter for TextWatcher with empty before-change and after-change handlers, so subclasses only
 * implement onTextChanged.
 */
package ch.eldeza.intervalmusiccompositor.utils;

import android.text.Editable;
import android.text.TextWatcher;

public abstract class SimpleTextWatcher implements TextWatcher {
    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public void afterTextChanged(final Editable s) {
    }
}
