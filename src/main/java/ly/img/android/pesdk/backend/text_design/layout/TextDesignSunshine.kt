/*
 * Lays out uppercase text with a font chosen for each line by length. At most one line per layout
 * becomes a TextDesignRowImage carrying a decorative image pair, and the whole block is optionally
 * framed by a DecorativeRow at the top and bottom. Per-layout state ties the overrides together:
 * createLayout resets decorativeUsed, postProcessLines records lineCount, and createLine reads
 * both for the current text. Subclasses can change the image pairs, the framing, the edge
 * exclusion and the row scale through the protected hooks.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable
import attributes.TextAttributes
import decorative.DecorativeRow
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.text_design.model.row.image.TextDesignRowImage
import ly.img.android.pesdk.backend.text_design.type.Words
import com.ethiotelecom.androidsync.R
import pseudorandom.IndexRandom
import pseudorandom.PseudoRandomBoolean
import pseudorandom.PseudoRandomList
import pseudorandom.registerIn
import textlayout.TextLayout
import textline.FlowTextLine
import textline.TextLine
import java.util.Locale

/**
 * Sunshine Text Design
 */
open class TextDesignSunshine : TextDesign {

  /**
   * @param identifier The unique identifier that identifies this Text Design
   * @param fonts The fonts that could be used in this Text Design
   */
  constructor(identifier: String, fonts: List<String>) : super(identifier, fonts)

  constructor() : this(DEFAULT_IDENTIFIER, DEFAULT_FONTS)

  init {
    lineHeight = 1f / 30f
    padding.also {
      it.top = 0f
      it.left = 0f
      it.bottom = 0f
      it.right = 0f
    }
  }

  /**
   * Returns a pair for index 0 or 1; any other index throws. createLine passes the second element
   * as the imageHeight argument.
   */
  protected open fun pickDecorativeSources(): Array<ImageSource> {
    return when (pseudoRandomLineDecorativeType.nextIndex()) {
      0 -> arrayOf(
          ImageSource.create(R.drawable.imgly_text_design_asset_decorative_03),
          ImageSource.create(R.drawable.imgly_text_design_asset_decorative_04)
      )
      1 -> arrayOf(
          ImageSource.create(R.drawable.imgly_text_design_asset_decorative_07),
          ImageSource.create(R.drawable.imgly_text_design_asset_decorative_08)
      )
      else -> throw RuntimeException("RandomOutOfRange")
    }
  }

  /**
   * Subclass hooks; by default the design is framed and the first and last lines may also receive
   * the image row.
   */
  protected open fun hasDecorativeRows() = true
  protected open fun isEdgeDecorated() = false

  /**
   * Example with the default fonts: a three-character line number 5 filters to wolesbro, wolesbro,
   * montserrat_light (the filter keeps duplicates), and 5 % 3 = 2 selects montserrat_light.
   */
  override fun fontForLine(lineNumber: Int, words: Words): FontAsset {
    return when (words.countNumberOfCharacters()) {
      in 0..3 -> fonts.filter { it.id in FONTS_FOR_SHORT_WORDS }
      4 -> fonts.filter { it.id in FONTS_FOR_FOUR_CHARS }
      else -> fonts.toMutableList()
    }.let { it[lineNumber % it.size] }
  }

  /**
   * Multiplied by maxLineWidth for the DecorativeRow size argument; for example, the default 1/16
   * on a width of 320 gives 20.
   */
  protected var rowScale = DEFAULT_ROW_SCALE

  private val decorativeRandomizer = PseudoRandomBoolean().registerIn(randomizers)

  private val pseudoRandomRowType = PseudoRandomList { DECORATIVE_SOURCES }.registerIn(randomizers)

  // Chooses between the two decorative image pairs (0 or 1)
  private val pseudoRandomLineDecorativeType = IndexRandom { 2 }.registerIn(randomizers)

  /**
   * Renamed on the JVM because the property rowScale already generates a setRowScale setter, and
   * the two would clash.
   */
  @JvmName("changeRowScale")
  protected fun setRowScale(scale: Float) {
    rowScale = scale
  }

  /**
   * Resets the flag so that each new text can again get one image row.
   */
  override fun createLayout(text: String, lineWidth: Float): TextLayout {
    decorativeUsed = false
    return super.createLayout(text, lineWidth)
  }

  override fun layoutLines(lines: ArrayList<Words>, maxLineWidth: Float): MutableList<TextLine> {
    val lineArray = super.layoutLines(lines, maxLineWidth)

    if (!hasDecorativeRows()) return lineArray

    // Two independent draws from the four decorative images, one for the top row and one for the
    // bottom.
    val image = pseudoRandomRowType.next()
    val imageLast = pseudoRandomRowType.next()
    lineArray.add(0, DecorativeRow(maxLineWidth, maxLineWidth * rowScale, image).also { it.calculate() })
    lineArray.add(DecorativeRow(maxLineWidth, maxLineWidth * rowScale, imageLast).also { it.calculate() })

    return lineArray
  }

  override fun normalizeWhitespace(inputText: String) = super.normalizeWhitespace(inputText).uppercase(Locale.getDefault())

  private var decorativeUsed = false
  private var lineCount = 0

  /**
   * Only records the line count for the edge check in createLine; the lines pass through
   * unchanged.
   */
  override fun postProcessLines(inputLines: ArrayList<Words>): ArrayList<Words> {
    lineCount = inputLines.size
    return inputLines
  }

  override fun createLine(
    words: Words,
    lineNumber: Int,
    maxLineWidth: Float,
    attributes: TextAttributes
  ): TextLine {
    // Normalized text is already uppercase, so wolesbro lines are turned back to lowercase here.
    var newWords = when (attributes.font.id) {
      "imgly_font_permanent_marker" -> words.copyInUpperCase()
      "imgly_font_wolesbro" -> words.copyInLowerCase()
      else -> words
    }

    // This is true only for the first or last line, and only when isEdgeDecorated is enabled.
    val formerLine = isEdgeDecorated() && (lineNumber == 0 || lineNumber == lineCount - 1)

    // The draw happens on every line, even after the image has been used, so the randomizer
    // advances once per line.
    val random = decorativeRandomizer.next()
    return if (!random && (!decorativeUsed) && (!formerLine)) {
      decorativeUsed = true
      val (image, imageHeight) = pickDecorativeSources()
      TextDesignRowImage(newWords, maxLineWidth, attributes, image, imageHeight)
    } else {
      FlowTextLine(newWords, maxLineWidth, attributes)
    }
  }

  /**
   * The property initializers run again here, so rowScale returns to its default and the counters
   * start cleared.
   */
  constructor(parcel: Parcel) : super(parcel)

  companion object {
    @JvmField
    val DEFAULT_IDENTIFIER = "imgly_text_design_sunshine"
    // wolesbro is listed twice, so the modulo in fontForLine picks it more often.
    private val DEFAULT_FONTS = listOf("imgly_font_permanent_marker", "imgly_font_wolesbro", "imgly_font_wolesbro", "imgly_font_montserrat_light")
    private val FONTS_FOR_FOUR_CHARS = listOf("imgly_font_montserrat_light")
    private val FONTS_FOR_SHORT_WORDS = listOf("imgly_font_montserrat_light", "imgly_font_wolesbro")
    private val DECORATIVE_SOURCES = listOf(
        DecorativeRow.FIRST_IMAGE,
        DecorativeRow.SECOND_IMAGE,
        DecorativeRow.THIRD_IMAGE,
        DecorativeRow.FOURTH_IMAGE
    )

    private val DEFAULT_ROW_SCALE = (1f / 16f)

    @JvmField
    val CREATOR: Parcelable.Creator<TextDesignSunshine> = object : Parcelable.Creator<TextDesignSunshine> {
      override fun createFromParcel(source: Parcel): TextDesignSunshine { return TextDesignSunshine(source) }
      override fun newArray(size: Int) = arrayOfNulls<TextDesignSunshine?>(size)
    }
  }
}
