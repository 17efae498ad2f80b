// Stands in for the IMG.LY PhotoEditor SDK's TerminableThread (ly.img.android.pesdk.utils), which is not served:
// a named worker thread whose loop runs while it is not terminated, and can pause until woken.
package ly.img.android.pesdk.utils

/** What the loop of a [TerminableThread] sees: whether to go on, and a pause until woken. */
interface TerminableThreadLoop {
    var running: Boolean
    fun pause()
}

class TerminableThread(name: String, private val loop: (TerminableThreadLoop) -> Unit) : Thread(name), TerminableThreadLoop {
    private val monitor = Object()
    private var woken = false

    @Volatile
    override var running: Boolean = true

    override fun run() {
        loop(this)
    }

    /** Waits until [wakeUp] or [terminate] is called. */
    override fun pause() {
        synchronized(monitor) {
            while (!woken && running) monitor.wait()
            woken = false
        }
    }

    fun wakeUp() {
        synchronized(monitor) {
            woken = true
            monitor.notifyAll()
        }
    }

    /** Ends the loop; with [join] waits for the thread to end (not when called from the thread itself). */
    @JvmOverloads
    fun terminate(join: Boolean = true) {
        running = false
        wakeUp()
        if (join && currentThread() !== this) join()
    }
}
