/*
 * Sends a View click to a static handler in MainActivity or WebViewActivity, chosen by a type
 * fixed at construction. The target is stored as Object and cast only inside onClick, so a target
 * of the wrong class is caught only when the click happens.
 */
package com.valnebex.master;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

// Type 0 handles a dialog click, any other type a WebViewActivity click.
public final class DialogWebClickListener implements View.OnClickListener {
    public final int type;
    public final Object target;

    /**
     * The target comes first and the type second, the reverse of the field order.
     */
    public DialogWebClickListener(Object obj, int i) {
        this.type = i;
        this.target = obj;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                // Type 0 needs an AlertDialog target, and any other type needs a WebViewActivity,
                // or the cast throws ClassCastException.
                MainActivity.onMenuCloseClick((AlertDialog) this.target, view);
                return;
            default:
                WebViewActivity.onBackClick((WebViewActivity) this.target, view);
                return;
        }
    }
}
