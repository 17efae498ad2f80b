/*
 * Turns a text string into a TextLayout through a seeded random process. createLayout replaces
 * line breaks and tabs with spaces, splits the text into words and picks a line count near the
 * square root of the word count. It spreads the words over those lines at random, merges very
 * short lines, and builds one TextLine per line with a font from the pseudo-random font source.
 * All random sources register in one set, so applySeedToAll reseeds them together from a single
 * value. bindStateHandler must be called before fonts or the asset config are used, since both
 * resolve through the state handler.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.config.AbstractAsset
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignBackground
import ly.img.android.pesdk.backend.text_design.type.Words
import attributes.TextAttributes
import pseudorandom.RandomFontSource
import pseudorandom.SeedConsumer
import pseudorandom.registerIn
import random.SeededRandom
import textlayout.TextLayout
import textline.FlowTextLine
import textline.TextLine
import utils.getAssetById
import kotlin.math.ceil
import kotlin.math.sqrt

abstract class TextDesign : AbstractAsset {

    protected var lineHeight = 0F

    protected var fontIdentifiers: List<String> = emptyList()

    protected open fun getBackground(): TextDesignBackground? = null

    private var stateHandler: StateHandler? = null

    /**
     * Fonts are looked up from fontIdentifiers through the asset config on first access, in list
     * order, so a state handler must already be bound.
     */
    protected open val fonts: Array<FontAsset> by lazy {
        Array(fontIdentifiers.size) { i ->
            assetConfig.getAssetById(FontAsset::class, fontIdentifiers[i])
        }
    }

    protected val randomizers = HashSet<SeedConsumer>()

    /**
     * The font source gets the fonts through a lambda rather than the array itself, and joins
     * randomizers so it is reseeded with the others.
     */
    val pseudoFontRandom: RandomFontSource<FontAsset> = RandomFontSource<FontAsset> { fonts }.registerIn(randomizers)

    private val wordRandom = SeededRandom().registerIn(randomizers)
    private val lineRandom = SeededRandom().registerIn(randomizers)

    /**
     * Padding values are fractions of the layout width and start at zero.
     */
    protected val padding: MultiRect = MultiRect.obtainPermanentAt(0F, 0F, 0F, 0F)

    /**
     * Not synchronised; when no state handler is bound the access throws, and the initializer runs
     * again on the next access.
     */
    protected val assetConfig: AssetConfig by lazy(LazyThreadSafetyMode.NONE) {
        getStateHandler().getStateModel(AssetConfig::class.java)
    }

    override val configType: Class<out AbstractAsset> get() = TextDesign::class.java


    constructor(identifier: String, fontIdentifiers: List<String>) : super(identifier) {
        this.fontIdentifiers = fontIdentifiers
    }

    /**
     * With 9 words the estimate is ceil(sqrt(9)) = 3 and the extra cap is max(3 * 0.4, 1) = 1, so
     * 0 or 1 line is added. The result, 3 or 4, is then capped at the word count. Below four words
     * no lines are added.
     */
    private fun lineCountFor(words: Words): Int {
        val preLineCount = estimateLineCount(words)
        val wordNumber = words.size
        // Longer texts get a random number of extra lines.
        val minWord = if (wordNumber >= 4) {
            val maxPlusElements = (preLineCount * 0.4F).coerceAtLeast(1F).toInt()
            wordRandom.nextInt(0..maxPlusElements)
        } else 0
        return (preLineCount + minWord).coerceAtMost(countWords(words))
    }

    private fun distributeWords(
        numberOfLines: Int,
        numberOfWords: Int
    ): IntArray {
        // Zero lines with zero words is allowed and yields an empty array.
        if (numberOfLines == 0 && numberOfWords > 0) throw IllegalArgumentException(
            "zero lines by more then zero words"
        )
        val result = IntArray(numberOfLines)

        // Every line first gets one word, then each remaining word goes to a random line; 7 words
        // on 3 lines start as [1, 1, 1] and always end summing to 7.
        for (i in 0 until numberOfLines) result[i] = 1

        for (i in numberOfLines until numberOfWords) result[lineRandom.nextInt(numberOfLines)]++

        return result
    }

    private fun splitIntoLines(text: String): ArrayList<Words> {
        val words = Words()
        words.splitIntoWords(text)
        val lineCount = lineCountFor(words)
        val wordPerLine = distributeWords(lineCount, words.size)
        return splitWordsByLines(words, wordPerLine)
    }

    private fun splitWordsByLines(
        words: Words,
        numberOfWordsPerLine: IntArray
    ): ArrayList<Words> {
        val layout = ArrayList<Words>()
        var offset = 0
        for (numberOfWords in numberOfWordsPerLine) {
            val end = offset + numberOfWords
            // The end index is capped at the word count so the last slice stops at the end of the
            // list.
            layout.add(Words(words.subList(offset, end.coerceAtMost(words.size))))
            offset = end
        }
        return layout
    }

    fun bindStateHandler(stateHandler: StateHandler) {
        this.stateHandler = stateHandler
    }

    /**
     * The default ignores index and words and takes the next font from the seeded source, so a
     * line's font depends on how many lines came before it.
     */
    protected open fun fontForLine(index: Int, words: Words): FontAsset {
        return pseudoFontRandom.next()
    }


    open fun createLayout(
        text: String,
        width: Float
    ): TextLayout {

        val sanitisedText = normalizeWhitespace(text)

        val lines = postProcessLines(mergeShortLines(sanitisedText))

        // A width of 1000 with left and right padding of 0.05 each leaves 900 for the lines.
        val maxWidth = width - padding.left * width - padding.right * width
        val lineLayout = layoutLines(lines, maxWidth)

        return TextLayout(
            sanitisedText,
            lines,
            padding,
            lineHeight,
            lineLayout,
            getBackground(),
            width
        )
    }


    protected open fun countWords(words: Words) = words.size

    protected open fun estimateLineCount(words: Words): Int {
        return ceil(sqrt(words.size.toDouble())).toInt()
    }

    // Merges every line shorter than three characters into its shorter neighbour.
    protected open fun mergeShortLines(text: String): ArrayList<Words> {
        val lines = splitIntoLines(text)
        var lineNumberWithTooShortSize: Int
        do {
            lineNumberWithTooShortSize = lines.indexOfFirst {
                it.countNumberOfCharacters() < 3
            }
            // A missing neighbour counts as Int.MAX_VALUE, so the short line goes to the neighbour
            // that exists; on a tie it goes to the next line, inserted at its front.
            if (lineNumberWithTooShortSize > -1) {
                val prevLine = lines.getOrNull(lineNumberWithTooShortSize - 1)
                val nextLine = lines.getOrNull(lineNumberWithTooShortSize + 1)

                val prevLineNumber = prevLine?.countNumberOfCharacters() ?: Int.MAX_VALUE
                val nextLineNumber = nextLine?.countNumberOfCharacters() ?: Int.MAX_VALUE

                if (prevLineNumber < nextLineNumber) {
                    prevLine?.addAll(lines.removeAt(lineNumberWithTooShortSize))
                } else {
                    // When a lone short line has no neighbours, the safe call skips its argument,
                    // so the line is kept and the loop ends because only one line remains.
                    nextLine?.addAll(0, lines.removeAt(lineNumberWithTooShortSize))
                }
            }
        } while (lineNumberWithTooShortSize > -1 && lines.size > 1)
        return lines
    }

    protected open fun normalizeWhitespace(inputText: String): String {
        return inputText
            .replace('\n', ' ')
            .replace('\t', ' ')
    }

    protected open fun postProcessLines(inputLines: ArrayList<Words>): ArrayList<Words> {
        return inputLines
    }

    protected open fun layoutLines(lines: ArrayList<Words>, width: Float): MutableList<TextLine> {
        return lines.mapIndexedTo(ArrayList()) { i, words ->
            val font = fontForLine(i, words)
            val textAttributes = TextAttributes(font)
            createLine(words, i, width, textAttributes).apply { calculate() }
        }
    }

    protected fun getStateHandler(): StateHandler {
        return stateHandler
            ?: throw RuntimeException("You have to call bindStateHandler before you can render the layout")
    }

    protected open fun createLine(
        words: Words,
        index: Int,
        width: Float,
        attributes: TextAttributes
    ): TextLine {
        return FlowTextLine(words, width, attributes)
    }

    /**
     * Every registered source gets the same seed, so the set's iteration order does not change the
     * outcome.
     */
    fun applySeedToAll(seed: Long) {
        for (randomSeedHolder in randomizers) {
            randomSeedHolder.applySeed(seed)
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeStringList(fontIdentifiers)
    }

    constructor(parcel: Parcel) : super(parcel) {
        // Reads in the order writeToParcel wrote: the parent's data first, then the font
        // identifiers.
        fontIdentifiers = parcel.createStringArrayList()!!
    }

    companion object
}
