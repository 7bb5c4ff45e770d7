package net.galmeza.galmeza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import java.util.HashMap;
import java.util.List;

/**
 * Joins the phone to a camera's open Wi-Fi network. The handler gets message 1001 (with the SSID
 * as obj) once the phone is on that network, or 1002 when the network cannot be added or enabled,
 * or the phone is not on it within 30 s.
 */
public class WifiConnect extends BroadcastReceiver {
    private static final String TAG = "WifiConnect";
    static final int CONNECTED = 1001;
    static final int FAILED = 1002;
    private static final long TIMEOUT = 30 * 1000;

    /** Network ids of the configurations this app added, by SSID. */
    private static final HashMap<String, Integer> added = new HashMap<String, Integer>();

    private final Context context;
    private final Handler handler;
    private final String ssid;
    private boolean done;

    private final Runnable timeout = new Runnable() {
        @Override public void run() {
            finish(FAILED);
        }
    };

    private WifiConnect(Context context, Handler handler, String ssid) {
        this.context = context;
        this.handler = handler;
        this.ssid = ssid;
    }

    /**
     * Returns null when the phone is on the SSID already. Otherwise starts joining it and returns
     * the WifiConnect that reports the outcome to the handler.
     */
    public static WifiConnect connectToWifi(Context context, Handler handler, String ssid) {
        WifiManager manager = wifiManager(context);
        if (isConnectedTo(manager, ssid)) {
            return null;
        }

        WifiConnect connect = new WifiConnect(context.getApplicationContext(), handler, ssid);
        int network = -1;
        List<WifiConfiguration> networks = manager.getConfiguredNetworks();
        if (networks != null) {
            for (WifiConfiguration configuration : networks) {
                if (quoted(ssid).equals(configuration.SSID)) {
                    network = configuration.networkId;
                }
            }
        }
        if (network == -1) {
            WifiConfiguration configuration = new WifiConfiguration();
            configuration.SSID = quoted(ssid);
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            network = manager.addNetwork(configuration);
            if (network != -1) {
                added.put(ssid, network);
            }
        }
        if (network == -1 || !manager.enableNetwork(network, true)) {
            Log.d(TAG, "Cannot join network '" + ssid + "'");
            connect.finish(FAILED);
            return connect;
        }

        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        connect.context.registerReceiver(connect, filter);
        handler.postDelayed(connect.timeout, TIMEOUT);
        return connect;
    }

    /** Forgets the network that this app added for the SSID, so the phone goes back to its own. */
    public static void disconnectFromWifi(Context context, String ssid) {
        Integer network = added.remove(ssid);
        if (network != null) {
            WifiManager manager = wifiManager(context);
            manager.removeNetwork(network);
            manager.reconnect();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isConnectedTo(wifiManager(context), ssid)) {
            finish(CONNECTED);
        }
    }

    private void finish(int what) {
        if (!done) {
            done = true;
            handler.removeCallbacks(timeout);
            try {
                context.unregisterReceiver(this);
            } catch (IllegalArgumentException e) {
                // never registered
            }
            handler.sendMessage(handler.obtainMessage(what, ssid));
        }
    }

    private static WifiManager wifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private static boolean isConnectedTo(WifiManager manager, String ssid) {
        WifiInfo info = manager.getConnectionInfo();
        return info != null && ssid.equals(info.getSSID().replace("\"", ""));
    }

    private static String quoted(String ssid) {
        return "\"" + ssid + "\"";
    }
}
