/*
 * Supplies the default IntArrayMapper, which turns an int array into a histogram with the
 * requested bin count through HistogramUtils.
 */
package app.media4;

public class PixelFilterFactory {
    public static IntArrayMapper create() {
        return new DefaultPixelFilter();
    }

    public static class DefaultPixelFilter implements IntArrayMapper {

        @Override
        public int[] map( int bins, int[] data) {
            return HistogramUtils.computeHistogram(data, bins, true);
        }
    }
}
