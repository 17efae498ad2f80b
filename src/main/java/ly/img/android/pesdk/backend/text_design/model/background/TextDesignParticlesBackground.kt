package ly.img.android.pesdk.backend.text_design.model.background

import android.graphics.Canvas
import android.graphics.Paint
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.kotlin_extension.ImageDrawMode
import random.SeededRandom
import textrow.TextRowSize
import utils.ImageDrawer
import kotlin.math.roundToInt

/**
 * This is a Background implementation that places up to maxParticleCount randomly generated
 * particles.
 *
 * @param images all particles that this renderer can generate.
 * @param relativeParticleRadius the radius of each particle, relative to the width of the text row.
 * @param maxParticleCount the maximum particle count, the actual count is random and could be less
 * then this because of overlapping.
 *
 * This renderer draw particles on the background.
 * Only non-overlapping particles are allowed.
 *
 */
open class TextDesignParticlesBackground(
    private val images: List<ImageSource>,
    private val relativeParticleRadius: Float = 0.04F,
    private val maxParticleCount: Int = 50
) : TextDesignBackground {

  companion object

  val paint by lazy(LazyThreadSafetyMode.NONE) {
    Paint().apply {
      isAntiAlias = true
      isFilterBitmap = true
    }
  }

  private fun isPlaceFree(particles: List<TextDesignParticle>, frame: MultiRect): Boolean {
    for (free in particles) {
      if (frame.intersect(free.frame)) {
        return false
      }
    }
    return true
  }

  override fun draw(
      canvas: Canvas,
      size: TextRowSize,
      relativeInsets: MultiRect,
      color: Int,
      pseudoRandom: SeededRandom
  ) {
    // Fails before any placement work when there is no image to pick from.
    if (images.isEmpty()) {
      throw RuntimeException("Images are empty!")
    }

    // Placement works in a 1000 by 1000 grid that is scaled to the row size when drawing. For
    // example, a left inset of 0.05 excludes 50 units.
    val bounds = MultiRect.obtainFromFloats(0F, 0F, 1000F, 1000F)
    // Vertical insets are multiplied by size.scale, while horizontal ones are not.
    bounds.top += (1000F * relativeInsets.top * size.scale).roundToInt()
    bounds.left += (1000F * relativeInsets.left).roundToInt()
    bounds.right -= (1000F * relativeInsets.right).roundToInt()
    bounds.bottom -= (1000F * relativeInsets.bottom * size.scale).roundToInt()

    // Find place
    val freeSpace = ArrayList<TextDesignParticle>()
    var attempt = 0
    // The attempt cap of 1000 means crowded layouts end with fewer than maxParticleCount particles
    // instead of looping forever.
    while (freeSpace.size < maxParticleCount && attempt++ < 1000) {
      val radiusX = (1000F * relativeParticleRadius).roundToInt()
      val radiusY = (1000F * relativeParticleRadius * size.scale).roundToInt()
      // Centers keep the whole particle inside the grid. A radius of 0.04 gives 40 units, so
      // centers lie between 40 and 960.
      val centerX = pseudoRandom.nextInt(radiusX..1000 - radiusX)
      val centerY = pseudoRandom.nextInt(radiusY..1000 - radiusY)

      val frame = MultiRect.obtainFromFloats(
          (centerX - radiusX).toFloat(),
          (centerY - radiusY).toFloat(),
          (centerX + radiusX).toFloat(),
          (centerY + radiusY).toFloat()
      )

      // A particle is kept only when it does not intersect the text bounds or any particle kept
      // earlier.
      if (!frame.intersect(bounds) && isPlaceFree(freeSpace, frame)) {
        freeSpace.add(TextDesignParticle(frame))
      }
    }

    ImageDrawer.applyTint(paint, color)

    canvas.save()
    // Place particles
    for (particle in freeSpace) {
      val image = pseudoRandom.nextItem(images)
      // Each particle gets its own random opacity between 140 and 230 out of 255.
      paint.alpha = pseudoRandom.nextInt(140..230)
      val contentFrame = particle.contentFrame
      ImageDrawer.drawImage(
          canvas,
          image,
          contentFrame.scaleXY(size.width / 1000F, size.height / 1000F),
          paint,
          ImageDrawMode.FIT
      )
      contentFrame.recycle()
    }

    canvas.restore()
  }
}
