// Stands in for the IMG.LY PhotoEditor SDK's progress aggregate (ly.img.android.pesdk.utils, named
// RemoteConfigDefaults by its caller), which is not served: the progress of several parts, each by identifier.
package ly.img.android.pesdk.utils;

import java.util.HashMap;
import java.util.Map;

public class RemoteConfigDefaults {
    private final Map<Integer, long[]> parts = new HashMap<>();

    public synchronized void update(int identifier, long processed, long max) {
        parts.put(identifier, new long[]{processed, max});
    }

    /** Processed over maximum, summed over all parts; 0 while nothing is known. */
    public synchronized float getValue() {
        long processed = 0;
        long max = 0;
        for (long[] part : parts.values()) {
            processed += part[0];
            max += part[1];
        }
        return max <= 0 ? 0f : Math.min(1f, (float) processed / max);
    }

    public synchronized void reset() {
        parts.clear();
    }
}
