/*
 * Handles the result of a pick activity. On RESULT_OK it reads a string array of guids and a
 * source id from the result extras, resolves that source's label through the fragment's
 * sourceManager, and posts a FileGuidsAction with both.
 */
package com.gallavio.folders.ui

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.gallavio.folders.FileGuidsAction

class ActivityPickResultCallback(
    private val fragment: FoldersFragment
) : ActivityResultCallback<ActivityResult> {

    override fun onActivityResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            val uris: Set<String>? = result.data
                ?.extras
                ?.getStringArray("AndroidPickItemsFromSource_guids")
                ?.toSet()

            // Bundle.getInt yields 0 for a missing key, so this is null only when the intent or
            // its extras are absent.
            val fileSource: Int? = result.data
                ?.extras
                ?.getInt("AndroidPickItemsFromSource_refreshableId")

            // Any other result code, or a missing guid array, posts nothing.
            if (uris != null && fileSource != null) {
                val item = fragment.sourceManager.getSourceById(fileSource).label
                fragment.intents.onNext(
                    FileGuidsAction(uris, item)
                )
            }
        }
    }

}
