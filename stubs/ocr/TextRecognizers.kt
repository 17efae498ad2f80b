// Stand-in for ML Kit text recognition (com.google.mlkit:text-recognition, served by Maven Central but not wired in yet),
// under the names that the document scanner uses (ocr.TextRecognizers, ocr.TextResult,
// options.RecognizerOptions, vision.VisionImage). Its on-device model can't be had: this plain
// recognizer reads no text, so every picture gives an empty result.
package ocr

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
        TextResult("", emptyList())
    }

    override fun close() {
        executor.shutdown()
    }
}

object TextRecognizers {
    @JvmStatic
    fun create(options: RecognizerOptions): TextRecognizer = TextRecognizer(options)
}
