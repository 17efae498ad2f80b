/*
 * Persists the notifier's two timestamps in a BaseStore under fixed keys, and each getter reads
 * the same key as its setter. Unset values read as 0. Before any notification, the silent period
 * is therefore counted from 0 and has already elapsed. No creation counts as pending, because 0 is
 * not greater than 0.
 */
package com.gallavio.collage

import app.store.BaseStore

class CollageNotifierPreferences private constructor(private val store: BaseStore) :
    CollageNotifier.Config {



    override fun getLastNotificationTimestamp(): Long =
        store.getOrDefault(
            "STORE_KEY_LAST_COLLAGE_NOTIFICATION_TIMESTAMP", Long::class.java,
            0
        )


    override fun setLastCreatedTimestamp(value: Long) {
        store.put("STORE_KEY_LAST_COLLAGE_CREATED_TIMESTAMP", value)
    }

    override fun setLastNotificationTimestamp(value: Long) {
        store.put("STORE_KEY_LAST_COLLAGE_NOTIFICATION_TIMESTAMP", value)
    }

    override fun getLastCreatedTimestamp(): Long =
        store.getOrDefault(
            "STORE_KEY_LAST_COLLAGE_CREATED_TIMESTAMP", Long::class.java,
            0
        )


    companion object {
        @JvmStatic
        fun create(store: BaseStore): CollageNotifierPreferences {
            return CollageNotifierPreferences(store)
        }
    }
}
