/*
 * Runs the main VPN client screen. It loads a server list as a JSON array, either from a built-in
 * address or one set in preferences, and caches the raw array in the "VpnPrefs" preferences. When
 * the device is offline or the fetch fails, it falls back to that cache, then to a single
 * placeholder server. Servers with an address get a staggered TCP ping, and one server is kept
 * active based on the saved title and the current protocol filter. Connecting starts either the
 * V2Ray controller or TProxyService with SOCKS5 extras, then runs a one-second duration timer and
 * delayed IP and connectivity checks. Connection flags, duration and a timestamp are saved on each
 * state change and on pause or stop, and are read back in onCreate and onResume. The static
 * methods that take the activity as their first argument hold callback bodies, and none of them is
 * called inside this class.
 */
package com.valnebex.master;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.valnebex.master.ServerAdapter.ServerFilterType;
import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import dev.dev7.lib.v2ray.V2rayController;
import dev.dev7.lib.v2ray.utils.V2rayConstants;

import helper.ToastHelper;

import hev.sockstun.TProxyService;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements ServerAdapter.OnServerClickListener {
    private static final String[] PING_URLS = {
            "https://www.gstatic.com/generate_204",
            "http://clients3.google.com/generate_204",
            "https://1.1.1.1/cdn-cgi/trace",
            "http://www.msftconnecttest.com/connecttest.txt",
            "http://www.msftncsi.com/ncsi.txt"
    };
    private TextView durationText, statusText, ipText, pingText;
    private ImageButton connectButton, menuButton;
    private ImageView serverFlag;
    private TextView serverName, serverCountry;
    private CardView serverCard;
    /**
     * The server that connect, ping display and IP display use. It stays null until
     * selectServerForCurrentFilter or onServerClick sets it. startVpn reads it without a null
     * test, which is why prepareVpn checks it first.
     */
    private VpnServer activeServer;
    /**
     * isConnected is the overall state. The two flags after it record which backend is running, so
     * stopVpn stops only those, and a V2Ray DISCONNECTED broadcast leaves the screen connected
     * while SOCKS5 is still flagged.
     */
    private boolean isConnected = false;
    private boolean isSocks5Connected = false;
    private boolean isV2rayConnected = false;
    /**
     * Elapsed connection time in whole seconds. timerRunnable advances it, and it is persisted
     * under KEY_DURATION.
     */
    private long seconds = 0;
    /**
     * Main-thread handler shared by the duration timer, the staggered ping starts and the delayed
     * checks. onDestroy clears everything queued on it in one call.
     */
    private Handler timerHandler = new Handler(Looper.getMainLooper());
    private RequestQueue requestQueue;
    /**
     * showBottomSheet hands this same instance to ServerAdapter. Every loader clears and refills
     * it rather than assigning a new list.
     */
    private List<VpnServer> serverList = new ArrayList<>();
    /**
     * Background pool used for the TCP pings and the HTTP connectivity checks, so neither blocks
     * the UI thread.
     */
    private ExecutorService executorService;
    private BroadcastReceiver v2rayBroadcastReceiver;
    private BottomSheetDialog bottomSheetDialog;
    /**
     * Launchers must be registered before the activity reaches STARTED, so both are created as
     * field initialisers rather than at launch time.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
            new MainActivityResponseHandler(this, 2));

    /**
     * Only reports the outcome of the POST_NOTIFICATIONS request. Nothing else in this class
     * depends on the answer.
     */
    static void onNotificationPermissionResult(MainActivity activity, Boolean isGranted) {
                if (isGranted) {
                    Toast.makeText(activity, "Notification permission granted", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, "Notification permission denied", Toast.LENGTH_SHORT).show();
                }
    }
    /**
     * These three buttons come from the bottom-sheet layout, so they stay null until the sheet is
     * first shown. updateFilterButtonStates checks each one for that reason.
     */
    private Button btnFilterAll, btnFilterSocks5, btnFilterV2ray;
    /**
     * Used by matchesCurrentFilter and passed to the adapter. It is loaded from
     * KEY_SELECTED_FILTER and saved with the other preferences.
     */
    private ServerFilterType currentFilterType = ServerFilterType.ALL;
    /**
     * Non-null only while the server sheet is open through showBottomSheet. showPingResult pushes
     * ping updates into it only when it is set.
     */
    private ServerAdapter currentAdapter;
    /**
     * Each post starts a chain that reposts itself every 1000 ms. Two chains running together
     * would add two seconds per real second, which is why the broadcast handler and onResume
     * remove it before posting again.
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
     * Keys in the "VpnPrefs" file. KEY_LAST_TIMESTAMP holds the wall-clock milliseconds of the
     * last save while connected, and 0 otherwise, so onResume can add the time spent away.
     */
    private static final String KEY_VPN_CONNECTED = "isConnected";
    private static final String KEY_SOCKS5_CONNECTED = "isSocks5Connected";
    private static final String KEY_V2RAY_CONNECTED = "isV2rayConnected";
    private static final String KEY_DURATION = "duration";
    private static final String KEY_LAST_TIMESTAMP = "lastTimestamp";
    private static final String KEY_SELECTED_SERVER = "selectedServerTitle";
    private static final String KEY_CACHED_SERVERS = "cachedServers";
    private static final String KEY_SELECTED_FILTER = "selectedFilter";
    // Settings that point the list fetch and the connectivity check elsewhere; unset, the built-in
    // addresses are used.
    private static final String KEY_SERVER_LIST_URL = "serverListUrl";
    private static final String KEY_PING_URLS = "pingUrls";
    /**
     * The extra holding a V2rayConstants.CONNECTION_STATES value, read from broadcasts carrying
     * the action on the next line, which is the one the receiver is registered for.
     */
    private static final String SERVICE_CONNECTION_STATE_BROADCAST_EXTRA = "connection_state";
    private static final String V2RAY_SERVICE_STATICS_BROADCAST_INTENT = "com.valnebex.master.V2RAY_SERVICE_STATICS";

    /**
     * Launched with the consent intent that VpnService.prepare returns when the user has not yet
     * allowed this app to act as a VPN.
     */
    private final ActivityResultLauncher<Intent> vpnPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new MainActivityResponseHandler(this, 1));

    /**
     * The tunnel is started only after the system consent screen returns RESULT_OK. Any other
     * result just toasts.
     */
    static void onVpnPermissionResult(MainActivity activity, ActivityResult result) {
                if (result.getResultCode() == RESULT_OK) {
                    activity.startVpn();
                } else {
                    Toast.makeText(activity, "VPN permission denied", Toast.LENGTH_SHORT).show();
                }
    }

    /**
     * Sheet variant of the list load. It hides the list behind the progress bar until data is in,
     * and it judges emptiness by the adapter's filtered count, not the raw list size.
     */
    private void fetchServerListForBottomSheet(RecyclerView recyclerView, ProgressBar progressBar, ServerAdapter adapter) {
        recyclerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        // Offline path. When no usable cache exists, loadCachedServerList returns without
        // clearing, so serverList keeps whatever it already held before filtering.
        if (!isOnline()) {
            loadCachedServerList();
            startPingingServers();
            adapter.filterServers(currentFilterType);
            recyclerView.setAdapter(adapter);
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

            if (adapter.getItemCount() > 0) {
                selectServerForCurrentFilter();
                return;
            }

            // Reached when the filter leaves no rows. The placeholder has no address, credentials
            // or config, so it only matches ALL. Under SOCKS5 or V2RAY the sheet stays empty while
            // selectServerForCurrentFilter still makes the placeholder active through its
            // first-item rule.
            createAndAddFallbackServer();
            adapter.filterServers(currentFilterType);
            selectServerForCurrentFilter();
            return;
        }

        // The built-in list address is stored Base64-encoded and decoded on every call. A
        // KEY_SERVER_LIST_URL preference then takes its place.
        String combinedUrl = new String(Base64.decode("aHR0cHM6Ly9oc2hhcmt2cG5mcmVlY29uZmlnLm5ldGxpZnkuYXBwL0FuYWpha1ZQTi5qc29u", Base64.DEFAULT));
        combinedUrl = getSharedPreferences("VpnPrefs", MODE_PRIVATE).getString(KEY_SERVER_LIST_URL, combinedUrl);

        // One listener object receives both the success and the error callback of this request.
        MainServerLoadListener listener = new MainServerLoadListener(this, adapter, recyclerView, progressBar);
        JsonArrayRequest request = new JsonArrayRequest(
                Request.Method.GET,
                combinedUrl,
                null,
                listener,
                listener
        );

        // Volley delivers the response on the main thread, so the callbacks can touch views
        // directly.
        requestQueue.add(request);
    }

    /**
     * Clears serverList before looking at the response. If the response is empty and the cache
     * cannot be used, the list is therefore empty and gets the placeholder. A non-empty response
     * is cached verbatim, then parsed, and entries that fail parsing are dropped. This makes the
     * parsed list shorter than the cached array without removing them from the cache.
     */
    static void onSheetServerListResponse(MainActivity activity, ServerAdapter adapter, RecyclerView recyclerView, ProgressBar progressBar, JSONArray response) {
                    try {
                        activity.serverList.clear();

                        if (response != null && response.length() > 0) {
                            activity.saveServerListToCache(response);
                            activity.parseServerJsonArray(response);
                        } else {
                            if (!activity.loadCachedServerList()) {
                                activity.createAndAddFallbackServer();
                            }
                        }

                        activity.startPingingServers();
                        adapter.filterServers(activity.currentFilterType);
                        recyclerView.setAdapter(adapter);
                        progressBar.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);

                        // Example: the filter is V2RAY and the response holds only SOCKS5 entries.
                        // The filtered count is 0, the list is replaced by the placeholder, and
                        // the toast reports that no server fits the filter.
                        if (adapter.getItemCount() > 0) {
                            activity.selectServerForCurrentFilter();
                        } else {
                            activity.createAndAddFallbackServer();
                            adapter.filterServers(activity.currentFilterType);
                            activity.selectServerForCurrentFilter();
                            Toast.makeText(activity, "No servers available for current filter", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Log.e("fetchServerListForBottomSheet", "Error processing online response", e);
                        activity.handleFetchError(adapter, recyclerView, progressBar);
                    }
    }

    /**
     * Network or HTTP failure. The sheet goes through the same cache-then-placeholder path as a
     * bad response.
     */
    static void onSheetServerListError(MainActivity activity, ServerAdapter adapter, RecyclerView recyclerView, ProgressBar progressBar, VolleyError error) {
                    Log.e("fetchServerListForBottomSheet", "Network error: " + error.getMessage());
                    activity.handleFetchError(adapter, recyclerView, progressBar);
    }

    /**
     * Main-screen variant of the list load, used from onCreate. It has no adapter, so "empty" here
     * means the whole list, not the filtered view.
     */
    private void fetchServerList() {
        if (!isOnline()) {
            loadCachedServerList();
            startPingingServers();
            if (!serverList.isEmpty()) {
                selectServerForCurrentFilter();
                return;
            }
            createAndAddFallbackServer();
            selectServerForCurrentFilter();
            return;
        }

        String combinedUrl = new String(Base64.decode("aHR0cHM6Ly9oc2hhcmt2cG5mcmVlY29uZmlnLm5ldGxpZnkuYXBwL0FuYWpha1ZQTi5qc29u", Base64.DEFAULT));
        combinedUrl = getSharedPreferences("VpnPrefs", MODE_PRIVATE).getString(KEY_SERVER_LIST_URL, combinedUrl);

        MainActivityResponseHandler handler = new MainActivityResponseHandler(this, 0);
        JsonArrayRequest request = new JsonArrayRequest(
                Request.Method.GET,
                combinedUrl,
                null,
                handler,
                handler
        );

        requestQueue.add(request);
    }

    /**
     * Unlike the sheet variant, this clears serverList only when the response has entries. On an
     * empty response, loadCachedServerList clears the list itself only once the cached JSON
     * parses.
     */
    static void onServerListResponse(MainActivity activity, JSONArray response) {
                    try {
                        if (response != null && response.length() > 0) {
                            activity.serverList.clear();
                            activity.saveServerListToCache(response);
                            activity.parseServerJsonArray(response);
                        } else {
                            if (!activity.loadCachedServerList()) {
                                activity.createAndAddFallbackServer();
                            }
                        }

                        activity.startPingingServers();
                        // A list holding only servers outside the filter is not empty here.
                        // Selection then falls to its first-item rule instead of the placeholder.
                        if (!activity.serverList.isEmpty()) {
                            activity.selectServerForCurrentFilter();
                        } else {
                            activity.createAndAddFallbackServer();
                            activity.selectServerForCurrentFilter();
                        }
                    } catch (Exception e) {
                        Log.e("fetchServerList", "Error fetching servers", e);
                        activity.handleFetchErrorForMainActivity();
                    }
    }

    static void onServerListError(MainActivity activity, VolleyError error) {
                    Log.e("fetchServerList", "Network error: " + error.getMessage());
                    activity.handleFetchErrorForMainActivity();
    }

    /**
     * Error path for the main-screen load. It tries the cache and adds the placeholder only if the
     * list is still empty, so a list loaded earlier survives a failed refresh when no cache
     * exists.
     */
    private void handleFetchErrorForMainActivity() {
        loadCachedServerList();
        startPingingServers();
        if (!serverList.isEmpty()) {
            selectServerForCurrentFilter();
            return;
        }

        createAndAddFallbackServer();
        selectServerForCurrentFilter();
        Toast.makeText(this, "No servers available, using fallback server", Toast.LENGTH_LONG).show();
    }

    /**
     * Error path for the sheet. Besides the main-screen steps, it refreshes the adapter and swaps
     * the progress bar for the list, judging emptiness by the filtered count.
     */
    private void handleFetchError(ServerAdapter adapter, RecyclerView recyclerView, ProgressBar progressBar) {
        loadCachedServerList();
        startPingingServers();
        adapter.filterServers(currentFilterType);
        recyclerView.setAdapter(adapter);
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

        if (adapter.getItemCount() > 0) {
            selectServerForCurrentFilter();
            return;
        }

        createAndAddFallbackServer();
        adapter.filterServers(currentFilterType);
        selectServerForCurrentFilter();
        Toast.makeText(this, "No servers available, using fallback server", Toast.LENGTH_LONG).show();
    }

    /**
     * The placeholder has an empty IP, port 0, empty credentials and an empty V2Ray config. Pings
     * mark it -1, and startVpn refuses it with the "No valid" toast because neither protocol test
     * passes. It replaces the whole list rather than being appended.
     */
    private void createAndAddFallbackServer() {
        VpnServer fallbackServer = new VpnServer(
                "Fallback Server",
                "Global",
                "",
                0,
                "https://flagcdn.com/w320/globe.png",
                false,
                "",
                "",
                ""
        );

        serverList.clear();
        serverList.add(fallbackServer);
        Log.d("createAndAddFallbackServer", "Added fallback server");
    }

    /**
     * Returns true only when the cached array yields at least one server. A missing or blank value
     * returns false and leaves serverList untouched. If an element is not a JSON object, the
     * exception is raised after the list was cleared, so false can come back with a partly filled
     * list.
     */
    private boolean loadCachedServerList() {
        SharedPreferences prefs = getSharedPreferences("VpnPrefs", MODE_PRIVATE);
        String cachedServers = prefs.getString(KEY_CACHED_SERVERS, null);

        if (cachedServers != null && !cachedServers.trim().isEmpty()) {
            try {
                JSONArray jsonArray = new JSONArray(cachedServers);
                serverList.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    VpnServer server = parseServerJson(jsonArray.getJSONObject(i));
                    if (server != null) {
                        serverList.add(server);
                    }
                }
                Log.d("loadCachedServerList", "Loaded " + serverList.size() + " cached servers");
                return !serverList.isEmpty();
            } catch (Exception e) {
                Log.e("loadCachedServerList", "Error parsing cached servers", e);
                return false;
            }
        }
        Log.d("loadCachedServerList", "No cached servers found");
        return false;
    }

    /**
     * Stores the raw array text so later offline starts can rebuild the list. apply() writes in
     * the background without blocking the UI.
     */
    private void saveServerListToCache(JSONArray jsonArray) {
        SharedPreferences prefs = getSharedPreferences("VpnPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_CACHED_SERVERS, jsonArray.toString());
        editor.apply();
    }

    private VpnServer parseServerJson(JSONObject server) {
        try {
            String title = server.getString("title");
            String country = server.optString("country", "Unknown");
            String flag = server.getString("flag");
            boolean premium = server.optBoolean("isPremium", false);
            String v2rayConfig = server.optString("v2ray_config", "");
            String socksUser = server.optString("socks5_username", "");
            String socksPass = server.optString("socks5_password", "");

            String ip = "";
            int port = 0;
            if (server.has("ip:port")) {
                String ipPort = server.getString("ip:port");
                String[] ipPortParts = ipPort.split(":");
                if (ipPortParts.length == 2) {
                    ip = ipPortParts[0];
                    try {
                        port = Integer.parseInt(ipPortParts[1]);
                    } catch (NumberFormatException e) {
                        port = 0;
                    }
                }
            }
            if (server.has("ip") && server.has("port")) {
                ip = server.getString("ip");
                try {
                    // If "port" cannot be read as an int, ip keeps the value just read and port
                    // becomes 0, so the server counts as having no address.
                    port = server.getInt("port");
                } catch (Exception e) {
                    port = 0;
                }
            }

            return new VpnServer(title, country, ip, port, flag, premium, socksUser, socksPass, v2rayConfig);
        } catch (Exception e) {
            Log.e("parseServerJson", "Error parsing server JSON", e);
            return null;
        }
    }

    /**
     * Each element has its own try, so one malformed entry is logged and skipped while the rest
     * still load.
     */
    private void parseServerJsonArray(JSONArray jsonArray) {
        serverList.clear();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                VpnServer server = parseServerJson(jsonArray.getJSONObject(i));
                if (server != null) {
                    serverList.add(server);
                }
            } catch (Exception e) {
                Log.e("parseServerJsonArray", "Error parsing server at index " + i, e);
            }
        }
    }

    /**
     * A server without an IP or with a non-positive port gets -1, meaning unknown, and a display
     * refresh on the UI thread. Any other server is probed on the executor.
     */
    private void pingServer(VpnServer server) {
        if (server.getIp() == null || server.getIp().isEmpty() || server.getPort() <= 0) {
            server.setPing(-1);
            runOnUiThread(new MainActivityServerRunnable(this, server, 3));
            return;
        }

        executorService.execute(new MainActivityServerRunnable(this, server, 0));
    }

    static void showSkippedPing(MainActivity activity, VpnServer server) {
        activity.updatePingDisplay(server);
    }

    /**
     * Measures ping as the time to open a TCP connection, with a 3000 ms connect timeout. Example:
     * a connect that returns after 42 ms stores 42. A refused or timed-out connect leaves -1. The
     * result is written on the worker thread and shown through a runnable posted to the UI thread.
     */
    static void probeServerPing(MainActivity activity, VpnServer server) {
            long ping = -1;
            try {
                Socket socket = new Socket();
                socket.setSoTimeout(3000);
                long startTime = System.currentTimeMillis();
                socket.connect(new InetSocketAddress(server.getIp(), server.getPort()), 3000);
                ping = System.currentTimeMillis() - startTime;
                socket.close();
            } catch (IOException e) {
                Log.d("PingServer", "Failed to ping " + server.getTitle() + ": " + e.getMessage());
            }

            server.setPing(ping);
            activity.runOnUiThread(new MainActivityServerRunnable(activity, server, 1));
    }

    /**
     * The compare is by object identity. After a list reload, a probe for an old object with the
     * same title no longer updates the main ping text. The adapter is updated only while the sheet
     * is open.
     */
    static void showPingResult(MainActivity activity, VpnServer server) {
                if (server == activity.activeServer) {
                    activity.updatePingDisplay(server);
                }
                if (activity.currentAdapter != null) {
                    activity.currentAdapter.updateServerPing(server);
                }
    }

    static void startServerPing(MainActivity activity, VpnServer server) {
        activity.pingServer(server);
    }
    /**
     * Starts are staggered by 200 ms per index, so the server at index 4 starts its probe after
     * 800 ms instead of all at once. Servers without an address get -1 right away, with no display
     * refresh.
     */
    private void startPingingServers() {
        for (int i = 0; i < serverList.size(); i++) {
            VpnServer server = serverList.get(i);
            if (!server.getIp().isEmpty() && server.getPort() > 0) {
                timerHandler.postDelayed(new MainActivityServerRunnable(this, server, 2), i * 200);
            } else {
                server.setPing(-1);
            }
        }
    }

    /**
     * Colour bands: 0 to 100 is green, 101 to 499 orange, 500 and above red. Negative values,
     * meaning unknown or failed, show "-- ms" in gray. Example: 250 shows "250 ms" in orange.
     */
    private void updatePingDisplay(VpnServer server) {
        long ping = server.getPing();
        if (ping >= 0 && ping <= 100) {
            pingText.setText(ping + " ms");
            pingText.setTextColor(ContextCompat.getColor(this, R.color.green));
        } else if (ping > 100 && ping < 500) {
            pingText.setText(ping + " ms");
            pingText.setTextColor(ContextCompat.getColor(this, R.color.orange));
        } else if (ping >= 500) {
            pingText.setText(ping + " ms");
            pingText.setTextColor(ContextCompat.getColor(this, R.color.red));
        } else {
            pingText.setText("-- ms");
            pingText.setTextColor(ContextCompat.getColor(this, R.color.gray));
        }
    }

    /**
     * True when the server has an address with a positive port, or any non-empty SOCKS5
     * credential. A server with credentials but no address therefore counts, and startVpn then
     * sends TProxyService no address extras.
     */
    private boolean isSocks5Server(VpnServer server) {
        return (server.getIp() != null && !server.getIp().isEmpty() && server.getPort() > 0) ||
                !server.getSocks5Username().isEmpty() || !server.getSocks5Password().isEmpty();
    }

    /**
     * A server counts as V2Ray when its config string is non-empty. startVpn uses the same test to
     * choose the V2Ray path.
     */
    private boolean isV2rayServer(VpnServer server) {
        return server.getV2rayConfig() != null && !server.getV2rayConfig().isEmpty();
    }

    /**
     * The checks run in a fixed order: selected server, competing VPN, connectivity, and finally
     * system consent. VpnService.prepare returns null when consent was already granted, so the
     * tunnel starts at once.
     */
    private void prepareVpn() {
        if (activeServer == null) {
            ToastHelper.show(this, "No server selected ❌", 2);
            return;
        }

        if (isAnotherVpnActive()) {
            return;
        }

        if (!isOnline()) {
            ToastHelper.show(this, "Please turn on internet", 3);
            return;
        }

        Intent vpnIntent = VpnService.prepare(this);
        if (vpnIntent != null) {
            vpnPermissionLauncher.launch(vpnIntent);
        } else {
            startVpn();
        }
    }

    /**
     * V2Ray takes priority whenever a config exists, even if the server also has an address. The
     * connected flags, UI and timer are set as soon as startV2ray returns, before any CONNECTED
     * broadcast arrives. Two follow-up tasks are queued at 2 s and 3 s.
     */
    private void startVpn() {
        if (activeServer.getV2rayConfig() != null && !activeServer.getV2rayConfig().isEmpty()) {
            try {
                V2rayController.startV2ray(this, activeServer.getTitle(), activeServer.getV2rayConfig(), null);
                isV2rayConnected = true;
                isConnected = true;
                connectButton.setImageResource(R.drawable.ic_power_on);
                connectButton.setBackgroundTintList(ContextCompat.getColorStateList(MainActivity.this, R.color.green));
                statusText.setText("Connected (V2Ray)");
                statusText.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.green));
                seconds = 0;
                updateDuration();
                timerHandler.post(timerRunnable);
                savePreferences();
                timerHandler.postDelayed(new MainActivityRunnable(this, 2), 2000);
                timerHandler.postDelayed(new MainActivityRunnable(this, 3), 3000);
            } catch (Exception e) {
                Log.e("startVpn", "Failed to start V2Ray: " + e.getMessage(), e);
                Toast.makeText(MainActivity.this, "Failed to start V2Ray: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else if (isSocks5Server(activeServer)) {
            Intent intent = new Intent(this, TProxyService.class);
            intent.setAction("hev.sockstun.CONNECT");
            intent.putExtra("socks5_username", activeServer.getSocks5Username());
            intent.putExtra("socks5_password", activeServer.getSocks5Password());
            // Address and port are sent only as a pair, and only when both are usable.
            if (activeServer.getIp() != null && !activeServer.getIp().isEmpty() && activeServer.getPort() > 0) {
                intent.putExtra("socks5_address", activeServer.getIp());
                intent.putExtra("socks5_port", activeServer.getPort());
            }
            startService(intent);
            // State is marked connected right after startService is called, without waiting for
            // any reply from the service.
            isSocks5Connected = true;
            isConnected = true;
            connectButton.setImageResource(R.drawable.ic_power_on);
            connectButton.setBackgroundTintList(ContextCompat.getColorStateList(MainActivity.this, R.color.green));
            statusText.setText("Connected");
            statusText.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.green));
            seconds = 0;
            updateDuration();
            timerHandler.post(timerRunnable);
            savePreferences();
            timerHandler.postDelayed(new MainActivityRunnable(this, 4), 2000);
            timerHandler.postDelayed(new MainActivityRunnable(this, 5), 3000);
        } else {
            Toast.makeText(MainActivity.this, "No valid V2Ray or SOCKS5 configuration", Toast.LENGTH_LONG).show();
        }
    }

    static void checkPublicIpAfterV2rayStart(MainActivity activity) {
        activity.checkPublicIp();
    }

    static void checkVpnConnectivityAfterV2rayStart(MainActivity activity) {
        activity.checkVpnConnectivity();
    }

    static void checkPublicIpAfterSocks5Start(MainActivity activity) {
        activity.checkPublicIp();
    }

    static void checkVpnConnectivityAfterSocks5Start(MainActivity activity) {
        activity.checkVpnConnectivity();
    }

    /**
     * Stops each backend whose flag is set. If stopV2ray throws, isV2rayConnected stays true, but
     * the overall state, UI and timer are still reset to disconnected and saved.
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
        if (isSocks5Connected) {
            Intent intent = new Intent(this, TProxyService.class);
            intent.setAction("hev.sockstun.DISCONNECT");
            startService(intent);
            isSocks5Connected = false;
        }
        isConnected = false;
        connectButton.setImageResource(R.drawable.ic_power_off);
        connectButton.setBackgroundTintList(ContextCompat.getColorStateList(MainActivity.this, R.color.red));
        statusText.setText("Disconnected");
        statusText.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.red));
        ipText.setText("IP: --");
        pingText.setText("-- ms");
        pingText.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.gray));
        seconds = 0;
        updateDuration();
        timerHandler.removeCallbacks(timerRunnable);
        savePreferences();
    }

    private void toggleConnection() {
        if (isConnected) {
            stopVpn();
        } else {
            prepareVpn();
        }
    }

    /**
     * Example: 3725 seconds gives 1 h, 62 % 60 = 2 min and 5 s, shown as "01:02:05". Hours do not
     * wrap, so 90000 seconds shows "25:00:00".
     */
    private void updateDuration() {
        long hrs = TimeUnit.SECONDS.toHours(seconds);
        long mins = TimeUnit.SECONDS.toMinutes(seconds) % 60;
        long secs = seconds % 60;
        durationText.setText(String.format(Locale.getDefault(), "%02d:%02d:%02d", hrs, mins, secs));
    }

    /**
     * Besides refreshing the card and ping text, this persists all preferences, so the new server
     * title is saved immediately.
     */
    private void updateServer(VpnServer server) {
        activeServer = server;
        serverName.setText(server.getTitle());
        serverCountry.setText(server.getCountry() + (server.isPremium() ? " (Premium)" : " (Free)"));
        Glide.with(this).load(server.getFlagUrl()).into(serverFlag);
        updatePingDisplay(server);
        saveSelectedServer(server);
    }

    /**
     * Picks the active server in three tiers. First comes the saved title if that server also
     * matches the filter, then the first server matching the filter, then the first server in the
     * list. With duplicate titles, the earliest one wins.
     */
    private void selectServerForCurrentFilter() {
        if (serverList.isEmpty()) return;

        SharedPreferences prefs = getSharedPreferences("VpnPrefs", MODE_PRIVATE);
        String selectedTitle = prefs.getString(KEY_SELECTED_SERVER, null);
        VpnServer selectedServer = null;

        if (selectedTitle != null) {
            for (VpnServer server : serverList) {
                if (server.getTitle().equals(selectedTitle) && matchesCurrentFilter(server)) {
                    selectedServer = server;
                    break;
                }
            }
        }

        if (selectedServer == null) {
            for (VpnServer server : serverList) {
                if (matchesCurrentFilter(server)) {
                    selectedServer = server;
                    break;
                }
            }
        }

        if (selectedServer == null && !serverList.isEmpty()) {
            // Reached only when nothing matches the filter, for example the placeholder under the
            // SOCKS5 filter. This keeps some server active whenever the list is non-empty.
            selectedServer = serverList.get(0);
        }

        if (selectedServer != null) {
            activeServer = selectedServer;
            updateServer(selectedServer);
        }
    }

    /**
     * SOCKS5 excludes servers that also carry a V2Ray config, because startVpn would start them
     * through V2Ray. ALL and any other value accept every server.
     */
    private boolean matchesCurrentFilter(VpnServer server) {
        switch (currentFilterType) {
            case SOCKS5:
                return isSocks5Server(server) && !isV2rayServer(server);
            case V2RAY:
                return isV2rayServer(server);
            case ALL:
            default:
                return true;
        }
    }

    /**
     * Runs only on Android 13 and later, where posting notifications needs a runtime grant. Both
     * branches launch the same request, and the rationale branch only adds an explanatory toast
     * first.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                    Toast.makeText(this, "Please grant notification permission for full functionality", Toast.LENGTH_LONG).show();
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                } else {
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                }
            }
        }
    }

    /**
     * The argument is not read. savePreferences stores activeServer's title, which updateServer
     * has already set to this server.
     */
    private void saveSelectedServer(VpnServer server) {
        savePreferences();
    }

    /**
     * Saves only the filter name. The sheet's close button uses it so that a filter chosen there
     * survives a restart.
     */
    private void saveFilterPreference() {
        SharedPreferences prefs = getSharedPreferences("VpnPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_SELECTED_FILTER, currentFilterType.name());
        editor.apply();
    }

    /**
     * The timestamp is 0 whenever disconnected. onResume adds elapsed time only when it is
     * non-zero, so a disconnected screen never gains time.
     */
    private void savePreferences() {
        SharedPreferences prefs = getSharedPreferences("VpnPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_SOCKS5_CONNECTED, isSocks5Connected);
        editor.putBoolean(KEY_V2RAY_CONNECTED, isV2rayConnected);
        editor.putBoolean(KEY_VPN_CONNECTED, isConnected);
        editor.putLong(KEY_DURATION, seconds);
        editor.putLong(KEY_LAST_TIMESTAMP, isConnected ? System.currentTimeMillis() : 0);
        editor.putString(KEY_SELECTED_FILTER, currentFilterType.name());
        if (activeServer != null) {
            editor.putString(KEY_SELECTED_SERVER, activeServer.getTitle());
        }
        editor.apply();
    }

    /**
     * Must run after initializeViews because it writes to views. Saved connection flags are
     * trusted only if TProxyService is running or the V2Ray flag is set. Otherwise everything
     * resets to disconnected without being saved. The duration restored here leaves out the time
     * spent away, which onResume then adds.
     */
    private void restorePreferences() {
        SharedPreferences prefs = getSharedPreferences("VpnPrefs", MODE_PRIVATE);
        isConnected = prefs.getBoolean(KEY_VPN_CONNECTED, false);
        isSocks5Connected = prefs.getBoolean(KEY_SOCKS5_CONNECTED, false);
        isV2rayConnected = prefs.getBoolean(KEY_V2RAY_CONNECTED, false);
        seconds = prefs.getLong(KEY_DURATION, 0);
        String selectedServerTitle = prefs.getString(KEY_SELECTED_SERVER, null);

        String filterName = prefs.getString(KEY_SELECTED_FILTER, ServerFilterType.ALL.name());
        try {
            currentFilterType = ServerFilterType.valueOf(filterName);
        } catch (IllegalArgumentException e) {
            currentFilterType = ServerFilterType.ALL;
        }

        // The V2Ray flag is read from preferences, not from the V2Ray controller, so a saved true
        // is enough to keep the connected display.
        if (isConnected && (isVpnServiceRunning() || isV2rayConnected)) {
            connectButton.setImageResource(R.drawable.ic_power_on);
            connectButton.setBackgroundTintList(ContextCompat.getColorStateList(MainActivity.this, R.color.green));
            statusText.setText(isV2rayConnected ? "Connected (V2Ray)" : "Connected");
            statusText.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.green));
            timerHandler.postDelayed(new MainActivityRunnable(this, 9), 2000);
            timerHandler.postDelayed(new MainActivityRunnable(this, 10), 3000);
            updateDuration();
            timerHandler.post(timerRunnable);
        } else {
            isConnected = false;
            isSocks5Connected = false;
            isV2rayConnected = false;
            seconds = 0;
            connectButton.setImageResource(R.drawable.ic_power_off);
            connectButton.setBackgroundTintList(ContextCompat.getColorStateList(MainActivity.this, R.color.red));
            statusText.setText("Disconnected");
            statusText.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.red));
            ipText.setText("IP: --");
            pingText.setText("-- ms");
            updateDuration();
        }

        // Shows the saved title right away, with a placeholder country, until a list load selects
        // and fills the real server.
        if (selectedServerTitle != null) {
            serverName.setText(selectedServerTitle);
            serverCountry.setText("Loading...");
        }

        // Fills serverList from the cache without selecting a server. fetchServerList, which
        // onCreate calls next, does the selection.
        loadCachedServerList();
    }

    static void checkPublicIpAfterRestore(MainActivity activity) {
        activity.checkPublicIp();
    }

    static void checkVpnConnectivityAfterRestore(MainActivity activity) {
        activity.checkVpnConnectivity();
    }

    /**
     * Looks for TProxyService among running services. On newer Android, getRunningServices still
     * lists the caller's own services, which is all this check needs.
     */
    private boolean isVpnServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (TProxyService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

/**
 * Wires the three filter buttons to the given adapter and marks the current filter. The buttons
 * must already be found in the sheet layout.
 */
private void setupFilterButtons(ServerAdapter adapter) {
        btnFilterAll.setOnClickListener(new MainActivityAdapterClickListener(this, adapter, 0));

        btnFilterSocks5.setOnClickListener(new MainActivityAdapterClickListener(this, adapter, 1));

        btnFilterV2ray.setOnClickListener(new MainActivityAdapterClickListener(this, adapter, 2));

        updateFilterButtonStates();
        }

/**
 * Changes the filter and the adapter's rows only. The active server is not re-chosen, and the
 * filter is saved when the sheet's close button is used or when preferences are next saved.
 */
static void onFilterAllClick(MainActivity activity, ServerAdapter adapter, View v) {
        activity.currentFilterType = ServerFilterType.ALL;
        adapter.filterServers(activity.currentFilterType);
        activity.updateFilterButtonStates();
        }

static void onFilterSocks5Click(MainActivity activity, ServerAdapter adapter, View v) {
        activity.currentFilterType = ServerFilterType.SOCKS5;
        adapter.filterServers(activity.currentFilterType);
        activity.updateFilterButtonStates();
        }

static void onFilterV2rayClick(MainActivity activity, ServerAdapter adapter, View v) {
        activity.currentFilterType = ServerFilterType.V2RAY;
        adapter.filterServers(activity.currentFilterType);
        activity.updateFilterButtonStates();
        }

/**
 * Marks exactly one button as selected, matching currentFilterType. The null checks cover calls
 * made before the sheet has been inflated.
 */
private void updateFilterButtonStates() {
        if (btnFilterAll != null) {
        btnFilterAll.setSelected(currentFilterType == ServerFilterType.ALL);
        }
        if (btnFilterSocks5 != null) {
        btnFilterSocks5.setSelected(currentFilterType == ServerFilterType.SOCKS5);
        }
        if (btnFilterV2ray != null) {
        btnFilterV2ray.setSelected(currentFilterType == ServerFilterType.V2RAY);
        }
        }

/**
 * The buttons and adapter are set up before the fetch, so the saved filter applies to the rows
 * already cached while the request runs. When shown, the sheet is sized to 90% of the screen
 * height and expanded. Example: a 2400 px tall display gives 2160 px.
 */
private void showBottomSheet() {
        bottomSheetDialog = new BottomSheetDialog(this, R.style.FullScreenBottomSheetDialog);
        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_servers, null);
        bottomSheetDialog.setContentView(view);

        RecyclerView recyclerView = view.findViewById(R.id.rvServers);
        ProgressBar progressBar = view.findViewById(R.id.progressBar);
        btnFilterAll = view.findViewById(R.id.btn_filter_all);
        btnFilterSocks5 = view.findViewById(R.id.btn_filter_socks5);
        btnFilterV2ray = view.findViewById(R.id.btn_filter_v2ray);
        recyclerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        currentAdapter = new ServerAdapter(serverList, this);
        recyclerView.setAdapter(currentAdapter);

        restoreFilterPreference();
        currentAdapter.filterServers(currentFilterType);

        setupFilterButtons(currentAdapter);
        fetchServerListForBottomSheet(recyclerView, progressBar, currentAdapter);
        view.findViewById(R.id.btn_close).setOnClickListener(new MainActivityClickListener(this, 6));
        bottomSheetDialog.setOnShowListener(dialog -> {
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (bottomSheet != null) {
        int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.9);
        bottomSheet.getLayoutParams().height = height;
        bottomSheet.requestLayout();
        BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
        behavior.setPeekHeight(height);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
        });
        bottomSheetDialog.show();
        }

/**
 * Saves the filter and drops the adapter reference, so later ping results stop being sent to it.
 * Only this button clears currentAdapter; closing through onServerClick leaves it set.
 */
static void onSheetCloseClick(MainActivity activity, View v) {
        activity.saveFilterPreference();
        activity.currentAdapter = null;
        activity.bottomSheetDialog.dismiss();
        }

/**
 * A missing key defaults to ALL, and a stored name that is not a ServerFilterType constant also
 * falls back to ALL.
 */
private void restoreFilterPreference() {
        SharedPreferences prefs = getSharedPreferences("VpnPrefs", MODE_PRIVATE);
        String filterName = prefs.getString(KEY_SELECTED_FILTER, ServerFilterType.ALL.name());
        try {
        currentFilterType = ServerFilterType.valueOf(filterName);
        } catch (IllegalArgumentException e) {
        currentFilterType = ServerFilterType.ALL;
        }
        }

/**
 * Counts as online only when the active network reports Wi-Fi or cellular transport. A network
 * reporting neither, such as Ethernet, is treated as offline, and so is having no active network.
 */
private boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivityManager.getActiveNetwork();
        if (network == null) return false;

        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        return capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
        }

/**
 * A VPN transport on the active network counts as someone else's only when this app's
 * TProxyService is not running. In that case the user is told and the connect attempt is stopped.
 */
private boolean isAnotherVpnActive() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivityManager.getActiveNetwork();
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        boolean isVpnActive = capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) && !isVpnServiceRunning();
        if (isVpnActive) {
        Log.w("VPNCheck", "Another VPN is active, preventing connection.");
        Toast.makeText(this, "Another VPN is active. Please disconnect it and try again.", Toast.LENGTH_LONG).show();
        }
        return isVpnActive;
        }

/**
 * Order matters. Views must exist before restorePreferences writes to them, the request queue must
 * exist before fetchServerList uses it, and the saved filter must be restored before the fetch
 * selects a server.
 */
@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initializeViews();
        initializeVolleyAndExecutor();
        initializeV2Ray();
        setupBroadcastReceiver();
        requestNotificationPermission();
        restorePreferences();
        fetchServerList();
        setupClickListeners();
    }

private void initializeViews() {
        durationText = findViewById(R.id.tvDuration);
        statusText = findViewById(R.id.tvStatus);
        connectButton = findViewById(R.id.btnConnect);
        menuButton = findViewById(R.id.btn_menu);
        serverFlag = findViewById(R.id.ivServerFlag);
        serverName = findViewById(R.id.tvServerName);
        serverCountry = findViewById(R.id.tvServerCountry);
        pingText = findViewById(R.id.tv_Ping);
        ipText = findViewById(R.id.tv_Ip);
        serverCard = findViewById(R.id.icServerCard);
        }

/**
 * Two worker threads, so pings and connectivity checks run in parallel with at most two at a time.
 */
private void initializeVolleyAndExecutor() {
        requestQueue = Volley.newRequestQueue(this);
        executorService = Executors.newFixedThreadPool(2);
        }

/**
 * A failed init is only logged and toasted. The activity keeps running, and a later startV2ray
 * call can throw and land in startVpn's catch.
 */
private void initializeV2Ray() {
        try {
        V2rayController.init(this, R.drawable.ic_launcher, "ExampleTunnel");
        Log.d("MainActivity", "V2Ray initialized efficiently");
        } catch (Exception e) {
        Log.e("MainActivity", "Failed to initialize V2Ray: " + e.getMessage(), e);
        Toast.makeText(this, "V2Ray initialization failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        }

/**
 * Keeps the screen in step with V2Ray state broadcasts. CONNECTED restarts the timer without
 * resetting seconds, and DISCONNECTED resets the display only when no SOCKS5 session is flagged.
 * On Android 13 and later the receiver is registered as not exported, so only broadcasts from
 * within this app reach it.
 */
private void setupBroadcastReceiver() {
        v2rayBroadcastReceiver = new BroadcastReceiver() {
@Override
            public void onReceive(Context context, Intent intent) {
        V2rayConstants.CONNECTION_STATES state = (V2rayConstants.CONNECTION_STATES)
        intent.getSerializableExtra(SERVICE_CONNECTION_STATE_BROADCAST_EXTRA);
        // Broadcasts with this action but without a state extra are ignored.
        if (state == null) return;

        switch (state) {
        case CONNECTED:
        isV2rayConnected = true;
        isConnected = true;
        statusText.setText("Connected (V2Ray)");
        statusText.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.green));
        connectButton.setImageResource(R.drawable.ic_power_on);
        connectButton.setBackgroundTintList(ContextCompat.getColorStateList(MainActivity.this, R.color.green));
        timerHandler.postDelayed(MainActivity.this::checkPublicIp, 2000);
        timerHandler.postDelayed(MainActivity.this::checkVpnConnectivity, 3000);
        // Removing the timer first stops this post from adding a second chain when startVpn has
        // already started one.
        timerHandler.removeCallbacks(timerRunnable);
        timerHandler.post(timerRunnable);
        savePreferences();
        break;
        case DISCONNECTED:
        isV2rayConnected = false;
        if (!isSocks5Connected) {
        isConnected = false;
        statusText.setText("Disconnected");
        statusText.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.red));
        connectButton.setImageResource(R.drawable.ic_power_off);
        connectButton.setBackgroundTintList(ContextCompat.getColorStateList(MainActivity.this, R.color.red));
        ipText.setText("IP: --");
        pingText.setText("-- ms");
        seconds = 0;
        updateDuration();
        timerHandler.removeCallbacks(timerRunnable);
        savePreferences();
        }
        break;
        }
        }
        };

        IntentFilter broadcastFilter = new IntentFilter(V2RAY_SERVICE_STATICS_BROADCAST_INTENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        registerReceiver(v2rayBroadcastReceiver, broadcastFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
        registerReceiver(v2rayBroadcastReceiver, broadcastFilter);
        }
        }

/**
 * Connect, menu and server-card clicks are routed to listener objects built with integer codes.
 */
private void setupClickListeners() {
        connectButton.setOnClickListener(new MainActivityClickListener(this, 0));
        menuButton.setOnClickListener(new MainActivityClickListener(this, 3));
        serverCard.setOnClickListener(new MainActivityClickListener(this, 4));
        }

/**
 * Plays the press animation, then connects or disconnects depending on isConnected.
 */
static void onConnectClick(MainActivity activity, View v) {
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.scale_fade_out);
        activity.connectButton.startAnimation(animation);
        activity.toggleConnection();
        }

static void onMenuClick(MainActivity activity, View v) {
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.scale_fade_out);
        activity.menuButton.startAnimation(animation);
        activity.showMenuDialog();
        }

/**
 * The server cannot be changed while connected. The sheet opens only when disconnected.
 */
static void onServerCardClick(MainActivity activity, View v) {
        if (activity.isConnected) {
        Toast.makeText(activity, "Disconnect VPN to change server", Toast.LENGTH_SHORT).show();
        return;
        }
        activity.showBottomSheet();
        }

/**
 * Removes the timer first, because restorePreferences in onCreate may already have started one. A
 * saved connected state with neither TProxyService running nor the V2Ray flag set is treated as
 * stale and reset. Otherwise, seconds becomes the saved duration plus the time since the last
 * save. Example: 120 saved seconds and a timestamp 45 s old give 165.
 */
@Override
    public void onResume() {
        super.onResume();
        timerHandler.removeCallbacks(timerRunnable);
        if (isConnected && !isVpnServiceRunning() && !isV2rayConnected) {
        isConnected = false;
        isSocks5Connected = false;
        isV2rayConnected = false;
        seconds = 0;
        updateDuration();
        statusText.setText("Disconnected");
        statusText.setTextColor(ContextCompat.getColor(this, R.color.red));
        connectButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.red));
        connectButton.setImageResource(R.drawable.ic_power_off);
        ipText.setText("IP: --");
        pingText.setText("-- ms");
        savePreferences();
        } else if (isConnected) {
        SharedPreferences prefs = getSharedPreferences("VpnPrefs", MODE_PRIVATE);
        long lastTimestamp = prefs.getLong(KEY_LAST_TIMESTAMP, 0);
        if (lastTimestamp > 0) {
        long elapsed = (System.currentTimeMillis() - lastTimestamp) / 1000;
        seconds = prefs.getLong(KEY_DURATION, 0) + elapsed;
        updateDuration();
        }
        timerHandler.postDelayed(new MainActivityRunnable(this, 6), 2000);
        timerHandler.postDelayed(new MainActivityRunnable(this, 7), 3000);
        timerHandler.post(timerRunnable);
        }
        }

static void checkPublicIpOnResume(MainActivity activity) {
        activity.checkPublicIp();
        }

static void checkVpnConnectivityOnResume(MainActivity activity) {
        activity.checkVpnConnectivity();
        }

/**
 * Stops the timer and saves, which refreshes KEY_LAST_TIMESTAMP so that onResume counts the time
 * away from this moment.
 */
@Override
    public void onPause() {
        super.onPause();
        timerHandler.removeCallbacks(timerRunnable);
        savePreferences();
        }

/**
 * Repeats the pause save, so the stored timestamp is as late as possible when the screen goes to
 * the background.
 */
@Override
    public void onStop() {
        super.onStop();
        timerHandler.removeCallbacks(timerRunnable);
        savePreferences();
        }

/**
 * Pings and checks still waiting on the handler, and pending list requests, are dropped; tasks
 * still running may finish and post to the UI.
 */
@Override
    public void onDestroy() {
        super.onDestroy();
        executorService.shutdown();
        timerHandler.removeCallbacksAndMessages(null);
        requestQueue.cancelAll(request -> true);
        if (v2rayBroadcastReceiver != null) {
        unregisterReceiver(v2rayBroadcastReceiver);
        }
        }

/**
 * No connected check is needed here, since the sheet that offers servers opens only when
 * disconnected.
 */
@Override
    public void onServerClick(VpnServer server) {
        updateServer(server);
        if (bottomSheetDialog != null && bottomSheetDialog.isShowing()) {
        bottomSheetDialog.dismiss();
        }
        }

/**
 * The window background is set to transparent so that only the inflated layout's own background is
 * drawn around the menu.
 */
private void showMenuDialog() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_menu, null);
        builder.setView(dialogView);
        Button aboutButton = dialogView.findViewById(R.id.btn_about);
        Button protocolsButton = dialogView.findViewById(R.id.btn_theme);
        Button emailSupportButton = dialogView.findViewById(R.id.btn_email_support);
        ImageView closeButton = dialogView.findViewById(R.id.iv_close_menu_dialog);
        aboutButton.setOnClickListener(new MainActivityClickListener(this, 1));
        protocolsButton.setOnClickListener(new MainActivityClickListener(this, 2));
        emailSupportButton.setOnClickListener(new MainActivityClickListener(this, 5));
        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        closeButton.setOnClickListener(new DialogWebClickListener(dialog, 0));
        dialog.show();

        Animation scaleAnimation = AnimationUtils.loadAnimation(this, R.anim.scale);
        dialogView.startAnimation(scaleAnimation);
        }

/**
 * Opens WebViewActivity with the page name in the "fileName" extra. The protocols entry below
 * works the same way.
 */
static void onAboutClick(MainActivity activity, View v) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("fileName", "about.html");
        activity.startActivity(intent);
        }

static void onProtocolsClick(MainActivity activity, View v) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("fileName", "protocols.html");
        activity.startActivity(intent);
        }

/**
 * ACTION_SENDTO with a "mailto:" URI limits the chooser to email apps. When resolveActivity finds
 * none, the user gets a toast instead of a crash.
 */
static void onEmailSupportClick(MainActivity activity, View v) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Support Request");
        intent.putExtra(Intent.EXTRA_TEXT, "Hello,\n\nI need help with...");
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
        activity.startActivity(intent);
        } else {
        Toast.makeText(activity, "No email app found", Toast.LENGTH_SHORT).show();
        }
        }

static void onMenuCloseClick(AlertDialog dialog, View v) {
        dialog.dismiss();
        }

/**
 * No network lookup is made. The label shows the active server's configured IP, "V2Ray" for a
 * server with no IP, or "Unknown" with no active server. Both non-IP labels are set by runnables
 * posted to the UI thread.
 */
private void checkPublicIp() {
        if (activeServer != null) {
            String serverIp = activeServer.getIp();
            if (serverIp != null && !serverIp.isEmpty()) {
                Log.d("checkPublicIp", "Using server IP: " + serverIp);
                runOnUiThread(() -> ipText.setText("IP: " + serverIp));
            } else {
                Log.d("checkPublicIp", "No IP available, using V2Ray config");
                runOnUiThread(new MainActivityRunnable(this, 11));
            }
        } else {
            Log.e("checkPublicIp", "No active server selected");
            runOnUiThread(new MainActivityRunnable(this, 0));
        }
    }

    static void showV2rayIp(MainActivity activity) {
        activity.ipText.setText("IP: V2Ray");
    }

    static void showUnknownIp(MainActivity activity) {
        activity.ipText.setText("IP: Unknown");
    }

    /**
     * Does nothing once disconnected, so a check still queued from an earlier connect does no
     * network work after stopVpn.
     */
    private void checkVpnConnectivity() {
        if (!isConnected) return;

        executorService.execute(new MainActivityRunnable(this, 1));
    }

    /**
     * Runs on a worker thread and tries the endpoints one at a time, each with 3000 ms connect and
     * read timeouts. The measured time covers connecting and reading the response code. The pass
     * rule depends on substrings in the address, so a custom endpoint matching none of them never
     * counts as success.
     */
    static void runConnectivityCheck(MainActivity activity) {
            boolean vpnOk = false;
            // The check endpoints can be replaced by a space-separated list in the settings.
            String pingUrls = activity.getSharedPreferences("VpnPrefs", MODE_PRIVATE).getString(KEY_PING_URLS, null);
            for (String endpoint : pingUrls != null ? pingUrls.split(" ") : PING_URLS) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(3000);
                    connection.setReadTimeout(3000);

                    long startTime = System.currentTimeMillis();
                    int responseCode = connection.getResponseCode();
                    long pingTime = System.currentTimeMillis() - startTime;
                    connection.disconnect();

                    boolean success = false;
                    if (endpoint.contains("gstatic") || endpoint.contains("google")) {
                        success = (responseCode == 204);
                    } else if (endpoint.contains("1.1.1.1") || endpoint.contains("1.0.0.1")) {
                        success = (responseCode == 200);
                    } else if (endpoint.contains("msft") || endpoint.contains("ncsi")) {
                        success = (responseCode == 200);
                    }

                    // The first passing endpoint ends the loop. Its time is shown with the same
                    // colour bands as updatePingDisplay, for example 80 ms in green.
                    if (success) {
                        vpnOk = true;
                        long finalPingTime = pingTime;
                        activity.runOnUiThread(() -> {
                            activity.pingText.setText(finalPingTime + " ms");
                            int colorId = finalPingTime <= 100 ? R.color.green :
                                    (finalPingTime < 500 ? R.color.orange : R.color.red);
                            activity.pingText.setTextColor(ContextCompat.getColor(activity, colorId));
                            Log.d("checkVpnConnectivity", "VPN OK via " + endpoint + ", ping: " + finalPingTime + " ms");
                            ToastHelper.show(activity, "VPN Connected ✅ (" + finalPingTime + " ms)", 1);
                        });
                        break;
                    }
                } catch (IOException e) {
                    Log.w("checkVpnConnectivity", "Failed with " + endpoint + ": " + e.getMessage());
                }
            }

            // Reached only when every endpoint failed or threw, and the failure is then shown on
            // the UI thread.
            if (!vpnOk) {
                activity.runOnUiThread(new MainActivityRunnable(activity, 8));
            }
    }

    /**
     * Replaces the ping text with "-- ms" in red and reports the failure. The connected state
     * itself is left unchanged.
     */
    static void showConnectivityFailed(MainActivity activity) {
                    activity.pingText.setText("-- ms");
                    activity.pingText.setTextColor(ContextCompat.getColor(activity, R.color.red));
                    ToastHelper.show(activity, "VPN connectivity failed ❌", 2);
                    Log.e("checkVpnConnectivity", "All endpoints failed");
    }
}
