/*
 * Drives MainActivity's connect button along its SOCKS5 and V2Ray paths and checks the service
 * intents, status texts, toasts and saved flags that each path leaves behind. Each test saves a
 * server title, launches through launchWith and waits for the list, then toggles the connection
 * with the same button. Setting the VpnService prepare result to null makes consent count as
 * already given, so the connect goes ahead without the consent screen. Tests that leave it unset
 * answer the consent request themselves.
 */
package com.valnebex.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.NetworkCapabilities;

import dev.dev7.lib.v2ray.utils.V2rayConstants;

import hev.sockstun.TProxyService;

import java.net.InetAddress;
import java.net.ServerSocket;

import listhost.ListHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

public class ConnectionTest extends AppTestBase {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Precondition: the title must name a server in the fetched or cached list, or the final
     * assertion fails. The wait ends once the country text leaves its loading placeholder.
     */
    private void launchWith(String title) throws InterruptedException {
        prefs.edit().putString("selectedServerTitle", title).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> !text(activity, R.id.tvServerCountry).equals("Loading..."));
        assertEquals(title, text(activity, R.id.tvServerName));
    }

    /**
     * A single button both connects and disconnects, depending on the current state.
     */
    private void clickConnect() {
        activity.findViewById(R.id.btnConnect).performClick();
    }

    @Test
    public void socks5ConnectsAfterConsentAndDisconnects() throws Exception {
        launchWith("Frankfurt");
        clickConnect();
        // With no prepare result set, connect asks for VPN consent through an activity started for
        // a result, and answering RESULT_OK lets it continue.
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);

        Intent connect = nextService();
        assertEquals(TProxyService.class.getName(), connect.getComponent().getClassName());
        assertEquals("hev.sockstun.CONNECT", connect.getAction());
        assertEquals("127.0.0.1", connect.getStringExtra("socks5_address"));
        assertEquals(11080, connect.getIntExtra("socks5_port", 0));
        assertEquals("valne", connect.getStringExtra("socks5_username"));
        assertEquals("bex", connect.getStringExtra("socks5_password"));
        assertEquals("Connected", text(activity, R.id.tvStatus));

        // advance(2000) moves the looper clock 2 s in 20 steps of 100 ms. The HH:MM:SS text has a
        // fixed width, so comparing it as a string orders it like a time.
        advance(2000);
        assertEquals("IP: 127.0.0.1", text(activity, R.id.tv_Ip));
        assertTrue(text(activity, R.id.tvDuration).compareTo("00:00:01") >= 0);
        advance(1000);
        // The connected toast comes from a later check, so the test waits for it instead of
        // asserting it at once.
        waitFor(() -> String.valueOf(latestToast()).startsWith("VPN Connected ✅ ("));
        assertTrue(text(activity, R.id.tv_Ping).matches("\\d+ ms"));

        clickConnect();
        assertEquals("hev.sockstun.DISCONNECT", nextService().getAction());
        assertEquals("Disconnected", text(activity, R.id.tvStatus));
        assertEquals("00:00:00", text(activity, R.id.tvDuration));
        assertEquals("IP: --", text(activity, R.id.tv_Ip));
        assertEquals("-- ms", text(activity, R.id.tv_Ping));
        assertFalse(prefs.getBoolean("isConnected", true));
    }

    @Test
    public void refusedStartsShowWhy() throws Exception {
        launchWith("Frankfurt");
        clickConnect();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertEquals("VPN permission denied", latestToast());

        // A VPN transport on the active network counts as another active VPN, so the connect is
        // refused.
        transports(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_VPN);
        clickConnect();
        assertEquals("Another VPN is active. Please disconnect it and try again.", latestToast());

        // No transports means offline, and after all three refusals no service has been started.
        transports();
        clickConnect();
        assertEquals("Please turn on internet", latestToast());
        assertNull(nextService());
        assertEquals("Disconnected", text(activity, R.id.tvStatus));
    }

    @Test
    public void noServerSelectedBeforeTheListLoads() throws Exception {
        // A list host that accepts and never answers keeps the list loading.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Port 0 lets the system pick a free port. The socket accepts the connection but never
            // reads or answers, and closing it at the end of the block releases the request.
            prefs.edit().putString("serverListUrl", "http://127.0.0.1:" + silent.getLocalPort() + "/").commit();
            MainActivity loading = Robolectric.buildActivity(MainActivity.class).setup().get();
            loading.findViewById(R.id.btnConnect).performClick();
            waitFor(() -> "No server selected ❌".equals(latestToast()));
        }
    }

    @Test
    public void failedConnectivityCheckIsShown() throws Exception {
        // Pointing the ping URL at a different path of the list host makes the connectivity check
        // fail.
        prefs.edit().putString("pingUrls", ListHost.url("/www.gstatic.com/not_204")).commit();
        ShadowVpnService.setPrepareResult(null);
        launchWith("Amsterdam");
        clickConnect();
        // advance(3000) gives the check time on the looper clock, and the failure toast is then
        // awaited in real time.
        advance(3000);
        waitFor(() -> "VPN connectivity failed ❌".equals(latestToast()));
        assertEquals("-- ms", text(activity, R.id.tv_Ping));
    }

    @Test
    public void v2rayConnectsAndFollowsItsBroadcasts() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        launchWith("Tokyo");
        clickConnect();
        // The V2Ray path starts no service through the context, unlike the TProxyService intent
        // sent for SOCKS5.
        assertNull(nextService());
        assertEquals("Connected (V2Ray)", text(activity, R.id.tvStatus));
        advance(2000);
        assertEquals("IP: V2Ray", text(activity, R.id.tv_Ip));
        assertEquals("00:00:03", text(activity, R.id.tvDuration));

        // The second click disconnects, and advance(100) lets the looper apply the resulting state
        // change.
        clickConnect();
        advance(100);
        assertEquals("Disconnected", text(activity, R.id.tvStatus));
        assertFalse(prefs.getBoolean("isV2rayConnected", true));
    }

    @Test
    public void v2rayWinsOverSocks5AndABadConfigIsRefused() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        launchWith("Paris");
        clickConnect();
        assertNull(nextService());
        assertEquals("Connected (V2Ray)", text(activity, R.id.tvStatus));
        clickConnect();

        // The list host fails, so the cached list is used.
        prefs.edit().putString("serverListUrl", ListHost.url("/missing.json")).commit();
        // The cached entry's V2Ray config is not valid JSON, so starting V2Ray fails and the toast
        // carries the reason after its prefix.
        cacheServers("[{\"title\":\"Broken\",\"flag\":\"x\",\"v2ray_config\":\"not json\"}]");
        launchWith("Broken");
        clickConnect();
        assertTrue(latestToast().startsWith("Failed to start V2Ray: "));
        assertEquals("Disconnected", text(activity, R.id.tvStatus));
    }

    @Test
    public void v2rayDisconnectLeavesAFlaggedSocks5Session() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        launchWith("Frankfurt");
        clickConnect();
        // setPackage limits delivery to the app's own receivers, and the extra carries the
        // connection state that the receiver reads.
        Intent disconnected = new Intent("com.valnebex.master.V2RAY_SERVICE_STATICS")
                .putExtra("connection_state", V2rayConstants.CONNECTION_STATES.DISCONNECTED)
                .setPackage(activity.getPackageName());
        activity.sendBroadcast(disconnected);
        advance(100);
        // A DISCONNECTED broadcast leaves the status of the flagged SOCKS5 session unchanged.
        assertEquals("Connected", text(activity, R.id.tvStatus));

        // The copy keeps the action, package and extras, and putExtra then replaces only the
        // state.
        activity.sendBroadcast(new Intent(disconnected).putExtra("connection_state", V2rayConstants.CONNECTION_STATES.CONNECTED));
        advance(100);
        assertEquals("Connected (V2Ray)", text(activity, R.id.tvStatus));
        assertTrue(prefs.getBoolean("isV2rayConnected", false));
    }

    @Test
    public void resumeKeepsALiveConnectionsDurationFromTheSavedTimestamp() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        launchWith("Frankfurt");
        // With TProxyService listed as running, resume finds the tunnel live and keeps the
        // connection; without it, the saved state is reset, as the last test shows.
        tunnelRunning();
        clickConnect();
        controller.pause();
        // The saved 120 s plus 45.5 s elapsed makes 165.5 s, shown as 00:02:45. The partial second
        // is dropped, and the extra half second absorbs the time the test itself takes.
        prefs.edit().putLong("duration", 120).putLong("lastTimestamp", System.currentTimeMillis() - 45_500).commit();
        controller.resume();
        assertEquals("00:02:45", text(activity, R.id.tvDuration));
        assertEquals("Connected", text(activity, R.id.tvStatus));
    }

    @Test
    public void destroyedScreenRunsNoQueuedPingsChecksOrListReplies() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        launchWith("Frankfurt");
        clickConnect();
        // Pings and checks may still be queued when the screen is destroyed. advance(3000) then
        // runs the looper, and the test fails only if a queued task throws.
        controller.pause().stop().destroy();
        advance(3000);
        destroyBeforeTheListHostAnswers(MainActivity.class);
    }

    @Test
    public void savedConnectionWhoseTunnelIsGoneIsReset() throws Exception {
        // The saved flags claim a live SOCKS5 session, but no TProxyService is listed as running,
        // so launching the screen clears them.
        prefs.edit().putBoolean("isConnected", true).putBoolean("isSocks5Connected", true).putLong("duration", 99).commit();
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Disconnected", text(restored, R.id.tvStatus));
        assertEquals("00:00:00", text(restored, R.id.tvDuration));
        assertFalse(prefs.getBoolean("isConnected", true));
        assertFalse(prefs.getBoolean("isSocks5Connected", true));
    }
}
