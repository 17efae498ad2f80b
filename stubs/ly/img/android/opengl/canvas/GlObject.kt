// Stands in for the IMG.LY PhotoEditor SDK's GlObject (ly.img.android.opengl.canvas), which is not served: anything
// that owns GL handles. Each object is told when its GL context is gone (onRelease) and when a new one is bound.
package ly.img.android.opengl.canvas

import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

abstract class GlObject {

    init {
        synchronized(objects) { objects.add(this) }
    }

    /** Called on the GL thread when the object's handles are lost (context destroyed or object released). */
    open fun onRelease() {}

    /** Called on the GL thread when a new GL context is bound, after the old handles were lost. */
    open fun onRebound() {}

    /** Frees the object's GL handles now (GL thread only). */
    fun releaseGlContext() {
        onRelease()
    }

    /** A property whose GL value is made on first read and made again after its context was lost. */
    class Delegate<T>(private val initializer: () -> T) : ReadWriteProperty<Any?, T> {
        private var initialized = false
        private var value: T? = null

        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: Any?, property: KProperty<*>): T {
            if (!initialized) {
                value = initializer()
                initialized = true
            }
            return value as T
        }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            this.value = value
            initialized = true
        }
    }

    companion object {
        private val objects: MutableSet<GlObject> = Collections.newSetFromMap(WeakHashMap())
        private val glTasks = ConcurrentLinkedQueue<Runnable>()

        /** Queues a task for the GL thread; it runs at the next [runGlTasks] (the renderer's next frame). */
        @JvmStatic
        fun runOnGlThread(task: Runnable) {
            glTasks.add(task)
        }

        /** Runs the queued GL tasks; called by the renderer on its GL thread. */
        @JvmStatic
        fun runGlTasks() {
            while (true) {
                (glTasks.poll() ?: return).run()
            }
        }

        /** The GL context was lost: every object drops its handles and is bound again on next use. */
        @JvmStatic
        fun onContextLost() {
            val all = synchronized(objects) { objects.toList() }
            all.forEach { it.onRelease() }
            all.forEach { it.onRebound() }
        }
    }
}
