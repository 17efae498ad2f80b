package com.altarel.rtscannersdk.ui

import androidx.activity.OnBackPressedCallback
import kotlin.jvm.internal.Ref

/**
 * Enables the referenced back press callback, if one is set.
 */
class DisableBackCallback(
    private val callbackRef: Ref.ObjectRef<OnBackPressedCallback?>
): () -> Unit {

    override fun invoke() {
        // Does nothing while the reference is still null.
        callbackRef.element?.isEnabled = true
    }
}
