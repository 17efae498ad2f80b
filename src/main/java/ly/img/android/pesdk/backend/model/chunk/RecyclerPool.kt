/*
 * Keeps up to maxReuseCount spare objects in an atomic array and builds new ones with creator when
 * no spare is found. Slots are emptied and filled with atomic operations, so two concurrent
 * callers never take the same spare. obtainWithPool also appends each result to a RecyclerMark
 * chain, so a single recycle of the head releases the whole batch.
 */
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Bitmap
import android.graphics.Rect
import java.util.concurrent.atomic.AtomicReferenceArray

open class RecyclerPool<T>(maxReuseCount: Int, private val creator: () -> T) {

    private val pool = AtomicReferenceArray<T>(maxReuseCount)


    open fun obtain(): T {
        for (i in 0 until pool.length()) {
            // Swapping in null takes the object out of its slot in one step.
            val recycled = pool.getAndSet(i, null)
            if (recycled != null) {
                (recycled as? Resettable)?.reset()
                return recycled
            }
        }

        return creator()
    }

    fun obtainWithPool(pool: RecyclerMark?): T {
        val obtain = obtain()
        if (pool != null) {
            if (obtain is Recyclable) {
                pool.getLast().setNext(obtain)
                pool.setLast(obtain)
            } else if (obtain is Bitmap) {
                val mark = RecyclerMark.obtain()
                mark.setValue(obtain)
                pool.getLast().setNext(mark)
                pool.setLast(mark)
            } else if (obtain is Rect) {
                val mark = RecyclerMark.obtain()
                mark.setValue(obtain)
                pool.getLast().setNext(mark)
                pool.setLast(mark)
            } else {
                // Types other than Recyclable, Bitmap and Rect cannot be chained and throw here.
                throw NotImplementedError("Obtain with pool not supported for class:${(obtain ?: Unit)::class.java}")
            }
        }
        return obtain
    }

    open fun recycle(obj: T) {
        // The link is cut before the next node is recycled, so the chain is released front to back
        // by recursion. The node is then reset before it is stored.
        if (obj is Recyclable) {
            val next = obj.getNext()
            obj.setNext(null)
            next?.recycle()
            obj.reset()
        }
        for (i in 0 until pool.length()) {
            // If every slot is taken, the object is simply not kept.
            if (pool.compareAndSet(i, null, obj)) {
                return
            }
        }
    }

    fun discard(obj: T) {
        // do nothing
    }

}
