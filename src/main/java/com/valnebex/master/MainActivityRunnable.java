/*
 * Wraps twelve static MainActivity tasks in Runnable form so they can be posted or scheduled, with
 * an int fixed at construction picking which one runs. The tasks are public-IP checks, VPN
 * connectivity checks, and screen updates for an unknown IP, the V2Ray IP and a failed
 * connectivity check. Each instance holds only the activity and the type.
 */
package com.valnebex.master;

// Runs the MainActivity task selected by type.
public final class MainActivityRunnable implements Runnable {
    public final int type;
    public final MainActivity activity;

    /**
     * Types 0 to 10 map one to one to handlers, and any other value, such as 11 or -1, runs
     * showV2rayIp.
     */
    public MainActivityRunnable(MainActivity mainActivity, int i) {
        this.type = i;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        // Each start path uses two neighbouring types, one for the public-IP check and one for the
        // VPN check: 2 and 3 after a V2Ray start, 4 and 5 after a SOCKS5 start, 6 and 7 on resume,
        // and 9 and 10 after a restore.
        switch (this.type) {
            case 0:
                MainActivity.showUnknownIp(this.activity);
                return;
            case 1:
                MainActivity.runConnectivityCheck(this.activity);
                return;
            case 2:
                MainActivity.checkPublicIpAfterV2rayStart(this.activity);
                return;
            case 3:
                MainActivity.checkVpnConnectivityAfterV2rayStart(this.activity);
                return;
            case 4:
                MainActivity.checkPublicIpAfterSocks5Start(this.activity);
                return;
            case 5:
                MainActivity.checkVpnConnectivityAfterSocks5Start(this.activity);
                return;
            case 6:
                MainActivity.checkPublicIpOnResume(this.activity);
                return;
            case 7:
                MainActivity.checkVpnConnectivityOnResume(this.activity);
                return;
            case 8:
                MainActivity.showConnectivityFailed(this.activity);
                return;
            case 9:
                MainActivity.checkPublicIpAfterRestore(this.activity);
                return;
            case 10:
                MainActivity.checkVpnConnectivityAfterRestore(this.activity);
                return;
            default:
                MainActivity.showV2rayIp(this.activity);
                return;
        }
    }
}
