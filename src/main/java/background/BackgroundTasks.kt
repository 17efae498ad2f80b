package background

/**
 * Runs work off the calling thread.
 */
object BackgroundTasks {
    /** Starts [block] on a new background thread and returns that thread. */
    @JvmStatic
    fun startThread(block: () -> Unit): Thread =
        Thread(block, "BackgroundTask").apply {
            isDaemon = true
            start()
        }
}
