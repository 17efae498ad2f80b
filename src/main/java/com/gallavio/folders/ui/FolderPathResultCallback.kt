/*
 * Handles the result of the folder picker. On RESULT_OK with a FolderPath stored under
 * RESULT_PATH, it posts MoveFiles to move the fragment's selectedItems to that path.
 */
package com.gallavio.folders.ui

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.gallavio.folders.FolderPath
import com.gallavio.folders.MoveFiles

class FolderPathResultCallback(
    private val fragment: FoldersFragment
) : ActivityResultCallback<ActivityResult> {

    override fun onActivityResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.getSerializableExtra("RESULT_PATH")
                ?.let { it as? FolderPath }
                ?.let {
                    fragment.intents.onNext(
                        MoveFiles(
                            fragment.selectedItems,
                            it
                        )
                    )
                }
        }
        // Runs for every result, cancelled or not, and only after MoveFiles has captured the set,
        // so the pending selection never outlives one picker round.
        fragment.selectedItems = emptySet()
    }

}
