/*
 * One listener class serves seven MainActivity controls. Each instance holds the activity and a
 * type that never changes, and onClick passes the activity and the clicked view to the static
 * handler that type picks. The handlers all live in MainActivity, so these two fields are all the
 * state the listener keeps.
 */
package com.valnebex.master;

import android.view.View;

// Dispatches a click to the MainActivity handler selected by type.
public final class MainActivityClickListener implements View.OnClickListener {
    public final int type;
    public final MainActivity activity;

    /**
     * Types 0 to 5 each map to one named handler, and any other value, such as 6 or -1, closes the
     * sheet.
     */
    public MainActivityClickListener(MainActivity mainActivity, int i) {
        this.type = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                MainActivity.onConnectClick(this.activity, view);
                return;
            case 1:
                MainActivity.onAboutClick(this.activity, view);
                return;
            case 2:
                MainActivity.onProtocolsClick(this.activity, view);
                return;
            case 3:
                MainActivity.onMenuClick(this.activity, view);
                return;
            case 4:
                MainActivity.onServerCardClick(this.activity, view);
                return;
            case 5:
                MainActivity.onEmailSupportClick(this.activity, view);
                return;
            default:
                MainActivity.onSheetCloseClick(this.activity, view);
                return;
        }
    }
}
