/*
 * Registers each decoder under a bucket name. Each call to add appends to that bucket, creating
 * the bucket and listing its name on first use. Both lookups walk bucket names in list order, and
 * within a bucket in insertion order. They collect entries whose data class accepts the requested
 * data class and whose resource class can be assigned to the requested one. reorderKeys changes
 * that walk order without touching the buckets. Every public method is synchronized on the
 * registry, and the private helper is reached only from inside one of them.
 */
package app.registry;

import androidx.annotation.NonNull;

import app.cache.ResourceDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps decoder entries grouped by bucket key, looked up in bucket order.
 */
public class TranscoderRegistry {
    private final List<String> keys = new ArrayList<>();
    private final Map<String, List<TranscoderEntry<?, ?>>> entriesByKey = new HashMap<>();

    @NonNull
    private synchronized List<TranscoderEntry<?, ?>> getOrCreateEntries(@NonNull String key) {
        // The contains check keeps each name once in the order list, so repeated adds to a bucket
        // do not make its entries visited twice.
        if (!keys.contains(key)) {
            keys.add(key);
        }
        List<TranscoderEntry<?, ?>> entries = entriesByKey.get(key);
        if (entries == null) {
            entries = new ArrayList<>();
            entriesByKey.put(key, entries);
        }
        return entries;
    }

    public synchronized <Data, Resource> void add(@NonNull String key, @NonNull ResourceDecoder<Data, Resource> transcoder, @NonNull Class<Data> dataClass, @NonNull Class<Resource> resourceClass) {
        List<TranscoderEntry<?, ?>> entries = getOrCreateEntries(key);
        entries.add(new TranscoderEntry<>(dataClass, resourceClass, transcoder));
    }

    @NonNull
    public synchronized <Data, Resource> List<ResourceDecoder<Data, Resource>> getTranscoders(@NonNull Class<Data> dataClass, @NonNull Class<Resource> resourceClass) {
        List<ResourceDecoder<Data, Resource>> transcoders = new ArrayList<>();

        // The result is ordered by bucket priority first and insertion order second, and is empty
        // when nothing matches.
        for (String key : keys) {
            List<TranscoderEntry<?, ?>> entries = entriesByKey.get(key);
            // A name can be listed with no bucket when reorderKeys introduced it before any add,
            // so it is skipped.
            if (entries == null) {
                continue;
            }
            for (TranscoderEntry<?, ?> entry : entries) {
                if (entry.matches(dataClass, resourceClass)) {
                    transcoders.add((ResourceDecoder<Data, Resource>) entry.transcoder);
                }
            }
        }

        return transcoders;
    }

    @NonNull
    public synchronized <T, R> List<Class<R>> getTranscodeClasses(@NonNull Class<T> dataClass, @NonNull Class<R> resourceClass) {
        List<Class<R>> transcodeClasses = new ArrayList<>();
        for (String key : keys) {
            List<TranscoderEntry<?, ?>> entries = entriesByKey.get(key);
            if (entries == null) {
                continue;
            }
            for (TranscoderEntry<?, ?> entry : entries) {
                if (entry.matches(dataClass, resourceClass)) {
                    // The same resource class found in several buckets is listed once, at its
                    // first position.
                    if (!transcodeClasses.contains(entry.resourceClass)) {
                        transcodeClasses.add((Class<R>) entry.resourceClass);
                    }
                }
            }
        }
        return transcodeClasses;
    }

    /**
     * Priority names go first in the given order, followed by the earlier names not in that list.
     * Example: keys [a, b, c] with priority [c, x] become [c, x, a, b]. Here x has no bucket yet
     * and is skipped by lookups until something is added to it.
     */
    public synchronized void reorderKeys(@NonNull List<String> resourceDecoderBucketPriorityList) {
        List<String> ordered = new ArrayList<>(keys);
        keys.clear();
        for (String key : resourceDecoderBucketPriorityList) {
            keys.add(key);
        }
        for (String key : ordered) {
            if (!resourceDecoderBucketPriorityList.contains(key)) {
                keys.add(key);
            }
        }
    }

    private static class TranscoderEntry<Data, Resource> {
        private final Class<Data> dataClass;
        final Class<Resource> resourceClass;
        final ResourceDecoder<Data, Resource> transcoder;

        public TranscoderEntry(@NonNull Class<Data> dataClass,
                               @NonNull Class<Resource> resourceClass,
                               ResourceDecoder<Data, Resource> transcoder) {
            this.dataClass = dataClass;
            this.resourceClass = resourceClass;
            this.transcoder = transcoder;
        }

        public boolean matches(@NonNull Class<?> dataClass, @NonNull Class<?> resourceClass) {
            // Both checks compare classes in opposite directions. Example: an entry for (Object,
            // String) matches a request for (Integer, CharSequence), because Object accepts
            // Integer and String is assignable to CharSequence.
            return this.dataClass.isAssignableFrom(dataClass) && resourceClass.isAssignableFrom(this.resourceClass);
        }
    }
}
