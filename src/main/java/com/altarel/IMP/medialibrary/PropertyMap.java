/*
 * Stores property-to-value pairs in an open-addressing hash table with linear probing, keyed by
 * MediaProperty identity and each property's hash field. Keys and values sit in two parallel
 * arrays whose length is a power of two, so a home slot is hash & mask. put finds a key with
 * indexOf, grows the table through resize once size reaches threshold, then places new pairs with
 * insert. remove clears a slot with removeAt and reinserts the rest of that probe run. Null values
 * are refused, so get returning null means the key is absent.
 */
package com.altarel.IMP.medialibrary;

import androidx.annotation.NonNull;

import java.util.Iterator;
import java.util.NoSuchElementException;

@SuppressWarnings("WeakerAccess,SameParameterValue")
public final class PropertyMap implements Iterable<MediaProperty> {

    				/**
    				 * Table length minus one; hash & mask picks the home slot, and index++
    				 * followed by & mask wraps a probe from the last slot back to slot 0.
    				 */
    				private            int             mask;
    /**
     * keys[i] pairs with values[i]; a null slot ends every probe, so a removal must not leave a
     * gap inside a run.
     */
    @SuppressWarnings("NullableProblems")
    @NonNull        private            MediaProperty[] keys;

    @SuppressWarnings("NullableProblems")
    @NonNull        private            Object[]        values;
    				/**
    				 * Entry count at which the next new key triggers resize, three quarters of the
    				 * table length (3 for 4 slots), so at least one slot stays null and the probe
    				 * loops end.
    				 */
    				private            int             threshold;
    				private            int             size;


    public PropertyMap() {
        this(3, 0);
    }

    /**
     * Sizes the table so maxSize entries fit without a resize; e.g. maxSize 12 gives mask 31, 32
     * slots and threshold 24.
     */
    public PropertyMap(int maxSize) {
        this(tableSizeFor(maxSize), 0);
    }

    /**
     * Copies both arrays slot by slot instead of rehashing; because mask is copied too, every
     * entry stays at a valid probe position. Only references to the values are copied.
     */
    public PropertyMap(@NonNull PropertyMap source) {
        mask = source.mask;
        threshold = source.threshold;
        size = source.size;
        keys = new MediaProperty[source.keys.length];
        System.arraycopy(source.keys, 0, keys, 0, source.keys.length);
        values = new Object[source.values.length];
        System.arraycopy(source.values, 0, values, 0, source.values.length);
    }

    /**
     * x is never read; it only keeps this signature apart from the public int constructor.
     * (tableSize * 12) >>> 4 is tableSize * 3 / 4 in integer arithmetic.
     */
    private PropertyMap(int mask, int x) {
        this.mask = mask;
        int tableSize = (mask + 1);
        threshold = (tableSize * 12) >>> 4;
        keys = new MediaProperty[tableSize];
        values = new Object[tableSize];
        size = 0;
    }

    /**
     * Returns a mask, not a size: scales maxSize by 4/3, then ORs the value with its right shifts
     * so every bit below the top set bit becomes 1. Example: maxSize 6 gives 96 / 12 = 8, binary
     * 1000, filled to 1111 = 15, so 16 slots with threshold 12. maxSize 0 gives mask 0, a one-slot
     * table with threshold 0 that grows on the first put.
     */
    private static int tableSizeFor(int maxSize) {
        // provide room for worst case, assuming 0.75
        // collisions are a bad thing, so restrict collisions to 0.75
        // collisions(x) = size_of_table(x) * 0.75
        // size_of_table(x) = (x * 4) / 3
        int fullSize = (maxSize << 4) / 12; // Integer radix 2 calculation of (x * 4) / 3
        int n = fullSize;
        n |= n >> 1;
        n |= n >> 2;
        n |= n >> 4;
        n |= n >> 8;
        n |= n >> 16;
        return n;
    }

    @SuppressWarnings("SuspiciousMethodCalls")
    public boolean containsKey(MediaProperty property) {
        // Works as a presence test only because put refuses null values.
        return get(property) != null;
    }

    /**
     * Probes from the home slot comparing keys with ==, not equals, returning the value on a match
     * or null at the first empty slot. A null property throws NullPointerException when its hash
     * is read.
     */
    public Object get(MediaProperty property) {
        int index = property.hash & mask;
        while (true) {
            MediaProperty p = keys[index];
            if (p == property) {
                return values[index];
            }
            else if (p == null) {
                return null;
            }
            index++;
            index &= mask;
        }
    }

    public void put(MediaProperty property, Object object) {
        if (object == null) {
            throw new NullPointerException("PVM: cannot contain null value");
        }
        // The lookup comes first, so replacing the value of an existing key never resizes or
        // changes size.
        int index = indexOf(property);
        if (index < 0) {
            // Growth happens before insert because insert assumes its probe will reach a free
            // slot.
            if (size >= threshold) {
                resize();
            }
            insert(property, object);
            size++;
        }
        else {
            values[index] = object;
        }
    }

    /**
     * Walks the source's raw slots and puts each occupied one, so keys already present here take
     * the source's value.
     */
    public void putAll(PropertyMap source) {
        for (int i = 0; i < source.keys.length; i++) {
            MediaProperty property = source.keys[i];
            if (property != null) {
                put(property,source.values[i]);
            }
        }
    }

    @NonNull
    @Override
    public Iterator<MediaProperty> iterator() {
        // Iteration follows slot order, which comes from the hash layout, not the insertion order.
        return new PropertyMapIterator(keys);
    }

    public void remove(MediaProperty property) {
        int index = indexOf(property);
        if (index >= 0) {
            removeAt(index);
        }
    }

    @NonNull
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append('{');
        boolean hasNext = false;
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == null) continue;
            if (hasNext) {
                builder.append(", ");
            }
            else {
                hasNext = true;
            }
            builder.append(keys[i]).append('=').append(values[i]);
        }
        builder.append('}');
        return builder.toString();
    }

    /**
     * Same probe as get, but returns the slot index, or -1 when the run reaches a null slot
     * without a match.
     */
    private int indexOf(MediaProperty property) {
        int index = property.hash & mask;
        while (true) {
            MediaProperty p = keys[index];
            if (p == property) {
                return index;
            }
            else if (p == null) {
                break;
            }
            index++;
            index &= mask;
        }
        return -1;
    }

    /**
     * Takes the first null slot from the home slot; it neither checks for the key already being
     * present nor changes size, so callers must rule out a duplicate first.
     */
    private void insert(MediaProperty property, Object object) {
        int index = property.hash & mask;
        while (true) {
            if (keys[index] == null) {
                keys[index] = property;
                values[index] = object;
                break;
            }
            index++;
            index &= mask;
        }
    }

    /**
     * Example: A and B both hash to slot 2, with A in slot 2 and B spilled into slot 3. Removing A
     * empties slot 2; the loop lifts B out of slot 3 and insert puts it back in slot 2, so get(B)
     * starting at slot 2 still finds it.
     */
    private void removeAt(int index) {
        keys[index] = null;
        values[index] = null;
        size--;
        index++;
        index &= mask;
        MediaProperty property;
        // Re-insert the rest of the probe chain so lookups do not stop at the freed slot.
        while ((property = keys[index]) != null) {
            // insert leaves size alone, so moving entries in this loop keeps the count right.
            Object object = values[index];
            keys[index] = null;
            values[index] = null;
            insert(property, object);
            index++;
            index &= mask;
        }
    }

    /**
     * Doubles the table, e.g. 4 slots to 8 with threshold 6, and rehashes every old entry with
     * insert; mask must change before the loop because insert reads it.
     */
    private void resize() {
        MediaProperty[] previousKeys = keys;
        Object[] previousValues = values;
        int newTableSize = keys.length * 2;
        threshold = (newTableSize * 12) >>> 4; // Integer radix 2 calculation of (x * 3) / 4
        mask = newTableSize - 1;
        keys = new MediaProperty[newTableSize];
        values = new Object[newTableSize];
        for (int i = 0; i < previousKeys.length; i++) {
            if (previousKeys[i] == null) continue;
            insert(previousKeys[i], previousValues[i]);
        }
    }

    private static final class PropertyMapIterator implements Iterator<MediaProperty> {

        @NonNull private final MediaProperty[] keys;
        private int index;

        public PropertyMapIterator(@NonNull MediaProperty[] keys) {
            this.keys = keys;
            index = 0;
            // Moves to the first occupied slot so hasNext only has to test the current index.
            skipEmpty();
        }

        @Override
        public boolean hasNext() {
            return index < keys.length && keys[index] != null;
        }

        @Override
        public MediaProperty next() {
            if (index < keys.length && keys[index] != null) {
                MediaProperty result = keys[index];
                index++;
                skipEmpty();
                return result;
            }
            throw new NoSuchElementException();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        private void skipEmpty() {
            while (index < keys.length && keys[index] == null) {
                index++;
            }
        }
    }
}
