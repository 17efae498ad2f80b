/*
 * Tracks the cellular signal level and reports the active network's type, subtype, name and signal
 * level. One lazily created instance registers with the TelephonyManager for signal-strength
 * updates. It stores each update as a 0–4 level, taken from GSM ASU or from the lower of the CDMA
 * and EVDO levels. getNetworkSnapshot reads the active connection from ConnectivityManager, takes
 * the Wi-Fi level and SSID from WifiManager, and takes the mobile level from the stored value.
 * describeNetwork turns a snapshot into one line of text, and close unregisters the listener and
 * drops the instance so the next getInstance builds a new one.
 */
package app.media4;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.altarel.IMP.ui.application.ApplicationState;

import java.io.Closeable;

/**
 * {@code PhoneStateListener} custom signal monitor.
 *
 * Singleton that wraps the standard {@code PhoneStateListener} to keep
 * track of the current signal level.
 */
public class SignalMonitor
        extends PhoneStateListener
        implements Closeable {

    /**
     * Network snapshot struct.
     */
    public static class NetworkSnapshot {
        /**
         * Set only for Wi-Fi; describeNetwork leaves out the name while it is null.
         */
        private String networkName;
        /**
         * In the range 0–4; it stays 0 for Ethernet, other types, or when no network is active.
         */
        private int signalLevel;
        /**
         * Both subtype and type stay 0 when there is no ConnectivityManager or no active network.
         */
        private int subtype;
        private int type;

        public String getNetworkName() {
            return networkName;
        }

        public int getSubtype() {
            return subtype;
        }

        public int getType() {
            return type;
        }

        public int getSignalLevel() {
            return signalLevel;
        }
    }

    /**
     * Set by getInstance and reset to null by close.
     */
    private static SignalMonitor instance;

    /**
     * Last level from onSignalStrengthsChanged; 0 until the first update arrives.
     */
    private int signalLevel;

    /**
     * Registers for signal-strength changes only; the TelephonyManager keeps calling
     * onSignalStrengthsChanged until close passes LISTEN_NONE.
     */
    private SignalMonitor() {
        final TelephonyManager tm = (TelephonyManager)
                ApplicationState.getInstance().getSystemService(Context.TELEPHONY_SERVICE);

        tm.listen(this, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    /**
     * Maps CDMA dBm and Ec/Io to 0–4 each and returns the lower; e.g. -80 dBm gives 3 and Ec/Io
     * -120 gives 2, so the result is 2.
     */
    private int cdmaLevel(SignalStrength signalStrength) {
        int dBmLevel = 0;
        int ecioLevel = 0;

        int cdmaDbm = signalStrength.getCdmaDbm();
        int cdmaEcio = signalStrength.getCdmaEcio();

        if (cdmaDbm >= -75) {
            dBmLevel = 4;
        } else if (cdmaDbm >= -85) {
            dBmLevel = 3;
        } else if (cdmaDbm >= -95) {
            dBmLevel = 2;
        } else if (cdmaDbm >= -100) {
            dBmLevel = 1;
        }

        if (cdmaEcio >= -90) {
            ecioLevel = 4;
        } else if (cdmaEcio >= -110) {
            ecioLevel = 3;
        } else if (cdmaEcio >= -130) {
            ecioLevel = 2;
        } else if (cdmaEcio >= -150) {
            ecioLevel = 1;
        }

        return ((dBmLevel < ecioLevel)
                ? dBmLevel
                : ecioLevel
        );
    }

    /**
     * Wi-Fi and Ethernet are named directly, and for mobile the subtype picks the radio name. Any
     * type or subtype not listed gives "Unknown".
     */
    private static String describeNetworkType(NetworkSnapshot networkSnapshot) {
        String res = "Unknown";

        switch (networkSnapshot.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                res = "WiFi";
                break;

            case ConnectivityManager.TYPE_ETHERNET:
                res = "Ethernet";
                break;

            case ConnectivityManager.TYPE_MOBILE:
                switch (networkSnapshot.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        res = ("CDMA");
                        break;
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        res = ("1xRTT");
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        res = ("EVDO");
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        res = ("eHRPD");
                        break;
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        res = ("iDen");
                        break;
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        res = ("GPRS");
                        break;
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        res = ("EDGE");
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        res = ("UMTS");
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        res = ("HSDPA");
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        res = ("HSUPA");
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        res = ("HSPA+");
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        res = ("HSPA");
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        res = ("LTE");
                        break;
                }
                break;
        }
        return res;
    }

    /**
     * Returns network information struct.
     *
     * {@link SignalMonitor.NetworkSnapshot} is a struct that holds signal strength,
     * network subtype, network type, network name.
     *
     * @return Snapshot of network information such as network type and its signal strength
     */
    public static NetworkSnapshot getNetworkSnapshot() {
        // Fields not filled below keep their defaults: 0 for levels and types, null for the name.
        NetworkSnapshot networkSnapshot = new NetworkSnapshot();

        ConnectivityManager cm = (ConnectivityManager)
                ApplicationState.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

        // Without a ConnectivityManager or an active network, the empty snapshot is returned.
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                networkSnapshot.type = activeNetwork.getType();
                networkSnapshot.subtype = activeNetwork.getSubtype();
                // Only Wi-Fi and mobile get a signal level; Ethernet and other types keep 0.
                switch (activeNetwork.getType()) {
                    case ConnectivityManager.TYPE_WIFI: {
                        android.net.wifi.WifiManager wifiManager =
                                (android.net.wifi.WifiManager)
                                        ApplicationState.getInstance()
                                                .getApplicationContext()
                                                .getSystemService(Context.WIFI_SERVICE);

                        // The connection info supplies the RSSI, which calculateSignalLevel scales
                        // to five levels (0–4, like the mobile scale), and the SSID, stored as the
                        // name.
                        android.net.wifi.WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                        // get signal level
                        networkSnapshot.signalLevel = android.net.wifi.WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
                        // get network name
                        networkSnapshot.networkName = wifiInfo.getSSID();
                        break;
                    }
                    case ConnectivityManager.TYPE_MOBILE: {
                        // getInstance creates the monitor and starts listening if none exists yet,
                        // so the first mobile snapshot reports 0.
                        networkSnapshot.signalLevel = SignalMonitor.getInstance().signalLevel;
                        break;
                    }
                }
            }
        }

        return networkSnapshot;
    }

    /**
     * Same scheme as cdmaLevel, using EVDO dBm and SNR; e.g. -70 dBm gives 3 and SNR 8 gives 4, so
     * the result is 3.
     */
    private int evdoLevel(SignalStrength signalStrength) {
        int dBmLevel = 0;
        int snrLevel = 0;

        int evdoDbm = signalStrength.getEvdoDbm();
        int evdoSnr = signalStrength.getEvdoSnr();

        if (evdoDbm >= -65) {
            dBmLevel = 4;
        } else if (evdoDbm >= -75) {
            dBmLevel = 3;
        } else if (evdoDbm >= -90) {
            dBmLevel = 2;
        } else if (evdoDbm >= -105) {
            dBmLevel = 1;
        }

        if (evdoSnr >= 7) {
            snrLevel = 4;
        } else if (evdoSnr >= 5) {
            snrLevel = 3;
        } else if (evdoSnr >= 3) {
            snrLevel = 2;
        } else if (evdoSnr >= 1) {
            snrLevel = 1;
        }

        return ((dBmLevel < snrLevel)
                ? dBmLevel
                : snrLevel
        );
    }


    /**
     * Get human readable network type and signal strength description.
     *
     * This is an example of network description: "Network type: UMTS, SS: 3"
     *
     * @return Network type and signal strength formatted as a string
     */
    public static String describeNetwork() {
        // Each call takes a fresh snapshot, so the text reflects the active network at call time.
        NetworkSnapshot networkSnapshot = getNetworkSnapshot();

        StringBuilder networkStringBuilder = new StringBuilder();

        networkStringBuilder.append("Network type: ");

        networkStringBuilder.append(describeNetworkType(networkSnapshot));

        networkStringBuilder
                .append(", SS: ")
                .append(networkSnapshot.getSignalLevel());

        if (networkSnapshot.getNetworkName() != null) {
            networkStringBuilder
                    .append(", Network name: ")
                    .append(networkSnapshot.getNetworkName());
        }

        return networkStringBuilder.toString();
    }

    /**
     * ASU 99 is treated like values of 2 or less and gives 0; e.g. ASU 10 reaches the >= 8 branch
     * and gives 3.
     */
    private int computeSignalLevel(SignalStrength signalStrength) {
        int level;

        if (signalStrength.isGsm()) {
            int asu = signalStrength.getGsmSignalStrength();
            if (asu <= 2 || asu == 99) {
                level = 0;
            } else if (asu >= 12) {
                level = 4;
            } else if (asu >= 8) {
                level = 3;
            } else if (asu >= 5) {
                level = 2;
            } else {
                level = 1;
            }
        } else { // assume CDMA/EVDO
            // Outside GSM, both levels are computed and a 0 on one side defers to the other; e.g.
            // CDMA 3 with EVDO 2 gives 2, and CDMA 3 with EVDO 0 gives 3.
            final int cdmaLevel = cdmaLevel(signalStrength);
            final int evdoLevel = evdoLevel(signalStrength);

            if (evdoLevel == 0) {
                // We don't know evdo, use cdma
                level = cdmaLevel;
            } else if (cdmaLevel == 0) {
                // We don't know cdma, use evdo
                level = evdoLevel;
            } else
                level = ((cdmaLevel < evdoLevel) ? cdmaLevel : evdoLevel);
        }

        return level;
    }

    /**
     * Get instance of the {@code SignalMonitor} singleton.
     *
     * The same instance is returned until {@link #close()} is called.
     *
     * @return Global {@code SignalMonitor} instance
     */
    public static synchronized SignalMonitor getInstance() {
        // The first call constructs the monitor, which registers the listener.
        if (instance == null) {
            instance = new SignalMonitor();
        }
        return instance;
    }

    /**
     * Close signal monitor service.
     */
    @Override
    public synchronized void close() {
        final TelephonyManager tm = (TelephonyManager)
                ApplicationState.getInstance().getSystemService(Context.TELEPHONY_SERVICE);

        // After LISTEN_NONE no more updates arrive, and clearing the instance makes the next
        // getInstance register a new listener.
        tm.listen(this, PhoneStateListener.LISTEN_NONE);

        instance = null;
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        // The stored level is what getNetworkSnapshot reports for mobile connections.
        signalLevel = computeSignalLevel(signalStrength);
    }
}
