/*
 * Answers storage questions from Android APIs. Block size, block counts and available bytes come
 * from a StatFs built for the given path. The files directory comes from the held Context, and the
 * external storage root comes from Environment. isOnSameStorage sorts two paths by prefix against
 * either that root or a derived external_sd path. isSdCardAvailable requires a mounted external
 * directory that is both readable and writable.
 */
package app.android;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import app.dialog.PreferenceStore;

import com.gallavio.util.Logger;

import java.io.File;

public class AndroidFileSystemInfo implements PreferenceStore {
    private final Context context;

    public AndroidFileSystemInfo(Context context) {
        this.context = context;
    }

    @Override
    public long getBlockSize(String str) {
        return createStatFs(str).getBlockSizeLong();
    }

    /**
     * Each call builds a new StatFs, so every figure reflects the filesystem at that moment, and
     * getUnreservedBlockCount takes three separate readings.
     */
    private StatFs createStatFs(String str) {
        return new StatFs(str);
    }

    @Override
    public String getFilesDirPath() {
        return this.context.getFilesDir().getPath();
    }

    private String getExternalSdPath() {
        if ("ADR6300".equalsIgnoreCase(Build.MODEL)) {
            return "/mnt/emmc";
        }
        // If getSdCardRoot returned null, string concatenation yields "null/external_sd".
        return getSdCardRoot() + File.separator + "external_sd";
    }

    @Override
    public long getAvailableBytes(String str) {
        return createStatFs(str).getAvailableBytes();
    }

    @Override
    public String getSdCardRoot() {
        try {
            return Environment.getExternalStorageDirectory().toString();
        } catch (Throwable e) {
            String message = "Failed to retrieve sd card root";
            Logger.errorWithCause("AndroidFileSystemInfo", () -> message, e);
            return null;
        }
    }

    @Override
    public long getUnreservedBlockCount(String str) {
        // Total blocks minus the free blocks that are not available to the app: 1000 total, 300
        // free and 250 available gives 1000 - (300 - 250) = 950.
        return createStatFs(str).getBlockCountLong() - (createStatFs(str).getFreeBlocksLong() - getAvailableBlockCount(str));
    }

    @Override
    public long getAvailableBlockCount(String str) {
        return createStatFs(str).getAvailableBlocksLong();
    }

    // True when both paths lie on the same side of the storage root.
    @Override
    public boolean isOnSameStorage(String firstPath, String secondPath) {
        String sdCardRoot = getSdCardRoot();
        String externalSdPath = getExternalSdPath();
        // The root must be non-null here, since startsWith(null) throws NullPointerException. When
        // external_sd lies under the root, it becomes the boundary. With root /sd, the paths
        // /sd/external_sd/a and /sd/b give false, while /sd/b and /x give true.
        if (externalSdPath.startsWith(sdCardRoot)) {
            boolean firstOnSd = firstPath.startsWith(externalSdPath);
            boolean secondOnSd = secondPath.startsWith(externalSdPath);
            if (!firstOnSd || !secondOnSd) {
                return (firstOnSd || secondOnSd) ? false : true;
            }
            return true;
        }
        boolean firstUnderRoot = firstPath.startsWith(sdCardRoot);
        boolean secondUnderRoot = secondPath.startsWith(sdCardRoot);
        if (!firstUnderRoot || !secondUnderRoot) {
            return (firstUnderRoot || secondUnderRoot) ? false : true;
        }
        return true;
    }

    @Override
    public boolean isSdCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && isReadableWritable(Environment.getExternalStorageDirectory());
    }

    public boolean isReadableWritable(File file) {
        return file != null && file.canRead() && file.canWrite();
    }
}
