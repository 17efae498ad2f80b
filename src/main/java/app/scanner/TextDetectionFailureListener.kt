/*
 * Turns a failed recognition task into a normal result: logs the error, then resumes the coroutine
 * with no text and the exception.
 */
package app.scanner

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class TextDetectionFailureListener(private val continuation: Continuation<TextDetector.DetectionResult>) : OnFailureListener {

	override fun onFailure(e: Exception) {
		Log.e("RT-TEXT", "Text detection failed", e)
		continuation.resume(TextDetector.DetectionResult(null, e))
	}
}
