/*
 * Prints the six status fields of the chosen screen and saves a rendering of it, after pointing
 * the app's saved settings at the local list host. The preferences are written before the activity
 * is built because the screen reads the list and ping URLs from VpnPrefs while it starts. The wait
 * loop lets background loads post their results before any text is read. Drawing relies on the
 * native graphics mode, so the bitmap holds real pixels.
 */
package com.valnebex.master;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import listhost.ListHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not part of the test run: Robolectric creates MyApplication from the manifest and
 * launches MainActivity (or ServerListActivity with -Dactivity=ServerListActivity) against the
 * stand-in list host, then prints the screen and saves it as target/screen.png.
 * mvn -q test -Dtest=AppStart [-Dactivity=ServerListActivity]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        ListHost.start();
        RuntimeEnvironment.getApplication().getSharedPreferences("VpnPrefs", Context.MODE_PRIVATE).edit()
                .putString("serverListUrl", ListHost.url("/servers.json"))
                .putString("pingUrls", ListHost.url("/www.gstatic.com/generate_204"))
                .commit();
        boolean serverList = "ServerListActivity".equals(System.getProperty("activity"));
        Class<? extends Activity> screen = serverList ? ServerListActivity.class : MainActivity.class;
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        // Thirty rounds of a 100 ms sleep and a 100 ms looper advance give about 3 s of both real
        // time and main-looper time.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The two screens name the same fields with different ids, and both arrays keep the order
        // of the labels below.
        int[] ids = serverList
                ? new int[] {R.id.status_text, R.id.duration, R.id.server_name, R.id.server_country, R.id.ping_text, R.id.ip_text}
                : new int[] {R.id.tvStatus, R.id.tvDuration, R.id.tvServerName, R.id.tvServerCountry, R.id.tv_Ping, R.id.tv_Ip};
        String[] labels = {"Status", "Duration", "Server", "Country", "Ping", "Address"};
        System.out.println(activity.getClass().getSimpleName());
        for (int i = 0; i < ids.length; i++) {
            System.out.println(labels[i] + ": " + ((TextView) activity.findViewById(ids[i])).getText());
        }
        View root = activity.getWindow().getDecorView();
        // The qualifiers give a 360 x 720 dp screen at xhdpi, which has two pixels per dp.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality argument has no effect on lossless PNG output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + png.getAbsolutePath());
    }
}
