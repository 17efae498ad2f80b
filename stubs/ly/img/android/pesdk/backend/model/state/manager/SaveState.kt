// Stands in for the IMG.LY PhotoEditor SDK's SaveState (ly.img.android.pesdk.backend.model.state.manager), which
// is not served: makes and unwraps the undo dumps of settings values by their revert strategy.
package ly.img.android.pesdk.backend.model.state.manager

import ly.img.android.pesdk.backend.model.constant.RevertStrategy

object SaveState {

    /** Wraps one layer of a settings list together with its own dump. */
    class LayerItem(val layerSettings: Any?, private val dump: Any?) {
        @Suppress("UNCHECKED_CAST")
        fun unwrap() {
            (layerSettings as? StateSaveable<Any?>)?.revertState(dump)
        }
    }

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun createDumpByStrategy(value: Any?, strategy: RevertStrategy): Any? = when (strategy) {
        RevertStrategy.NONE, RevertStrategy.PRIMITIVE -> value
        RevertStrategy.CLONE_REVERT -> cloneOf(value)
        RevertStrategy.REVERTIBLE_INTERFACE -> (value as? StateSaveable<Any?>)?.createSaveState()
        RevertStrategy.SETTINGS_LIST_REVERT -> (value as? List<Any?>)?.map {
            LayerItem(it, (it as? StateSaveable<Any?>)?.createSaveState())
        }
    }

    @JvmStatic
    fun unwrapDumpByStrategy(dump: Any?, strategy: RevertStrategy): Any? = when (strategy) {
        RevertStrategy.CLONE_REVERT -> cloneOf(dump)
        else -> dump
    }

    private fun cloneOf(value: Any?): Any? = when (value) {
        null -> null
        is Cloneable -> value.javaClass.getMethod("clone").invoke(value)
        else -> value
    }
}
