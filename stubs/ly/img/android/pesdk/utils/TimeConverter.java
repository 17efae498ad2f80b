// Stands in for the IMG.LY PhotoEditor SDK's TimeConverter (ly.img.android.pesdk.utils), which is not served.
package ly.img.android.pesdk.utils;

import java.util.concurrent.TimeUnit;

public final class TimeConverter {
    private TimeConverter() {}

    public static long convert(long value, TimeUnit from, TimeUnit to) {
        return to.convert(value, from);
    }
}
