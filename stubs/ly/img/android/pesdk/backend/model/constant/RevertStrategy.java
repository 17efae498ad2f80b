// Stands in for the IMG.LY PhotoEditor SDK's RevertStrategy (ly.img.android.pesdk.backend.model.constant), which
// is not served: how a settings value is dumped for undo and put back.
package ly.img.android.pesdk.backend.model.constant;

public enum RevertStrategy {
    NONE, PRIMITIVE, CLONE_REVERT, REVERTIBLE_INTERFACE, SETTINGS_LIST_REVERT
}
