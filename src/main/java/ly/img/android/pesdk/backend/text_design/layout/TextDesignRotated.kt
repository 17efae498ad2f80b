/*
 * Lays out text as uppercase flow lines, then frames them with one decorative form row above and
 * one below. The superclass builds the text lines and calls createLine for each one, which returns
 * a FlowTextLine skewed by -0.1. layoutLines then inserts a TextDesignRowForm at the start and
 * appends another at the end. Both form types come from a pseudo-random source over four shapes,
 * registered in the inherited randomizers.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable
import attributes.TextAttributes
import ly.img.android.pesdk.backend.text_design.model.row.shearing.TextDesignRowForm
import ly.img.android.pesdk.backend.text_design.model.row.shearing.TextDesignRowForm.FormType
import ly.img.android.pesdk.backend.text_design.type.Words
import pseudorandom.RandomFontSource
import pseudorandom.registerIn
import textline.FlowTextLine
import textline.TextLine
import java.util.Locale

/**
 * Rotated Text Design
 */
open class TextDesignRotated : TextDesign {

  /**
   * @param identifier The unique identifier that identifies this Text Design
   * @param fonts The fonts that could be used in this Text Design
   */
  constructor(identifier: String, fonts: List<String>) : super(identifier, fonts)

  /**
   * Uses the rotated identifier and its single default font.
   */
  constructor() : this(DEFAULT_IDENTIFIER, DEFAULT_FONTS)

  /**
   * Kotlin runs this block after every constructor's super call, including the Parcel constructor,
   * so these values are set again after restoring.
   */
  init {
    lineHeight = 1f / 120f
    padding.also {
      it.top = 0.1f
      it.left = 0f
      it.bottom = 0f
      it.right = 0f
    }
  }

  private var pseudoRandomRowType = RandomFontSource { arrayOf(FormType.rect, FormType.doubleRect, FormType.doubleRectFirstPunctuated, FormType.doubleRectSecondPunctuated) }
    .registerIn(randomizers)

  override fun layoutLines(lines: ArrayList<Words>, maxLineWidth: Float): MutableList<TextLine> {
    val lineArray = super.layoutLines(lines, maxLineWidth)

    val formType = pseudoRandomRowType.next()
    val formTypeLast = pseudoRandomRowType.next()

    // next() is called once for each end, so the top and bottom shapes are drawn independently and
    // can match. The -0.1 here is the same value as the text-line skew in createLine.
    lineArray.add(0, TextDesignRowForm(maxLineWidth, 30f, -0.1f, formType).also { it.calculate() })
    lineArray.add(TextDesignRowForm(maxLineWidth, 30f, -0.1f, formTypeLast).also { it.calculate() })

    return lineArray
  }

  /**
   * Uppercasing uses the device default locale, so the result for some letters depends on that
   * locale.
   */
  override fun normalizeWhitespace(inputText: String) = super.normalizeWhitespace(inputText).uppercase(Locale.getDefault())

  override fun createLine(
    words: Words,
    lineNumber: Int,
    maxLineWidth: Float,
    attributes: TextAttributes
  ): TextLine {
    val line = FlowTextLine(words, maxLineWidth, attributes)
    line.setSkew(-0.1f)
    return line
  }

  constructor(parcel: Parcel) : super(parcel)

  companion object {
    @JvmField
    val DEFAULT_IDENTIFIER = "imgly_text_design_rotated"
    private val DEFAULT_FONTS = listOf("imgly_font_campton_bold")

    @JvmField
    val CREATOR: Parcelable.Creator<TextDesignRotated> = object : Parcelable.Creator<TextDesignRotated> {
      override fun createFromParcel(source: Parcel): TextDesignRotated { return TextDesignRotated(source) }
      override fun newArray(size: Int) = arrayOfNulls<TextDesignRotated?>(size)
    }
  }
}
