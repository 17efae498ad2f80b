/*
 * Persists Signature objects with Java serialization, one file per media item, in a local or cloud
 * subfolder chosen from the item's device-type mask. The file name comes from a SHA-1 hash of the
 * item's global persistent ID, so save and load for one item reach the same file. setDirectory
 * must run first: clear lists both folders, and save and load need them to place files. A cache
 * version number is kept in preferences, apart from the files.
 */
package app.media4;

import android.util.Base64;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.realtimes.Signature;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SignatureCache {

    private static SignatureCache instance = null;

    private File localDir = null;

    private File cloudDir = null;

    private File fileFor(MediaItem item) throws NoSuchAlgorithmException {
        // Any bit of 0x8403 set in the mask selects the local folder; otherwise the cloud one.
        File parent = (item.getDeviceTypeMask() & 0x8403) != 0 ? localDir : cloudDir;
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(item.getGlobalPersistentID().getBytes(), 0, item.getGlobalPersistentID().getBytes().length);
        byte[] sha1hash = md.digest();
        // The URL-safe Base64 alphabet keeps '/' out of the name, so the 20-byte digest never adds
        // a path level.
        return new File(parent, Base64.encodeToString(sha1hash, Base64.URL_SAFE) + ".chc");
    }

    public static SignatureCache getInstance() {
        if (instance == null) {
            instance = new SignatureCache();
        }

        return instance;
    }

    public int getCacheVersion() {
        // Falls back to 8 when no version has been stored.
        return (int) PreferenceStore.getLong2("cache_version_shared_pref", 8L);
    }

    public void setCacheVersion(int version) {
        PreferenceStore.putLong("cache_version_shared_pref", version);
    }

    public void save(MediaItem mediaItem, Signature signature) throws Exception {
        File file = fileFor(mediaItem);
        FileOutputStream fos = new FileOutputStream(file);
        try {
            ObjectOutputStream out = new ObjectOutputStream(fos);
            out.writeObject(signature);
            out.close();
        } finally {
            fos.close();
        }
    }

    public void setDirectory(File cacheDir) {
        localDir = new File(cacheDir, "local");
        cloudDir = new File(cacheDir, "cloud");

        localDir.mkdirs();
        cloudDir.mkdirs();
    }

    /**
     * Throws when no file exists for the item or its contents do not read back as a Signature.
     */
    public Signature load(MediaItem mediaItem) throws Exception {
        File file = getInstance().fileFor(mediaItem);
        FileInputStream fis = new FileInputStream(file);
        try {
            ObjectInputStream in = new ObjectInputStream(fis);
            Signature signature = (Signature) in.readObject();
            in.close();
            return signature;
        } finally {
            fis.close();
        }
    }

    public void clear() {
        // Only the files inside the two folders are deleted; the folders remain.
        for (File i : localDir.listFiles()) {
            i.delete();
        }

        for (File i : cloudDir.listFiles()) {
            i.delete();
        }
    }

}
