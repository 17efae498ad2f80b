/*
 * Keeps a persisted forced-upload flag under one store key, default false. It offers a one-shot
 * read, an update stream and a setter, all on one lazily created singleton. On construction it
 * subscribes to battery status and clears the flag when the status changes to charging or OK.
 */
package transfer

import app.store.BaseStore
import com.gallavio.battery.BatteryLevelControllerI

class ForcedUploadStore private constructor(
    private val store: BaseStore,
    batteryLevelController: BatteryLevelControllerI,
) {

    // When the battery state changes to charging or ok, disable the forced upload.
    // On any error, the battery is assumed to be ok.
    init {
        // An upstream error emits one substituted OK, which clears the flag once and then ends the
        // stream, so later battery changes are not seen. distinctUntilChanged clears the flag only
        // once per status change, not on each repeat of the same status.
        batteryLevelController.observeBatteryStatus()
            .distinctUntilChanged()
            .filter { status ->
                when (status) {
                    BatteryLevelControllerI.BatteryStatus.CHARGING,
                    BatteryLevelControllerI.BatteryStatus.OK -> true
                    else -> false
                }
            }
            .onErrorReturn { BatteryLevelControllerI.BatteryStatus.OK }
            .subscribe { setForcedUpload(false) }
    }

    fun isForcedUpload() = store.getOrDefault(
        FORCED_UPLOAD_STORE_KEY,
        Boolean::class.java,
        false
    )

    fun observeForcedUpload() = store.getWithUpdates(
        FORCED_UPLOAD_STORE_KEY,
        Boolean::class.java,
        false
    )

    fun setForcedUpload(value: Boolean) = store.put(
        FORCED_UPLOAD_STORE_KEY,
        value,
    )

    companion object {

        private const val FORCED_UPLOAD_STORE_KEY = "forced_upload_store_key"

        @Volatile
        private var INSTANCE: ForcedUploadStore? = null

        @JvmStatic
        fun getInstance(store: BaseStore, batteryLevelController: BatteryLevelControllerI): ForcedUploadStore {
            // This is double-checked locking on a volatile field. Later calls return the first
            // instance and ignore their arguments.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: ForcedUploadStore(store, batteryLevelController).also { INSTANCE = it }
            }
        }

    }

}
