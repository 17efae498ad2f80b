/*
 * Maps long keys to values held through weak references, using parallel arrays sorted by key and
 * searched by binary search. Deleting a key, or reading one whose value has been collected, turns
 * its slot into DELETED_MARKER and sets needsCompaction. compact later squeezes out dead slots; it
 * runs through maybeCompact, or inside put when the arrays are full. Lookups take the read lock
 * and changes take the write lock of a shared ReentrantReadWriteLock, and put also synchronizes on
 * the instance.
 */
package app.media4;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/** 
 * Map from sorted long keys to values that are held through weak references.
 * Entries whose values were collected are marked as deleted and removed
 * on the next compaction.
 * 
 * @param <E>
 */
public class WeakLongSparseArray<E> implements Cloneable {
	
	/**
	 * Compared by identity to mark a slot whose key stays in place but whose value is gone.
	 */
	private static final Object DELETED_MARKER = new Object();
	
	/**
	 * Adds 99 slots of headroom, so the default constructor starts with 100.
	 */
	private static int idealCapacity(int measuredSize){
		return measuredSize + 99;
	}
	
	/**
	 * Searches keyList[offSet, offSet+size) and returns the match index or the complement of the
	 * insertion point; keys 10, 20, 30 give 1 for 20, ~2 = -3 for 25 and ~3 = -4 for 40.
	 */
	private static int binarySearchKeys(long[] keyList, int offSet, int size, long targetKey){
        int left = offSet-1;
        int right = size+offSet;
        int index;
        // Keeps keyList[left] < target <= keyList[right], where left and right start just outside
        // the searched range.
        while (right - left > 1) {
            index = (right + left) / 2;
            if (keyList[index] < targetKey)
                left = index;
            else
                right = index;
        }
        if ( right == (size+offSet)) {
            return ~(size+offSet);
        } else if ( keyList[right] == targetKey ) {
            return right;
        } else {
            return ~right;
        }
	}
	
	private boolean needsCompaction = false;
	private long[] keys;
	private Object[] values;
	
	private int size;

	
	ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	
	private void compact(){
		lock.writeLock().lock();
		try {
			// Moves live entries down in place and keeps key order; slots holding the marker, null
			// or a cleared reference are dropped.
			int currentSize = size;
			
			long[] currentKeys = keys;
			Object[] currentValues = values;
			
			int newSize = 0;
	        for (int i = 0; i < currentSize; i++) {
	            Object thisCurrentValue = currentValues[i];
	            if ( thisCurrentValue != DELETED_MARKER ){
	            	Reference actualReturn = (WeakReference)thisCurrentValue;
	            	if ( actualReturn != null ) {
	            		if ( actualReturn.get() != null ){
	                        if ( i != newSize ) {
	                            currentKeys[newSize] = currentKeys[i];
	                            currentValues[newSize] = actualReturn;
	                            // Clears the old slot so the moved reference is held only once.
	                            currentValues[i] = null;
	                        }
	                        newSize++;
	            		}
	            	}
	            }
	        }
			needsCompaction = false;
			size = newSize;
		} finally {
			lock.writeLock().unlock();
		}
	}
	
    public E get(long requestedKey) {
        return getOrDefault(requestedKey, null);
    }
    
    public E getOrDefault(long key, E returnIfNoObtain) {
		lock.readLock().lock();
		try {
			// Returns the default for a missing key, a deleted slot or a collected value.
			int currentKeyIndex = binarySearchKeys(keys, 0, size, key);
			if ( currentKeyIndex >= 0 ) {
				Object fnd = values[currentKeyIndex];
				if ( fnd != DELETED_MARKER ){
					@SuppressWarnings("unchecked")
					Reference<E> actualReturn = (WeakReference<E>)fnd;
					E returnObtain = actualReturn.get();
					if ( returnObtain != null )
						returnIfNoObtain = returnObtain;
					else {
						// Turning a cleared reference into the marker lets later lookups and
						// compaction treat the slot as deleted.
						values[currentKeyIndex] = DELETED_MARKER;
						needsCompaction = true;
					}
				}
			}
			return returnIfNoObtain;
		} finally {
			lock.readLock().unlock();
		}
	}

    /**
     * Drops the value references but leaves the keys array as is; with size 0 those keys are never
     * searched.
     */
    public void clear() {
		lock.writeLock().lock();
		try {
			int currentSize = size;
			Object[] currentObjects = values;
	        for (int i=0; i<currentSize; i++) {
	            currentObjects[i] = null;
	        }
	        size = 0;
			needsCompaction = false;
		} finally {
			lock.writeLock().unlock();
		}
    }

    /**
     * Removes the mapping from the specified key, if there was any.
     */
    public void delete(long key) {
		lock.writeLock().lock();
		try {
			
			// Only marks the slot and leaves the key in place, so a later put of the same key
			// reuses that slot; the arrays shrink only on compaction.
			int currentKeyIndex = binarySearchKeys(keys, 0, size, key);
			if ( currentKeyIndex >= 0 ){
				Object[] currentValues = values;
				if ( currentValues[currentKeyIndex] != DELETED_MARKER ) {
					currentValues[currentKeyIndex] = DELETED_MARKER;
					needsCompaction = true;
				}
			}
		} finally {
			lock.writeLock().unlock();
		}
    }
	
    /**
     * Same as {@link #delete(long)}.
     * 
     * @param key
     */
    public void remove(long key){
    	delete(key);
    }

    /**
     * Copies the key and value arrays so that later inserts and deletes stay separate, while the
     * WeakReference objects themselves are shared; size and needsCompaction carry over through
     * super.clone.
     */
    @Override
    @SuppressWarnings("unchecked")
	public WeakLongSparseArray<E> clone(){
    	WeakLongSparseArray<E> clone = null;
        try {
            clone = (WeakLongSparseArray<E>) super.clone();
            clone.keys = keys.clone();
            clone.values = values.clone();
        } catch (CloneNotSupportedException cnse) {
            /* ignore */
        }
        return clone;
    }
	
    /**
     * Checks if compaction is needed and runs clean-up ({@link WeakLongSparseArray#compact})
     * if necessary.
     */
    public void maybeCompact(){
    	// Compaction happens only here or in put when the arrays are full, so callers that delete
    	// often call this to reclaim slots.
    	if ( needsCompaction )
    		compact();
    }
    
    /**
     * Starts with capacity 100 through idealCapacity(1).
     */
    public WeakLongSparseArray(){
    	this(1);
    }
    
    public WeakLongSparseArray(int initialCapcity){
		int ideal = idealCapacity(initialCapcity);
		keys = new long[ideal];
		values = new Object[ideal];
		size = 0;
    }

	/**
	 * Adds a mapping from the specified key to the specified value, replacing
	 * the previous mapping from the specified key if there was one.
	 */
	public synchronized void put(long key, E value){
		lock.writeLock().lock();
		try {
			
			int currentKeyIndex = binarySearchKeys(keys, 0, size, key);
			
            // For an existing key, the value is replaced in place, whether the slot held a live
            // reference, a cleared one or the marker.
            if (currentKeyIndex >= 0) {
            	Reference newRef = new WeakReference(value);
            	values[currentKeyIndex] = newRef;
                return;
            }

            currentKeyIndex = ~currentKeyIndex;

            // The insertion point holds the next larger key, so overwriting a deleted slot there
            // keeps the keys sorted; inserting 25 before a deleted 30 reuses that slot.
            if (currentKeyIndex < size && values[currentKeyIndex] == DELETED_MARKER) {
            	keys[currentKeyIndex] = key;
            	Reference newRef = new WeakReference(value);
                values[currentKeyIndex] = newRef;
                return;
            }

            // Compaction is tried only when the arrays are full, since it may free room and avoid
            // growing them.
            if (needsCompaction && size >= keys.length) {
                compact();

                // Search again because indices may have changed.
                currentKeyIndex = ~binarySearchKeys(keys, 0, size, key);
            }
            // Grows the arrays to size + 100 and copies all existing entries.
            if ( size >= keys.length ) {
            	int n = idealCapacity(size + 1);
            	long[] newKeys = new long[n];
            	Object[] newValues = new Object[n];
            	System.arraycopy(keys, 0, newKeys, 0, keys.length);
            	System.arraycopy(values, 0, newValues, 0, values.length);
            	keys = newKeys;
            	values = newValues;
            }

            // Shifts the tail one slot to the right to open the insertion point.
            int toBeMovedCount = size - currentKeyIndex;
            if ( toBeMovedCount != 0 ) {
                System.arraycopy(keys, currentKeyIndex, keys, currentKeyIndex + 1, toBeMovedCount);
                System.arraycopy(values, currentKeyIndex, values, currentKeyIndex + 1, size - currentKeyIndex);
            }

            keys[currentKeyIndex] = key;
            Reference newRef = new WeakReference(value);
            values[currentKeyIndex] = newRef;
            size++;
		} finally {
			lock.writeLock().unlock();
		}
	}
}
