// Stand-in for ML Kit text recognition (com.google.mlkit:text-recognition, served by Maven Central but not wired in yet),
// under the names that the document scanner uses (ocr.TextRecognizers, ocr.TextResult,
// options.RecognizerOptions, vision.VisionImage). Its on-device model can't be had: this plain
// recognizer reads dark capital letters and digits of a sans-serif print on a light page (lines by
// row gaps, letters by column gaps, each matched against the device font's own glyphs); what it
// can't match it leaves out.
package ocr

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Typeface
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import options.RecognizerOptions
import vision.VisionImage
import java.io.Closeable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** The text found in a picture: all of it, and its blocks (lines of text) in reading order. */
class TextResult(val text: String, val textBlocks: List<String>)

class TextRecognizer internal constructor(val options: RecognizerOptions) : Closeable {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    fun process(image: VisionImage): Task<TextResult> = Tasks.call(executor) {
        check(!executor.isShutdown) { "The recognizer is closed" }
        val upright = if (image.rotationDegrees == 0) image.bitmap else Bitmap.createBitmap(
            image.bitmap, 0, 0, image.bitmap.width, image.bitmap.height,
            Matrix().apply { postRotate(image.rotationDegrees.toFloat()) }, false)
        val lines = PlainReader.read(upright)
        TextResult(lines.joinToString("\n"), lines)
    }

    override fun close() {
        executor.shutdown()
    }
}

object TextRecognizers {
    @JvmStatic
    fun create(options: RecognizerOptions): TextRecognizer = TextRecognizer(options)
}

/** Dark marks on a light picture, read line by line and letter by letter. */
internal object PlainReader {
    private const val CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
    private const val GRID_W = 10
    private const val GRID_H = 14

    private class Glyph(val cells: FloatArray, val aspect: Float)

    private val templates: List<Pair<Char, Glyph>> by lazy {
        CHARACTERS.flatMap { c ->
            listOf(Typeface.DEFAULT, Typeface.DEFAULT_BOLD).mapNotNull { typeface ->
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.typeface = typeface; textSize = 96f; color = Color.BLACK }
                val bitmap = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888)
                bitmap.eraseColor(Color.WHITE)
                Canvas(bitmap).drawText(c.toString(), 20f, 130f, paint)
                val dark = darkness(bitmap)
                box(dark, 160, 0, 160, 0, 160)?.let { (l, t, r, b) -> c to glyph(dark, 160, l, t, r, b) }
            }
        }
    }

    private fun darkness(bitmap: Bitmap): BooleanArray {
        val w = bitmap.width
        val pixels = IntArray(w * bitmap.height)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, bitmap.height)
        return BooleanArray(pixels.size) {
            val p = pixels[it]
            // A transparent cell is no mark (a page with nothing on it).
            Color.alpha(p) >= 128 && (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000 < 110
        }
    }

    /** The bounding box (left, top, right, bottom; exclusive) of the dark cells in the area, or null. */
    private fun box(dark: BooleanArray, w: Int, x0: Int, x1: Int, y0: Int, y1: Int): List<Int>? {
        var l = x1; var t = y1; var r = x0; var b = y0
        for (y in y0 until y1) for (x in x0 until x1) if (dark[y * w + x]) {
            l = minOf(l, x); r = maxOf(r, x + 1); t = minOf(t, y); b = maxOf(b, y + 1)
        }
        return if (r > l && b > t) listOf(l, t, r, b) else null
    }

    private fun glyph(dark: BooleanArray, w: Int, l: Int, t: Int, r: Int, b: Int): Glyph {
        val cells = FloatArray(GRID_W * GRID_H)
        for (gy in 0 until GRID_H) for (gx in 0 until GRID_W) {
            val xa = l + (r - l) * gx / GRID_W; val xb = maxOf(xa + 1, l + (r - l) * (gx + 1) / GRID_W)
            val ya = t + (b - t) * gy / GRID_H; val yb = maxOf(ya + 1, t + (b - t) * (gy + 1) / GRID_H)
            var n = 0
            for (y in ya until yb) for (x in xa until xb) if (dark[y * w + x]) n++
            cells[gy * GRID_W + gx] = n.toFloat() / ((xb - xa) * (yb - ya))
        }
        return Glyph(cells, (r - l).toFloat() / (b - t))
    }

    private fun match(glyph: Glyph): Char? {
        var best: Char? = null
        var bestScore = 0.22f
        for ((c, template) in templates) {
            var diff = 0f
            for (i in glyph.cells.indices) diff += Math.abs(glyph.cells[i] - template.cells[i])
            val score = diff / glyph.cells.size + 0.3f * Math.abs(glyph.aspect - template.aspect)
            if (score < bestScore) {
                bestScore = score
                best = c
            }
        }
        return best
    }

    fun read(bitmap: Bitmap): List<String> {
        val w = bitmap.width
        val h = bitmap.height
        val dark = darkness(bitmap)
        val lines = mutableListOf<String>()
        // Lines: runs of rows with dark cells, away from the picture's own border.
        val margin = maxOf(2, minOf(w, h) / 50)
        val rowDark = IntArray(h) { y -> (margin until w - margin).count { x -> dark[y * w + x] } }
        var y = margin
        while (y < h - margin) {
            if (rowDark[y] == 0) { y++; continue }
            val top = y
            while (y < h - margin && rowDark[y] > 0) y++
            val bottom = y
            if (bottom - top < 8) continue
            val line = StringBuilder()
            val colDark = IntArray(w) { x -> (top until bottom).count { yy -> dark[yy * w + x] } }
            var x = margin
            var lastRight = -1
            while (x < w - margin) {
                if (colDark[x] == 0) { x++; continue }
                val left = x
                while (x < w - margin && colDark[x] > 0) x++
                val letter = box(dark, w, left, x, top, bottom) ?: continue
                if (letter[3] - letter[1] < (bottom - top) / 3) continue
                val c = match(glyph(dark, w, letter[0], letter[1], letter[2], letter[3])) ?: continue
                if (lastRight >= 0 && left - lastRight > (bottom - top) * 0.45f && line.isNotEmpty()) line.append(' ')
                line.append(c)
                lastRight = x
            }
            if (line.isNotEmpty()) lines.add(line.toString())
        }
        return lines
    }
}
