/*
 * Shows the chosen server's flag, ping, public IP and connection timer, lets the user pick another
 * server from a bottom sheet, and starts or stops a tunnel through either the V2Ray library (when
 * the server carries a V2Ray config) or TProxyService with SOCKS5 settings (when it carries an
 * ip:port). The server list is fetched as a JSON array through Volley, parsed into VpnServer
 * objects held in serverList, and cached as raw text in the "VpnPrefs" preferences. When the
 * device is offline or the fetch fails, the list comes from that cache, or else from a single
 * placeholder "Fallback Server". Connection flags, elapsed seconds, the last save time and the
 * selected title are written to the same preferences by savePreferences and read back in
 * restorePreferences and onResume, so the timer carries over when the activity is recreated. Pings
 * are timed TCP connects on a two-thread pool, and their results are posted back to the main
 * thread to refresh the card and any open sheet.
 */
package com.valnebex.master;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import dev.dev7.lib.v2ray.V2rayController;

import dev.dev7.lib.v2ray.utils.V2rayConstants;

import hev.sockstun.TProxyService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements ServerAdapter.OnServerClickListener so rows in the sheet report a pick to
 * onServerClick. The static methods below take the activity as an explicit argument, so callers
 * that hold only a ServerListActivity reference can reach its private members.
 */
public class ServerListActivity extends AppCompatActivity implements ServerAdapter.OnServerClickListener {

    /**
     * Bound in onCreate before restorePreferences runs, because that method writes the restored
     * state straight into these views.
     */
    private TextView durationText, statusText, serverName, serverCountry, pingText, ipText;
    private ImageButton connectButton;
    private ImageView serverFlag;
    private CardView serverCard;

    /**
     * isConnected is true while either tunnel is considered up, and the two flags after it record
     * which one. All three are persisted together so the card can be restored after a restart.
     */
    private boolean isConnected = false;
    private boolean isSocks5Connected = false;
    private boolean isV2rayConnected = false;

    /**
     * Seconds of the current session, shown as HH:MM:SS. Reset to 0 on each start and stop,
     * advanced once per tick, and rebuilt in onResume from the stored duration plus the time since
     * the last save.
     */
    private long seconds = 0;
    /**
     * A single main-looper handler carries the timer ticks, the staggered pings and the delayed IP
     * checks, so removeCallbacksAndMessages(null) in onDestroy clears all of them at once.
     */
    private Handler timerHandler = new Handler(Looper.getMainLooper());

    /**
     * Reposts itself one second ahead after each tick. Posting it while a chain is already pending
     * starts a second chain and the count then rises by two per second, so callers remove it
     * before posting it again.
     */
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            seconds++;
            updateDuration();
            timerHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Shared by the card, the sheet adapter and the ping tasks. It is cleared and refilled in
     * place and never reassigned, so the reference handed to ServerAdapter always points at the
     * current contents.
     */
    private List<VpnServer> serverList = new ArrayList<>();
    /**
     * The server on the card and the one startVpn connects to. It stays null until the first list
     * load selects one, and prepareVpn refuses to connect while it is null.
     */
    private VpnServer activeServer;
    private RequestQueue requestQueue;
    /**
     * Two threads, so at most two socket pings block at once and any further ones wait in the
     * pool's queue.
     */
    private ExecutorService executorService;

    /**
     * Keys in the "VpnPrefs" preferences file, which also holds the cached list and the optional
     * list address.
     */
    private static final String KEY_SELECTED_SERVER = "selectedServerTitle";
    private static final String KEY_CACHED_SERVERS = "cachedServers";
    private static final String KEY_VPN_CONNECTED = "isConnected";
    private static final String KEY_SOCKS5_CONNECTED = "isSocks5Connected";
    private static final String KEY_V2RAY_CONNECTED = "isV2rayConnected";
    private static final String KEY_DURATION = "duration";
    /**
     * Wall-clock milliseconds at the last save while connected, and 0 while disconnected. onResume
     * adds the gap since this time to the stored duration.
     */
    private static final String KEY_LAST_TIMESTAMP = "lastTimestamp";
    // Setting that points the list fetch elsewhere; unset, the built-in address is used.
    private static final String KEY_SERVER_LIST_URL = "serverListUrl";

    /**
     * The receiver registered in onCreate filters on this action and reads a
     * V2rayConstants.CONNECTION_STATES value from the extra named below.
     */
    private static final String V2RAY_SERVICE_STATICS_BROADCAST_INTENT = "com.valnebex.master.V2RAY_SERVICE_STATICS";
    private static final String SERVICE_CONNECTION_STATE_BROADCAST_EXTRA = "connection_state";

    /**
     * Adapter of the sheet that is currently open. The close button sets it back to null.
     */
    private ServerAdapter currentAdapter;
    /**
     * The most recently created sheet. It is kept after dismissal, so callers check isShowing
     * before they touch it.
     */
    private BottomSheetDialog bottomSheetDialog;
    private BroadcastReceiver v2rayBroadcastReceiver;

    /**
     * Registered while the activity is being constructed, since the Activity Result API needs
     * registration before the activity starts. Its callback object is a ServerListResponseHandler
     * built around this activity.
     */
    private final ActivityResultLauncher<Intent> vpnPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ServerListResponseHandler(this));

    /**
     * Routes the result of the VPN consent screen to handleVpnResult on the given activity.
     */
    static void onVpnPermissionResult(ServerListActivity activity, ActivityResult result) {
        activity.handleVpnResult(result);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: views are bound, the queue and pool are created, V2Ray is set up,
        // the receiver is registered, saved state is restored, and only then is the list fetched
        // and the click listeners attached.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_list);

        durationText = findViewById(R.id.duration);
        statusText = findViewById(R.id.status_text);
        connectButton = findViewById(R.id.connect_button);
        serverFlag = findViewById(R.id.server_flag);
        serverName = findViewById(R.id.server_name);
        serverCountry = findViewById(R.id.server_country);
        pingText = findViewById(R.id.ping_text);
        ipText = findViewById(R.id.ip_text);
        serverCard = findViewById(R.id.server_card);

        requestQueue = Volley.newRequestQueue(this);
        executorService = Executors.newFixedThreadPool(2);

        // Initialize V2Ray with the provided library
        try {
            // A failure here is only logged and shown as a toast, so the screen still opens and
            // SOCKS5 servers can still be used.
            V2rayController.init(this, R.drawable.ic_smartphone_end, "DNSBoosterPro");
            Log.d("ServerListActivity", "V2Ray initialized efficiently");
        } catch (Exception e) {
            Log.e("ServerListActivity", "Failed to initialize V2Ray: " + e.getMessage(), e);
            Toast.makeText(this, "V2Ray initialization failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        // Setup V2Ray broadcast receiver explicitly
        v2rayBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without this extra is ignored, because the cast yields null and the
                // method returns.
                V2rayConstants.CONNECTION_STATES state = (V2rayConstants.CONNECTION_STATES)
                        intent.getSerializableExtra(SERVICE_CONNECTION_STATE_BROADCAST_EXTRA);
                if (state == null) return;

                switch (state) {
                    // Sets the V2Ray and overall flags, turns the card green, queues an IP label
                    // refresh for two seconds later, and persists the new state.
                    case CONNECTED:
                        isV2rayConnected = true;
                        isConnected = true;
                        statusText.setText("Connected (V2Ray)");
                        statusText.setTextColor(ContextCompat.getColor(ServerListActivity.this, R.color.success));
                        connectButton.setImageResource(R.drawable.ic_power_on);
                        connectButton.setBackgroundTintList(ContextCompat.getColorStateList(
                                ServerListActivity.this, R.color.success));
                        // startVpn has already posted the timer, so the pending copy is removed
                        // before it is posted again.
                        timerHandler.postDelayed(
                                () -> checkPublicIp(), 2000);
                        timerHandler.removeCallbacks(timerRunnable);
                        timerHandler.post(timerRunnable);
                        savePreferences();
                        break;
                    // The screen is reset to disconnected only if no SOCKS5 tunnel is marked up.
                    // When V2Ray drops while SOCKS5 is active, the card keeps showing the
                    // connected SOCKS5 session.
                    case DISCONNECTED:
                        isV2rayConnected = false;
                        if (!isSocks5Connected) {
                            isConnected = false;
                            statusText.setText("Disconnected");
                            statusText.setTextColor(ContextCompat.getColor(
                                    ServerListActivity.this, R.color.background_grey));
                            connectButton.setImageResource(R.drawable.ic_power_off);
                            connectButton.setBackgroundTintList(ContextCompat.getColorStateList(
                                    ServerListActivity.this, R.color.background_grey));
                            ipText.setText("IP: --");
                            seconds = 0;
                            updateDuration();
                            timerHandler.removeCallbacks(timerRunnable);
                            savePreferences();
                        }
                        break;
                }
            }
        };
        IntentFilter filter = new IntentFilter(V2RAY_SERVICE_STATICS_BROADCAST_INTENT);
        // On Android 13 and later the receiver is registered as not exported, so broadcasts sent
        // by other apps are not delivered to it. Older versions take the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+
            ContextCompat.registerReceiver(this, v2rayBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(v2rayBroadcastReceiver, filter);
        }


        // Restoring first puts the cached list into serverList and the saved title on the card.
        // The fetch that follows then refills the list and picks the active server.
        restorePreferences();
        fetchServerList();

        // The connect button, the server card and the sheet's close button each get a
        // ServerListClickListener, created with 0, 1 and 2 respectively.
        connectButton.setOnClickListener(new ServerListClickListener(this, 0));

        serverCard.setOnClickListener(new ServerListClickListener(this, 1));
    }

    /**
     * The scale animation is only started, never awaited, so the connection toggles immediately
     * while the button animates.
     */
    static void onConnectClick(ServerListActivity activity, View v) {
            Animation scaleAnim = AnimationUtils.loadAnimation(activity, R.anim.scale);
            activity.connectButton.startAnimation(scaleAnim);
            activity.toggleConnection();
    }

    /**
     * The server can only be changed while disconnected. Otherwise the user sees a toast and the
     * sheet stays closed.
     */
    static void onServerCardClick(ServerListActivity activity, View v) {
            if (activity.isConnected) {
                Toast.makeText(activity, "Disconnect VPN to change server", Toast.LENGTH_SHORT).show();
            } else {
                activity.showBottomSheet();
            }
    }

    /**
     * Loads the list for the main card. Offline, it uses the cache and returns at once. Online, it
     * queues a Volley request whose callbacks do the parsing and selection.
     */
    private void fetchServerList() {
        if (!isOnline()) {
            // When nothing is cached, or the cached text is not a JSON array, serverList keeps
            // whatever it already held, such as the list restorePreferences loaded.
            loadCachedServerList();
            startPingingServers();
            if (!serverList.isEmpty()) {
                SharedPreferences prefs = getSharedPreferences("VpnPrefs", MODE_PRIVATE);
                String selectedTitle = prefs.getString(KEY_SELECTED_SERVER, null);
                // The saved title wins when a server with exactly that title exists. Otherwise the
                // first server is used. With duplicate titles, the first match is taken.
                if (selectedTitle != null) {
                    for (VpnServer server : serverList) {
                        if (server.getTitle().equals(selectedTitle)) {
                            activeServer = server;
                            updateServer(activeServer);
                            return;
                        }
                    }
                }
                if (!serverList.isEmpty()) {
                    activeServer = serverList.get(0);
                    updateServer(activeServer);
                }
            } else {
                // The placeholder has no IP, port 0 and no V2Ray config. Pings mark it -1, and
                // connecting to it ends in the "No valid V2Ray or SOCKS5 configuration" toast.
                VpnServer dummyServer = new VpnServer("Fallback Server", "Global", "", 0, "https://flagcdn.com/w320/globe.png", false, "", "", "");
                serverList.add(dummyServer);
                activeServer = dummyServer;
                updateServer(activeServer);
            }
            return;
        }

        // The built-in address is decoded from Base64 text on every call and is replaced by the
        // stored setting when one exists.
        String url = new String(Base64.decode("aHR0cHM6Ly9oc2hhcmt2cG5mcmVlY29uZmlnLm5ldGxpZnkuYXBwL0FuYWpha1ZQTi5qc29u", Base64.DEFAULT));
        url = getSharedPreferences("VpnPrefs", MODE_PRIVATE).getString(KEY_SERVER_LIST_URL, url);

        // The same handler object is passed as both the success and the error listener, so both
        // outcomes of the request reach it.
        ServerListResponseHandler handler = new ServerListResponseHandler(this);
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(
                Request.Method.GET, url, null, handler, handler);

        // Volley delivers responses on the main thread by default, which is why the handlers below
        // can update views directly.
        requestQueue.add(jsonArrayRequest);
    }

    static void onServerListResponse(ServerListActivity activity, JSONArray response) {
                    try {
                        activity.serverList.clear();
                        // A null or empty array falls back to the cache, and to the placeholder
                        // when the cache yields no server.
                        if (response != null && response.length() > 0) {
                            // The raw reply is cached only after every entry has parsed, so a
                            // broken reply leaves the last good cache for the catch to reload.
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject serverObj = response.getJSONObject(i);
                                String title = serverObj.getString("title");
                                String country = serverObj.optString("country", "Unknown");
                                String flagUrl = serverObj.getString("flag");
                                boolean isPremium = serverObj.optBoolean("isPremium", false);
                                String v2rayConfig = serverObj.optString("v2ray_config", "");

                                String ip = "";
                                int port = 0;
                                String socks5Username = "";
                                String socks5Password = "";
                                if (serverObj.has("ip:port")) {
                                    String ipPort = serverObj.getString("ip:port");
                                    String[] parts = ipPort.split(":");
                                    if (parts.length == 2) {
                                        ip = parts[0];
                                        try {
                                            port = Integer.parseInt(parts[1]);
                                        } catch (NumberFormatException e) {
                                            port = 0;
                                        }
                                    }
                                    socks5Username = serverObj.optString("socks5_username", "");
                                    socks5Password = serverObj.optString("socks5_password", "");
                                }

                                VpnServer server = new VpnServer(title, country, ip, port, flagUrl, isPremium, socks5Username, socks5Password, v2rayConfig);
                                activity.serverList.add(server);
                            }
                            activity.saveServerListToCache(response);
                        } else {
                            if (!activity.loadCachedServerList()) {
                                VpnServer dummyServer = new VpnServer("Fallback Server", "Global", "", 0, "https://flagcdn.com/w320/globe.png", false, "", "", "");
                                activity.serverList.add(dummyServer);
                            }
                        }

                        activity.startPingingServers();

                        // The first server is the default, and it is replaced by a server whose
                        // title matches the saved one. updateServer then shows it and saves the
                        // choice.
                        if (!activity.serverList.isEmpty()) {
                            SharedPreferences prefs = activity.getSharedPreferences("VpnPrefs", MODE_PRIVATE);
                            String selectedTitle = prefs.getString(KEY_SELECTED_SERVER, null);
                            activity.activeServer = activity.serverList.get(0);
                            if (selectedTitle != null) {
                                for (VpnServer server : activity.serverList) {
                                    if (server.getTitle().equals(selectedTitle)) {
                                        activity.activeServer = server;
                                        break;
                                    }
                                }
                            }
                            activity.updateServer(activity.activeServer);
                        } else {
                            VpnServer dummyServer = new VpnServer("Fallback Server", "Global", "", 0, "https://flagcdn.com/w320/globe.png", false, "", "", "");
                            activity.serverList.add(dummyServer);
                            activity.activeServer = dummyServer;
                            activity.updateServer(activity.activeServer);
                        }
                    } catch (Exception e) {
                        Log.e("fetchServerList", "Error fetching servers", e);
                        activity.loadCachedServerList();
                        activity.startPingingServers();
                        if (!activity.serverList.isEmpty()) {
                            SharedPreferences prefs = activity.getSharedPreferences("VpnPrefs", MODE_PRIVATE);
                            String selectedTitle = prefs.getString(KEY_SELECTED_SERVER, null);
                            if (selectedTitle != null) {
                                for (VpnServer server : activity.serverList) {
                                    if (server.getTitle().equals(selectedTitle)) {
                                        activity.activeServer = server;
                                        activity.updateServer(activity.activeServer);
                                        return;
                                    }
                                }
                            }
                            if (!activity.serverList.isEmpty()) {
                                activity.activeServer = activity.serverList.get(0);
                                activity.updateServer(activity.activeServer);
                            }
                        } else {
                            VpnServer dummyServer = new VpnServer("Fallback Server", "Global", "", 0, "https://flagcdn.com/w320/globe.png", false, "", "", "");
                            activity.serverList.add(dummyServer);
                            activity.activeServer = dummyServer;
                            activity.updateServer(activity.activeServer);
                            Toast.makeText(activity, "No servers available, using fallback server", Toast.LENGTH_LONG).show();
                        }
                    }
    }

    /**
     * Handles a failed request the same way as the offline path: the cache is loaded, servers are
     * pinged, and the saved title or the first entry is selected, with the placeholder and a toast
     * when nothing is left.
     */
    static void onServerListError(ServerListActivity activity, VolleyError error) {
                    activity.loadCachedServerList();
                    activity.startPingingServers();
                    if (!activity.serverList.isEmpty()) {
                        SharedPreferences prefs = activity.getSharedPreferences("VpnPrefs", MODE_PRIVATE);
                        String selectedTitle = prefs.getString(KEY_SELECTED_SERVER, null);
                        if (selectedTitle != null) {
                            for (VpnServer server : activity.serverList) {
                                if (server.getTitle().equals(selectedTitle)) {
                                    activity.activeServer = server;
                                    activity.updateServer(activity.activeServer);
                                    return;
                                }
                            }
                        }
                        if (!activity.serverList.isEmpty()) {
                            activity.activeServer = activity.serverList.get(0);
                            activity.updateServer(activity.activeServer);
                        }
                    } else {
                        VpnServer dummyServer = new VpnServer("Fallback Server", "Global", "", 0, "https://flagcdn.com/w320/globe.png", false, "", "", "");
                        activity.serverList.add(dummyServer);
                        activity.activeServer = dummyServer;
                        activity.updateServer(activity.activeServer);
                        Toast.makeText(activity, "No servers available, using fallback server", Toast.LENGTH_LONG).show();
                    }
    }

    /**
     * Works like fetchServerList but also drives the sheet's views. The list stays hidden behind
     * the progress bar until a result or a fallback has been applied.
     */
    private void fetchServerListForBottomSheet(RecyclerView recyclerView, ProgressBar progressBar, ServerAdapter adapter) {
        recyclerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        if (!isOnline()) {
            loadCachedServerList();
            startPingingServers();
            // Called after serverList has been refilled, and called again whenever the placeholder
            // is added afterwards.
            adapter.filterServers(ServerAdapter.ServerFilterType.ALL);
            recyclerView.setAdapter(adapter);
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

            if (adapter.getItemCount() > 0) {
                SharedPreferences prefs = getSharedPreferences("VpnPrefs", MODE_PRIVATE);
                String selectedTitle = prefs.getString(KEY_SELECTED_SERVER, null);
                if (selectedTitle != null) {
                    for (VpnServer server : serverList) {
                        if (server.getTitle().equals(selectedTitle)) {
                            activeServer = server;
                            updateServer(activeServer);
                            return;
                        }
                    }
                }
                if (!serverList.isEmpty()) {
                    activeServer = serverList.get(0);
                    updateServer(activeServer);
                }
            } else {
                // Unlike the main-card path, this branch clears the list before adding the
                // placeholder, so the sheet shows only that one row.
                VpnServer dummyServer = new VpnServer("Fallback Server", "Global", "", 0, "https://flagcdn.com/w320/globe.png", false, "", "", "");
                serverList.clear();
                serverList.add(dummyServer);
                adapter.filterServers(ServerAdapter.ServerFilterType.ALL);
                activeServer = dummyServer;
                updateServer(activeServer);
            }
            return;
        }

        String url = new String(Base64.decode("aHR0cHM6Ly9oc2hhcmt2cG5mcmVlY29uZmlnLm5ldGxpZnkuYXBwL0FuYWpha1ZQTi5qc29u", Base64.DEFAULT));
        url = getSharedPreferences("VpnPrefs", MODE_PRIVATE).getString(KEY_SERVER_LIST_URL, url);

        // The listener carries the adapter and the sheet's views, so the static handlers below
        // receive them alongside the reply or the error.
        ServerListLoadListener listener = new ServerListLoadListener(this, adapter, recyclerView, progressBar);
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(
                Request.Method.GET, url, null, listener, listener);

        requestQueue.add(jsonArrayRequest);
    }

    /**
     * Parses the reply with the same rules as onServerListResponse, but it puts the refilled list
     * into the sheet and reveals it before choosing the active server.
     */
    static void onSheetServerListResponse(ServerListActivity activity, ServerAdapter adapter, RecyclerView recyclerView, ProgressBar progressBar, JSONArray response) {
                    try {
                        activity.serverList.clear();
                        if (response != null && response.length() > 0) {
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject serverObj = response.getJSONObject(i);
                                String title = serverObj.getString("title");
                                String country = serverObj.optString("country", "Unknown");
                                String flagUrl = serverObj.getString("flag");
                                boolean isPremium = serverObj.optBoolean("isPremium", false);
                                String v2rayConfig = serverObj.optString("v2ray_config", "");

                                String ip = "";
                                int port = 0;
                                String socks5Username = "";
                                String socks5Password = "";
                                if (serverObj.has("ip:port")) {
                                    String ipPort = serverObj.getString("ip:port");
                                    String[] parts = ipPort.split(":");
                                    if (parts.length == 2) {
                                        ip = parts[0];
                                        try {
                                            port = Integer.parseInt(parts[1]);
                                        } catch (NumberFormatException e) {
                                            port = 0;
                                        }
                                    }
                                    socks5Username = serverObj.optString("socks5_username", "");
                                    socks5Password = serverObj.optString("socks5_password", "");
                                }

                                VpnServer server = new VpnServer(title, country, ip, port, flagUrl, isPremium, socks5Username, socks5Password, v2rayConfig);
                                activity.serverList.add(server);
                            }
                            activity.saveServerListToCache(response);
                        } else {
                            if (!activity.loadCachedServerList()) {
                                VpnServer dummyServer = new VpnServer("Fallback Server", "Global", "", 0, "https://flagcdn.com/w320/globe.png", false, "", "", "");
                                activity.serverList.add(dummyServer);
                            }
                        }

                        activity.startPingingServers();
                        adapter.filterServers(ServerAdapter.ServerFilterType.ALL);
                        recyclerView.setAdapter(adapter);
                        progressBar.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);

                        if (!activity.serverList.isEmpty()) {
                            SharedPreferences prefs = activity.getSharedPreferences("VpnPrefs", MODE_PRIVATE);
                            String selectedTitle = prefs.getString(KEY_SELECTED_SERVER, null);
                            activity.activeServer = activity.serverList.get(0);
                            if (selectedTitle != null) {
                                for (VpnServer server : activity.serverList) {
                                    if (server.getTitle().equals(selectedTitle)) {
                                        activity.activeServer = server;
                                        break;
                                    }
                                }
                            }
                            activity.updateServer(activity.activeServer);
                        } else {
                            VpnServer dummyServer = new VpnServer("Fallback Server", "Global", "", 0, "https://flagcdn.com/w320/globe.png", false, "", "", "");
                            activity.serverList.add(dummyServer);
                            activity.activeServer = dummyServer;
                            activity.updateServer(activity.activeServer);
                            Toast.makeText(activity, "No servers available, using fallback server", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Log.e("fetchServerListForBottomSheet", "Error fetching servers", e);
                        activity.loadCachedServerList();
                        activity.startPingingServers();
                        adapter.filterServers(ServerAdapter.ServerFilterType.ALL);
                        recyclerView.setAdapter(adapter);
                        progressBar.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);

                        if (!activity.serverList.isEmpty()) {
                            SharedPreferences prefs = activity.getSharedPreferences("VpnPrefs", MODE_PRIVATE);
                            String selectedTitle = prefs.getString(KEY_SELECTED_SERVER, null);
                            if (selectedTitle != null) {
                                for (VpnServer server : activity.serverList) {
                                    if (server.getTitle().equals(selectedTitle)) {
                                        activity.activeServer = server;
                                        activity.updateServer(activity.activeServer);
                                        return;
                                    }
                                }
                            }
                            if (!activity.serverList.isEmpty()) {
                                activity.activeServer = activity.serverList.get(0);
                                activity.updateServer(activity.activeServer);
                            }
                        } else {
                            VpnServer dummyServer = new VpnServer("Fallback Server", "Global", "", 0, "https://flagcdn.com/w320/globe.png", false, "", "", "");
                            activity.serverList.add(dummyServer);
                            activity.activeServer = dummyServer;
                            activity.updateServer(activity.activeServer);
                            Toast.makeText(activity, "No servers available, using fallback server", Toast.LENGTH_LONG).show();
                        }
                    }
    }

    /**
     * Reveals the sheet with cached servers after a network failure, then selects the saved title,
     * the first entry, or the placeholder.
     */
    static void onSheetServerListError(ServerListActivity activity, ServerAdapter adapter, RecyclerView recyclerView, ProgressBar progressBar, VolleyError error) {
                    Log.e("fetchServerListForBottomSheet", "Network error: " + error.getMessage());
                    activity.loadCachedServerList();
                    activity.startPingingServers();
                    adapter.filterServers(ServerAdapter.ServerFilterType.ALL);
                    recyclerView.setAdapter(adapter);
                    progressBar.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);

                    if (!activity.serverList.isEmpty()) {
                        SharedPreferences prefs = activity.getSharedPreferences("VpnPrefs", MODE_PRIVATE);
                        String selectedTitle = prefs.getString(KEY_SELECTED_SERVER, null);
                        if (selectedTitle != null) {
                            for (VpnServer server : activity.serverList) {
                                if (server.getTitle().equals(selectedTitle)) {
                                    activity.activeServer = server;
                                    activity.updateServer(activity.activeServer);
                                    return;
                                }
                            }
                        }
                        if (!activity.serverList.isEmpty()) {
                            activity.activeServer = activity.serverList.get(0);
                            activity.updateServer(activity.activeServer);
                        }
                    } else {
                        VpnServer dummyServer = new VpnServer("Fallback Server", "Global", "", 0, "https://flagcdn.com/w320/globe.png", false, "", "", "");
                        activity.serverList.add(dummyServer);
                        activity.activeServer = dummyServer;
                        activity.updateServer(activity.activeServer);
                        Toast.makeText(activity, "No servers available, using fallback server", Toast.LENGTH_LONG).show();
                    }
    }

    /**
     * Counts as online only when the active network has Wi-Fi or cellular transport. An
     * Ethernet-only connection takes the cached path.
     */
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return nc != null && (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
    }

    /**
     * Reports another VPN when the active network has VPN transport but TProxyService is not
     * running. Only TProxyService counts as this app's own VPN in this check. It also shows its
     * own toast.
     */
    private boolean isAnotherVpnActive() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
        boolean isVpnActive = nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN) && !isVpnServiceRunning();
        if (isVpnActive) {
            Log.w("VPNCheck", "Another VPN is active, preventing IP change.");
            Toast.makeText(this, "Another VPN is active. Please disconnect it and try again.", Toast.LENGTH_LONG).show();
        }
        return isVpnActive;
    }

    /**
     * Returns true only when at least one server parsed. The list is cleared only after the stored
     * text parses as a JSON array. An entry that fails leaves the entries before it in place and
     * returns false.
     */
    private boolean loadCachedServerList() {
        SharedPreferences prefs = getSharedPreferences("VpnPrefs", MODE_PRIVATE);
        String cachedServers = prefs.getString(KEY_CACHED_SERVERS, null);
        if (cachedServers != null && !cachedServers.trim().isEmpty()) {
            try {
                JSONArray response = new JSONArray(cachedServers);
                serverList.clear();
                for (int i = 0; i < response.length(); i++) {
                    JSONObject serverObj = response.getJSONObject(i);
                    String title = serverObj.getString("title");
                    String country = serverObj.optString("country", "Unknown");
                    String flagUrl = serverObj.getString("flag");
                    boolean isPremium = serverObj.optBoolean("isPremium", false);
                    String v2rayConfig = serverObj.optString("v2ray_config", "");

                    String ip = "";
                    int port = 0;
                    String socks5Username = "";
                    String socks5Password = "";
                    if (serverObj.has("ip:port")) {
                        String ipPort = serverObj.getString("ip:port");
                        String[] parts = ipPort.split(":");
                        if (parts.length == 2) {
                            ip = parts[0];
                            try {
                                port = Integer.parseInt(parts[1]);
                            } catch (NumberFormatException e) {
                                port = 0;
                            }
                        }
                        socks5Username = serverObj.optString("socks5_username", "");
                        socks5Password = serverObj.optString("socks5_password", "");
                    }

                    VpnServer server = new VpnServer(title, country, ip, port, flagUrl, isPremium, socks5Username, socks5Password, v2rayConfig);
                    serverList.add(server);
                }

                Log.d("loadCachedServerList", "Loaded " + serverList.size() + " cached servers");
                return !serverList.isEmpty();
            } catch (Exception e) {
                Log.e("loadCachedServerList", "Error parsing cached servers", e);
                return false;
            }
        } else {
            Log.d("loadCachedServerList", "No cached servers found");
            return false;
        }
    }

    /**
     * Stores the raw reply text rather than the parsed servers, so a reload goes through the same
     * entry parser. apply() writes to disk in the background.
     */
    private void saveServerListToCache(JSONArray response) {
        SharedPreferences prefs = getSharedPreferences("VpnPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_CACHED_SERVERS, response.toString());
        editor.apply();
    }

    /**
     * Schedules pings 200 ms apart by list position, so the server at index 3 is pinged at 600 ms.
     * Servers without an IP or with a port of 0 or less are marked -1 at once and get no task, but
     * they still take up a delay slot.
     */
    private void startPingingServers() {
        for (int i = 0; i < serverList.size(); i++) {
            VpnServer server = serverList.get(i);
            if (server.getIp().isEmpty() || server.getPort() <= 0) {
                server.setPing(-1);
                continue;
            }
            int delay = i * 200;
            timerHandler.postDelayed(new ServerListServerRunnable(this, server, 2), delay);
        }
    }

    /**
     * Starts a ping for one server on behalf of a scheduled task.
     */
    static void startServerPing(ServerListActivity activity, VpnServer server) {
        activity.pingServer(server);
    }

    /**
     * Refreshes the card's ping label for a server whose ping was skipped.
     */
    static void showSkippedPing(ServerListActivity activity, VpnServer server) {
        activity.updatePingDisplay(server);
    }

    /**
     * Checks the address again, null included, because it runs after a delay. An unusable address
     * is marked -1 and the display is refreshed on the main thread. Otherwise the blocking probe
     * is handed to the pool.
     */
    private void pingServer(VpnServer server) {
        if (server.getIp() == null || server.getIp().isEmpty() || server.getPort() <= 0) {
            server.setPing(-1);
            runOnUiThread(new ServerListServerRunnable(this, server, 3));
            return;
        }

        executorService.execute(new ServerListServerRunnable(this, server, 0));
    }

    /**
     * Runs on a pool thread and blocks for up to 3000 ms. The ping is the time the TCP connect
     * takes: a start at 1000 ms and a connect at 1042 ms give 42. A timeout, a refusal or an
     * unresolvable host gives -1. The result goes back to the main thread for display.
     */
    static void probeServerPing(ServerListActivity activity, VpnServer server) {
            long ping;
            try {
                Socket socket = new Socket();
                socket.setSoTimeout(3000);
                long startTime = System.currentTimeMillis();
                socket.connect(new InetSocketAddress(server.getIp(), server.getPort()), 3000);
                long endTime = System.currentTimeMillis();
                ping = endTime - startTime;
                socket.close();
            } catch (IOException e) {
                Log.d("PingServer", "Failed to ping " + server.getTitle() + ": " + e.getMessage());
                ping = -1;
            }
            server.setPing(ping);
            activity.runOnUiThread(new ServerListServerRunnable(activity, server, 1));
    }

    /**
     * Runs on the main thread. The card is refreshed only when this exact object is still the
     * active server, so a result for an object from an older list does not change the card, even
     * if the titles match.
     */
    static void showPingResult(ServerListActivity activity, VpnServer server) {
                if (server == activity.activeServer) {
                    activity.updatePingDisplay(server);
                }
                // activity.currentAdapter is cleared when the sheet's close button is used, so late results
                // then skip the adapter update.
                if (activity.currentAdapter != null) {
                    activity.currentAdapter.updateServerPing(server);
                }
                // Redraws every row of an open sheet, so each late ping result causes a full
                // rebind.
                if (activity.bottomSheetDialog != null && activity.bottomSheetDialog.isShowing()) {
                    RecyclerView recyclerView = activity.bottomSheetDialog.findViewById(R.id.recycler_view);
                    if (recyclerView != null && recyclerView.getAdapter() != null) {
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                }
    }

    /**
     * Decides the IP label from the selected server without any network lookup. It shows "Unknown"
     * when no server is active, the server's own IP when it has one, and "V2Ray" otherwise. A
     * V2Ray server that also has an ip:port therefore shows that IP.
     */
    private void checkPublicIp() {
        if (activeServer == null) {
            Log.e("checkPublicIp", "No active server selected");
            runOnUiThread(new ServerListRunnable(this, 0));
            return;
        }

        String serverIp = activeServer.getIp();
        if (serverIp != null && !serverIp.isEmpty()) {
            Log.d("checkPublicIp", "Using server IP: " + serverIp);
            runOnUiThread(() -> displayIp(serverIp));
            return;
        }

        Log.d("checkPublicIp", "No IP available, using V2Ray config");
        runOnUiThread(new ServerListRunnable(this, 1));
    }

    /**
     * Sets the IP label to "Unknown" for a task that only holds the activity.
     */
    static void showUnknownIp(ServerListActivity activity) {
        activity.displayUnknownIp();
    }

    /**
     * Sets the IP label to "V2Ray" for a task that only holds the activity.
     */
    static void showV2rayIp(ServerListActivity activity) {
        activity.displayV2rayIp();
    }

    private void displayIp(String ip) {
        ipText.setText("IP: " + ip);
    }

    private void displayV2rayIp() {
        ipText.setText("IP: V2Ray");
    }

    private void displayUnknownIp() {
        ipText.setText("IP: Unknown");
    }

    /**
     * The choice depends only on isConnected, so a stale flag leads to a stop rather than a start.
     */
    private void toggleConnection() {
        if (isConnected) {
            stopVpn();
        } else {
            prepareVpn();
        }
    }

    /**
     * Runs its checks in order: a server must be selected, no foreign VPN may be active, and then
     * VpnService.prepare is called. prepare returns an Intent when the user still has to grant
     * consent, which goes through the launcher to handleVpnResult. It returns null when consent
     * already exists, and the tunnel then starts at once.
     */
    private void prepareVpn() {
        if (activeServer == null) {
            Toast.makeText(this, "No server selected", Toast.LENGTH_SHORT).show();
            return;
        }

        if (isAnotherVpnActive()) {
            Toast.makeText(this, "Another VPN is active. Please disconnect it and try again.", Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            vpnPermissionLauncher.launch(intent);
        } else {
            startVpn();
        }
    }

    /**
     * Any result other than RESULT_OK, including backing out of the consent screen, is treated as
     * denied, and nothing is started.
     */
    private void handleVpnResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            startVpn();
        } else {
            Toast.makeText(this, "VPN permission denied", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requires a non-null activeServer, which prepareVpn checks before it gets here. A V2Ray
     * config takes precedence over an IP when a server has both. The card is marked connected as
     * soon as the start call returns, without waiting for the CONNECTED broadcast.
     */
    private void startVpn() {
        String v2rayConfig = activeServer.getV2rayConfig();
        if (v2rayConfig != null && !v2rayConfig.isEmpty()) {
            try {
                V2rayController.startV2ray(this, activeServer.getTitle(), v2rayConfig, null);
                isV2rayConnected = true;
                isConnected = true;
                connectButton.setImageResource(R.drawable.ic_power_on);
                connectButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.success));
                statusText.setText("Connected (V2Ray)");
                statusText.setTextColor(ContextCompat.getColor(this, R.color.success));
                seconds = 0;
                updateDuration();
                timerHandler.post(timerRunnable);
                savePreferences();
                // The IP label is refreshed two seconds after the start.
                timerHandler.postDelayed(new ServerListRunnable(this, 2), 2000);
            } catch (Exception e) {
                Log.e("startVpn", "Failed to start V2Ray: " + e.getMessage(), e);
                Toast.makeText(this, "Failed to start V2Ray: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else if (activeServer.getIp() != null && !activeServer.getIp().isEmpty()) {
            // The SOCKS5 endpoint and credentials travel to TProxyService as extras on a CONNECT
            // action. isSocks5Connected is set as soon as startService returns.
            Intent serviceIntent = new Intent(this, TProxyService.class);
            serviceIntent.setAction("hev.sockstun.CONNECT");
            serviceIntent.putExtra("socks5_address", activeServer.getIp());
            serviceIntent.putExtra("socks5_port", activeServer.getPort());
            serviceIntent.putExtra("socks5_username", activeServer.getSocks5Username());
            serviceIntent.putExtra("socks5_password", activeServer.getSocks5Password());
            startService(serviceIntent);
            isSocks5Connected = true;
            isConnected = true;
            connectButton.setImageResource(R.drawable.ic_power_on);
            connectButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.success));
            statusText.setText("Connected");
            statusText.setTextColor(ContextCompat.getColor(this, R.color.success));
            seconds = 0;
            updateDuration();
            timerHandler.post(timerRunnable);
            savePreferences();
            timerHandler.postDelayed(new ServerListRunnable(this, 3), 2000);
        } else {
            Toast.makeText(this, "No valid V2Ray or SOCKS5 configuration", Toast.LENGTH_LONG).show();
        }
    }

    static void checkPublicIpAfterV2rayStart(ServerListActivity activity) {
        activity.checkPublicIp();
    }

    static void checkPublicIpAfterSocks5Start(ServerListActivity activity) {
        activity.checkPublicIp();
    }

    /**
     * Stops each tunnel that its flag marks as up, then resets the card, the IP label and the
     * timer, and persists the disconnected state whatever the stop calls did.
     */
    private void stopVpn() {
        if (isV2rayConnected) {
            try {
                V2rayController.stopV2ray(this);
                isV2rayConnected = false;
            } catch (Exception e) {
                Log.e("stopVpn", "Failed to stop V2Ray: " + e.getMessage(), e);
                Toast.makeText(this, "Failed to stop V2Ray: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        // The DISCONNECT action is sent to the same service class that received CONNECT in
        // startVpn.
        if (isSocks5Connected) {
            Intent serviceIntent = new Intent(this, TProxyService.class);
            serviceIntent.setAction("hev.sockstun.DISCONNECT");
            startService(serviceIntent);
            isSocks5Connected = false;
        }
        isConnected = false;
        connectButton.setImageResource(R.drawable.ic_power_off);
        connectButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.background_grey));
        statusText.setText("Disconnected");
        statusText.setTextColor(ContextCompat.getColor(this, R.color.background_grey));
        ipText.setText("IP: --");
        seconds = 0;
        updateDuration();
        timerHandler.removeCallbacks(timerRunnable);
        savePreferences();
    }

    /**
     * Builds a new sheet on every open. Its adapter wraps the shared serverList, so rows appear as
     * soon as the fetch below refills that list. The progress bar stays up until one of the fetch
     * callbacks hides it.
     */
    private void showBottomSheet() {
        bottomSheetDialog = new BottomSheetDialog(this);
        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_layout, null);
        bottomSheetDialog.setContentView(view);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        ProgressBar progressBar = view.findViewById(R.id.progress_bar);
        recyclerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        currentAdapter = new ServerAdapter(serverList, this);
        recyclerView.setAdapter(currentAdapter);

        fetchServerListForBottomSheet(recyclerView, progressBar, currentAdapter);

        View closeButton = view.findViewById(R.id.close_button);
        // Closing through this button also clears currentAdapter. Dismissing the sheet by swiping
        // or by tapping outside it leaves currentAdapter set.
        closeButton.setOnClickListener(new ServerListClickListener(this, 2));

        bottomSheetDialog.show();
    }

    /**
     * Clears the adapter reference before dismissing, so ping results that arrive after the sheet
     * closes do not update it.
     */
    static void onSheetCloseClick(ServerListActivity activity, View v) {
            activity.currentAdapter = null;
            activity.bottomSheetDialog.dismiss();
    }

    /**
     * Called by the sheet's adapter when a row is picked. It makes that server active, saves the
     * choice and closes the sheet, but leaves currentAdapter set.
     */
    @Override
    public void onServerClick(VpnServer server) {
        updateServer(server);
        if (bottomSheetDialog != null && bottomSheetDialog.isShowing()) {
            bottomSheetDialog.dismiss();
        }
    }

    /**
     * Makes the given server active, fills the card with its title, country with a Premium or Free
     * suffix, flag image and ping, and then persists the choice.
     */
    private void updateServer(VpnServer server) {
        activeServer = server;
        serverName.setText(server.getTitle());
        serverCountry.setText(server.getCountry() + (server.isPremium() ? " (Premium)" : " (Free)"));

        Glide.with(this)
                .load(server.getFlagUrl())
                .into(serverFlag);

        updatePingDisplay(server);
        saveSelectedServer(server);
    }

    /**
     * A negative ping shows "-- ms". From 0 to 100 ms it is green, from 101 to 499 it uses the
     * average colour, and 500 or more turns grey. For example, 250 ms shows "250 ms" in the
     * average colour.
     */
    private void updatePingDisplay(VpnServer server) {
        long ping = server.getPing();
        if (ping < 0) {
            pingText.setText("-- ms");
            pingText.setTextColor(ContextCompat.getColor(this, R.color.cursor));
        } else if (ping <= 100) {
            pingText.setText(ping + " ms");
            pingText.setTextColor(ContextCompat.getColor(this, R.color.success));
        } else if (ping < 500) {
            pingText.setText(ping + " ms");
            pingText.setTextColor(ContextCompat.getColor(this, R.color.avg_ping));
        } else {
            pingText.setText(ping + " ms");
            pingText.setTextColor(ContextCompat.getColor(this, R.color.background_grey));
        }
    }

    /**
     * Saves all state through savePreferences, which takes the title from activeServer rather than
     * from this argument. updateServer sets activeServer first, so the two are the same.
     */
    private void saveSelectedServer(VpnServer server) {
        savePreferences();
    }

    /**
     * 3725 seconds gives 01:02:05. Hours do not wrap, so 90000 seconds shows 25:00:00.
     */
    private void updateDuration() {
        long hours = TimeUnit.SECONDS.toHours(seconds);
        long minutes = TimeUnit.SECONDS.toMinutes(seconds) % 60;
        long secs = seconds % 60;
        durationText.setText(String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, secs));
    }

    /**
     * Trusts the stored connected state only when TProxyService is running or the stored V2Ray
     * flag is set. Otherwise all flags and the timer go back to zero.
     */
    private void restorePreferences() {
        SharedPreferences prefs = getSharedPreferences("VpnPrefs", MODE_PRIVATE);
        isConnected = prefs.getBoolean(KEY_VPN_CONNECTED, false);
        isSocks5Connected = prefs.getBoolean(KEY_SOCKS5_CONNECTED, false);
        isV2rayConnected = prefs.getBoolean(KEY_V2RAY_CONNECTED, false);
        // Only the stored duration is restored here. onResume, which runs after onCreate, removes
        // the timer posted below and adds the time that has passed since the last save.
        seconds = prefs.getLong(KEY_DURATION, 0);
        String selectedTitle = prefs.getString(KEY_SELECTED_SERVER, null);

        if (isConnected && (isVpnServiceRunning() || isV2rayConnected)) {
            connectButton.setImageResource(R.drawable.ic_power_on);
            connectButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.success));
            statusText.setText(isV2rayConnected ? "Connected (V2Ray)" : "Connected");
            statusText.setTextColor(ContextCompat.getColor(this, R.color.success));
            timerHandler.postDelayed(new ServerListRunnable(this, 4), 2000);
            updateDuration();
            timerHandler.post(timerRunnable);
        } else {
            isConnected = false;
            isSocks5Connected = false;
            isV2rayConnected = false;
            seconds = 0;
            connectButton.setImageResource(R.drawable.ic_power_off);
            connectButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.background_grey));
            statusText.setText("Disconnected");
            statusText.setTextColor(ContextCompat.getColor(this, R.color.background_grey));
            ipText.setText("IP: --");
            updateDuration();
        }

        // Shows the saved title with "Loading..." until a list callback picks the active server
        // and fills the card properly.
        if (selectedTitle != null) {
            serverName.setText(selectedTitle);
            serverCountry.setText("Loading...");
        }

        // Fills serverList from the cache without choosing an active server, which is left to
        // fetchServerList.
        loadCachedServerList();
    }

    static void checkPublicIpAfterRestore(ServerListActivity activity) {
        activity.checkPublicIp();
    }

    /**
     * Writes all state in one batch. The selected title is written only when a server is active,
     * so a null activeServer never erases an earlier choice. A zero timestamp while disconnected
     * stops onResume from adding any gap.
     */
    private void savePreferences() {
        SharedPreferences prefs = getSharedPreferences("VpnPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_SOCKS5_CONNECTED, isSocks5Connected);
        editor.putBoolean(KEY_V2RAY_CONNECTED, isV2rayConnected);
        editor.putBoolean(KEY_VPN_CONNECTED, isConnected);
        editor.putLong(KEY_DURATION, seconds);
        // The timestamp is written in the same batch as the duration, so onResume can add the
        // exact time that has passed since this save.
        editor.putLong(KEY_LAST_TIMESTAMP, isConnected ? System.currentTimeMillis() : 0);
        if (activeServer != null) {
            editor.putString(KEY_SELECTED_SERVER, activeServer.getTitle());
        }
        editor.apply();
    }

    /**
     * Looks for TProxyService among running services by class name. Since Android 8,
     * getRunningServices lists only the calling app's own services, which are all this check
     * needs.
     */
    private boolean isVpnServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (TProxyService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * For example, if onPause stored 120 seconds while connected and 30 000 ms have passed since
     * that save, the timer resumes at 150. The timer is always removed first so that at most one
     * chain ticks.
     */
    @Override
    public void onResume() {
        super.onResume();
        timerHandler.removeCallbacks(timerRunnable);
        // Clears a stored connection whose SOCKS5 service is gone and which has no V2Ray flag, and
        // saves the cleared state.
        if (isConnected && !isVpnServiceRunning() && !isV2rayConnected) {
            isConnected = false;
            isSocks5Connected = false;
            isV2rayConnected = false;
            seconds = 0;
            updateDuration();
            statusText.setText("Disconnected");
            statusText.setTextColor(ContextCompat.getColor(this, R.color.background_grey));
            connectButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.background_grey));
            connectButton.setImageResource(R.drawable.ic_power_off);
            ipText.setText("IP: --");
            savePreferences();
        } else if (isConnected) {
            SharedPreferences prefs = getSharedPreferences("VpnPrefs", MODE_PRIVATE);
            long lastTimestamp = prefs.getLong(KEY_LAST_TIMESTAMP, 0);
            if (lastTimestamp > 0) {
                long elapsed = (System.currentTimeMillis() - lastTimestamp) / 1000;
                seconds = prefs.getLong(KEY_DURATION, 0) + elapsed;
                updateDuration();
            }
            // The IP label is refreshed two seconds after the activity resumes while connected.
            timerHandler.postDelayed(new ServerListRunnable(this, 5), 2000);
            timerHandler.post(timerRunnable);
        }
    }

    static void checkPublicIpOnResume(ServerListActivity activity) {
        activity.checkPublicIp();
    }

    /**
     * Stops ticking while the screen is hidden and saves the duration with the current time, which
     * onResume uses to make up the gap.
     */
    @Override
    public void onPause() {
        super.onPause();
        timerHandler.removeCallbacks(timerRunnable);
        savePreferences();
    }

    /**
     * Repeats the pause work, so the saved duration and timestamp reflect the moment the activity
     * stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        timerHandler.removeCallbacks(timerRunnable);
        savePreferences();
    }

    /**
     * Releases what onCreate set up: the ping pool, every pending handler task, all queued Volley
     * requests (the filter accepts any request), and the V2Ray receiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets queued pings finish but takes no new ones; pings still waiting on the
        // handler and pending list requests are dropped.
        executorService.shutdown();
        timerHandler.removeCallbacksAndMessages(null);
        requestQueue.cancelAll(request -> true);
        if (v2rayBroadcastReceiver != null) {
            unregisterReceiver(v2rayBroadcastReceiver);
        }
    }
}
