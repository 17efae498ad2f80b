// Stands in for a resource helper of the IMG.LY SDK (ly.img.android.pesdk.utils), which is not served; its short
// name is the one the callers use: a colour resource resolved with the editor's context.
package ly.img.android.pesdk.utils;

import android.content.res.Resources;

import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

public final class x_2 {
    private x_2() {}

    public static int b(StateHandler stateHandler, int colorRes, Resources.Theme theme) {
        return ClassArrayUtils.resolveColor(stateHandler.getContext(), colorRes, theme);
    }
}
