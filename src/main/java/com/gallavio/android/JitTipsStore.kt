/*
 * Keeps just-in-time tip state in a BaseStore, which defaults to the Controller plugin. It stores
 * two things: a JSON map from tip tag to last-shown time in milliseconds, and a set of shown tip
 * names. Each write loads the current value, changes it, and saves it back on an RxJava scheduler.
 * The read methods return Singles that fall back to an empty map or to zero.
 */
package com.gallavio.android

import app.store.BaseStore
import com.gallavio.android.JITTipsController.Tip
import com.gallavio.android.JITTipsController.TipTag
import com.gallavio.client.controller.Controller
import com.gallavio.json.JsonParserImpl
import com.gallavio.util.RxUtils
import com.gallavio.util.fromSupplier
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.HashSet

class JitTipsStore(private val store: BaseStore = Controller.getInstance().plugin) {
    /**
     * Stamps the tag with the current wall-clock time, serializes the whole map to JSON, and
     * stores it on the io scheduler.
     */
    fun recordTagShown(tag: TipTag) {
        loadTagTimestamps()
                .map {
                    it[tag] = System.currentTimeMillis()
                    return@map it
                }
                .flatMapMaybe { data -> fromSupplier { JsonParserImpl.create().toJson(data) } }
                .subscribeOn(Schedulers.io())
                .subscribe(Consumer {
                    store.put(STORE_KEY_JIT_TOOLTIP_TAG_TIMESTAMP, it)
                })
    }

    fun markTipShown(theTip: Tip) {
        // Read when the work runs, one call after another on the single thread, so each call adds
        // to the tips that the calls before it stored.
        Single.defer { loadShownTips() }
                .map {
                    it.add(theTip)
                    return@map it
                }.subscribeOn(Schedulers.single())
                .subscribe(Consumer {
                    storeShownTips(it)
                }, { RxUtils.emptyAction })
    }

    /**
     * Converts tips to their enum names before storing, and blocks until the set is built. It is
     * called from the single-thread pipeline in markTipShown.
     */
    private fun storeShownTips(tips: HashSet<Tip>) {
        val list = Observable.fromIterable(tips)
                .map { t: Tip -> t.name }
                .collectInto(TipTagSet()) { obj: TipTagSet, s: String -> obj.add(s) }
                .blockingGet() as TipTagSet

        store.put(STORE_KEY_JIT_SHOWN_TOOLTIPS, list)
    }

    /**
     * Each stored name is turned back into a Tip with valueOf. A name that matches no constant
     * makes the Single fail with IllegalArgumentException.
     */
    fun loadShownTips(): Single<HashSet<Tip>> {
        return Observable.fromIterable(store.getOrDefault(STORE_KEY_JIT_SHOWN_TOOLTIPS, TipTagSet::class.java, TipTagSet()))
                .map { key -> Tip.valueOf(key) }
                .collectInto(HashSet()) { obj: HashSet<Tip>, item: Tip -> obj.add(item) }
    }

    /**
     * A missing key is replaced before parsing. A null parse result or any error in the chain
     * yields an empty TipTagMap.
     */
    private fun loadTagTimestamps(): Single<TipTagMap> {
        return store.getAsync(STORE_KEY_JIT_TOOLTIP_TAG_TIMESTAMP, String::class.java)
                .defaultIfEmpty("")
                .map { s -> JsonParserImpl.create().fromJson(s, TipTagMap::class.java) ?: TipTagMap() }
                .onErrorReturnItem(TipTagMap())
    }

    /**
     * Returns 0 for a tag that has never been recorded, and also when loading fails.
     */
    fun getLastShownTime(tag: TipTag): Single<Long> {
        return loadTagTimestamps().map { s -> s[tag] ?: 0L }
                .onErrorReturn { 0L }
    }

    private companion object {
        const val STORE_KEY_JIT_TOOLTIP_TAG_TIMESTAMP = "STORE_KEY_JIT_TOOLTIP_TAG_TIMESTAMP"
        const val STORE_KEY_JIT_SHOWN_TOOLTIPS = "STORE_KEY_JIT_SHOWN_TOOLTIPS"
    }
}
