/*
 * Adapts the photo editor to an activity-result contract. createIntent checks the SDK key and
 * builds the editor intent from the item's URI string and options. parseResult maps the returned
 * code and intent extra to a SavedImagesResult: OK yields the single saved URI, cancel yields an
 * empty result with no error, and any other code yields an empty result carrying a
 * RealTimesException.
 */
package com.altarel.realtimes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.activity.result.contract.ActivityResultContract

import app.media4.PhotoEditorIntentFactory

class PhotoEditContract : ActivityResultContract<PhotoEditRequest, SavedImagesResult>() {
    override fun createIntent(context: Context, input: PhotoEditRequest): Intent {
        RealTimesSDK.validateKey()
        val uri = input.photoToEdit.assetUri.toString()
        val intent = PhotoEditorIntentFactory.createIntent(
            context,
            uri,
            input.options,
            "App"
        )
        return intent
    }

    override fun parseResult(resultCode: Int, intent: Intent?): SavedImagesResult {
        val result = when (resultCode) {
            Activity.RESULT_OK -> {
                // A missing intent or extra makes the let produce null, which the final elvis
                // turns into an empty result with no error.
                val resultString = intent?.getStringExtra("PhotoEditResult")
                try {
                    resultString?.let {
                        SavedImagesResult(
                            listOf(Uri.parse(resultString)),
                            null
                        )
                    }
                } catch (exception: Exception) {
                    SavedImagesResult(emptyList(), exception)
                }
            }

            Activity.RESULT_CANCELED -> {
                SavedImagesResult(emptyList(), null)
            }

            else -> {
                // Codes 9 and 10 have fixed messages; any other code, such as 3, is embedded in
                // the message text.
                val message = when (resultCode) {
                    9 -> "Missing storage permission"
                    10 -> "Error editing image"
                    else -> "Unknown Photo Editor error. Error code: $resultCode"
                }
                SavedImagesResult(
                    emptyList(),
                    RealTimesException(message),
                )
            }
        }
        return result ?: SavedImagesResult(emptyList(), null)
    }
}
