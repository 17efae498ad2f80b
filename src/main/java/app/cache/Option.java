/*
 * A named option with a default value. Its key string alone identifies it for equality and
 * hashing, and its updater decides how the key bytes and a value are written into a MessageDigest.
 * Instances come only from create, disk or memory. Disk and memory both use a shared no-op
 * updater, so only options built with create change a digest when Options.updateDigest walks its
 * entries.
 */
package app.cache;

import androidx.annotation.NonNull;

import java.security.MessageDigest;

import com.bumptech.glide.util.Preconditions;

public final class Option<T> {
    /**
     * One shared no-op updater that emptyUpdater casts to any T; the cast is harmless because
     * update never touches its arguments.
     */
    private static final CacheKeyUpdater<Object> EMPTY_UPDATER = new CacheKeyUpdater<Object>() {
        @Override
        public void update(@NonNull byte[] keyBytes, @NonNull Object value,
                           @NonNull MessageDigest messageDigest) {
            // Do nothing.
        }
    };

    private final T value;
    private final String key;
    private final CacheKeyUpdater<T> updater;
    /**
     * Filled from key on the first getKeyBytes call. It is volatile so other threads see the
     * written array; two threads racing here may each encode the key, producing equal arrays.
     */
    private volatile byte[] keyBytes;

    @NonNull
    public static <T> Option<T> create(@NonNull String hashKey, T value,
                                       @NonNull CacheKeyUpdater<T> updater) {
        return new Option<>(hashKey, value, updater);
    }

    @NonNull
    private static <T> CacheKeyUpdater<T> emptyUpdater() {
        return (CacheKeyUpdater<T>) EMPTY_UPDATER;
    }

    @NonNull
    private byte[] getKeyBytes() {
        if (keyBytes == null) {
            keyBytes = key.getBytes(Key2.CHARSET);
        }
        return keyBytes;
    }

    private Option(@NonNull String key, T defaultValue, @NonNull CacheKeyUpdater<T> updater) {
        // Rejects an empty key and a null updater at construction, so key and updater are always
        // usable later.
        this.key = Preconditions.checkNotEmpty(key);
        this.value = defaultValue;
        this.updater = Preconditions.checkNotNull(updater);
    }

    @NonNull
    public static <T> Option<T> disk(@NonNull String key) {
        return new Option<T>(key, null, Option.<T>emptyUpdater());
    }

    @NonNull
    public static <T> Option<T> memory(@NonNull String key, @NonNull T defaultValue) {
        return new Option<T>(key, defaultValue, Option.<T>emptyUpdater());
    }

    public T getValue() {
        return value;
    }

    public void update(@NonNull T value, @NonNull MessageDigest messageDigest) {
        updater.update(getKeyBytes(), value, messageDigest);
    }

    /**
     * Only the key counts, so two options with the same key but different defaults or updaters are
     * the same map key inside Options, and one replaces the other's value.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Option) {
            final Option<?> other = (Option<?>) o;
            return key.equals(other.key);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "Option{"
                + "key='"
                + key
                + '\''
                + '}';
    }

    /**
     * Writes an option's key bytes and value into a message digest.
     *
     * @param <T> The type of the option this updater takes.
     */
    public interface CacheKeyUpdater<T> {
        void update(
                @NonNull byte[] keyBytes,
                @NonNull T value,
                @NonNull MessageDigest messageDigest);
    }
}
