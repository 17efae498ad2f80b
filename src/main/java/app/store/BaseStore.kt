/*
 * Stores Serializable values as JSON strings under string keys, and leaves raw string storage to
 * subclasses through getRaw and putRaw. A read goes through getRaw, the JSON parser and then an
 * Optional. A write serializes first, and only when that succeeds does it call putRaw and publish
 * the key and item on an in-memory subject. getWithUpdates combines an asynchronous first read
 * with that subject, so observers see later puts made through this same instance. remove and clear
 * publish nothing.
 */
package app.store

import com.gallavio.json.JsonParser
import com.gallavio.json.JsonParserImpl
import com.gallavio.util.ObjectUtils
import com.gallavio.util.OptionalUtil
import com.gallavio.util.Pair2
import com.gallavio.util.StringUtil
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.functions.Predicate
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import java.util.Optional
import java.io.Serializable
import java.util.concurrent.Callable

abstract class BaseStore {
    fun <T : Serializable> getAsync(key: String, clazz: Class<T>): Maybe<T> {
        // fromCallable completes empty when loadValue returns null, so a missing key gives an
        // empty Maybe rather than an error; the read runs on the io scheduler.
        return Maybe.fromCallable<T>(Callable { this.loadValue(this, key, clazz) }).subscribeOn(Schedulers.io())
    }

    fun <T : Serializable> getOrDefault(key: String, clazz: Class<T>, default: T): T {
        ObjectUtils.requireNonNull(default, "Store.get method called with null defaultValue")

        return getOptional(key, clazz).orElse(default)
    }

    // Emits the stored value (or the default), then every value later put under the same key.
    fun <T : Serializable> getWithUpdates(key: String, clazz: Class<T>, default: T): Observable<T> {
        // concatWith subscribes to updates only after the first read completes, so a put made
        // during that read is not seen. distinctUntilChanged drops repeats: a default of 0
        // followed by a put of 0 emits only once.
        return getInitialValue(key, clazz, default)
            .concatWith(observeUpdates<T>(key))
            .distinctUntilChanged()
    }

    fun <T : Serializable> getOptional(key: String, clazz: Class<T>): Optional<T> {
        val value = getRaw(key)
        var serializable: T?
        if (StringUtil.isNotBlank(value)) {
            serializable = jsonParser.fromJson(value.toString(), clazz)
            if (serializable == null) {
                return Optional.empty<T>()
            } else {
                return Optional.of<T>(serializable)
            }
        }

        return Optional.empty<T>()
    }

    fun <T : Serializable> put(key: String, item: T) {
        val json = jsonParser.toJson(item)
        // When serialization yields null, nothing is stored and no update is emitted.
        if (json != null) {
            putRaw(key, json)
            // The update is emitted after the write and carries the same item instance that was
            // passed in, not a value read back from storage.
            updates.onNext(Pair2(key, item))
        }
    }

    abstract fun remove(key: String)

    abstract fun clear()

    protected abstract fun getRaw(key: String): String?

    protected abstract fun putRaw(key: String, value: String)

    /**
     * Passes only the update pairs whose key equals the watched key.
     */
    private class PairKeyFilter(private val key: String) : Predicate<Pair2<String, Any>> {
        fun matchesKey(pair: Pair2<String, Any>): Boolean {
            return pair.left == key
        }

        override fun test(pair: Pair2<String, Any>): Boolean {
            return matchesKey(pair)
        }
    }

    private object PairValueMapper : Function<Pair2<String, Any>, Any> {
        fun getValue(pair: Pair2<String, Any>): Any {
            return pair.right
        }

        override fun apply(pair: Pair2<String, Any>): Any {
            return getValue(pair)
        }
    }

    private val jsonParser: JsonParser = JsonParserImpl.create()
    /**
     * Shared by every observer of this instance; it replays nothing, so a subscriber sees only
     * puts made after it subscribes.
     */
    private val updates = PublishSubject.create<Pair2<String, Any>>()

    private fun <T : Serializable> loadValue(store: BaseStore, key: String, clazz: Class<T>): T? {
        return OptionalUtil.unwrapOrNull(store.getOptional(key, clazz))
    }

    private fun <T : Serializable> getInitialValue(
        key: String,
        clazz: Class<T>,
        defaultValue: T
    ): Observable<T> {
        return getAsync(key, clazz)
            .defaultIfEmpty(defaultValue)
            .toObservable()
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : Serializable> observeUpdates(key: String): Observable<T> {
        // Values are cast to T without a check, so everything put under a key must be of the type
        // its observers expect.
        return updates
            .filter(PairKeyFilter(key))
            .map<Any>(PairValueMapper) as Observable<T>
    }
}
