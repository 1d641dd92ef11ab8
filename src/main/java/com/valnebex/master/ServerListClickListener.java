/*
 * Lets one listener class serve three ServerListActivity controls. Each instance fixes a type, and
 * onClick passes the activity and the clicked view to that type's static handler.
 */
package com.valnebex.master;

import android.view.View;

// Dispatches a click to the ServerListActivity handler selected by type.
public final class ServerListClickListener implements View.OnClickListener {
    public final int type;
    public final ServerListActivity activity;

    /**
     * Type 0 connects, 1 handles the server card, and any other value, such as 2 or -1, closes the
     * sheet.
     */
    public ServerListClickListener(ServerListActivity serverListActivity, int i) {
        this.type = i;
        this.activity = serverListActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                ServerListActivity.onConnectClick(this.activity, view);
                return;
            case 1:
                ServerListActivity.onServerCardClick(this.activity, view);
                return;
            default:
                ServerListActivity.onSheetCloseClick(this.activity, view);
                return;
        }
    }
}
