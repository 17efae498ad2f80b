// Stand-in for ML Kit text recognition's options (not on Maven Central); see ocr/TextRecognizers.kt.
package options

class RecognizerOptions private constructor(val script: String) {
    companion object {
        @JvmField
        val DEFAULT = RecognizerOptions("latin")
    }
}
