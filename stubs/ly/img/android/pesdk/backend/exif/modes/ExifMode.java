// Stands in for the IMG.LY PhotoEditor SDK's ExifMode (ly.img.android.pesdk.backend.exif.modes), which is not
// served: which Exif data of the source an exported photo keeps. It travels with the save settings.
package ly.img.android.pesdk.backend.exif.modes;

import java.io.Serializable;

public abstract class ExifMode implements Serializable {
}
