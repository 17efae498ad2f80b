/*
 * Objects that RecyclerPool.obtain resets before handing a spare one out.
 */
package ly.img.android.pesdk.backend.model.chunk

interface Resettable {
    fun reset()
}
