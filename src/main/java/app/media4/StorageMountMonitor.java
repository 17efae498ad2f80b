/*
 * Tracks local storage volumes and reports each as a LocalDevice through notifyDevice. onStart
 * reports the primary external storage and then every other storage root whose id is not yet seen;
 * two broadcast receivers, registered in the constructor and run on a private handler thread, add
 * newly mounted volumes and stop, close and report lost any removed ones to DeviceManager. Volumes
 * are told apart by volume UUID, and one whose UUID lookup returns null is kept only if
 * isNonEmptyDir accepts it, under a fixed id and read-only. close unregisters the receivers and
 * stops the thread.
 */
package app.media4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;

import com.altarel.IMP.device.Device;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

public class StorageMountMonitor extends BaseWorker {
    /**
     * Its looper runs both receivers, keeping mount work off the main thread; created in the
     * constructor and nulled in close.
     */
    private HandlerThread scanThread;

    private final BroadcastReceiver mountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.intent.action.MEDIA_MOUNTED".equals(intent.getAction())) {
                handleMounted(intent.getData().getPath());
            }
        }
    };

    private final BroadcastReceiver unmountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.intent.action.MEDIA_REMOVED".equals(action) || "android.intent.action.MEDIA_BAD_REMOVAL".equals(action)) {
                // Any exception, including one from a missing data URI, is dropped here.
                try {
                    handleUnmounted(intent.getData().getPath());
                } catch (Exception e) {
                }
            }
        }
    };

    public StorageMountMonitor(Context context) {
        super(context);
        this.scanThread = new HandlerThread("local_dev_dis");
        // The thread must be started before getLooper, or there is no looper for the Handler.
        this.scanThread.start();
        Handler handler = new Handler(this.scanThread.getLooper());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.MEDIA_MOUNTED");
        // Without a data scheme the filter would not match these intents, which carry file URIs.
        intentFilter.addDataScheme("file");
        context.registerReceiver(this.mountReceiver, new IntentFilter(intentFilter), null, handler);
        intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.MEDIA_REMOVED");
        intentFilter.addAction("android.intent.action.MEDIA_BAD_REMOVAL");
        intentFilter.addDataScheme("file");
        context.registerReceiver(this.unmountReceiver, new IntentFilter(intentFilter), null, handler);
    }

    /**
     * Skips the primary volume by comparing canonical paths case-insensitively; if its path cannot
     * be read, internalPath stays null and no volume is skipped.
     */
    private void handleMounted(String rootPath) {
        Context context = getContext();
        String fsid;
        RtLog2.info("RP-MediaScanner", "onMounted(" + rootPath + ")");
        String internalPath = null;
        try {
            internalPath = StorageLocator.getExternalStorage().getCanonicalPath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            File root = new File(rootPath);
            String path = root.getCanonicalPath();
            if (!path.equalsIgnoreCase(internalPath)) {
                fsid = StorageLocator.getInstance().getVolumeUuid(path);
                boolean readOnly = false;
                if (fsid == null) {
                    if (!StorageLocator.getInstance().isNonEmptyDir(root)) {
                        return;
                    }
                    fsid = "ro_extSdCard";
                    readOnly = true;
                }
                // Stops a second registration of the same id, e.g. a remount; since every
                // UUID-less volume shares the fixed id, only the first of them is added.
                if (DeviceManager.getInstance().getFileDeviceByName(fsid) != null) {
                    return;
                }
                Device device = new LocalDevice(context, 2, fsid, root, readOnly);
                device.setProperty(Boolean.TRUE, "dev.prop.enabled");
                notifyDevice(device);
                RtLog2.debug("RP-MediaScanner", "mounted device: " + fsid + ", root: " + root.getCanonicalPath());
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Stops scanning before closing, and tells DeviceManager only after closing; close errors are
     * ignored so the loss is still reported. If the lookup fails or finds nothing, nothing
     * happens.
     */
    private void handleUnmounted(String path) {
        RtLog2.info("RP-MediaScanner", "onUnmounted(" + path + ")");
        LocalDevice device = null;
        try {
            device = DeviceManager.getInstance().getFileDeviceForPath(path);
        } catch (IOException e) {
        }
        if (device != null) {
            try {
                File root = device.getFolder();
                String fsid = device.getFsid();
                RtLog2.debug("RP-MediaScanner", "unmounting device: " + fsid + ", root: " + root.getCanonicalPath());
                device.stopScan();
                try {
                    device.close();
                } catch (Exception e2) {
                }
                DeviceManager.getInstance().onDeviceLost(this, device);
                RtLog2.debug("RP-MediaScanner", "unmounted device: " + fsid + ", root: " + root.getCanonicalPath());
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        }
    }

    @Override
    public void close() throws IOException {
        // Receivers are unregistered before the thread quits so no broadcast targets a dead
        // looper; call once, since scanThread is nulled and a second unregister is rejected.
        getContext().unregisterReceiver(this.mountReceiver);
        getContext().unregisterReceiver(this.unmountReceiver);
        this.scanThread.quit();
        this.scanThread = null;
        super.close();
    }

    @Override
    public void onStart() {
        Context context = getContext();
        StorageLocator sl = StorageLocator.getInstance();
        Collection<File> extRoots = sl.getStorageRoots();
        // Ids reported during this pass, so two roots with one volume id yield one device;
        // DeviceManager is not consulted here.
        HashSet<String> fsids = new HashSet<>();
        File mainRoot = StorageLocator.getExternalStorage();
        String mainRootPath = null;
        try {
            mainRootPath = mainRoot.getCanonicalPath();
            String fsid = sl.getVolumeUuid(mainRootPath);
            Device dev = new LocalDevice(context, 1, fsid, mainRoot, false);
            dev.setProperty(Boolean.TRUE, "dev.prop.enabled");
            notifyDevice(dev);
            fsids.add(fsid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (File root : extRoots) {
            try {
                String rootPath = root.getCanonicalPath();
                // If the primary path could not be read, mainRootPath is null and no root is
                // skipped as primary.
                if (!rootPath.equalsIgnoreCase(mainRootPath)) {
                    boolean readOnly = false;
                    String fsid2 = StorageLocator.getInstance().getVolumeUuid(rootPath);
                    if (fsid2 == null) {
                        if (!StorageLocator.getInstance().isNonEmptyDir(root)) {
                            continue;
                        }
                        fsid2 = "ro_extSdCard";
                        readOnly = true;
                    }
                    if (!fsids.contains(fsid2)) {
                        Device dev2 = new LocalDevice(context, 2, fsid2, root, readOnly);
                        dev2.setProperty(Boolean.TRUE, "dev.prop.enabled");
                        notifyDevice(dev2);
                        fsids.add(fsid2);
                    }
                }
            } catch (Exception e2) {
            }
        }
    }
}
