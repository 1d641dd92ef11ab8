// Stand-in for the V2Ray tunnel engine, which can't be had here: it checks the server's config and
// announces the connection state the way the engine does, but moves no traffic.
package dev.dev7.lib.v2ray;

import android.content.Context;
import android.content.Intent;

import dev.dev7.lib.v2ray.utils.V2rayConstants;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class V2rayController {
    private static Context context;
    private static int notificationIcon;
    private static String notificationName;

    public static void init(Context appContext, int iconRes, String name) {
        context = appContext.getApplicationContext();
        notificationIcon = iconRes;
        notificationName = name;
    }

    // A config that is not a JSON object is refused by throwing; otherwise CONNECTED is announced.
    public static void startV2ray(Context appContext, String remark, String config, ArrayList<String> blockedApplications) throws JSONException {
        new JSONObject(config);
        announce(appContext, V2rayConstants.CONNECTION_STATES.CONNECTED);
    }

    public static void stopV2ray(Context appContext) {
        announce(appContext, V2rayConstants.CONNECTION_STATES.DISCONNECTED);
    }

    private static void announce(Context appContext, V2rayConstants.CONNECTION_STATES state) {
        Intent intent = new Intent(appContext.getPackageName() + ".V2RAY_SERVICE_STATICS");
        intent.setPackage(appContext.getPackageName());
        intent.putExtra("connection_state", state);
        appContext.sendBroadcast(intent);
    }
}
