/*
 * Chain node; RecyclerPool.recycle follows the next links and recycles each later node.
 */
package ly.img.android.pesdk.backend.model.chunk

interface Recyclable {

    fun reset()

    fun setNext(next: Recyclable?)

    fun getNext(): Recyclable?

    fun recycle()
}
