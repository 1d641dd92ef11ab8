/*
 * Puts six ServerListActivity tasks behind one Runnable class, with an int fixed at construction
 * choosing which runs, so they can be posted for later. It covers public-IP checks and IP screen
 * updates only, with no VPN connectivity checks like those in MainActivityRunnable.
 */
package com.valnebex.master;

// Runs the ServerListActivity task selected by type.
public final class ServerListRunnable implements Runnable {
    public final int type;
    public final ServerListActivity activity;

    /**
     * Type 0 shows an unknown IP and 1 shows the V2Ray IP. Types 2 to 4 check the public IP after
     * a V2Ray start, a SOCKS5 start and a restore, and any other value checks it on resume.
     */
    public ServerListRunnable(ServerListActivity serverListActivity, int i) {
        this.type = i;
        this.activity = serverListActivity;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                ServerListActivity.showUnknownIp(this.activity);
                return;
            case 1:
                ServerListActivity.showV2rayIp(this.activity);
                return;
            case 2:
                ServerListActivity.checkPublicIpAfterV2rayStart(this.activity);
                return;
            case 3:
                ServerListActivity.checkPublicIpAfterSocks5Start(this.activity);
                return;
            case 4:
                ServerListActivity.checkPublicIpAfterRestore(this.activity);
                return;
            default:
                ServerListActivity.checkPublicIpOnResume(this.activity);
                return;
        }
    }
}
