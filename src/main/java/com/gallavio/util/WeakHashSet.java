/*
 * A set that holds its elements weakly: each element is wrapped in a WeakKey registered with a
 * reference queue, and wrappers whose elements were collected are purged on add, remove and
 * iterator. contains wraps its argument without purging.
 */
package com.gallavio.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;

public class WeakHashSet extends HashSet {

    /**
     * Receives the WeakKeys whose referents were garbage collected.
     */
    ReferenceQueue queue = new ReferenceQueue();

    private final void processQueue() {
        WeakKey weakKey;
        while ((weakKey = (WeakKey) queue.poll()) != null) {
            // A cleared key equals only itself, so this removal succeeds through the identity
            // check in equals.
            super.remove(weakKey);
        }
    }

    public boolean add(Object o) {
        processQueue();
        return super.add(WeakKey.wrapWithQueue(o, queue));
    }

    public Iterator iterator() {
        processQueue();

        final Iterator iterator = super.iterator();
        return new Iterator() {
            public boolean hasNext() {
                return iterator.hasNext();
            }

            public Object next() {
                // Unwraps each stored key; an element collected since the last purge comes back as
                // null.
                return getReferenceObject((WeakReference) iterator.next());
            }

            public void remove() {
                iterator.remove();
            }
        };
    }

    public boolean remove(Object o) {
        final boolean b = super.remove(WeakKey.wrap(o));
        processQueue();
        return b;
    }

    private final Object getReferenceObject(WeakReference ref) {
        return ref == null ? null : ref.get();
    }

    public boolean contains(Object o) {
        return super.contains(WeakKey.wrap(o));
    }


    private static class WeakKey extends WeakReference {

        private int hash;

        private WeakKey(Object object) {
            super(object);
            // The hash is cached at creation, so a key stays in the same bucket after its referent
            // is cleared.
            this.hash = object.hashCode();
        }

        private WeakKey(Object object, ReferenceQueue queue) {
            super(object, queue);
            this.hash = object.hashCode();
        }

        private static WeakKey wrap(Object object) {
            // Lookup keys skip the queue, and equality compares referents, so a temporary key
            // matches the stored one; null stays null.
            return object == null ? null : new WeakKey(object);
        }

        private static WeakKey wrapWithQueue(Object object, ReferenceQueue queue) {
            return object == null ? null : new WeakKey(object, queue);
        }

        public int hashCode() {
            return hash;
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else {
                if (!(obj instanceof WeakKey)) {
                    return false;
                }
            }

            final Object object = get();
            final Object object2 = ((WeakKey) obj).get();
            return object == object2 ? true : object == null ? false : object2 == null ? false : object.equals(object2);
        }

    }

}
