package com.altarel.realtimes.curation.analysis

import com.google.android.gms.tasks.OnSuccessListener

/**
 * Implements an OnSuccessListener using a lambda
 */
internal class FunctionOnSuccessListener<T>(private val function: (T) -> Unit) :
    OnSuccessListener<T> {
    /**
     * Forwards each successful task result to the wrapped lambda.
     */
    override fun onSuccess(task: T) = function(task)
}
