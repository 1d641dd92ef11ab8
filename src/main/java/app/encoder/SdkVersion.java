package app.encoder;

import android.os.Build;

/**
 * Tests overwrite this field and restore it afterwards. Null counts as a modern level.
 */
public final class SdkVersion {
    // The running platform's SDK level; null where the platform reports none (0).
    public static Integer sdkInt = Build.VERSION.SDK_INT > 0 ? Integer.valueOf(Build.VERSION.SDK_INT) : null;
}
