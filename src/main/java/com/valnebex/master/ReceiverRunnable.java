package com.valnebex.master;

import android.content.BroadcastReceiver;

// Runs the receiver task selected by type.
public final class ReceiverRunnable implements Runnable {
    /**
     * The receiver must be MainActivity$2 for types 0 and 1 and ServerListActivity$2 otherwise, or
     * the cast fails when run.
     */
    public final int type;
    public final BroadcastReceiver receiver;

    public ReceiverRunnable(BroadcastReceiver broadcastReceiver, int i) {
        this.type = i;
        this.receiver = broadcastReceiver;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                MainActivity$2.checkPublicIpAccuracy((MainActivity$2) this.receiver);
                return;
            case 1:
                MainActivity$2.startPublicIpAccuracyCheck((MainActivity$2) this.receiver);
                return;
            // Every type other than 0 or 1 expects a ServerListActivity$2.
            default:
                ServerListActivity$2.checkPublicIpAccuracy((ServerListActivity$2) this.receiver);
                return;
        }
    }
}
