package snap

import ly.img.android.f_2

object GuideColors {
  /**
   * Read only when SnapGuides builds its paints, so later changes skip existing instances.
   */
  @JvmField
  var horizontalColor = f_2.c
  @JvmField
  var rotationColor = f_2.d
  @JvmField
  var rotationBoxColor = f_2.b
}
