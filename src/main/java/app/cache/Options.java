package app.cache;

import androidx.annotation.NonNull;

import java.security.MessageDigest;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;
import com.bumptech.glide.util.CachedHashCodeArrayMap;

/**
 * A set of option values that also acts as a cache key through Key2.
 */
public final class Options implements Key2 {
    private final ArrayMap<Option<?>, Object> values = new CachedHashCodeArrayMap<>();

    /**
     * The unchecked cast holds because put only stores a value of the option's own type T.
     */
    @SuppressWarnings("unchecked")
    private static <T> void updateEntry(@NonNull Option<T> key, @NonNull Object value,
                                        @NonNull MessageDigest md) {
        key.update((T) value, md);
    }

    /**
     * Entries are fed in index order, so the digest depends on that order as well as the contents.
     */
    @Override
    public void updateDigest(@NonNull MessageDigest messageDigest) {
        for (int i = 0, size = values.size(); i < size; i++) {
            updateEntry(values.keyAt(i), values.valueAt(i), messageDigest);
        }
    }

    /**
     * Returns the current value for the given option, or the option's default value if it is
     * not currently set.
     *
     * @param option The {@link Option} to retrieve
     *                        the current value for.
     * @param <T>    The type of the value for this option.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(@NonNull Option<T> option) {
        return values.containsKey(option) ? (T) values.get(option) : option.getValue();
    }

    /**
     * Sets the current value for the given {@link Option}, possibly overwriting an existing value,
     * and returns this {@link Options} for chaining.
     *
     * @param option The {@link Option} to set the current value for.
     * @param value   The value to set.
     * @param <T>     The type of the value set for this option.
     */
    @NonNull
    public <T> Options put(@NonNull Option<T> option, @NonNull T value) {
        values.put(option, value);
        return this;
    }

    /**
     * Copies all values of the given Options into this one.
     */
    public void putAll(@NonNull Options other) {
        values.putAll((SimpleArrayMap<Option<?>, Object>) other.values);
    }

    /**
     * Removes the given {@link Option} from this {@link Options} object.
     *
     * @param option The {@link Option} to remove a value for.
     */
    public Options remove(@NonNull Option<?> option) {
        values.remove(option);
        return this;
    }

    /**
     * Delegates to the map. Because Option equality uses keys only, two Options are equal when
     * their keys and values match.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Options) {
            final Options other = (Options) o;
            return values.equals(other.values);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return "Options{"
                + "values="
                + values
                + '}';
    }
}
