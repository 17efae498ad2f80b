/*
 * Forwards puts to the wrapped BaseStore, so that store's update observers still fire.
 */
package app.store

import java.io.Serializable

class StoreWrapper(val store: BaseStore) {

    fun <T : Serializable> put(key: String, item: T) {
        store.put(key, item)
    }
}
