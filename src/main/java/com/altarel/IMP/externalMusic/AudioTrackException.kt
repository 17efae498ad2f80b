package com.altarel.IMP.externalMusic

/**
 * Base exception for audio track errors.
 */
open class AudioTrackException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
