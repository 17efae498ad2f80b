/*
 * Chain node that carries one Rect or Bitmap, so plain objects can join a RecyclerPool chain. The
 * head mark keeps its tail in last so new nodes can be appended. Recycling a mark first frees its
 * value. It then returns the mark to a pool of up to 10000 marks, which recycles the rest of the
 * chain.
 */
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Bitmap
import android.graphics.Rect

class RecyclerMark() : Recyclable {

    override fun recycle() {
        value?.let { obj ->
            when (obj) {
                is Rect -> RectRecycler.recycle(obj)
                is Bitmap -> obj.recycle()
            }
        }
        value = null
        Companion.recycle(this)
    }

    override fun reset() {
        value = null
        // A fresh or reset mark is its own tail, so the next append links directly after it.
        last = this
    }

    override fun setNext(next: Recyclable?) {
        this.next = next
    }

    override fun getNext(): Recyclable? = next
    fun getLast(): Recyclable = last
    fun setLast(last: Recyclable) {
        this.last = last
    }

    fun setValue(value: Any?) {
        this.value = value
    }

    private var next: Recyclable? = null
    private var value: Any? = null
    private var last: Recyclable = this

    companion object : RecyclerPool<RecyclerMark>(10000, ::RecyclerMark)
}
