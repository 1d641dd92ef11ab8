/*
 * Static wrappers around single platform calls. f hands notification handling to the package named
 * in its string and l clears that delegate. g puts a service in the foreground as special use with
 * notification id 1, and h marks a VPN builder's network as unmetered.
 */
package androidx.transition;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.net.VpnService;

public abstract class a_2 {
    public static void f(NotificationManager notificationManager) {
        notificationManager.setNotificationDelegate("com.google.android.gms");
    }

    public static void g(Service service, Notification notification) {
        service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }

    public static void h(VpnService.Builder builder) {
        builder.setMetered(false);
    }

    public static void l(NotificationManager notificationManager) {
        notificationManager.setNotificationDelegate(null);
    }
}
