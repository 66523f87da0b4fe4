/*
 * Lets a dialog helper register and unregister its shown dialogs.
 */
package ch.eldeza.intervalmusiccompositor.upgrade;

import android.app.Dialog;

public interface UpgradeDialogHost {
    void removeDialog(final Dialog dialog);
    void addDialog(final Dialog dialog);
}
