// Stands in for the IMG.LY PhotoEditor SDK's number helpers (ip.MathUtils), which are not served.
package ip;

public final class MathUtils {
    private MathUtils() {}

    public static long min(long a, long b) {
        return Math.min(a, b);
    }

    public static long max(long a, long b) {
        return Math.max(a, b);
    }
}
