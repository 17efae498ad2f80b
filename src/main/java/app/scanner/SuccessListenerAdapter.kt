/*
 * Forwards each successful text result from the task listener straight to the wrapped resumer
 * function.
 */
package app.scanner

import com.google.android.gms.tasks.OnSuccessListener
import com.altarel.rtscannersdk.DetectResultResumer
import ocr.TextResult

/**
 * Adapter between OnSuccessListener and function
 */
internal class SuccessListenerAdapter(private val function: DetectResultResumer) :
    OnSuccessListener<TextResult> {
    override fun onSuccess(result: TextResult) {
        function(result)
    }
}
