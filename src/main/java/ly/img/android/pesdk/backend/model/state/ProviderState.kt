package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.utils.WeakCallSet

/**
 * This class offers registering and unregistering of Listeners
 */
open class ProviderState : ImglyState() {

    /**
     * Interfase for Listeners
     */
    interface Listener

    protected class ListenerSet : WeakCallSet<Listener>()

    /**
     * Each state instance keeps its own set; add and remove both go through it.
     */
    private val listeners = ListenerSet()

    /**
     * Add a listener to the set
     *
     * @param listener the new listener of type Listener
     */
    fun addListener(listener: Listener) {
        listeners.addCallback(listener)
    }

    /**
     * Remove a listener from the set
     *
     * @param listener the listener of type Listener to remove
     */
    fun removeListener(listener: Listener) {
        // Must be given the same instance that was passed to addListener.
        listeners.remove(listener)
    }

    companion object {

    }
}
