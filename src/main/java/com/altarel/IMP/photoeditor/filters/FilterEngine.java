/*
 * Maps each story filter to an ImageFilter and runs it on the bitmap; render and applyFilter take
 * the same path. forFilter builds a new filter object on each call, so renders share no state. Any
 * value without its own case gets null, which applyFilter turns into a plain copy.
 */
package com.altarel.IMP.photoeditor.filters;

import android.content.Context;
import android.graphics.Bitmap;

import com.altarel.IMP.realtimes.RealTimesFilter;

/**
 * Renders a photo through the RenderScript pass that stands for each story filter. The result is
 * always a new bitmap; ORIGINAL gives an unfiltered copy.
 */
public final class FilterEngine {

    private FilterEngine() {
    }

    public static Bitmap render(Bitmap bitmap, RealTimesFilter filter, Context context) {
        return applyFilter(bitmap, filter, context);
    }

    public static Bitmap applyFilter(Bitmap bitmap, RealTimesFilter filter, Context context) {
        ImageFilter imageFilter = forFilter(filter);
        if (imageFilter == null) {
            // The second argument makes the copy mutable, in ARGB_8888 whatever the input's
            // config.
            return bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        return imageFilter.applyFilter(bitmap, context);
    }

    private static ImageFilter forFilter(RealTimesFilter filter) {
        // A null filter throws NullPointerException here, as switching on a null enum does.
        switch (filter) {
            // LIVELY and VIBRANT differ only in the contrast amount, 0.25 versus 0.5.
            case LIVELY:          return new ContrastFilter(0.25f);
            case VIBRANT:         return new ContrastFilter(0.5f);
            case LIVELY_WARM:     return new TopazFilter();
            case LIVELY_FRESH:    return new JadeFilter();
            case INSTANT:         return new OpalFilter();
            case NOSTALGIA:       return new PearlFilter();
            case POSTER:          return new ScriptOpFilter5();
            case AVANTGARDE:      return new ScriptOpFilter6();
            // Fall-through cases share one filter: NIGHT_FALL renders like AZURE and NOIR like
            // BLACK_AND_WHITE, just as LIVELY_WARM and SEPIA both use TopazFilter.
            case NIGHT_FALL:
            case AZURE:           return new SlateFilter();
            case NOIR:
            case BLACK_AND_WHITE: return new OnyxFilter();
            case SEPIA:           return new TopazFilter();
            case SURREAL:         return new QuartzFilter();
            case ORIGINAL:
            default:              return null;
        }
    }
}
