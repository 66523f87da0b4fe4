/*
 * Forwards each received broadcast intent to a listener that can be replaced; a broadcast that
 * arrives while no listener is set is dropped.
 */
package ch.eldeza.intervalmusiccompositor.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CallbackReceiver extends BroadcastReceiver {

    private ResultCallback<Intent> listener;

    public void setListener(final ResultCallback<Intent> listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Reads the field once, so the null check and the call use the same listener even if
        // setListener runs in between.
        final ResultCallback<Intent> currentListener = listener;
        if (currentListener != null) {
            currentListener.onResult(intent);
        }
    }
}
