package app.closeable

/*
 * Closes this resource; a failure while closing is added as suppressed to [cause] when present.
 */
@Suppress("NULLNESS")
internal inline fun AutoCloseable?.closeFinally(cause: Throwable?) = when {
  this == null -> {}
  // With no cause, an exception from close propagates to the caller.
  cause == null -> close()
  else ->
    try {
      close()
    } catch (closeException: Throwable) {
      // The original cause stays primary, and the close failure is attached to it.
      cause.addSuppressed(closeException)
    }
}
