package com.altarel.styletransfer.data

import android.graphics.Bitmap

/** Holder for execution result. */
data class ModelExecutionResult (
        /** Image with model applied. */
        val result: Bitmap,
)
