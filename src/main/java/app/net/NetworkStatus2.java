/*
 * Answers a set of feature-flag queries from the device's current connection state, using the
 * ConnectivityManager and TelephonyManager obtained once in the constructor. Each query reads
 * fresh network info on every call, so results follow connection changes and no state is cached;
 * isPlaybackEnabled combines roaming with two of the other checks.
 */
package app.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.gallavio.platform.PlatformEnvironmentImpl;

import app.dialog.FeatureFlags;
import app.dialog.PlatformEnvironment;

public class NetworkStatus2 implements FeatureFlags {
    private final TelephonyManager telephonyManager;
    private final ConnectivityManager connectivityManager;

    public NetworkStatus2() {
        // The environment must be a PlatformEnvironmentImpl, because the cast throws
        // ClassCastException otherwise.
        Context context = ((PlatformEnvironmentImpl) PlatformEnvironment.getEnvironment()).getContext();
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    public boolean isCloudEnabled() {
        boolean enabled = false;

        final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // With no active network the result stays false.
        if (info != null) {
            enabled = info.isConnected();
        }

        return enabled;
    }

    @Override
    public boolean isSharingEnabled() {
        boolean enabled = false;

        final NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (info != null) {
            // Only the CONNECTED state counts, so a Wi-Fi network that is still connecting gives
            // false.
            enabled = info.getState() == NetworkInfo.State.CONNECTED;
        }

        return enabled;
    }

    @Override
    public boolean isPlaybackEnabled() {
        // True only when roaming, not on connected Wi-Fi, and on a connected mobile or WiMAX
        // network; roaming is checked first, so the network lookups are skipped when not roaming.
        return isRoaming() && !isSharingEnabled() && isDebugEnabled();
    }

    @Override
    public boolean isCollageEnabled() {
        // Starts true, so having no active network gives true; otherwise true only when the active
        // network is neither connected nor connecting.
        boolean enabled = true;

        final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null) {
            enabled = !info.isConnectedOrConnecting();
        }

        return enabled;
    }

    @Override
    public boolean isDebugEnabled() {
        boolean enabled = false;

        final NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if(mobile != null) {
            enabled = (mobile.getState() == NetworkInfo.State.CONNECTED);
        }
        if(!enabled) {
            // Fall back to the WiMAX network
            final NetworkInfo wimax = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
            if (wimax != null) {
                enabled = (wimax.getState() == NetworkInfo.State.CONNECTED);
            }
        }

        return enabled;
    }

    public boolean isRoaming() {
        return telephonyManager.isNetworkRoaming();
    }

    @Override
    public String toString() {
        return String.format("Active network info: %s", connectivityManager.getActiveNetworkInfo());
    }
}
