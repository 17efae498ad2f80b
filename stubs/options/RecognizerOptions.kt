// Stand-in for ML Kit text recognition's options (served by Maven Central but not wired in yet); see ocr/TextRecognizers.kt.
package options

class RecognizerOptions private constructor(val script: String) {
    companion object {
        @JvmField
        val DEFAULT = RecognizerOptions("latin")
    }
}
