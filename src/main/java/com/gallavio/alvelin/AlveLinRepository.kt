/*
 * Keeps a single AlveLin under one store key and rewrites it when a new pick arrives or its
 * displayed or discarded flag changes. Every write goes through storeDay, so later reads,
 * including the date lookup, see the latest record.
 */
package com.gallavio.alvelin

import com.gallavio.util.AppLogger
import com.gallavio.util.orNull
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Single
import org.joda.time.DateTime
import app.store.StoreWrapper

class AlveLinRepository(
        private val store: StoreWrapper
) {

    fun observeStored(): Maybe<AlveLin> {
        return store.store.getAsync(STORE_KEY_PIC, AlveLin::class.java)
    }

    /**
     * Merges with the stored record before saving. If the image hashes match, the new record wins
     * but keeps the stored discarded flag and ORs displayed, so a stored displayed=true and a new
     * false give true. If the images differ and both are local, the stored one is kept. Otherwise
     * the new one replaces it.
     */
    fun mergeAndStore(alveLin: AlveLin): AlveLin {
        var pic = alveLin
        val storedPic = store.store.getOptional(STORE_KEY_PIC, AlveLin::class.java).orNull()
        if (storedPic != null) {
            pic =
                    if (alveLin.computeImageUniqueHash() == storedPic.computeImageUniqueHash()) {
                        alveLin
                                .copy(
                                        displayed = storedPic.displayed || alveLin.displayed,
                                        discarded = storedPic.discarded
                                )
                    } else if (alveLin.isLocal() && storedPic.isLocal()) {
                        storedPic
                    } else {
                        pic
                    }
        }
        storeDay(pic)
        return pic
    }

    /**
     * Writes only when the stored record is not yet displayed; with nothing stored it just
     * completes.
     */
    fun markAsOpened(): Completable = observeStored()
            .filter { !it.displayed }
            .map { it.copy(displayed = true) }
            .doOnSuccess { storeDay(it) }
            .ignoreElement()

    /**
     * Emits true after updating a stored record, and false when nothing is stored.
     */
    fun setDiscard(isDiscarded: Boolean): Single<Boolean> = observeStored()
            .map { it.copy(discarded = isDiscarded) }
            .doOnSuccess { storeDay(it) }
            .map { true }
            .defaultIfEmpty(false)

    /**
     * Null when nothing is stored or the stored dateTaken is zero or negative.
     */
    fun lastTakenDate(): DateTime? {
        val storedDateTaken = storedDateTakenMillis()
        return if (storedDateTaken > 0) DateTime(storedDateTaken) else null
    }

    private fun storedDateTakenMillis() = store.store.getOptional(STORE_KEY_PIC, AlveLin::class.java).orNull()?.dateTaken
            ?: 0L

    private fun storeDay(it: AlveLin) {
        AppLogger.debugWith("AlveLinRepository") { "Storing new pic of the day" }
        store.put(STORE_KEY_PIC, it)
    }

    companion object {
        private const val STORE_KEY_PIC = "AlveLinRepository_STORE_KEY3"
    }
}
