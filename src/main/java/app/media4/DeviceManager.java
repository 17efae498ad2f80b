/*
 * Keeps a reference-counted singleton that owns the device list and the workers that discover
 * devices. The constructor creates one worker per device kind plus a storage mount monitor, each
 * reporting back through onFinished and onDeviceLost. setDiscovering starts or stops all workers
 * together. Devices are held in a list and in a map keyed by device id; each change replaces both
 * with new copies instead of editing them in place. init or acquire must run before getInstance
 * returns anything. Each acquire is balanced by release, and the last release shuts workers and
 * devices down.
 */
package app.media4;

import android.content.Context;
import android.util.Pair;

import com.altarel.IMP.device.AppSandboxDevice;
import com.altarel.IMP.device.AppTransientDevice;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.GenericRemoteDevice;
import com.altarel.IMP.device.VerizonDevice;
import com.altarel.IMP.device.SandboxRtsDevice;
import com.altarel.util.URL;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

// responsible for monitoring the status of all known devices & workers
// a notification is posted through NotificationCenter for each newly discovered device
public class DeviceManager implements BaseWorker.WorkerListener {
    /**
     * Shared by all callers between the first init and the release that brings referenceCount to
     * zero; null outside that span.
     */
    private static DeviceManager instance;
    /**
     * Counts init and acquire calls not yet matched by release; it only changes while the class
     * lock is held.
     */
    private static volatile int referenceCount;

    private final Context context;
    
    private ArrayList<BaseWorker> managers;
    private ArrayList<Device> devices;
    private HashMap<String, Device> devicesByKey;
    /**
     * discovering lets setDiscovering notify workers only on a real change; onFinished drops
     * results while neither this nor started is set.
     */
    private boolean discovering;
    private boolean started;

    /**
     * forcedStart turns off the autoconnect property on the partner and generic remote devices,
     * because the property is set to its negation.
     */
    private DeviceManager(Context context, boolean forcedStart) {
        this.context = context;
        managers = new ArrayList<>();
        devices = new ArrayList<>();
        devicesByKey = new HashMap<>();
        BaseWorker m;

        AppSandboxDevice sBox = new AppSandboxDevice(context);
        m = new DevicePropertySetup(context, sBox);
        m.setListener(this);
        managers.add(m);

        AppTransientDevice transientStorage = new AppTransientDevice(context);
        m = new DevicePropertySetup(context, transientStorage);
        m.setListener(this);
        managers.add(m);

        SandboxRtsDevice rtsDevice = new SandboxRtsDevice(context);
        m = new DevicePropertySetup(context, rtsDevice);
        m.setListener(this);
        managers.add(m);

        m = new StorageMountMonitor(context);
        m.setListener(this);
        managers.add(m);

        CloudDevice cloud = new CloudDevice(context);
        m = new DevicePropertySetup(context, cloud);
        m.setListener(this);
        managers.add(m);

        if (AppConfigHolder.getAppConfig().isPartnerDeviceEnabled()) {
            VerizonDevice partnerDevice = new VerizonDevice(context);
            partnerDevice.setProperty(!forcedStart, "dev.prop.autoconnect");
            m = new DevicePropertySetup(context, partnerDevice);
            m.setListener(this);
            managers.add(m);
        }

        GenericRemoteDevice remoteDevice = new GenericRemoteDevice(context);
        remoteDevice.setProperty(!forcedStart, "dev.prop.autoconnect");
        m = new DevicePropertySetup(context, remoteDevice);
        m.setListener(this);
        managers.add(m);
    }

    /**
     * Decrements the count under the class lock. When the count reaches zero or below, it detaches
     * the instance and clamps the count to zero, so an extra release cannot push it negative.
     * shutdown runs outside the lock and its exceptions are swallowed. Example: two acquires then
     * one release leave the count at 1 and the instance alive; the second release shuts it down.
     */
    public static void release() {
        DeviceManager instance = null;
        synchronized (DeviceManager.class) {
            DeviceManager.referenceCount--;
            if (DeviceManager.referenceCount <= 0) {
                instance = DeviceManager.instance;
                DeviceManager.referenceCount = 0;
                DeviceManager.instance = null;
            }
        }
        if (instance != null) {
            try {
                instance.shutdown();
            } catch (Exception ex) {
            }
        }
    }

    public static void acquire(Context context) {
        init(context, false);
    }

    /**
     * Only the call that finds the count at zero builds an instance, and it passes the application
     * context rather than the caller's. A forcedStart value from later calls is ignored while that
     * instance lives.
     */
    public static synchronized void init(Context context, boolean forcedStart) {
        if (DeviceManager.referenceCount == 0) {
            DeviceManager.instance = new DeviceManager(context.getApplicationContext(), forcedStart);
        }
        DeviceManager.referenceCount++;
    }

    public static DeviceManager getInstance() {
        return DeviceManager.instance;
    }

    // local devices paired with their folder paths, longest path first
    private ArrayList<Pair<String, Device>> collectFileDevices() {
        String path;

        // Keeps only LocalDevice instances among those matching the mask. If canonical resolution
        // throws, it falls back to the absolute path.
        List<Device> devices = getInstance().getDevicesMatching(33795);
        ArrayList<Pair<String, Device>> sorted = new ArrayList<>();
        for (Device device : devices) {
            if (!(device instanceof LocalDevice)) {
                continue;
            }
            File container = ((LocalDevice) device).getFolder();
            try {
                path = container.getCanonicalPath();
            } catch (Exception ex) {
                path = container.getAbsolutePath();
            }
            sorted.add(new Pair<>(path, device));
        }

        Collections.sort(sorted, new Comparator<Pair<String, Device>>() {
            @Override
            public int compare(Pair<String, Device> e1, Pair<String, Device> e2) {
                // With e1 of length 7 and e2 of length 12 this returns 5, placing e2 first, so
                // deeper folders precede their parents and win the prefix test in
                // getFileDeviceForPath.
                return e2.first.length() - e1.first.length();
            }
        });

        return sorted;
    }

    /**
     * Snapshots and clears workers and devices under the lock, then closes each outside it. Each
     * worker's listener is detached before that worker is closed. An exception while closing one
     * item does not stop the rest.
     */
    private void shutdown() {
        ArrayList<BaseWorker> managers;
        ArrayList<Device> devices;
        synchronized (this) {
            setDiscovering(false);
            started = false;
            managers = new ArrayList<>(this.managers);
            devices = new ArrayList<>(this.devices);
            this.managers.clear();
            this.devices.clear();
        }

        for (BaseWorker manager : managers) {
            try {
                manager.setListener(null);
                manager.close();
            } catch (Exception ex) {
            }
        }

        for (Device device : devices) {
            try {
                device.close();
            } catch (Exception ex) {
            }
        }

        ObjectCache.clearAll();
    }

    // BaseWorker.WorkerListener
    @Override
    public void onFinished(BaseWorker worker, Device device) {
        // Drops results while neither flag is set, and drops a second report for an id already
        // stored, so each device id is kept and announced once.
        synchronized (this) {
            if (!this.discovering && !this.started) {
                return;
            }

            String uid = device.getDeviceId();
            if (getDeviceByKey(uid) != null) {
                return;
            }

            // update data model
            ArrayList<Device> devices = new ArrayList<>(this.devices);
            devices.add(device);
            HashMap<String, Device> devicesByKey = new HashMap<>(this.devicesByKey);
            devicesByKey.put(uid, device);
            this.devices = devices;
            this.devicesByKey = devicesByKey;
        }

        // Posted after the lock is released, with the device under the "device" key and this
        // manager as sender.
        HashMap<String, Object> eventData = new HashMap<>();
        eventData.put("device", device);
        NotificationCenter.getInstance().postNotification("devman.didDiscoverDevice", eventData, this);
    }

    public synchronized Device findDeviceByUrl(URL url) {
        for (Device device : devices) {
            if (device.acceptsUrl(url)) {
                return device;
            }
        }
        return null;
    }

    public synchronized Device getDeviceByKey(String deviceId) {
        return devicesByKey.get(deviceId);
    }

    /**
     * A device is kept when its type shares at least one bit with the mask and its state equals 3;
     * for example, mask 6 matches types 2, 4 or 6 but not 1.
     */
    public synchronized ArrayList<String> getDeviceKeysByFlags(int type) {
        ArrayList<String> out = new ArrayList<>(devices.size());
        for (Device device : devices) {
            if (((device.getType() & type) != 0) && (device.getState() == 3)) {
                out.add(device.getDeviceId());
            }
        }

        return out;
    }

    /**
     * Changes the flag under the lock. Only when the value actually changed does it call onStart
     * or onStop on a snapshot of the workers, outside the lock. Passing the current value does
     * nothing.
     */
    public void setDiscovering(boolean discovering) {
        ArrayList<BaseWorker> workers;
        synchronized (this) {
            if (this.discovering != discovering) {
                this.discovering = discovering;
                workers = new ArrayList<>(managers);
            } else {
                workers = null;
            }
        }

        // send notifications outside lock
        if (workers != null) {
            for (BaseWorker worker : workers) {
                if (discovering) {
                    worker.onStart();
                } else {
                    worker.onStop();
                }
            }
        }
    }

    /**
     * Unlike getDevicesByFlags, ignores device state and returns only the first match in discovery
     * order.
     */
    public synchronized Device findDeviceByFlags(int type) {
        for (Device device : devices) {
            if ((device.getType() & type) != 0) {
                return device;
            }
        }
        return null;
    }

    public synchronized ArrayList<Device> getDevicesByFlags(int type) {
        ArrayList<Device> out = new ArrayList<>(devices.size());
        for (Device device : devices) {
            if (((device.getType() & type) != 0) && (device.getState() == 3)) {
                out.add(device);
            }
        }

        return out;
    }

    /**
     * The type is compared exactly, not as a bit test, so a device with additional type bits is
     * not returned.
     */
    public synchronized Device getTransientDevice() {
        for (Device device : devices) {
            if (device.getType() == 32768) {
                return device;
            }
        }

        return null;
    }

    public synchronized Device getSandboxRtsDevice() {
        for (Device device : devices) {
            if (device.getType() == 16384) {
                return device;
            }
        }

        return null;
    }

    /**
     * Canonicalizes the path, which may throw IOException, then returns the first mount, longest
     * first, that equals the path or contains it as a folder. A separator is appended before the
     * prefix test, so /data/a2 does not match mount /data/a. With mounts /data/a and /data/a/b,
     * the path /data/a/b/x.jpg maps to /data/a/b.
     */
    public synchronized LocalDevice getFileDeviceForPath(String path) throws IOException {
        ArrayList<Pair<String, Device>> mounts = collectFileDevices();

        File file = new File(path);
        path = file.getCanonicalPath();
        for (Pair<String, Device> mount : mounts) {
            if (path.equals(mount.first) || path.startsWith(mount.first.endsWith(File.separator)
                    ? mount.first : mount.first + File.separator)) {
                return (LocalDevice) mount.second;
            }
        }

        return null;
    }

    /**
     * A null name throws NullPointerException, because equals is called on it.
     */
    public synchronized LocalDevice getFileDeviceByName(String name) {
        for (Device device : devices) {
            if ((device.getType() & 0x8403) != 0) {
                LocalDevice local = (LocalDevice) device;
                if (name.equals(local.getFsid())) {
                    return local;
                }
            }
        }

        return null;
    }

    public synchronized ArrayList<Device> getDevicesMatching(int type) {
        ArrayList<Device> out = new ArrayList<>(devices.size());
        for (Device device : devices) {
            if ((device.getType() & type) != 0) {
                out.add(device);
            }
        }

        return out;
    }

    /**
     * A null device is ignored. The list entry is matched by object identity, while the map entry
     * is removed by device id.
     */
    public void onDeviceLost(BaseWorker worker, Device device) {
        if (device == null) {
            return;
        }

        synchronized (this) {
            ArrayList<Device> devices = new ArrayList<>(this.devices.size());
            for (Device dev : this.devices) {
                if (dev != device) {
                    devices.add(dev);
                }
            }
            this.devices = devices;
            HashMap<String, Device> devicesByKey = new HashMap<>(this.devicesByKey);
            devicesByKey.remove(device.getDeviceId());
            this.devicesByKey = devicesByKey;
        }
    }
}
