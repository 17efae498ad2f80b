/*
 * Closeable whose close just calls release, so use blocks release it.
 */
package ly.img.android.pesdk.backend.model.chunk

import java.io.Closeable

interface Releasable : Closeable {

    fun release()

    override fun close() {
        release()
    }
}
