/*
 * Shared helpers for the HTTP client factories: a disk cache sized from its volume, and a device
 * policy built from the configuration.
 */
package app.network;

import android.os.StatFs;

import com.gallavio.client.configuration.Configuration;

import app.http.CacheInfo;
import app.http.DeviceInfo;

import java.io.File;

public class HttpClientSupport {

    /**
     * Takes a fiftieth of the volume's total size, clamped to 5–50 MiB. For example, 16 GiB gives
     * about 328 MiB, which is capped at 50 MiB, while 100 MiB gives 2 MiB, which is raised to 5
     * MiB. If StatFs rejects the path, 5 MiB is used.
     */
    private static long cacheSizeFor(File cacheDir) {
        long defaultSize =  5 * 1024 * 1024;
        long size;
        try {
            StatFs stat = new StatFs(cacheDir.getAbsolutePath());
            size = (long) stat.getBlockCount() * stat.getBlockSize();
            size = size / 50;
        } catch (IllegalArgumentException e) {
            size = defaultSize;
        }
        return Math.max(Math.min(size, 50 * 1024 * 1024), defaultSize);
    }

    /**
     * Returns null when the configuration has no cache directory.
     */
    protected static CacheInfo createDiskCache(Configuration configuration) {
        File cacheDir = configuration.getCacheDirectory();
        return cacheDir != null ? new CacheInfo(cacheDir, cacheSizeFor(cacheDir)) : null;
    }


    protected static DeviceInfo createHttpPolicy(Configuration configuration) {
        return new DeviceInfo(
                configuration.loadDeviceId(),
                configuration.getStore().getClientVersion()
        );
    }
}
