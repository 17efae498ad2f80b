package app.media4;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether a failed transfer's message also tells the user what to check: only when the device has
 * no network, which is then the likely cause.
 */
public final class FailureHintPolicy {
    private FailureHintPolicy() {
    }

    public static boolean shouldAppendHint(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info == null || !info.isConnected();
    }
}
