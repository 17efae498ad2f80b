package com.altarel.IMP.device;

import android.content.Context;

import com.altarel.IMP.exception.NotEnoughStorageException;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.util.URL;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.media4.ImageRequest;
import app.media4.RtLog2;
import app.media4.TransferManager;

/**
 * A place media lives in: a local volume, the app's own folders or a remote service. Each device
 * has a type bit (1 primary volume, 2 removable volume, 8 cloud (the generic remote device), 64
 * track server, 128 partner, 0x400 app sandbox, 0x4000 story sandbox, 0x8000 transient), an id that the
 * media library stores with each entity, a state (0 idle, 3 connected) and a set of named
 * properties ("dev.prop.enabled", "dev.prop.autoconnect") whose changes the subclass handles.
 */
public abstract class Device {

    public interface CompletionCallback {
        void onFinished(Device device, Exception error);
    }

    public interface ErrorCallback {
        void onError(Device device, Exception error);
    }

    public interface ItemResultCallback {
        void onResult(Device device, HashMap<MediaProperty, Object> properties, boolean cached, Exception error);
    }

    public interface ItemProgressCallback {
        void onItemResult(Device device, HashMap<MediaProperty, Object> properties, boolean complete, int errorCode, Exception error);
    }

    private final Context context;
    private final int type;
    private final String deviceId;
    private final String displayName;
    private final int flags;
    private final HashMap<String, Object> properties = new HashMap<>();
    private volatile int state;
    private volatile boolean refreshing;

    protected Device(Context context, int type, String deviceId, String displayName, int flags) {
        this.context = context;
        this.type = type;
        this.deviceId = deviceId;
        this.displayName = displayName;
        this.flags = flags;
    }

    public static String getTypeName(int type) {
        switch (type) {
            case 1: return "primary";
            case 2: return "removable";
            case 8: return "cloud";
            case 64: return "tracks";
            case 128: return "partner";
            case 256: return "remote";
            case 0x400: return "sandbox";
            case 0x4000: return "story sandbox";
            case 0x8000: return "transient";
            default: return "type " + type;
        }
    }

    /**
     * Photos are fetched as photos; videos from the cloud come as MP4 downloads.
     */
    public static Transfer.RequestType requestTypeFor(int deviceType, int mediaType) {
        if ((mediaType & 0x10000) != 0) {
            return Transfer.RequestType.DOWNLOAD_PHOTO;
        }
        if ((deviceType & 0x48) != 0 && (mediaType & 0xff00) != 0) {
            return Transfer.RequestType.DOWNLOAD_CLOUD_MP4;
        }
        return Transfer.RequestType.DOWNLOAD;
    }

    public Context getContext() {
        return context;
    }

    public int getType() {
        return type;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceID() {
        return deviceId;
    }

    public String getId() {
        return deviceId;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Highest bitrate, in kbit/s, at which media can be fetched from this device now; a local
     * device has no limit of its own.
     */
    public int currentMaxBitrate() {
        return Integer.MAX_VALUE / 1024;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * The host name that a transfer with this device resolves first.
     */
    public String getUrlText() {
        String host = new URL(deviceId).getHost();
        return host != null ? host : deviceId;
    }

    public int getState() {
        return state;
    }

    protected void setState(int state) {
        this.state = state;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    protected void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public boolean isBusy() {
        return refreshing;
    }

    public Object getSession() {
        return getProperty("dev.prop.session");
    }

    public Object getProperty(String key) {
        synchronized (properties) {
            return properties.get(key);
        }
    }

    public void setProperty(Object value, String key) {
        synchronized (properties) {
            Object old = properties.get(key);
            if (old == value) {
                return;
            }
            properties.put(key, value);
        }
        onPropertyChanged(value, key);
    }

    /**
     * An enabled device that connects by itself ("dev.prop.autoconnect") is connected (3); a
     * disabled one is idle (0). Devices that connect in their own way handle the change instead.
     */
    protected void onPropertyChanged(Object value, String key) {
        if (getProperty("dev.prop.enabled") == Boolean.TRUE) {
            if (getProperty("dev.prop.autoconnect") == Boolean.TRUE) {
                setState(3);
            }
        } else if (key.equals("dev.prop.enabled")) {
            setState(0);
        }
    }

    public void close() throws IOException {
        setRefreshing(false);
    }

    public void refresh() throws IOException {
    }

    /**
     * Refreshes without letting a failure reach the caller; it is only logged.
     */
    public void refresh(int priority) {
        try {
            refresh();
        } catch (IOException e) {
            RtLog2.warn("RP-Device", "refresh of " + deviceId + " failed: " + e);
        }
    }

    public void onPrefetch(int priority) {
    }

    public boolean ownsUrl(URL url) {
        return url != null && url.toString().startsWith(deviceId);
    }

    public boolean acceptsUrl(URL url) {
        return ownsUrl(url);
    }

    public boolean acceptsDownloadUrl(URL url) {
        return acceptsUrl(url);
    }

    public Map<String, String> getHeaders(URL url) {
        return new HashMap<>();
    }

    protected abstract boolean supportsPhoto(MediaItem item);

    protected abstract boolean supportsVideo(MediaItem item);

    protected abstract boolean supportsAudio(MediaItem item);

    public abstract boolean supportsEntityType(MediaEntity entity);

    public boolean supportsEntity(MediaItem item) {
        if (item.isPhoto()) {
            return supportsPhoto(item);
        }
        if (item.isVideo()) {
            return supportsVideo(item);
        }
        return item.isAudio() && supportsAudio(item);
    }

    /**
     * Whether an error with this code is one a refresh of the device can cure.
     */
    public boolean supportsMediaType(int type) {
        return false;
    }

    public boolean supportsGroup(List<MediaItem> items) {
        return true;
    }

    public File getCacheDirectory(boolean createIfMissing) {
        return null;
    }

    public Transfer createTransfer(MediaItem item) throws NotEnoughStorageException {
        return TransferManager.getInstance().enqueue(this, item);
    }

    public void notifyUnsupported(MediaEntity entity, ErrorCallback callback) {
        if (callback != null) {
            callback.onError(this, new DeviceException("unsupported entity on " + deviceId));
        }
    }

    public ImageRequest createStream(URL url, int width, int height, boolean aspectFit) {
        return new ImageRequest(url, 0, true);
    }

    public ImageRequest fetchArtwork(URL url, int width, int height, boolean aspectFit) {
        return url != null ? createStream(url, width, height, aspectFit) : null;
    }

    /**
     * Reports where the item's asset can be read; a device that holds its files answers with the
     * item's own asset URL.
     */
    public void fetchItem(MediaItem item, int priority, HashMap<MediaProperty, Object> options, boolean refresh, ItemResultCallback callback) {
        if (callback != null) {
            HashMap<MediaProperty, Object> result = new HashMap<>(1);
            result.put(MediaItem.assetUrl, item.getAssetUrl());
            callback.onResult(this, result, true, null);
        }
    }

    public void queryItem(MediaItem item, int priority, HashMap<MediaProperty, Object> options, boolean refresh, ItemResultCallback callback) {
        fetchItem(item, priority, options, refresh, callback);
    }

    public void fetchItemWithProgress(MediaItem item, int priority, boolean refresh, final ItemProgressCallback callback) {
        fetchItem(item, priority, null, refresh, new ItemResultCallback() {
            @Override
            public void onResult(Device device, HashMap<MediaProperty, Object> properties, boolean cached, Exception error) {
                if (callback != null) {
                    callback.onItemResult(device, properties, true, 0, error);
                }
            }
        });
    }
}
