/*
 * Reuses the masked speech-bubble layout with fixed settings: centered, flipped, and with the same
 * three watercolor mask row types for every line, whatever its words. Only the identifier, the
 * fonts and the masks differ from the parent.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.graphics.Paint
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.text_design.type.Words

/**
 * Watercolor Text Design
 */
open class TextDesignWatercolor : TextDesignMaskedSpeechBubble {

  /**
   * @param identifier The unique identifier that identifies this Text Design
   * @param fonts The font that could be used in this Text Design
   */
  constructor(identifier: String, fonts: List<String>) : super(identifier, fonts)

  constructor() : this(DEFAULT_IDENTIFIER, DEFAULT_FONTS)

  override val align get() = Paint.Align.CENTER
  override val isFlipped get() = true
  /**
   * Ignores the words and always offers all three watercolor masks.
   */
  override fun pickRowTypes(words: Words) = MASKS

  constructor(parcel: Parcel) : super(parcel)

  companion object {
    @JvmField
    val DEFAULT_IDENTIFIER = "imgly_text_design_watercolor"
    // wolesbro appears twice, which weights it over permanent_marker.
    private val DEFAULT_FONTS = listOf("imgly_font_permanent_marker", "imgly_font_wolesbro", "imgly_font_wolesbro")

    @JvmField
    val CREATOR: Parcelable.Creator<TextDesignWatercolor> = object : Parcelable.Creator<TextDesignWatercolor> {
      override fun createFromParcel(source: Parcel): TextDesignWatercolor { return TextDesignWatercolor(source) }
      override fun newArray(size: Int) = arrayOfNulls<TextDesignWatercolor?>(size)
    }

    // These are the masks shared by every instance and returned by pickRowTypes.
    private val MASKS = listOf(
        TextDesignMasked.RowType.WATERCOLOR_FIRST,
        TextDesignMasked.RowType.WATERCOLOR_SECOND,
        TextDesignMasked.RowType.WATERCOLOR_THIRD
    )
  }
}
