/*
 * Keeps encoders in registration order behind a synchronized lock. Lookup returns the first entry
 * whose registered class equals or is a supertype of the requested class.
 */
package app.registry;

import androidx.annotation.NonNull;

import app.cache.DataEncoder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EncoderRegistry {
    private final List<EncoderEntry<?>> entries = new ArrayList<>();

    public synchronized <T> void register(@NonNull Class<T> dataClass, @NonNull DataEncoder<T> encoder) {
        this.entries.add(new EncoderEntry<>(dataClass, encoder));
    }

    public synchronized <T> DataEncoder<T> getEncoder(@NonNull Class<T> dataClass) {
        Iterator iterator = this.entries.iterator();

        EncoderEntry entry;
        // Returns null when the list is empty or nothing matches. Example: with Object registered
        // before String, getEncoder(String.class) returns the Object encoder.
        do {
            if(!iterator.hasNext()) {
                return null;
            }

            entry = (EncoderEntry)iterator.next();
        } while(!entry.matches(dataClass));

        return entry.encoder;
    }

    private static final class EncoderEntry<T> {
        private final Class<T> dataClass;
        final DataEncoder<T> encoder;

        EncoderEntry(@NonNull Class<T> dataClass, @NonNull DataEncoder<T> encoder) {
            this.dataClass = dataClass;
            this.encoder = encoder;
        }

        boolean matches(@NonNull Class<?> dataClass) {
            // The registered class must accept the requested one, not the reverse.
            return this.dataClass.isAssignableFrom(dataClass);
        }
    }
}
