/*
 * Exercises MainActivity's screen against the list host. It covers the starting state, how the
 * server list is fetched, cached and chosen, and the ping colours on the card and in the picker
 * rows. It also covers the picker's filters, the menu's pages and mail action, and the
 * notification permission request. Tests launch through launch, or through launchLoaded when they
 * need the list, and compare colours by resolving resources with color. Offline cases use
 * transports() and cacheServers, so the app reads the cached list instead of fetching one.
 */
package com.valnebex.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

public class MainScreenTest extends AppTestBase {
    /**
     * setup runs create, start and resume and makes the activity visible, so its start-up work has
     * run by the time this returns.
     */
    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private MainActivity launchLoaded() throws InterruptedException {
        MainActivity activity = launch();
        waitFor(() -> !text(activity, R.id.tvServerCountry).equals("Loading...") && !text(activity, R.id.tvServerCountry).isEmpty());
        return activity;
    }

    private int color(int colorRes) {
        // Resolves the resource to the ARGB value that getCurrentTextColor returns, so the two can
        // be compared directly.
        return ContextCompat.getColor(org.robolectric.RuntimeEnvironment.getApplication(), colorRes);
    }

    @Test
    public void startShowsDisconnectedWithTheSavedServer() {
        prefs.edit().putString("selectedServerTitle", "Amsterdam").commit();
        MainActivity activity = launch();
        // The application's startup installs CrashReportHandler before the base setup records and
        // clears the default handler.
        assertTrue(installedHandler instanceof CrashReportHandler);
        assertEquals("Disconnected", text(activity, R.id.tvStatus));
        assertEquals("00:00:00", text(activity, R.id.tvDuration));
        assertEquals("IP: --", text(activity, R.id.tv_Ip));
        assertEquals("Amsterdam", text(activity, R.id.tvServerName));
    }

    @Test
    public void listIsFetchedCachedAndPinged() throws Exception {
        MainActivity activity = launchLoaded();
        // With no saved title, the first server in the list, Frankfurt, is selected, and the four
        // fetched entries are also written to cachedServers.
        assertEquals("Frankfurt", text(activity, R.id.tvServerName));
        assertEquals("Germany (Free)", text(activity, R.id.tvServerCountry));
        assertEquals(4, new JSONArray(prefs.getString("cachedServers", "[]")).length());
        // The ping runs after the list loads, and a result of 100 ms or less shows green, as the
        // band test below fixes.
        advance(200);
        waitFor(() -> text(activity, R.id.tv_Ping).matches("\\d+ ms"));
        assertEquals(color(R.color.green), ((TextView) activity.findViewById(R.id.tv_Ping)).getCurrentTextColor());
    }

    @Test
    public void selectionFollowsTheSavedTitleWithinTheSavedFilter() throws Exception {
        prefs.edit().putString("selectedServerTitle", "Amsterdam").putString("selectedFilter", "V2RAY").commit();
        // The saved title Amsterdam does not pass the V2RAY filter, so the selection moves to
        // Tokyo, which does.
        assertEquals("Tokyo", text(launchLoaded(), R.id.tvServerName));

        // Offline: the cache, without entries that lack a title or a flag; no V2Ray server passes the
        // filter, so the first server is taken.
        transports();
        cacheServers("[{\"title\":\"NoFlag\"},{\"flag\":\"f\"},{\"title\":\"Lisbon\",\"country\":\"Portugal\",\"flag\":\"f\",\"ip\":\"127.0.0.1\",\"port\":11081}]");
        prefs.edit().putString("selectedServerTitle", "NoFlag").commit();
        MainActivity offline = launchLoaded();
        assertEquals("Lisbon", text(offline, R.id.tvServerName));
        assertEquals("Portugal (Free)", text(offline, R.id.tvServerCountry));

        // With an empty cache and no network there is no list at all, and the screen shows a
        // server named Fallback Server.
        cacheServers("");
        assertEquals("Fallback Server", text(launchLoaded(), R.id.tvServerName));
    }

    @Test
    public void cardShowsThePingInColourBands() {
        MainActivity activity = launch();
        // The card's bands: 100 ms is still green, 101 ms turns orange and 500 ms is red. A value
        // of -1 means no ping and shows as -- ms in gray.
        long[] pings = {100, 101, 500, -1};
        int[] colors = {R.color.green, R.color.orange, R.color.red, R.color.gray};
        String[] texts = {"100 ms", "101 ms", "500 ms", "-- ms"};
        for (int i = 0; i < pings.length; i++) {
            VpnServer server = new VpnServer("S" + i, "C", "", 0, "f", false, "", "", "");
            server.setPing(pings[i]);
            // onServerClick is called directly to put each server on the card without opening the
            // picker.
            activity.onServerClick(server);
            assertEquals(texts[i], text(activity, R.id.tv_Ping));
            assertEquals(color(colors[i]), ((TextView) activity.findViewById(R.id.tv_Ping)).getCurrentTextColor());
        }
    }

    @Test
    public void pickerListsFiltersAndPicksServers() throws Exception {
        MainActivity activity = launchLoaded();
        activity.findViewById(R.id.icServerCard).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView list = sheet.findViewById(R.id.rvServers);
        // The rows exist only after the list turns visible with all four servers and row 0 has
        // been laid out, so the test waits for both.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() == 4);
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Frankfurt", text(row, R.id.server_title));
        // The row appends a protocol tag to the country, and S5 marks Frankfurt as a SOCKS5
        // server.
        assertEquals("Germany (Free) (S5)", text(row, R.id.title_vpn_name));

        sheet.findViewById(R.id.btn_filter_socks5).performClick();
        // Two of the four servers pass the SOCKS5 filter and two pass V2RAY, and the filter
        // buttons' selected states follow the choice.
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(sheet.findViewById(R.id.btn_filter_socks5).isSelected());
        assertFalse(sheet.findViewById(R.id.btn_filter_all).isSelected());
        sheet.findViewById(R.id.btn_filter_all).performClick();
        assertEquals(4, list.getAdapter().getItemCount());
        sheet.findViewById(R.id.btn_filter_v2ray).performClick();
        assertEquals(2, list.getAdapter().getItemCount());
        // advance(100) runs the pending main-looper work before the filtered row 0 is clicked.
        advance(100);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("Tokyo", text(activity, R.id.tvServerName));
        assertFalse(sheet.isShowing());

        activity.findViewById(R.id.icServerCard).performClick();
        Dialog second = ShadowDialog.getLatestDialog();
        second.findViewById(R.id.btn_filter_socks5).performClick();
        second.findViewById(R.id.btn_close).performClick();
        assertFalse(second.isShowing());
        // Closing the sheet still saves the last filter chosen, even though no server was picked.
        assertEquals("SOCKS5", prefs.getString("selectedFilter", null));
    }

    @Test
    public void cardRefusesToChangeServerWhileConnected() throws Exception {
        // With prepare returning null, connect needs no consent screen, so the card is tapped
        // while connected.
        ShadowVpnService.setPrepareResult(null);
        MainActivity activity = launchLoaded();
        activity.findViewById(R.id.btnConnect).performClick();
        activity.findViewById(R.id.icServerCard).performClick();
        assertEquals("Disconnect VPN to change server", latestToast());
    }

    @Test
    public void rowsFollowTheFilterAndTagRules() {
        MainActivity activity = launch();
        VpnServer credentialsOnly = new VpnServer("A", "X", "", 0, "", true, "u", "", "");
        VpnServer both = new VpnServer("B", "Y", "127.0.0.1", 1080, "", false, "", "", "{}");
        VpnServer neither = new VpnServer("C", "Z", "", 0, "", false, "", "", "");
        // Each server gets a different ping, so the three rows land in three different colour
        // bands.
        credentialsOnly.setPing(100);
        both.setPing(101);
        neither.setPing(500);
        List<VpnServer> servers = Arrays.asList(credentialsOnly, both, neither);
        ServerAdapter adapter = new ServerAdapter(servers, activity);
        // The server named both is kept only by V2RAY, not by SOCKS5, and the one named neither
        // passes no filter.
        adapter.filterServers(ServerAdapter.ServerFilterType.SOCKS5);
        assertEquals(Arrays.asList(credentialsOnly), adapter.getFilteredServers());
        adapter.filterServers(ServerAdapter.ServerFilterType.V2RAY);
        assertEquals(Arrays.asList(both), adapter.getFilteredServers());
        adapter.filterServers(ServerAdapter.ServerFilterType.ALL);

        // The tags follow the same split: S5, V2 and UN. credentialsOnly, built with true, shows
        // Premium, and the others show Free.
        String[] countries = {"X (Premium) (S5)", "Y (Free) (V2)", "Z (Free) (UN)"};
        // The rows use a different palette from the card: 100 ms is neon green, 101 ms near-white
        // and 500 ms pink.
        int[] pingColors = {R.color.neon_green, R.color.white_95_transparent, R.color.pink_de6daa};
        for (int i = 0; i < 3; i++) {
            // A FrameLayout gives the inflated row a parent for its layout parameters.
            ServerAdapter.ServerViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
            adapter.onBindViewHolder(holder, i);
            assertEquals(countries[i], holder.serverCountry.getText().toString());
            assertEquals(servers.get(i).getPing() + " ms", holder.pingText.getText().toString());
            assertEquals(color(pingColors[i]), holder.pingText.getCurrentTextColor());
        }
        // A missing ping in a row shows -- ms in purple, not in the card's gray.
        neither.setPing(-1);
        ServerAdapter.ServerViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        adapter.onBindViewHolder(holder, 2);
        assertEquals("-- ms", holder.pingText.getText().toString());
        assertEquals(color(R.color.purple_a3bffb), holder.pingText.getCurrentTextColor());
    }

    @Test
    public void menuOpensTheWebPagesAndMail() throws Exception {
        MainActivity activity = launch();
        activity.findViewById(R.id.btn_menu).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        String[] pages = {"about.html", "protocols.html"};
        // The theme button opens the protocols page.
        int[] buttons = {R.id.btn_about, R.id.btn_theme};
        String[] headers = {"About", "Protocols"};
        for (int i = 0; i < 2; i++) {
            menu.findViewById(buttons[i]).performClick();
            Intent page = shadowOf(activity).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(pages[i], page.getStringExtra("fileName"));
            WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
            assertEquals(headers[i], text(web, R.id.header_title));
            // Each page is loaded from the app's assets under the name given in its fileName
            // extra.
            assertEquals("file:///android_asset/" + pages[i], shadowOf(web.<android.webkit.WebView>findViewById(R.id.webView)).getLastLoadedUrl());
            // Both the back button and the system back return to MainActivity with CLEAR_TOP and
            // finish the page.
            if (i == 0) {
                web.findViewById(R.id.back_button).performClick();
            } else {
                web.onBackPressed();
            }
            Intent back = shadowOf(web).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
            assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertTrue(web.isFinishing());
        }

        // No activity handles the mailto intent yet, so a toast is shown instead of starting one.
        menu.findViewById(R.id.btn_email_support).performClick();
        assertEquals("No email app found", latestToast());
        ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mailApp);
        // The filter mirrors an implicit ACTION_SENDTO mailto intent. The DEFAULT category is
        // needed for startActivity resolution to match it.
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addDataScheme("mailto");
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mailApp, mailto);
        menu.findViewById(R.id.btn_email_support).performClick();
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());

        menu.findViewById(R.id.iv_close_menu_dialog).performClick();
        assertFalse(menu.isShowing());
    }

    @Test
    public void notificationPermissionIsAskedAndAnswered() {
        String[] answers = {"Notification permission granted", "Notification permission denied"};
        int[] results = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};
        // A fresh activity is built for each answer, since each launch asks for the permission
        // again.
        for (int i = 0; i < 2; i++) {
            MainActivity activity = launch();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(request.requestedPermissions));
            // The result is delivered directly with the request's own code and permissions, so the
            // activity matches it to its request.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {results[i]});
            assertEquals(answers[i], latestToast());
        }
    }
}
