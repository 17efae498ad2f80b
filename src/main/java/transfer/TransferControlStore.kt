/*
 * Persists the upload transfer control status under one store key, defaulting to Playing when it
 * is unset. Read, observe and write all go through a lazily created singleton.
 */
package transfer

import app.store.BaseStore
import com.gallavio.transfer.TransferControlStatus

class TransferControlStore private constructor(
    private val store: BaseStore,
) {

    companion object {

        private const val TRANSFER_CONTROL_STATUS_KEY = "upload_transfer_control_status_key"

        @Volatile
        private var INSTANCE: TransferControlStore? = null

        /**
         * The volatile field lets the fast path skip the lock. A store passed on later calls is
         * ignored.
         */
        fun getInstance(store: BaseStore) = INSTANCE ?: synchronized(this) {
            INSTANCE ?: TransferControlStore(store).also { INSTANCE = it }
        }

    }

    fun getStatus() = store.getOrDefault(
        TRANSFER_CONTROL_STATUS_KEY,
        TransferControlStatus::class.java,
        TransferControlStatus.Playing
    )

    fun observeStatus() = store.getWithUpdates(
        TRANSFER_CONTROL_STATUS_KEY,
        TransferControlStatus::class.java,
        TransferControlStatus.Playing
    )

    fun setStatus(newStatus: TransferControlStatus) = store.put(
        TRANSFER_CONTROL_STATUS_KEY,
        newStatus
    )

}
