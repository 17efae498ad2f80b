/*
 * A Device for a cloud source that accepts only media type 403 and reports no photo, video, audio
 * or entity support. Setting the "dev.prop.enabled" property calls connect or disconnect. connect
 * clears legacy entries once, starts a single background ReconThread and sets state 3; disconnect
 * cancels the thread and sets state 0. The thread alternates between sleeping and reconciling the
 * library with items gathered by MediaItemCollector, and it stores the next target time in
 * PreferenceStore. Item fetches and image streams strip the prefix from "rta"-scheme asset URLs,
 * and each request header carries a freshly created auth token.
 */
package app.media4;

import android.content.Context;

import androidx.annotation.NonNull;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceException;
import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.IMP.medialibrary.MediaPropertyQuery;
import com.altarel.util.URL;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CloudDevice extends Device
{
    public CloudDevice(Context context)
    {
        super( context, 64, "RTACloud", "RTACloud", 0);
    }

    @Override
    protected boolean supportsPhoto(MediaItem item) {
        return false;
    }

    @Override
    protected boolean supportsVideo(MediaItem item) {
        return false;
    }

    @Override
    protected boolean supportsAudio(MediaItem item) {
        return false;
    }

    @Override
    public boolean supportsEntityType(MediaEntity entity) {
        return false;
    }

    @Override
    public boolean supportsMediaType(int type) {
        return type == 403;
    }

    @Override
    public boolean ownsUrl(URL url) {
        // Ownership is decided by host alone, so any scheme or path on the configured cloud host
        // matches.
        return url.getHost().compareTo(baseUrl.getHost()) == 0;
    }

    @Override
    public void refresh() throws IOException {

    }

    @Override
    public void close() throws IOException
    {
        // The device is closed first; then the reconciliation thread is interrupted and the
        // reference dropped, so the thread stops reconciling for this device.
        super.close();
        if (reconThread != null) {
            reconThread.cancel();
            reconThread = null;
        }
    }

    @Override
    public Map<String,String> getHeaders(URL url) {
        Map<String, String> headers = new HashMap<String, String>();

        // A new token is created on every call, so each request gets its own header value.
        String token = AuthTokenFactory.createAuthToken();
        headers.put("X-RSL-AUTHORIZATION", token);
        return headers;
    }

    @Override
    public void fetchItem(MediaItem cmd, int priority, HashMap<MediaProperty, Object> p, boolean refresh, ItemResultCallback callback) {
        // The result is delivered synchronously on the calling thread, and with no callback
        // nothing is done. A failed URL normalisation reaches the callback as the error, with null
        // properties. The priority, p and refresh arguments are not used.
        if (callback != null) {
            HashMap<MediaProperty,Object> properties = null;
            DeviceException error = null;
            try {
                properties = buildProperties(cmd);
            } catch (DeviceException e) {
                error = e;
            }
            callback.onResult(this, properties, false, error);
        }
    }

    @Override
    public void fetchItemWithProgress(MediaItem item, int priority, boolean refresh,
                                      Device.ItemProgressCallback callback) {
        if (callback != null) {
            HashMap<MediaProperty,Object> properties = null;
            DeviceException error = null;
            try {
                // Same flow as fetchItem, but the single result goes through the progress callback
                // instead of a separate progress step.
                properties = buildProperties(item);
            } catch (DeviceException e) {
                error = e;
            }
            callback.onItemResult(this, properties, false, 2, error);
        }
    }

    @Override
    public ImageRequest createStream(URL url, int width, int height, boolean aspectFit) {
        try {
            // Width, height and aspectFit are not used. A DeviceException from normalisation is
            // rethrown unchecked, so callers see a RuntimeException instead of a null request.
            return new ImageRequest(normalizeUrl(url), 0, true);
        } catch (DeviceException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void onPropertyChanged(Object value, String key) {
        if (key.equals("dev.prop.enabled")) {
            // Identity comparison with Boolean.TRUE: only the canonical TRUE instance enables the
            // device. null, FALSE or any other Boolean object counts as disabled.
            boolean newValue = value == Boolean.TRUE;

            if (newValue) {
                connect( null, null);
            } else {
                disconnect();
            }
        }
    }

    public void connect(Map<String, Object> options, final Device.CompletionCallback callback) {
        synchronized (lock) {
            // The flag is set before the deletion thread starts, so the cleanup is attempted once
            // even if that thread fails. Resetting the stored expiry to 0 makes the first
            // reconciliation pass run without sleeping.
            boolean tracksCleaned = PreferenceStore.getBoolean2("rta.cleaned.legacy.tracks", false);
            if (!tracksCleaned) {
                PreferenceStore.putBoolean("rta.cleaned.legacy.tracks", true);
                PreferenceStore.putLong("rta.rec.expiry-date", 0);

                // one-time removal of all entries stored under this device id
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Deletion runs on its own thread so that connect, which holds the
                            // lock, does not wait on the library; exceptions are only printed.
                            MediaLibrary lib = MediaLibrary.getInstance();
                            MediaPropertyPredicate predicate = new MediaPropertyPredicate("RTACloud", MediaEntity.PROPERTY_DEVICE_ID, 0);
                            MediaPropertyQuery query = new MediaPropertyQuery(0);
                            query.addPredicate(predicate);
                            lib.deleteQueriedEntitiesQuietly(query);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }

            // Cancelling any earlier thread before starting a new one keeps one live reference per
            // device. cancel only interrupts, so an old thread that is inside reconcile may finish
            // that call before it sees the interrupt.
            if (reconThread != null) {
                reconThread.cancel();
            }
            reconThread = this.new ReconThread();
            reconThread.start();
        }

        // State is set after the lock is released, and the callback always gets a null error.
        // connect therefore reports success at once, while reconciliation happens later in the
        // background.
        setState(3);

        if (callback != null) {
            callback.onFinished(this, null);
        }
    }

    public void disconnect() {
        synchronized (lock) {
            if (reconThread != null) {
                reconThread.cancel();
                reconThread = null;
            }
        }

        setState(0);
    }

    @NonNull
    private URL normalizeUrl(@NonNull URL source) throws DeviceException {
        synchronized (lock) {
            // An "rta"-scheme URL is reduced to everything after its first 15 characters; URLs
            // with any other scheme are returned unchanged.
            int rc = source.getScheme().compareTo("rta");
            if (rc == 0) {
                // drop the fixed-length prefix
                URL url = new URL(source.toString().substring(15));
                return url;
            } else {
                return source;
            }
        }
    }

    private HashMap<MediaProperty,Object> buildProperties(MediaItem cmd) throws DeviceException {
        URL url = normalizeUrl(cmd.getAssetUrl());
        // Only the normalised asset URL is returned, which is why the map is sized for one entry.
        HashMap<MediaProperty,Object> properties = new HashMap<>(1);
        properties.put( MediaItem.assetUrl, url );
        return properties;
    }

    private final class ReconThread extends Thread {
        public ReconThread() {
            setName("rta-recon");
        }

        public void run()
        {
            // handle all errors except cancel
            for (boolean firstRun = true; !isInterrupted(); )
            {
                long expiry = 0;
                long now = System.currentTimeMillis();

                // On the first pass, and after each successful reconcile, the wait is the time
                // left until the stored date. A date 10 minutes ahead gives a 10-minute sleep, and
                // a past or zero date gives no sleep. After a failed reconcile the wait is fixed
                // instead.
                if (firstRun) {
                    expiry = PreferenceStore.getLong2("rta.rec.expiry-date", 0);

                    if (expiry > now) {
                        expiry -= now; // remaining time until the stored expiry date
                    } else {
                        expiry = 0;
                    }

                    firstRun = false;
                } else {
                    // The fixed wait is 86,400,000 ms (24 h) on a cellular network and 3,600,000
                    // ms (1 h) otherwise; both products fit in an int.
                    expiry = isCellular(getContext()) ? 24 * 60 * 60 * 1000 : 60 * 60 * 1000;
                }

                if (expiry > 0) {
                    try {
                        // An interrupt during the sleep ends the thread. An interrupt that arrives
                        // while reconcile runs is caught by the loop condition on the next check.
                        Thread.sleep(expiry);
                    } catch (InterruptedException e) {
                        return; // break
                    }
                }

                // Any exception, including AbortedException, is swallowed; firstRun stays false,
                // so the next attempt waits the fixed delay.
                try {
                    reconcile();
                    // after a successful pass the delay comes from the stored expiry date again
                    firstRun = true;
                } catch (Exception e) {
                }
            }
        }

        public void cancel() {
            this.interrupt();
        }

        private void reconcile() throws IOException, AbortedException {
            final List<MediaItem> items = new ArrayList<>();
            // One-element array, because the anonymous callback can only capture effectively final
            // locals. Each callback overwrites the date, while items from every callback
            // accumulate.
            final long[] latest = new long[1];
            MediaItemCollector c = new MediaItemCollector();
            c.collectItems(new MediaItemCollector.ItemsCallback() {
                @Override
                public void onItemsReady(List<MediaItem> unprocessed, long modificationDate) {
                    latest[0] = modificationDate;
                    items.addAll(unprocessed);
                }
            });

            MediaLibrary.getInstance().reconcileDevice("RTACloud", items, null, null, 4, null);

            // The next first-run wait targets 300,000 ms before the reported modification date:
            // date T is stored as T − 300000. A date under 5 minutes, or no callback at all (0),
            // stores 0, so the next pass does not sleep.
            PreferenceStore.putLong("rta.rec.expiry-date", Math.max(latest[0] - 5 * 60 * 1000, 0)); // 5 minutes before the reported modification date

        }
    }

    private final Object lock = new Object();
    /**
     * Built from the app config when the device is constructed; ownsUrl compares hosts against it.
     */
    private final URL baseUrl =  new URL(AppConfigHolder.getAppConfig().getCloudBaseUrl());

    /**
     * Replaced or cleared under lock in connect and disconnect. It is null before the first
     * connect and after disconnect or close.
     */
    private ReconThread reconThread;

    /** True when the active network is a mobile (cellular) connection. */
    static boolean isCellular(Context context) {
        // Returns false for a null context, a missing connectivity service or no active network.
        if (context == null) {
            return false;
        }
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.getType() == android.net.ConnectivityManager.TYPE_MOBILE;
    }
}
