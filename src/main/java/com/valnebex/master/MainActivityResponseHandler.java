/*
 * Adapts MainActivity to two kinds of callback: Volley's success and error listeners for the
 * server-list request, and the AndroidX activity-result callback. The Volley callbacks ignore
 * type. Only onActivityResult reads it, to decide how the result is cast.
 */
package com.valnebex.master;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;

public final class MainActivityResponseHandler implements Response.Listener, Response.ErrorListener, ActivityResultCallback {
    public final int type;
    public final MainActivity activity;

    public MainActivityResponseHandler(MainActivity mainActivity, int i) {
        this.type = i;
        this.activity = mainActivity;
    }

    @Override
    public void onResponse(Object obj) {
        // The cast only fits a request whose parsed result is a JSON array, and any other result
        // throws ClassCastException here.
        MainActivity.onServerListResponse(this.activity, (JSONArray) obj);
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        MainActivity.onServerListError(this.activity, volleyError);
    }

    @Override
    public void onActivityResult(Object obj) {
        // Type 2 expects a Boolean, such as a permission-request contract returns. Every other
        // type expects an ActivityResult, such as a start-for-result contract returns.
        switch (this.type) {
            case 2:
                MainActivity.onNotificationPermissionResult(this.activity, (Boolean) obj);
                return;
            default:
                MainActivity.onVpnPermissionResult(this.activity, (ActivityResult) obj);
                return;
        }
    }
}
