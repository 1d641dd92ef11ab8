/*
 * Posts a ToastRunnable carrying the message and icon type onto the activity's UI thread.
 */
package helper;

import com.valnebex.master.MainActivity;
import com.valnebex.master.ToastRunnable;

public final class ToastHelper {
    public static void show(MainActivity activity, String message, int iconType) {
        activity.runOnUiThread(new ToastRunnable(activity, message, iconType));
    }
}
