/*
 * Holds reassignable color resource ids that SnapGuides resolves when it builds its paints.
 */
package snap

import com.ethiotelecom.androidsync.R

object GuideColors {
  @JvmField
  var horizontalColor = R.color.imgly_snap_horizontal_color
  @JvmField
  var rotationColor = R.color.imgly_snap_rotation_color
  @JvmField
  var rotationBoxColor = R.color.imgly_snap_rotation_box_color
}
