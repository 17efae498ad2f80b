/*
 * Stores the trace-level logging switch in private SharedPreferences as the time it was turned on,
 * and keeps one process-wide instance. The one-week expiry is checked only when isEnabled is
 * called; no timer turns logging off.
 */
package network;

import android.content.Context;
import android.content.SharedPreferences;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.util.Logger;

import java.util.concurrent.TimeUnit;

/**
 * Network logging: while enabled the log runs at trace level, where the HTTP requests and
 * responses are written. It turns itself off one week after it was enabled.
 */
public class NetworkLogging {

    private static final String ENABLED_AT_KEY = "NETWORK_LOGGING_ENABLED_AT";
    /**
     * 604,800,000 ms.
     */
    private static final long DURATION_MILLIS = TimeUnit.DAYS.toMillis(7);

    private static NetworkLogging instance;

    private final SharedPreferences preferences;
    private final Configuration configuration;

    private NetworkLogging(Context context, Configuration configuration) {
        this.preferences = context.getSharedPreferences("network_logging", Context.MODE_PRIVATE);
        this.configuration = configuration;
    }

    public static synchronized NetworkLogging getInstance(Context context, Configuration configuration) {
        if (instance == null) {
            // Uses the application context, so no Activity is kept. The configuration from the
            // first call is kept, and later arguments are ignored.
            instance = new NetworkLogging(context.getApplicationContext(), configuration);
        }
        return instance;
    }

    public synchronized boolean isEnabled() {
        long enabledAt = preferences.getLong(ENABLED_AT_KEY, 0L);
        // Example: logging enabled at time T and read at T plus 7 days plus 1 ms removes the
        // stored time and restores the log level before returning false. A missing key reads as 0,
        // which means off.
        if (enabledAt > 0L && System.currentTimeMillis() - enabledAt > DURATION_MILLIS) {
            setEnabled(false);
            return false;
        }
        return enabledAt > 0L;
    }

    public synchronized void setEnabled(boolean enabled) {
        if (enabled) {
            preferences.edit().putLong(ENABLED_AT_KEY, System.currentTimeMillis()).apply();
            configuration.setLogLevelWithBackup(Logger.TRACE);
            Logger.setLevel(Logger.TRACE);
        } else {
            preferences.edit().remove(ENABLED_AT_KEY).apply();
            configuration.restoreLogLevel();
            Logger.setLevel(configuration.getLogLevel());
        }
    }
}
