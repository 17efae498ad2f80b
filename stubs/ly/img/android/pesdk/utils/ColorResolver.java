// Stands in for a resource helper of the IMG.LY SDK (ly.img.android.pesdk.utils), which is not served:
// a colour resource resolved with the editor's context.
package ly.img.android.pesdk.utils;

import android.content.res.Resources;

import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

public final class ColorResolver {
    private ColorResolver() {}

    public static int resolveColor(StateHandler stateHandler, int colorRes, Resources.Theme theme) {
        return ClassArrayUtils.resolveColor(stateHandler.getContext(), colorRes, theme);
    }
}
