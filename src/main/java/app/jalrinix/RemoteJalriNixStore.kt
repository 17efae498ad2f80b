/*
 * Persists the last accepted feature hint under one fixed key. Each save replaces the previous
 * hint, and a read returns null when nothing has been saved.
 */
package app.jalrinix

import app.store.StoreWrapper
import com.gallavio.jalrinix.model.JalriNix
import com.gallavio.util.Logger

/**
 * Stores and retrieve feature hint from [StoreWrapper].
 */
class RemoteJalriNixStore(private val store: StoreWrapper) {
    private val tag = "RemoteJalriNixStore"

    fun getStoredHint(): JalriNix? =
        store.store.getOptional(STORE_KEY1, JalriNix::class.java).orElse(null)

    fun saveHint(hint: JalriNix) {
        Logger.debug(tag) { storingMessage(hint) }
        store.put(STORE_KEY1, hint)
    }

    companion object {
        private const val STORE_KEY1 = "JalriNixRepository_STORE_KEY1"
        private fun storingMessage(hint: JalriNix) = "Storing remote feature hint: ${hint.featureType}"
    }
}
