package ly.img.android.pesdk.backend.text_design.model.background

import android.graphics.Canvas
import android.graphics.Paint
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.kotlin_extension.ImageDrawMode
import random.SeededRandom
import resources.Drawables
import textrow.TextRowSize
import utils.ImageDrawer

/**
 * This class represent a background that will put on each side of a text a image in the desired
 * fill rate.
 *
 * @param topImage The image that is drawn on top of the text
 * @param leftImage The image that is drawn on left of the text
 * @param rightImage The image that is drawn on right of the text
 * @param bottomImage The image that is drawn below the text
 * @param topImageFillRate The part of the top inset that the image fills. It defaults to 1, so
 * the image fills the whole inset.
 * @param leftImageFillRate Look at the description of @topImageFillRate
 * @param rightImageFillRate Look at the description of @topImageFillRate
 * @param bottomImageFillRate Look at the description of @topImageFillRate
 *
 * @see [TextDesignEqualWidthBackground.Companion.presets]
 */
class TextDesignEqualWidthBackground(
    private val topImage: ImageSource? = null,
    private val leftImage: ImageSource? = null,
    private val rightImage: ImageSource? = null,
    private val bottomImage: ImageSource? = null,
    private val topImageFillRate: Float = 1F,
    private val leftImageFillRate: Float = 1F,
    private val rightImageFillRate: Float = 1F,
    private val bottomImageFillRate: Float = 1F
) : TextDesignBackground {
  /**
   * NONE mode does no locking, so the first access must not happen from two threads at once.
   */
  private val paint by lazy(LazyThreadSafetyMode.NONE) {
    Paint().apply {
      // filter bitmap, so that background image is not pixellated
      isFilterBitmap = true
      isAntiAlias = true
    }
  }

  /**
   * Presets leave some images null, and a null image skips drawing on that side entirely.
   */
  companion object {
    /**
     * Equal width background presets
     */
    val presets = arrayOf(
        TextDesignEqualWidthBackground(
            topImage = ImageSource.create(Drawables.equalWidthOneTop),
            leftImage = ImageSource.create(Drawables.equalWidthOneSide),
            rightImage = ImageSource.create(Drawables.equalWidthOneSide),
            bottomImage = ImageSource.create(Drawables.equalWidthOneBottom),
            topImageFillRate = 0.8F,
            leftImageFillRate = 0.6F,
            rightImageFillRate = 0.6F,
            bottomImageFillRate = 0.8F
        ),
        TextDesignEqualWidthBackground(
            leftImage = ImageSource.create(Drawables.equalWidthTwoSide),
            rightImage = ImageSource.create(Drawables.equalWidthTwoSide),
            bottomImage = ImageSource.create(Drawables.equalWidthTwoBottom),
            leftImageFillRate = 0.6F,
            rightImageFillRate = 0.6F,
            bottomImageFillRate = 0.6F
        ),
        TextDesignEqualWidthBackground(
            topImage = ImageSource.create(Drawables.equalWidthThreeTop),
            bottomImage = ImageSource.create(Drawables.equalWidthThreeBottom),
            topImageFillRate = 0.6F,
            bottomImageFillRate = 0.6F
        ),
        TextDesignEqualWidthBackground(
            topImage = ImageSource.create(Drawables.equalWidthFourTop),
            leftImage = ImageSource.create(Drawables.equalWidthFourSide),
            rightImage = ImageSource.create(Drawables.equalWidthFourSide),
            bottomImage = ImageSource.create(Drawables.equalWidthFourBottom),
            topImageFillRate = 0.1F,
            leftImageFillRate = 0.6F,
            rightImageFillRate = 0.6F,
            bottomImageFillRate = 0.6F
        )
    )
  }

  /**
   * Draw all the images that are given in this class.
   *
   * @param canvas in with it will be drawn
   * @param size The size of the text row.
   * @param relativeInsets the insets of the text, relative to the width of the text row
   * @param color The color of all the drawn images
   * @param pseudoRandom the pseudo random generator, not used by this background.
   */
  override fun draw(
      canvas: Canvas,
      size: TextRowSize,
      relativeInsets: MultiRect,
      color: Int,
      pseudoRandom: SeededRandom
  ) {
    // All four insets are scaled by the width alone, even top and bottom. For example, a top inset
    // of 0.1 on a row 500 wide becomes 50.
    val insets = MultiRect.obtainCopy(relativeInsets).scaleFromOrigin(size.width)
    // This is the frame in witch the text is drawn
    val frame = MultiRect.obtainFromFloats(
        0F, 0F, size.width, size.height
    )

    // The color is set once, and all four images share this paint and its color.
    ImageDrawer.applyTint(paint, color)

    // Here we are limiting the space on witch the image will be drawn
    val targetFrame = MultiRect.obtain()
    // Each side starts from the full row frame and moves only one edge. Side images therefore span
    // the full height and overlap the top and bottom strips at the corners.
    topImage?.also {
      targetFrame.copyFrom(frame)
      // With an inset of 50 and a fill rate of 0.8, the top image is drawn in the top 40. The
      // strip hugs the outer edge rather than being centered in the inset.
      targetFrame.bottom = frame.top + insets.top * topImageFillRate
      ImageDrawer.drawImage(canvas, it, targetFrame, paint, ImageDrawMode.CENTER)
    }
    leftImage?.also {
      targetFrame.copyFrom(frame)
      targetFrame.right = frame.left + insets.left * leftImageFillRate
      ImageDrawer.drawImage(canvas, it, targetFrame, paint, ImageDrawMode.CENTER)
    }
    rightImage?.also {
      targetFrame.copyFrom(frame)
      // This is measured inward from the right edge, mirroring the left side.
      targetFrame.left = frame.right - insets.right * rightImageFillRate
      ImageDrawer.drawImage(canvas, it, targetFrame, paint, ImageDrawMode.CENTER)
    }
    bottomImage?.also {
      targetFrame.copyFrom(frame)
      targetFrame.top = frame.bottom - insets.bottom * bottomImageFillRate
      ImageDrawer.drawImage(canvas, it, targetFrame, paint, ImageDrawMode.CENTER)
    }

    // All three rects were obtained from the pool above and are handed back once all images are drawn.
    insets.recycle()
    frame.recycle()
    targetFrame.recycle()
  }
}
