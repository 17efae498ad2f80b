package ly.img.android.pesdk.backend.text_design.model.background

import ly.img.android.pesdk.backend.model.chunk.MultiRect

/**
 * This class represent one Particle and is part of a particle background renderer of
 * [TextDesignParticlesBackground] background.
 */
data class TextDesignParticle(val frame: MultiRect) {
  /**
   * Get the drawable frame, shrunk on each side by a padding of a tenth of the frame width.
   */
  val contentFrame: MultiRect
    get() {
      // Padding uses the width for all four sides, so a frame 200 wide and 100 tall loses 20 on
      // each side.
      val padding = 0.1F * frame.width
      // Every read obtains a new rect, so each value read must be recycled by the caller.
      val rect = MultiRect.obtainCopy(frame)
      rect.setTop(rect.top + padding)
      rect.setLeft(rect.left + padding)
      rect.setRight(rect.right - padding)
      rect.setBottom(rect.bottom - padding)
      return rect
    }
}
