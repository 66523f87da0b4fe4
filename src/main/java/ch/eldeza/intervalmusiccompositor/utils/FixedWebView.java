/*
 * A WebView whose constructor swaps in a different context on API levels 21 and 22. On those
 * levels it uses a context derived from the given one but carrying a fresh default Configuration.
 * On other levels, or for a null context, the given context passes through unchanged.
 */
package ch.eldeza.intervalmusiccompositor.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

public class FixedWebView extends WebView {

    public FixedWebView(final Context context, final AttributeSet attributeSet) {
        super(fixContext(context), attributeSet);
    }

    private static Context fixContext(final Context context) {
        Context result = context;
        if (result != null) {
            // On API levels 21 and 22 the web view gets a context with a fresh configuration.
            final int currentApiVersion = Build.VERSION.SDK_INT;
            // LOLLIPOP is 21 and M is 23, so the half-open range covers exactly 21 and 22.
            if (currentApiVersion >= Build.VERSION_CODES.LOLLIPOP && currentApiVersion < Build.VERSION_CODES.M) {
                result = context.createConfigurationContext(new Configuration());
            }
        }

        return result;
    }
}
