/*
 * Runs ServerListActivity under Robolectric to check that the server list loads, that the bottom
 * sheet picks a server, that the SOCKS5 and V2Ray paths connect and disconnect, that a destroyed
 * screen runs no late work, and that a saved connection is restored only while its tunnel runs.
 * Every test starts with launch, which builds the activity and stores it in the shared controller
 * and activity fields. pick reuses that activity to open the sheet and tap one row. Saved state is
 * read and seeded through prefs.
 */
package com.valnebex.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class ServerListActivityTest extends AppTestBase {
    private ActivityController<ServerListActivity> controller;
    private ServerListActivity activity;

    private void launch() throws InterruptedException {
        controller = Robolectric.buildActivity(ServerListActivity.class).setup();
        activity = controller.get();
        // Both the empty text and the "Loading..." placeholder are waited past, so later
        // assertions read the loaded server rather than a placeholder.
        waitFor(() -> !text(activity, R.id.server_country).isEmpty() && !text(activity, R.id.server_country).equals("Loading..."));
    }

    private void pick(int position) throws InterruptedException {
        activity.findViewById(R.id.server_card).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView list = sheet.findViewById(R.id.recycler_view);
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.findViewHolderForAdapterPosition(position) != null);
        // Four servers are expected; position 2 is Tokyo in these tests.
        assertEquals(4, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        assertFalse(sheet.isShowing());
    }

    @Test
    public void listLoadsAndTheSheetPicksAServer() throws Exception {
        launch();
        assertEquals("Frankfurt", text(activity, R.id.server_name));
        assertEquals("Germany (Free)", text(activity, R.id.server_country));
        assertEquals("Disconnected", text(activity, R.id.status_text));
        pick(2);
        assertEquals("Tokyo", text(activity, R.id.server_name));
        // The picked server's title is also saved under selectedServerTitle.
        assertEquals("Tokyo", prefs.getString("selectedServerTitle", null));

        activity.findViewById(R.id.server_card).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.close_button).performClick();
        assertFalse(sheet.isShowing());
    }

    @Test
    public void socks5AndV2rayConnectAndDisconnect() throws Exception {
        launch();
        activity.findViewById(R.id.connect_button).performClick();
        // Connecting first asks for VPN consent; returning RESULT_OK for that request lets the
        // connect go on.
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        Intent connect = nextService();
        assertEquals("hev.sockstun.CONNECT", connect.getAction());
        assertEquals("127.0.0.1", connect.getStringExtra("socks5_address"));
        assertEquals(11080, connect.getIntExtra("socks5_port", 0));
        assertEquals("valne", connect.getStringExtra("socks5_username"));
        assertEquals("Connected", text(activity, R.id.status_text));
        advance(2000);
        assertEquals("IP: 127.0.0.1", text(activity, R.id.ip_text));
        activity.findViewById(R.id.connect_button).performClick();
        assertEquals("hev.sockstun.DISCONNECT", nextService().getAction());
        assertEquals("Disconnected", text(activity, R.id.status_text));
        assertEquals("IP: --", text(activity, R.id.ip_text));

        pick(2);
        activity.findViewById(R.id.connect_button).performClick();
        consent = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        // Tokyo goes through V2Ray, which starts no service, so no service intent is recorded.
        assertNull(nextService());
        assertEquals("Connected (V2Ray)", text(activity, R.id.status_text));
        advance(2000);
        assertEquals("IP: V2Ray", text(activity, R.id.ip_text));
        assertEquals("00:00:03", text(activity, R.id.duration));
        activity.findViewById(R.id.connect_button).performClick();
        // Unlike the SOCKS5 path, the Disconnected status is read only after advance(100).
        advance(100);
        assertEquals("Disconnected", text(activity, R.id.status_text));
        assertEquals("00:00:00", text(activity, R.id.duration));
    }

    @Test
    public void destroyedScreenRunsNoQueuedPingsOrListReplies() throws Exception {
        launch();
        // The screen is torn down first and the clock then advanced, so any still-queued ping or
        // list reply would run against a destroyed activity.
        controller.pause().stop().destroy();
        advance(1000);
        destroyBeforeTheListHostAnswers(ServerListActivity.class);
    }

    @Test
    public void savedConnectionIsKeptOnlyWhileItsTunnelRuns() throws Exception {
        // These flags are saved with no tunnel running, so launch shows Disconnected and clears
        // isConnected.
        prefs.edit().putBoolean("isConnected", true).putBoolean("isSocks5Connected", true).commit();
        launch();
        assertEquals("Disconnected", text(activity, R.id.status_text));
        assertFalse(prefs.getBoolean("isConnected", true));

        tunnelRunning();
        prefs.edit().putBoolean("isConnected", true).putBoolean("isSocks5Connected", true).commit();
        launch();
        assertEquals("Connected", text(activity, R.id.status_text));
        controller.pause();
        // 120 saved seconds plus 45.5 seconds since lastTimestamp gives 165.5 seconds, shown as
        // 00:02:45.
        prefs.edit().putLong("duration", 120).putLong("lastTimestamp", System.currentTimeMillis() - 45_500).commit();
        controller.resume();
        assertEquals("00:02:45", text(activity, R.id.duration));
    }
}
