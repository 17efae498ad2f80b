package app.registry;

import androidx.annotation.NonNull;

import app.cache.ResourceEncoder;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains an ordered list of {@link ResourceEncoder}s by the resource class they can encode.
 *
 * <p> Registration and retrieval order are based on the insertion order of resource classes.
 */
public class ResourceEncoderRegistry {
    private final List<ResourceEncoderEntry<?>> encoders = new ArrayList<>();

    public synchronized <Z> void add(@NonNull Class<Z> type, @NonNull ResourceEncoder<Z> encoder) {
        encoders.add(new ResourceEncoderEntry<>(type, encoder));
    }

    /**
     * Returns the first encoder in insertion order whose type is the given type or a supertype of
     * it, or null. An earlier broad registration hides later, more specific ones.
     */
    public synchronized <Z> ResourceEncoder<Z> get(@NonNull Class<Z> type) {
        @SuppressWarnings("unchecked")
        final int size = encoders.size();
        for (int i = 0; i < size; i++) {
            ResourceEncoderEntry<?> entry = encoders.get(i);
            if (entry.matches(type)) {
                return (ResourceEncoder<Z>) entry.encoder;
            }
        }

        return null;
    }

    private static final class ResourceEncoderEntry<T> {
        private final Class<T> type;
        final ResourceEncoder<T> encoder;

        ResourceEncoderEntry(@NonNull Class<T> type, @NonNull ResourceEncoder<T> encoder) {
            this.type = type;
            this.encoder = encoder;
        }

        boolean matches(@NonNull Class<?> type) {
            return this.type.isAssignableFrom(type);
        }
    }
}
