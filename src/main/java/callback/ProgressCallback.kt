package callback

/** Progress of a long job, 0.0 to 1.0 (-1.0 while its length is unknown), with the error that ended it. */
typealias ProgressCallback = suspend (Double, Throwable?) -> Unit
