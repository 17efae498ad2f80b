/*
 * Extends the sunshine design with particle decorations: edges are decorated and there are no
 * decorative rows. The background is one of three particle backgrounds, and the decoration images
 * are one of three fixed pairs of particle drawables, both picked pseudo-randomly. The init block
 * sets the padding before the pickers are created, and both pickers are registered in the
 * inherited randomizers collection.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignBackground
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignParticlesBackground
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignParticlesBackgroundOne
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignParticlesBackgroundThree
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignParticlesBackgroundTwo
import pseudorandom.IndexRandom
import pseudorandom.PseudoRandomList
import pseudorandom.registerIn
import resources.Drawables

open class TextDesignParticles : TextDesignSunshine {

    private val backgrounds: List<TextDesignParticlesBackground>

    /**
     * Sets every side of the inherited padding rect to .3. Declaration order runs this block
     * before backgroundPicker's initializer, so backgrounds is already assigned when the picker is
     * created.
     */
    init {
        val rect = padding
        rect.setTop(.3f)
        rect.setLeft(.3f)
        rect.setBottom(.3f)
        rect.setRight(.3f)

        backgrounds = listOf(
            TextDesignParticlesBackgroundOne(),
            TextDesignParticlesBackgroundTwo(),
            TextDesignParticlesBackgroundThree())
    }

    private val backgroundPicker = PseudoRandomList { backgrounds }.registerIn(randomizers)

    /**
     * The count 3 must match the three branches of pickDecorativeSources; any index outside 0 to 2
     * falls into the else branch and throws.
     */
    private val decoTypePicker = IndexRandom { 3 }.registerIn(randomizers)

    constructor() : this(DEFAULT_IDENTIFIER3, DEFAULT_FONTS4)

    override fun pickDecorativeSources(): Array<ImageSource> {
        // Each index maps to one pair of drawables; for example, index 1 yields holders 03 and 04.
        return when (decoTypePicker.nextIndex()) {
            0 -> arrayOf(ImageSource.create(Drawables.PARTICLE_HOLDER_01),
                ImageSource.create(Drawables.PARTICLE_HOLDER_02))

            1 -> arrayOf(ImageSource.create(Drawables.PARTICLE_HOLDER_03),
                ImageSource.create(Drawables.PARTICLE_HOLDER_04))

            2 -> arrayOf(ImageSource.create(Drawables.PARTICLE_HOLDER_05),
                ImageSource.create(Drawables.PARTICLE_HOLDER_06))
            else -> throw RuntimeException("Random out of range")
        }
    }

    override fun hasDecorativeRows(): Boolean {
        return false
    }

    override fun isEdgeDecorated(): Boolean {
        return true
    }

    override fun getBackground(): TextDesignBackground {
        // Returns one of the three backgrounds built in init, as picked by backgroundPicker.
        return backgroundPicker.next()
    }

    constructor(identifier: String, fonts: List<String>) : super(identifier, fonts)

    constructor(parcel: Parcel) : super(parcel)

    companion object {
        @JvmField
        val DEFAULT_IDENTIFIER3 = "imgly_text_design_particles"
        private val DEFAULT_FONTS4 = listOf("imgly_font_permanent_marker",
            "imgly_font_wolesbro",
            "imgly_font_wolesbro",
            "imgly_font_montserrat_light")

        @JvmField
        val CREATOR: Parcelable.Creator<TextDesignParticles> = object : Parcelable.Creator<TextDesignParticles> {
            override fun createFromParcel(source: Parcel): TextDesignParticles {
                return TextDesignParticles(source)
            }

            override fun newArray(size: Int): Array<TextDesignParticles?> {
                return arrayOfNulls(size)
            }
        }
    }
}
