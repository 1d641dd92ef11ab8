package com.valnebex.master;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import hev.sockstun.TProxyService;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import listhost.ListHost;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/** Runs the real app against the stand-in list host; helpers only, no tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The app's own handler, kept so tests can call it after it is cleared as the default.
     */
    protected Thread.UncaughtExceptionHandler installedHandler;
    protected SharedPreferences prefs;

    @Before
    public void pointAppAtListHost() throws Exception {
        // Must be read before the clear below, or the app's handler is lost.
        installedHandler = Thread.getDefaultUncaughtExceptionHandler();
        // CrashReportHandler ends the process: a failure on a background thread must not end the test JVM.
        Thread.setDefaultUncaughtExceptionHandler(null);
        ListHost.start();
        // Same file and keys the app reads. commit(), not apply(), so the values exist before any
        // activity starts.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("VpnPrefs", Context.MODE_PRIVATE);
        prefs.edit()
                .putString("serverListUrl", ListHost.url("/servers.json"))
                .putString("pingUrls", ListHost.url("/www.gstatic.com/generate_204"))
                .commit();
    }

    /** Advances the main looper's clock, letting background threads post their results meanwhile. */
    protected static void advance(long millis) throws InterruptedException {
        // Each step moves the clock 100 ms but sleeps only 10 ms. For example, 1000 takes ten
        // steps, and 150 rounds up to two steps, which is 200 ms.
        for (long done = 0; done < millis; done += 100) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Up to 500 polls, about five seconds of real sleep. idle() runs only tasks already due and
     * never moves the clock. Fails the test if the condition is still false.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The latest toast's text, from the custom toast's view where it has one. */
    protected static String latestToast() {
        // Null when no toast has been shown in this test.
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) return null;
        // Custom toasts hold their text in R.id.toast_text. Plain ones are read through the
        // shadow.
        return toast.getView() != null ? text(toast.getView(), R.id.toast_text) : ShadowToast.getTextOfLatestToast();
    }

    /** Gives the active network these transports only; none means offline for the app. */
    protected static void transports(int... transportTypes) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A new object, so earlier transports are dropped rather than added to.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        for (int type : transportTypes) {
            shadowOf(capabilities).addTransportType(type);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    protected static Intent nextService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** Lists TProxyService among the running services, as a live SOCKS5 tunnel is. */
    protected static void tunnelRunning() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(RuntimeEnvironment.getApplication(), TProxyService.class);
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        // Replaces the whole list, so the tunnel is the only running service.
        shadowOf(am).setServices(Collections.singletonList(running));
    }

    /** Ends a screen while its list request waits; the list host then closes without answering. */
    protected void destroyBeforeTheListHostAnswers(Class<? extends Activity> screen) throws Exception {
        // Port 0 lets the system pick a free port. Connections are queued but never accepted, so
        // the request waits until the socket closes.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            prefs.edit().putString("serverListUrl", "http://127.0.0.1:" + silent.getLocalPort() + "/").commit();
            Robolectric.buildActivity(screen).setup().pause().stop().destroy();
        }
        // Runs after the close, so whatever the failed request posts reaches the already destroyed
        // screen.
        advance(1000);
    }

    protected void cacheServers(String json) {
        // Stored as given. Tests also store an empty string.
        prefs.edit().putString("cachedServers", json).commit();
    }
}
