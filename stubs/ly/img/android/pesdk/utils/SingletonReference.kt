// Stands in for the IMG.LY PhotoEditor SDK's SingletonReference (ly.img.android.pesdk.utils), which is not served:
// one instance made on demand, made anew when its reset condition holds, and released by destroy.
package ly.img.android.pesdk.utils

import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantReadWriteLock

class SingletonReference<T>(
    private val resetCondition: (T?) -> Boolean = { false },
    private val destroyInstance: (T) -> Unit = {},
    private val createInstance: () -> T
) {
    private val lock = ReentrantReadWriteLock()
    private var instance: T? = null
    private var created = false

    /** Held while the instance is read, so that it is not destroyed meanwhile. */
    val readLock: Lock get() = lock.readLock()

    /** The instance, made now if there is none or the reset condition holds for the current one. */
    val value: T
        get() {
            lock.writeLock().lock()
            try {
                if (created && resetCondition(instance)) destroyLocked(destroyInstance)
                if (!created) {
                    instance = createInstance()
                    created = true
                }
                @Suppress("UNCHECKED_CAST")
                return instance as T
            } finally {
                lock.writeLock().unlock()
            }
        }

    /** The instance if one was made, else null; never makes one. */
    val ifExists: T? get() = if (created) instance else null

    fun exists(): Boolean = created

    fun create(): T = value

    /** Hands the instance, if any, to [release] and forgets it. */
    fun destroy(release: (T) -> Unit = destroyInstance) {
        lock.writeLock().lock()
        try {
            destroyLocked(release)
        } finally {
            lock.writeLock().unlock()
        }
    }

    fun forceDestroy() = destroy(destroyInstance)

    @Suppress("UNCHECKED_CAST")
    private fun destroyLocked(release: (T) -> Unit) {
        if (created) {
            val old = instance as T
            instance = null
            created = false
            release(old)
        }
    }
}
