/*
 * Caches decode class lists keyed by a data, resource and transcode class triple, guarding the map
 * by locking on it. Lookups reuse a single pooled key instead of allocating one per call.
 */
package app.registry;

import androidx.annotation.NonNull;

import androidx.collection.ArrayMap;
import com.bumptech.glide.util.MultiClassKey;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class DecodeClassesCache {
    private final AtomicReference<MultiClassKey> keyPool = new AtomicReference<>();
    private final ArrayMap<MultiClassKey, List<Class<?>>> cache = new ArrayMap<>();

    public List<Class<?>> getDecodeClasses(@NonNull Class<?> dataClass, @NonNull Class<?> resourceClass, @NonNull Class<?> transcodeClass) {
        List<Class<?>> result;
        // getAndSet(null) hands the pooled key to one caller only; a concurrent caller sees null
        // and allocates its own, so no key is mutated by two threads.
        MultiClassKey key = this.keyPool.getAndSet(null);
        if(key == null) {
            key = new MultiClassKey(dataClass, resourceClass, transcodeClass);
        } else {
            key.set(dataClass, resourceClass, transcodeClass);
        }

        synchronized(this.cache) {
            result = this.cache.get(key);
        }

        this.keyPool.set(key);
        // Returns null when no list was put for this triple.
        return result;
    }

    public void putDecodeClasses(@NonNull Class<?> dataClass, @NonNull Class<?> resourceClass, @NonNull Class<?> transcodeClass, @NonNull List<Class<?>> decodeClasses) {
        synchronized(this.cache) {
            // A fresh key is stored because the pooled key is reset by later lookups and would
            // change the stored entry.
            this.cache.put(new MultiClassKey(dataClass, resourceClass, transcodeClass), decodeClasses);
        }
    }
}
