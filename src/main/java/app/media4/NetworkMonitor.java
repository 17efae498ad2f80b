/*
 * Keeps a single reference-counted connectivity monitor for the process. acquire creates the
 * instance on the first call and release stops it when the count drops to zero. While it is alive,
 * a receiver on a private HandlerThread handles connectivity-change broadcasts away from the main
 * thread. Each broadcast records the connection type and posts a connect or disconnect
 * notification. isConnected4 does not use that state and asks ConnectivityManager directly.
 */
package app.media4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.IOException;

public final class NetworkMonitor {
    /**
     * acquire and release change instance and refCount under the class lock, but getInstance reads
     * instance without it.
     */
    private static NetworkMonitor instance;
    private static int refCount;
    private Context context;
    private String connectionType;
    private Handler handler;
    private ConnectivityReceiver receiver;
    private HandlerThread handlerThread;

    /**
     * The receiver is registered with the handler, so onReceive runs on the handler thread rather
     * than the main thread.
     */
    private NetworkMonitor(Context context) {
        this.context = context;
        this.receiver = new ConnectivityReceiver();
        this.handlerThread = new HandlerThread("NetworkManager");
        this.handlerThread.start();
        this.handler = new Handler(this.handlerThread.getLooper());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        this.context.registerReceiver(this.receiver, intentFilter, null, this.handler);
    }

    public static synchronized void release() {
        // Extra release calls push the count to zero or below, and it is then reset to 0.
        refCount -= 1;
        if (refCount <= 0) {
            if (instance != null) {
                try {
                    instance.stop();
                } catch (IOException ignored) {
                }
            }

            refCount = 0;
            instance = null;
        }
    }

    public static synchronized void acquire(Context context) {
        if (refCount == 0) {
            // The application context is used so the monitor does not hold on to whatever context
            // the caller passed in.
            instance = new NetworkMonitor(context.getApplicationContext());
        }

        refCount += 1;
    }

    private void handleConnectivityChange(Intent intent) {
        NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra("networkInfo");
        // Any exception thrown here is caught and printed by the receiver, so connectionType and
        // the notifications stay as they were.
        if(networkInfo.isConnected()) {
            String tn = networkInfo.getTypeName();
            RtLog2.debug("RP-Application", "Network connected: " + tn + " (" + networkInfo.getSubtypeName() + ")");
            // Mobile networks are recorded by subtype name, for example "LTE"; other networks by
            // type name, for example "WIFI".
            if (tn.equalsIgnoreCase("mobile")) {
                connectionType = networkInfo.getSubtypeName();
            } else {
                connectionType = tn;
            }
            NotificationCenter.getInstance().postNotification("com.altarel.nm.didConnect", networkInfo, this);
        } else {
            RtLog2.debug("RP-Application", "Network disconnected: " + networkInfo.getTypeName());
            NotificationCenter.getInstance().postNotification("com.altarel.nm.didDisconnect", networkInfo, this);
            connectionType = null;
        }
    }

    public static NetworkMonitor getInstance() {
        return instance;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public boolean isConnected4() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null ConnectivityManager or no active network both count as not connected.
        if (cm == null || cm.getActiveNetworkInfo() == null) {
            return false;
        }
        return cm.getActiveNetworkInfo().isConnected();
    }

    /**
     * Leaves the receiver, handler and thread null, so the object cannot be restarted; release is
     * the caller that reaches this in the shown code.
     */
    public void stop() throws IOException {
        context.unregisterReceiver(receiver);
        handlerThread.quit();
        handlerThread = null;
        receiver = null;
        handler = null;
    }

    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            // Broadcasts with any other action are ignored.
            if (intent == null || !intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                return;
            }

            try {
                handleConnectivityChange(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
