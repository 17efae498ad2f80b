// Stands in for the IMG.LY PhotoEditor SDK's OutputMode (ly.img.android.pesdk.backend.model.constant), which is
// not served: when the editor writes an output file.
package ly.img.android.pesdk.backend.model.constant;

public enum OutputMode {
    EXPORT_ALWAYS, EXPORT_IF_NECESSARY, EXPORT_ONLY_SETTINGS_LIST
}
