/*
 * Static holder for one TagsProvider and one flag. Every accessor is synchronized on the class, so
 * a value set on one thread is seen by later reads on another. Registering again replaces the
 * provider; until registration the getter returns null and the flag is false.
 */
package com.altarel.IMP.realtimes.aistories;

import com.altarel.realtimes.aistories.TagsProvider;

/**
 * Holds the tagging service the SDK host registered, and whether tags count whatever their
 * confidence.
 */
public final class TagsProviderServiceLocator {
    private static TagsProvider tagsProvider;
    private static boolean ignoreConfidence;

    private TagsProviderServiceLocator() {
    }

    public static synchronized void registerTagsProvider(TagsProvider provider) {
        tagsProvider = provider;
    }

    public static synchronized TagsProvider getTagsProvider() {
        return tagsProvider;
    }

    public static synchronized void setIgnoreConfidence(boolean ignore) {
        ignoreConfidence = ignore;
    }

    public static synchronized boolean getIgnoreConfidence() {
        return ignoreConfidence;
    }
}
