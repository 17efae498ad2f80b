/*
 * Memoizes a colour palette per image URI. The first request decodes the image through
 * ThumbnailLoader and computes its palette with the median-cut quantizer; later requests return
 * the stored result. The map is unsynchronized and never evicts entries.
 */
package app.media4;

import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.altarel.IMP.animation.MedianCutQuantizer;

import java.util.HashMap;

public class PaletteCache {
    public PaletteCache(@NonNull ThumbnailLoader source, @NonNull MedianCutQuantizer quantizer) {
        this.source = source;
        this.quantizer = quantizer;
    }

    private CipherParams quantize(Bitmap bitmap) {
        return quantizer.computePalette(bitmap);
    }

    public CipherParams getPalette(Uri uri) {
        CipherParams palette = cache.get(uri);
        // A null palette looks the same as a cache miss, so it is recomputed on every call.
        if (palette == null) {
            palette = quantize(source.decode(uri));
            cache.put(uri, palette);
        }
        return palette;
    }

    private final HashMap<Uri, CipherParams> cache = new HashMap<>();
    private final ThumbnailLoader source;
    private final MedianCutQuantizer quantizer;
}
