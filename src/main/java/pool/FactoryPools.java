/*
 * Wraps androidx Pools.SimplePool so that acquiring from an empty pool builds a new object through
 * a Factory instead of returning null. Releasing runs a Resetter before the object goes back.
 * Poolable objects also have their StateVerifier flipped on each acquire and release, so use after
 * release can be caught. Public builders cover Poolable types with a do-nothing resetter and
 * ArrayList pools that clear each list on release.
 */
package pool;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

public final class FactoryPools {

    private static final Resetter<Object> NOOP_RESETTER = new Resetter<Object>() {
        @Override
        public void reset(@NonNull Object object) {
            // Do nothing.
        }
    };

    public interface Poolable {

        @NonNull StateVerifier getStateVerifier();
    }

    public interface Resetter<T> {

        void reset(@NonNull T object);
    }

    public interface Factory<T> {
        T create();
    }

    /**
     * 功能描述：使用空操作的重置器包装pool
     *
     * @param pool 内存池
     * @param factory 池factory
     * @return 内存池
     */
    @NonNull
    private static <T extends Poolable> Pools.Pool<T> withNoOpResetter(
            @NonNull Pools.Pool<T> pool, @NonNull Factory<T> factory) {
        return wrapPool(pool, factory, FactoryPools.<T>noOpResetter());
    }

    @NonNull
    private static <T> Pools.Pool<T> wrapPool(
            @NonNull Pools.Pool<T> pool,
            @NonNull Factory<T> factory,
            @NonNull Resetter<T> resetter) {
        return new FactoryPool<>(pool, factory, resetter);
    }

    @NonNull
    private static <T> Resetter<T> noOpResetter() {
        // The unchecked cast holds because the shared resetter never touches its argument, so one
        // instance can serve every type.
        return (Resetter<T>) NOOP_RESETTER;
    }

    /*
     * 功能描述：创建一个 Pool Item Maxsize
     * */
    @NonNull
    public static <T extends Poolable> Pools.Pool<T> createSimplePool(
            int size, @NonNull Factory<T> factory) {
        // SimplePool keeps at most size idle objects and rejects a size below 1.
        return withNoOpResetter(new Pools.SimplePool<T>(size), factory);
    }

    @NonNull
    public static <T> Pools.Pool<List<T>> createDefaultListPool() {
        return createListPool(20);
    }

    @NonNull
    public static <T> Pools.Pool<List<T>> createListPool(int size) {
        return wrapPool(
            new Pools.SimplePool<List<T>>(size),
            new Factory<List<T>>() {
                @NonNull
                @Override
                public List<T> create() {
                    return new ArrayList<T>();
                }
            },
            new Resetter<List<T>>() {
                @Override
                public void reset(@NonNull List<T> object) {
                    object.clear();
                }
            });
    }

    private static final class FactoryPool<T> implements Pools.Pool<T> {

        private final Pools.Pool<T> pool;
        private final Factory<T> factory;
        private final Resetter<T> resetter;

        FactoryPool(
                @NonNull Pools.Pool<T> pool,
                @NonNull Factory<T> factory,
                @NonNull Resetter<T> resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        @Override
        public T acquire() {
            // Example: in a list pool of size 20 with nothing released yet, SimplePool returns
            // null, so a new ArrayList is created. The creation is logged only when verbose
            // logging is enabled for the tag.
            T result = pool.acquire();
            if (result == null) {
                result = factory.create();
                if (Log.isLoggable(FactoryPools.TAG, Log.VERBOSE)) {
                    Log.v(FactoryPools.TAG, "Created new " + result.getClass());
                }
            }
            // Newly created and recycled Poolable objects alike are marked as not released.
            if (result instanceof Poolable) {
                ((Poolable)result).getStateVerifier().setReleased(false /*isReleased*/);
            }
            return result;
        }

        @Override
        public boolean release(@NonNull T instance) {
            // Marking and resetting happen before pool.release. An instance is therefore flagged
            // and cleared even when a full SimplePool refuses it and returns false.
            if (instance instanceof Poolable) {
                ((Poolable)instance).getStateVerifier().setReleased(true /*isReleased*/);
            }
            resetter.reset(instance);
            return pool.release(instance);
        }
    }

    private static final String TAG = "FactoryPools";

}
