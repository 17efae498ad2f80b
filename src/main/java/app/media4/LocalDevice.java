package app.media4;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Build;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.exception.NotEnoughStorageException;
import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyQuery;
import com.altarel.IMP.scanner.MediaScanner;
import com.altarel.IMP.transfermanager.transfer.Transfer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * LocalDevice:
 * The model for folders on this device that the user can import.
 */
public class LocalDevice extends Device implements NotificationHandler
{
    private boolean readOnly;
    private File    folder;
    private String  fsid;

    public LocalDevice(Context context, int type, String storageId, File f, boolean ro) {
        super( context, type, "local://dev/" + storageId, Build.MODEL, 1);
        folder   = f;
        fsid     = storageId;
        readOnly = ro;
        // Autoconnect alone does not start a scan: autoConnectIfEnabled also needs
        // "dev.prop.enabled" to be TRUE.
        setProperty(Boolean.TRUE, "dev.prop.autoconnect");
    }

    @Override
    public boolean supportsPhoto(MediaItem item) {
        int typeMask = item.getDeviceTypeMask();
        // An item qualifies when its device type mask has none of the 0x8403 bits and at least one
        // of the 0x208 bits. For example, 0x200 passes, while 0x201 fails because bit 0x001
        // overlaps 0x8403.
        return (0 == (typeMask & 0x8403) &&
                0 != (typeMask & 0x208));
    }

    @Override
    public boolean supportsVideo(MediaItem item) {
        int typeMask = item.getDeviceTypeMask();
        // Video additionally needs a writable folder, so a read-only device refuses video even
        // when the mask bits match.
        return (0 == (typeMask & 0x8403) &&
                0 != (typeMask & 8) &&
                !readOnly);
    }

    @Override
    protected boolean supportsAudio(MediaItem item) {
        int typeMask = item.getDeviceTypeMask();
        return ( 0 == (typeMask & 0x8403) &&
                0 != (typeMask & 0x40) );
    }

    @Override
    public boolean supportsEntityType(MediaEntity entity) {
        return false;
    }

    // used to perform simple validation of a group
    // we insist that a given group of items can fit in the free disk space of the current device
    @Override
    public boolean supportsGroup(List<MediaItem> items) {
        // An empty list sums to 0 and is accepted whenever there is any free space. The comparison
        // is strict, so a group exactly equal to the free space is rejected.
        long totalSize = 0;

        for (MediaItem item : items) {
            totalSize += item.getFileSize();
        }

        return (totalSize < folder.getFreeSpace());
    }

    @Override
    public Transfer createTransfer(MediaItem item) throws NotEnoughStorageException {
        // Unlike supportsGroup, an item exactly the size of the free space is accepted here. The
        // exception carries the shortfall: a 120-unit item with 100 free reports 20.
        long totalSize = item.getFileSize();

        long freeSpace = folder.getFreeSpace();

        if (totalSize > freeSpace)
            throw new NotEnoughStorageException(totalSize - freeSpace);

        return TransferManager.getInstance().enqueue(this, item);
    }

    // returns null if no cache folder exists and none was created
    @Override
    public File getCacheDirectory(boolean createIfMissing) {
        // The first candidate name that exists wins. With createIfMissing, the first name is
        // created only when none was found; a folder found earlier is kept. The list must then
        // hold at least one name.
        String[] cacheDirNames = StorageLocator.getInstance().getFolderNames(0);

        File cacheDir = null;
        for (int i = 0; i < cacheDirNames.length; ++i) {
            cacheDir = new File(folder, cacheDirNames[i]);
            if (cacheDir.exists()) {
                break;
            }
            // Reset after each miss, so when no candidate exists the loop leaves null rather than
            // a path that does not exist.
            cacheDir = null;
        }

        if (createIfMissing && cacheDir == null) {
            File newDir = new File(folder, cacheDirNames[0]);
            // If mkdirs fails, null is returned even when creation was requested.
            if (newDir.mkdirs()) {
                cacheDir = newDir;
            }
        }

        return cacheDir;
    }

    public final File getFolder() {
        return folder;
    }

    public final String  getFsid() {
        return fsid;
    }

    @Override
    public void close() throws IOException {
        super.close();
        // stopScan does nothing unless the device is scanning (state 3).
        stopScan();
    }

    @Override
    @SuppressWarnings("unchecked" )
    public void handleNotification(String notificationName, Object data, Object extra) {
        // Names are compared by reference, so a match needs the same String instance as these
        // literals.
        if (notificationName == "scanner.will.scan") {
            if (isScanTypeAccepted(data)) {
                setRefreshing(true);
            }
        } else if (notificationName == "scanner.did.scan") {
            if (isScanTypeAccepted(data)) {
                setRefreshing(false);
            }
        }
    }

    @Override
    protected void onPropertyChanged(Object value, String key) {
        if (key.equals("dev.prop.enabled")) {
            // Anything other than the canonical TRUE instance, including null, stops scanning.
            if (value == Boolean.TRUE) {
                autoConnectIfEnabled();
            } else {
                stopScan();
            }
        }
    }

    public void importItem(MediaItem item, File f) throws IOException {
        MediaLibrary lib = MediaLibrary.getInstance();
        String deviceId = getDeviceId();
        // The canonical path of the asset serves both as the move target and as the key for
        // scanner lookups.
        String path = item.getAssetUrl().toFile().getCanonicalPath();

        // The scanner stays suspended for the whole import and is resumed in finally, even when an
        // exception is thrown.
        MediaScanner.getInstance().suspend();
        try {
            // When a file is given, the persistent id comes from the scanner's sandbox URL for the
            // path; otherwise the item keeps its existing id.
            String pid = ((f != null) ? MediaScanner.getInstance().getSandboxUrl(path)
                    : item.getPersistentID());

            List<MediaEntity> oldItems = lib.queryEntitiesQuietly(
                    MediaPropertyQuery.forPersistentAndDeviceIds(pid, deviceId));

            // Earlier entities with the same persistent id and device id are deleted first, so the
            // import replaces them instead of adding a duplicate.
            if (!oldItems.isEmpty())
                lib.deleteMediaEntitiesQuietly(oldItems);

            item.setDeviceID(deviceId);
            item.setPersistentID(pid);
            item.setLocalFileLocation(MediaScanner.getInstance().countItemsForPath(path, false));
            MediaEntity group = MediaScanner.getInstance().getMediaItemGroup(path);
            if (null != group) {
                ArrayList<String> groupPids = new ArrayList<>();
                groupPids.add(group.getPersistentID());
                item.setGroupPersonIdList(groupPids);
            }

            List<MediaItem> items = new ArrayList<>();
            items.add(item);
            List<MediaEntity> groups = null;
            if (group != null)
            {
                groups = new ArrayList<>();
                groups.add(group);
            }

            if (f != null) {
                // Any existing target is deleted first because File.renameTo does not reliably
                // overwrite an existing file.
                File trg = new File(path);
                if (trg.exists())
                    trg.delete();

                // On a successful move, the library is reconciled (an abort is ignored) and
                // Android's media scanner is told about the path. If the move fails, the item's
                // records are deleted and an IOException names the target.
                if (f.renameTo(trg)) {
                    try {
                        lib.reconcileChangesForDevice(deviceId, null, items, null, groups, null, 2, null);
                    } catch (AbortedException e) {
                    }
                    MediaScannerConnection.scanFile(getContext(), new String[] { path }, null, null);
                } else {
                    lib.deleteMediaEntitiesQuietly(items);
                    throw new IOException("can't move to: " + path);
                }

            } else {
                try {
                    lib.reconcileChangesForDevice(deviceId, null, items, null, groups, null, 2, null);
                } catch (AbortedException e) {
                }
            }
        }
        finally {
            MediaScanner.getInstance().resume();
        }
    }

    public void stopScan() {
        if (getState() != 3)
            return; // not scanning

        // Refreshing and state are cleared before unregistering. Unregister failures are ignored
        // so that both observers are still removed.
        setRefreshing( false );
        setState( 0 );
        try {
            MediaScanner.getInstance().unregisterPath(getDeviceId());
        } catch (Exception ignored) {
        }
        NotificationCenter.getInstance().removeObserver(this, "scanner.will.scan");
        NotificationCenter.getInstance().removeObserver(this, "scanner.did.scan");
    }

    @Override
    public void onPrefetch(int priority) {
        // Only priority 1 requests a full scan; every other priority does nothing.
        if (priority == 1) {
            MediaScanner.getInstance().requestFullScan2(null);
        }
    }

    public void startScan(HashMap<String,Object> options, Device.CompletionCallback callback) {
        if (getState() == 3)
            return; // already scanning

        // State is set to 3 before registering, so a failed registration can call stopScan, which
        // passes its state check and removes the observers again. The callback is still called
        // with a null error after such a failure.
        setState( 3 );

        NotificationCenter.getInstance().addObserver( this, "scanner.will.scan" );
        NotificationCenter.getInstance().addObserver( this, "scanner.did.scan" );
        try {
            MediaScanner.getInstance().registerPath(getDeviceId(), folder);
        } catch (Exception ignored) {
            stopScan();
        }
        if (callback != null) {
            callback.onFinished(this, null);
        }
    }

    private void autoConnectIfEnabled() {
        int state = getState();
        // Only states 0 and 1 (or lower) can auto-start; a device that is already scanning is left
        // alone.
        if (state <= 1) {
            boolean enabled = getProperty("dev.prop.enabled") == Boolean.TRUE;
            boolean autoconnect = getProperty("dev.prop.autoconnect") == Boolean.TRUE;
            if (enabled && autoconnect) {
                startScan(null, null);
            }
        }
    }

    private boolean isScanTypeAccepted(Object data) {
        // Accepted only when data is a Map whose "scan.type" is the Integer 0 or 1 and the device
        // is scanning. A non-Integer value under that key throws ClassCastException.
        if (data instanceof Map) {
            //noinspection unchecked
            Map<String,Object> options = (Map<String,Object>) data;
            Integer scanTypeObj = (Integer) options.get("scan.type");
            if (scanTypeObj != null) {
                int scanType = scanTypeObj;
                if ((scanType == 0 || scanType == 1) && getState() == 3) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        try {
            StringBuilder buf = new StringBuilder();
            buf.append("<id: ");
            buf.append(getDeviceId());
            buf.append("\ntype: ");
            buf.append(Device.getTypeName(getType()));
            buf.append("\npath: ");
            buf.append(folder.getCanonicalPath());
            buf.append("\nfsid: ");
            buf.append(fsid);
            buf.append("\n>");
            return buf.toString();
        } catch (IOException e) {
            // Returns an empty string when the canonical path of the folder cannot be resolved.
            return "";
        }
    }

}
