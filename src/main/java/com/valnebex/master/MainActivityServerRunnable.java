/*
 * Carries a MainActivity and one VpnServer into one of four per-server ping steps, so the step for
 * that server can run later on whatever thread or handler receives the Runnable. The activity,
 * server and type are all fixed at construction.
 */
package com.valnebex.master;

// Runs the MainActivity task for a server selected by type.
public final class MainActivityServerRunnable implements Runnable {
    public final int type;
    public final MainActivity activity;
    public final VpnServer server;

    /**
     * The server comes before the type. Type 0 probes, 1 shows the result, 2 starts the ping, and
     * any other value shows a skipped ping.
     */
    public MainActivityServerRunnable(MainActivity mainActivity, VpnServer vpnServer, int i) {
        this.type = i;
        this.activity = mainActivity;
        this.server = vpnServer;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                MainActivity.probeServerPing(this.activity, this.server);
                return;
            case 1:
                MainActivity.showPingResult(this.activity, this.server);
                return;
            case 2:
                MainActivity.startServerPing(this.activity, this.server);
                return;
            default:
                MainActivity.showSkippedPing(this.activity, this.server);
                return;
        }
    }
}
