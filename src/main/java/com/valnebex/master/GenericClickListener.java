package com.valnebex.master;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

// Type 0 handles a server row click, any other type a snackbar action click.
public final class GenericClickListener implements View.OnClickListener {
    /**
     * Owner and argument types depend on the type: ServerAdapter and VpnServer for 0, Snackbar and
     * a click listener otherwise.
     */
    public final int type;
    public final Object owner;
    public final Object argument;

    public GenericClickListener(int i, Object obj, Object obj2) {
        this.type = i;
        this.owner = obj;
        this.argument = obj2;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                ServerAdapter.onServerRowClick((ServerAdapter) this.owner, (VpnServer) this.argument, view);
                return;
            default:
                // Wrong owner or argument types fail only here, when the click is handled.
                // An action click runs the action, then dismisses the snackbar.
                ((View.OnClickListener) this.argument).onClick(view);
                ((Snackbar) this.owner).dismiss();
                return;
        }
    }
}
