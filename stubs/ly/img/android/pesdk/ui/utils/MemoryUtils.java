// Stands in for the IMG.LY PhotoEditor SDK's MemoryUtils (ly.img.android.pesdk.ui.utils), which is not served:
// how much heap the app may still allocate.
package ly.img.android.pesdk.ui.utils;

public final class MemoryUtils {
    private MemoryUtils() {
    }

    /** Bytes the heap can still grow by: the maximum heap minus what is in use now. */
    public static long getFreeMemory() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
    }
}
