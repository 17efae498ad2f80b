// Stands in for the IMG.LY PhotoEditor SDK's BlendMode (ly.img.android.pesdk.backend.model.constant), which is
// not served. Ordinals are written to parcels by the assets, so the order is fixed.
package ly.img.android.pesdk.backend.model.constant;

import java.util.Locale;

public enum BlendMode {
    NORMAL, SCREEN, DARKEN, LIGHTEN, OVERLAY, MULTIPLY, COLOR_BURN, HARD_LIGHT, SOFT_LIGHT;

    public String getId() {
        return "imgly_blend_" + name().toLowerCase(Locale.ROOT);
    }
}
