/*
 * Receives the result of a Volley server-list request made for MainActivity's sheet. It forwards
 * the result, along with the adapter, RecyclerView and ProgressBar captured at construction, to
 * MainActivity's static sheet handlers. Success and failure both get the same three UI objects, so
 * either path can update the list and the progress state.
 */
package com.valnebex.master;

import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;

public final class MainServerLoadListener implements Response.Listener, Response.ErrorListener {
    public final MainActivity activity;
    public final ServerAdapter adapter;
    public final RecyclerView recyclerView;
    public final ProgressBar progress;

    public MainServerLoadListener(MainActivity activity, ServerAdapter adapter, RecyclerView recyclerView, ProgressBar progress) {
        this.activity = activity;
        this.adapter = adapter;
        this.recyclerView = recyclerView;
        this.progress = progress;
    }

    @Override
    public void onResponse(Object t) {
        // The cast only fits a request whose result is a JSON array, and any other type throws
        // ClassCastException.
        MainActivity.onSheetServerListResponse(this.activity, this.adapter, this.recyclerView, this.progress, (JSONArray) t);
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        MainActivity.onSheetServerListError(this.activity, this.adapter, this.recyclerView, this.progress, volleyError);
    }
}
