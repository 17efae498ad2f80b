/*
 * Keeps a set of MediaProperty keys in an open-addressing hash table with linear probing, the same
 * layout as PropertyMap but without a value array. add finds a key with indexOf, grows the table
 * with resize once size reaches threshold, then places the key with insert. Membership compares
 * keys by reference. equals and hashCode depend only on the members, not on table size or slot
 * positions, so two sets filled in different orders compare equal.
 */
package com.altarel.IMP.medialibrary;

import androidx.annotation.NonNull;

import java.util.Iterator;
import java.util.NoSuchElementException;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class PropertySet implements Iterable<MediaProperty> {

	// Power-of-two table length minus one; hash & mask gives the home slot, and & mask wraps
	// probes back to slot 0.
	private            int             mask;
	@SuppressWarnings("NullableProblems")
	@NonNull private   MediaProperty[] keys;
    // Three quarters of the table length; keeping size at or below it leaves a null slot so every
    // probe loop ends.
    private            int             threshold;
    private            int             size;

    public PropertySet() {
        this(3, 0);
    }

    public PropertySet(int maxSize) {
        this(tableSizeFor(maxSize), 0);
    }

    // Copies the slots as they are, which stays valid because mask and table length are copied
    // along with them.
    public PropertySet(@NonNull PropertySet source) {
        mask = source.mask;
        threshold = source.threshold;
        size = source.size;
        keys = new MediaProperty[source.keys.length];
        System.arraycopy(source.keys, 0, keys, 0, source.keys.length);
    }

    // x is never read; it only keeps this signature apart from the public int constructor.
    private PropertySet(int mask, int x) {
        this.mask = mask;
        int tableSize = (mask + 1);
        threshold = (tableSize * 12) >>> 4;
        keys = new MediaProperty[tableSize];
        size = 0;
    }

    // Returns a mask: maxSize times 4/3, with all bits below the top set bit filled in. Example:
    // maxSize 3 gives 48 / 12 = 4, binary 100, filled to 111 = 7, so 8 slots with threshold 6.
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

    // Adding a key that is already present does nothing. Only a new key can trigger resize, which
    // runs before insert so the probe finds a free slot.
    public void add(MediaProperty property) {
		if (property == null) {
			throw new NullPointerException("PVM: cannot contain null value");
		}
		int index = indexOf(property);
		if (index < 0) {
			if (size >= threshold) {
				resize();
			}
			insert(property);
			size++;
		}
    }

    // Adds each occupied slot of the source; keys already here are skipped by add.
    public void addAll(PropertySet source) {
		for (int i = 0; i < source.keys.length; i++) {
			MediaProperty property = source.keys[i];
			if (property != null) {
				add(property);
			}
		}
    }

    // Probes from the home slot with == and returns false at the first empty slot; a null argument
    // throws NullPointerException when its hash is read.
    public boolean contains(MediaProperty property) {
		int index = property.hash & mask;
		while (true) {
			MediaProperty p = keys[index];
			if (p == property) {
				return true;
			} else if (p == null) {
				return false;
			}
			index++;
			index &= mask;
		}
    }

    @NonNull
    @Override
    public Iterator<MediaProperty> iterator() {
        return new PropertySetIterator(keys);
    }

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof PropertySet)) {
			return false;
		}
		PropertySet set = (PropertySet)object;
		if (size != set.size) {
			return false;
		}
		// Equal sizes, plus every key here being found in the other set, means both hold the same
		// keys, since neither set stores a key twice.
		for (int i = 0; i < keys.length; i++) {
			if (keys[i] != null && !set.contains(keys[i])) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Sum of property hashes, so it does not depend on slot order or table size.
		int h = 0;
		for (int i = 0; i < keys.length; i++) {
			if (keys[i] != null) {
				h += keys[i].hash;
			}
		}
		return h;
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
            builder.append(keys[i]);
        }
        builder.append('}');
        return builder.toString();
    }

    // Returns the slot holding property, or -1 when the probe run ends without it.
    private int indexOf(MediaProperty property) {
		int index = property.hash & mask;
		while (true) {
			MediaProperty p = keys[index];
			if (p == property) {
				return index;
			} else if (p == null) {
				break;
			}
			index++;
			index &= mask;
		}
        return -1;
    }

    // Takes the first null slot from the home slot; it does no duplicate check and leaves size
    // unchanged.
    private void insert(MediaProperty property) {
		int index = property.hash & mask;
		while (true) {
			if (keys[index] == null) {
				keys[index] = property;
				break;
			}
			index++;
			index &= mask;
		}
    }

    // Doubles the table and rehashes each key; mask changes before the loop because insert reads
    // it.
    private void resize() {
        MediaProperty[] previousKeys = keys;
        int newTableSize = keys.length * 2;
        threshold = (newTableSize * 12) >>> 4; // Integer radix 2 calculation of (x * 3) / 4
        mask = newTableSize - 1;
        keys = new MediaProperty[newTableSize];
        for (int i = 0; i < previousKeys.length; i++) {
            if (previousKeys[i] == null) continue;
            insert(previousKeys[i]);
        }
    }

    // Yields the occupied slots of the array it was given, in slot order; removal is not
    // supported.
    private static final class PropertySetIterator implements Iterator<MediaProperty> {

        @NonNull private final MediaProperty[] keys;
        private int index;

        public PropertySetIterator(@NonNull MediaProperty[] keys) {
            this.keys = keys;
            index = 0;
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
