/*
 * Holds a process-wide initialized flag that markInitialized sets to true and that nothing in this
 * object resets.
 */
package app.state

object AppState {
    private var initialized = false
    private val TAG = this::class.java.canonicalName

    @JvmStatic
    fun markInitialized() {
        initialized = true
    }

}
