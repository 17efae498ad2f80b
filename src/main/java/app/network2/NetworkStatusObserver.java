package app.network2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.gallavio.network.ConnectivityChangeMessage;
import com.gallavio.network.NetworkStatus;
import com.gallavio.util.AppLogger;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import app.bus.Bus;

/**
 * Tracks the device's current {@link NetworkStatus} by combining an explicit
 * {@link #refresh()} on the calling thread with a BroadcastReceiver for
 * connectivity / airplane-mode / account events.
 *
 * <p>The newly-resolved status is pushed into an RxJava
 * {@link BehaviorSubject} (exposed via {@link #getStatusObservable()},
 * latest value via {@link #getStatus()}) and posted on the bus as a
 * {@link ConnectivityChangeMessage}.
 *
 * <p>Lifecycle:
 * <ol>
 *   <li>{@link #getInstance()} returns the singleton.</li>
 *   <li>{@link #start(Context)} resolves the initial status, builds the
 *       subject, and registers the receiver with the appropriate
 *       Android API-level-aware flags.</li>
 *   <li>{@link #refresh()} re-publishes the active status.</li>
 * </ol>
 */
public class NetworkStatusObserver extends BroadcastReceiver {

    private static final String TAG = "NetworkStatusObserver";

    private static NetworkStatusObserver instance;

    private ConnectivityManager connectivityManager;
    private TelephonyManager telephonyManager;
    private BehaviorSubject<NetworkStatus> statusSubject;

    /**
     * Lazily creates one shared instance; synchronized so concurrent first calls cannot build two.
     */
    public static synchronized NetworkStatusObserver getInstance() {
        if (instance == null) {
            instance = new NetworkStatusObserver();
        }
        return instance;
    }

    protected NetworkStatusObserver() {}

    /** Resolve a {@link NetworkInfo} into the framework's status enum. */
    private NetworkStatus toStatus(NetworkInfo network) {
        if (network != null && network.isConnected()) {
            if (network.getType() == ConnectivityManager.TYPE_WIFI) {
                return NetworkStatus.CONNECTED_WIFI;
            }
            // Only non-WiFi connections reach here, so telephonyManager must already be set by
            // start. Roaming is reported if either the NetworkInfo or the telephony service says
            // so.
            boolean roaming = network.isRoaming() || telephonyManager.isNetworkRoaming();
            return roaming ? NetworkStatus.CONNECTED_ROAMING : NetworkStatus.CONNECTED_3G;
        }
        return NetworkStatus.DISCONNECTED;
    }

    /** Snapshot the currently-active network info and convert it. */
    private NetworkStatus resolveActiveStatus() {
        // Needs connectivityManager, so this must not run before startWithManagers has assigned
        // it.
        NetworkInfo active = connectivityManager.getActiveNetworkInfo();
        AppLogger.traceWith(TAG, () -> describeActiveInfo(active));
        return toStatus(active);
    }

    private static String describeActiveInfo(NetworkInfo info) {
        return "Active NetworkInfo: " + info;
    }

    private static String describeDispatch(NetworkStatus status) {
        return "Dispatching new NetworkStatus: " + status;
    }

    private static String describeReceive(Intent intent) {
        return "onReceive " + intent.getAction();
    }

    private static String describeIntentInfo(NetworkInfo info) {
        return "NetworkInfo from Intent: " + info;
    }

    private static String describeRoamingFallback() {
        return "NetworkInfo from Intent results in DISCONNECTED status, fallback to active NetworkInfo";
    }

    private static String describeNullFallback() {
        return "NetworkInfo from Intent is null, fallback to active NetworkInfo";
    }

    /**
     * Push a status to the Rx subject (if one is bound) and broadcast it on
     * the bus. Single chokepoint so {@link #refresh()} and the receiver
     * always go through the same notification path.
     */
    private void dispatch(NetworkStatus status) {
        // Before start there is no subject, so the status only goes to the bus.
        synchronized (this) {
            if (statusSubject != null) {
                AppLogger.traceWith(TAG, () -> describeDispatch(status));
                statusSubject.onNext(status);
            }
        }
        Bus.post(new ConnectivityChangeMessage(status));
    }

    /** RxJava view of the status — null until {@link #start(Context)} runs. */
    public Observable<NetworkStatus> getStatusObservable() {
        return statusSubject;
    }

    /** Synchronous peek at the latest resolved status. */
    public NetworkStatus getStatus() {
        // Throws NullPointerException if called before start, because the subject is still null.
        return statusSubject.getValue();
    }

    public void start(Context context) {
        startWithManagers(context,
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE),
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
    }

    /**
     * Variant of {@link #start(Context)} that takes the system managers
     * directly.
     */
    public void startWithManagers(Context context,
                                  ConnectivityManager connectivityManager,
                                  TelephonyManager telephonyManager) {
        this.connectivityManager = connectivityManager;
        this.telephonyManager = telephonyManager;
        // Managers are assigned first because resolveActiveStatus uses both. Seeding the subject
        // means new subscribers and getStatus see a value at once. A second start call replaces
        // the subject, so existing subscribers stop receiving updates, and it registers the
        // receiver again.
        this.statusSubject = BehaviorSubject.createDefault(resolveActiveStatus());

        // From API 33 the receivers are registered as not exported, so other apps cannot deliver
        // these actions to them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), Context.RECEIVER_NOT_EXPORTED);
            context.registerReceiver(this, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED), Context.RECEIVER_NOT_EXPORTED);
            // The same instance handles all three actions; onReceive does not check which action
            // arrived.
            context.registerReceiver(this, new IntentFilter("com.gallavio.android.ACCOUNT_CHANGE_LISTENER"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            context.registerReceiver(this, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
            context.registerReceiver(this, new IntentFilter("com.gallavio.android.ACCOUNT_CHANGE_LISTENER"));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.traceWith(TAG, () -> describeReceive(intent));
        NetworkStatus status;
        // Airplane-mode and account intents carry no NetworkInfo extra, so those take the null
        // branch below.
        NetworkInfo netInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        if (netInfo != null) {
            AppLogger.traceWith(TAG, () -> describeIntentInfo(netInfo));
            status = toStatus(netInfo);
            // The intent's info may describe a network that dropped while another is still up. A
            // DISCONNECTED result is therefore re-checked against the active network.
            if (NetworkStatus.DISCONNECTED.equals(status)) {
                AppLogger.traceWith(TAG, () -> describeRoamingFallback());
                status = resolveActiveStatus();
            }
        } else {
            AppLogger.traceWith(TAG, () -> describeNullFallback());
            status = resolveActiveStatus();
        }
        dispatch(status);
    }

    /** Re-resolve the active status on the calling thread and publish it. */
    public void refresh() {
        dispatch(resolveActiveStatus());
    }
}
