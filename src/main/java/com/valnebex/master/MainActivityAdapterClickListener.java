/*
 * Ties a MainActivity and its ServerAdapter to one of three server filter handlers, so the same
 * class can serve several filter buttons. The type never changes after construction, and onClick
 * passes the activity, the adapter and the clicked view to the matching static method.
 */
package com.valnebex.master;

import android.view.View;

// Dispatches a server filter click selected by type.
public final class MainActivityAdapterClickListener implements View.OnClickListener {
    public final int type;
    public final MainActivity activity;
    public final ServerAdapter adapter;

    /**
     * Type 0 picks the all-servers filter and 1 the SOCKS5 filter. Every other value, such as 2, 7
     * or -1, reaches the V2Ray filter.
     */
    public MainActivityAdapterClickListener(MainActivity mainActivity, ServerAdapter serverAdapter, int i) {
        this.type = i;
        this.activity = mainActivity;
        this.adapter = serverAdapter;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                MainActivity.onFilterAllClick(this.activity, this.adapter, view);
                return;
            case 1:
                MainActivity.onFilterSocks5Click(this.activity, this.adapter, view);
                return;
            default:
                MainActivity.onFilterV2rayClick(this.activity, this.adapter, view);
                return;
        }
    }
}
