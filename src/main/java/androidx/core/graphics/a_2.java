package androidx.core.graphics;

import android.util.TypedValue;
import android.widget.TextView;

/**
 * Static wrappers around platform calls, kept apart so callers need no API-level checks inline.
 */
public abstract class a_2 {
    // The sizes are taken as pixels, with no density conversion.
    public static void w(TextView textView, int minSize, int maxSize, int stepSize) {
        textView.setAutoSizeTextTypeUniformWithConfiguration(minSize, maxSize, stepSize, TypedValue.COMPLEX_UNIT_PX);
    }
}
