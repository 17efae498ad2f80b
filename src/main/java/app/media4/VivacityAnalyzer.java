/*
 * Rates how colourful a bitmap is. It samples a grid over the central three fifths, scores each
 * sampled pixel by its largest channel minus its smallest, and averages the strongest third of
 * those scores; the result is cached after the first call.
 */
package app.media4;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class VivacityAnalyzer {

    private Bitmap bitmap;

    public VivacityAnalyzer(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    private double pixelVivacity(int x, int y) {
        int p = bitmap.getPixel(x, y);

        int r = (p >> 16) & 0xff;
        int g = (p >>  8) & 0xff;
        int b = (p >>  0) & 0xff;

        double min = MathUtils.min(r, g, b);
        double max = MathUtils.max(r, g, b);

        return max - min;
    }

    /**
     * The top third is summed but divided by the full sample count, so the result is at most 85;
     * with fewer than three samples, the third is 0 and so is the result.
     */
    private float averageTopThird(int miny, int maxy, int incy, int minx, int maxx, int incx) {
        List<Double> list = new ArrayList<>();

        for ( int y=miny; y<maxy; y+= incy ) {
            for ( int x=minx; x<maxx; x+= incx) {
                list.add(pixelVivacity(x,y));
            }
        }

        int third = list.size() / 3;

        Collections.sort(list,Collections.<Double>reverseOrder());

        double sum = 0.0;

        final Iterator itr = list.iterator();
        for ( int i=0; i<third; i++ ) {

            sum += (double)itr.next();
        }

        sum = (float)sum / (float)list.size();

        return (float)sum;
    }

    private Float cachedVivacity;

    public float getVivacity() {
        if ( cachedVivacity == null ) {
            int miny = bitmap.getHeight() / 5;
            int maxy = (bitmap.getHeight() * 4 / 5) + 1;
            // For a height of 1000, rows run from 200 to below 801 in steps of 60, which gives 11
            // rows; the step is at least 1, so even a 1-pixel bitmap yields a sample.
            int incy = Math.max(((maxy - miny) / 10), 1);

            int minx = bitmap.getWidth() / 5;
            int maxx = (bitmap.getWidth() * 4 / 5) + 1;
            int incx = Math.max(((maxx - minx) / 10), 1);

            cachedVivacity = averageTopThird(miny, maxy, incy, minx, maxx, incx);
        }

        return cachedVivacity;
    }

}
