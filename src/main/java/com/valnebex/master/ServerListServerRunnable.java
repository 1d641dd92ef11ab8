/*
 * Carries a ServerListActivity and one VpnServer into one of four per-server ping steps, so each
 * step can be posted and run later for that server. The activity, server and type are fixed at
 * construction and never change.
 */
package com.valnebex.master;

// Runs the ServerListActivity task for a server selected by type.
public final class ServerListServerRunnable implements Runnable {
    public final int type;
    public final ServerListActivity activity;
    public final VpnServer server;

    /**
     * The server comes before the type. Type 0 probes, 1 shows the ping result, 2 starts the ping,
     * and any other value, such as 3 or -1, shows a skipped ping.
     */
    public ServerListServerRunnable(ServerListActivity serverListActivity, VpnServer vpnServer, int i) {
        this.type = i;
        this.activity = serverListActivity;
        this.server = vpnServer;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                ServerListActivity.probeServerPing(this.activity, this.server);
                return;
            case 1:
                ServerListActivity.showPingResult(this.activity, this.server);
                return;
            case 2:
                ServerListActivity.startServerPing(this.activity, this.server);
                return;
            default:
                ServerListActivity.showSkippedPing(this.activity, this.server);
                return;
        }
    }
}
