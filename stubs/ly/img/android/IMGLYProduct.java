// Stands in for the IMG.LY PhotoEditor SDK's IMGLYProduct (ly.img.android), which is not served. A product
// answers feature checks from its licence; no licence is installed in this build, so every check refuses.
package ly.img.android;

import android.content.Context;

import java.util.EnumSet;
import java.util.Set;

public enum IMGLYProduct {
    UNKNOWN, PESDK, VESDK;

    /** Features granted by the installed licence; nothing installs one, so it stays empty. */
    private final Set<Feature> licensedFeatures = EnumSet.noneOf(Feature.class);

    public boolean hasFeature(Feature feature) {
        return licensedFeatures.contains(feature);
    }

    /** Counts a saved edit against the installed licence; none is installed, so there is nothing to count. */
    public void saveEdit() {
    }

    /** The product whose editor runs in the context: the video editor's activities say VESDK. */
    public static IMGLYProduct getProductOfContext(Context context) {
        return context.getClass().getName().contains("Video") ? VESDK : PESDK;
    }
}
