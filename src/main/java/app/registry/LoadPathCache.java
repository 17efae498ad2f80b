/*
 * Caches load paths by data, resource and transcode class triple. Lookups borrow a pooled key, and
 * the map is locked on itself. A put with a null path stores a shared sentinel, so callers can
 * separate three cases: null (never cached), the sentinel (cached as missing) and a real path.
 */
package app.registry;

import com.bumptech.glide.load.engine.DecodePath;
import com.bumptech.glide.load.engine.LoadPath;

import androidx.collection.ArrayMap;
import com.bumptech.glide.util.MultiClassKey;
import com.bumptech.glide.load.resource.transcode.UnitTranscoder;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

public class LoadPathCache {
    // Stored in place of a missing load path so that misses are cached too.
    private static final LoadPath<?, ?, ?> emptyLoadPath = new LoadPath(Object.class, Object.class, Object.class, Collections.singletonList(new DecodePath(Object.class, Object.class, Object.class, Collections.emptyList(), new UnitTranscoder(), null)), null);
    private final ArrayMap<MultiClassKey, LoadPath<?, ?, ?>> loadPathCache = new ArrayMap<>();
    private final AtomicReference<MultiClassKey> keyPool = new AtomicReference<>();

    /**
     * Takes the pooled key or allocates an empty one, then overwrites its classes. The caller must
     * return it through keyPool.set when done.
     */
    private MultiClassKey obtainKey(Class<?> dataClass, Class<?> resourceClass, Class<?> transcodeClass) {
        MultiClassKey key = this.keyPool.getAndSet(null);
        if(key == null) {
            key = new MultiClassKey();
        }

        key.set(dataClass, resourceClass, transcodeClass);
        return key;
    }

    public <Data, TResource, Transcode> LoadPath<Data, TResource, Transcode> getLoadPath(Class<Data> dataClass, Class<TResource> resourceClass, Class<Transcode> transcodeClass) {
        LoadPath<Data, TResource, Transcode> result;
        MultiClassKey key = this.obtainKey(dataClass, resourceClass, transcodeClass);
        synchronized(this.loadPathCache) {
            // The cast is unchecked; the caller's type arguments must match those the path was put
            // with.
            result = (LoadPath<Data, TResource, Transcode>) this.loadPathCache.get(key);
        }

        // Returns the key to the pool after the lookup, so the next call can reuse it without
        // allocating.
        this.keyPool.set(key);
        return result;
    }

    public boolean isEmptyLoadPath(LoadPath<?, ?, ?> path) {
        // Callers use this on a non-null result from getLoadPath to tell a cached miss from a real
        // path.
        return emptyLoadPath.equals(path);
    }

    public void putLoadPath(Class<?> dataClass, Class<?> resourceClass, Class<?> transcodeClass, LoadPath<?, ?, ?> loadPath) {
        synchronized(this.loadPathCache) {
            // Stores a new key rather than the pooled one, since the pooled key is overwritten by
            // later lookups.
            this.loadPathCache.put(new MultiClassKey(dataClass, resourceClass, transcodeClass), loadPath == null?emptyLoadPath:loadPath);
        }
    }
}
