/*
 * Routes three callbacks to ServerListActivity: the activity result of the VPN permission request,
 * and the success and error halves of a Volley server-list request. It keeps no type field, so
 * every instance treats an activity result as an ActivityResult.
 */
package com.valnebex.master;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;

public final class ServerListResponseHandler implements ActivityResultCallback, Response.Listener, Response.ErrorListener {
    public final ServerListActivity activity;

    public ServerListResponseHandler(ServerListActivity serverListActivity) {
        this.activity = serverListActivity;
    }

    @Override
    public void onActivityResult(Object obj) {
        // Only a launcher registered with a contract that returns ActivityResult fits this cast.
        ServerListActivity.onVpnPermissionResult(this.activity, (ActivityResult) obj);
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        ServerListActivity.onServerListError(this.activity, volleyError);
    }

    @Override
    public void onResponse(Object obj) {
        // A result that is not a JSONArray throws ClassCastException here instead of reaching the
        // handler.
        ServerListActivity.onServerListResponse(this.activity, (JSONArray) obj);
    }
}
