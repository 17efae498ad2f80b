package com.altarel.IMP.imagemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import java.util.HashMap;

/**
 * In-memory bitmap cache with two LRU levels. Entries sharing a key are chained, newest first.
 * put, get, removeAll, clear and setMaxSize hold lock.
 */
final class BitmapCache
{
    /**
     * Bytes (2 MB) until setMaxSize is called. A single entry may take at most half the limit.
     */
    private static final int DEFAULT_SIZE = 2 * 1024 * 1024;
    private static final int FIRST_LEVEL = 0;
    private static final int LEVEL_COUNT = 2;

    public final Object lock = new Object();
    private HashMap<String, CacheEntry> entries;
    private CacheEntry[] heads;
    private CacheEntry[] tails;
    private int maxEntrySize;
    private int maxSize;
    private int size;

    /**
     * The flags bit 1 marks a native-size bitmap. Bit 2 makes the entry eligible for the aspect
     * and closest-size lookups.
     */
    private static final class CacheEntry
    {
        Bitmap bitmap;

        String key;   // hash map key
        byte list;  // 0 - first level cache, 1 - second level cache

        byte orientation;
        byte flags;

        short width;  // scaled bitmap
        short height;

        int cacheId;

        CacheEntry keyNext;   // points to next entry in the hash map, if more than one share the same key
        CacheEntry prevInList;  // previous in the LRU list
        CacheEntry nextInList;  // next in the LRU list

        @Override
        public String toString()
        {
            return "   Image(\"" + key + "\", w: " + width + ", h: " + height + ", o: " + orientation +
                    ", hints: " + flags + ", bid: " + cacheId + ", size: " +
                    (String.format("%,d KB", sizeOf(bitmap) / 1024)) + ")\n";
        }
    }

    public BitmapCache()
    {
        entries = new HashMap<>();
        heads = new CacheEntry[LEVEL_COUNT];
        tails = new CacheEntry[LEVEL_COUNT];
        maxSize = DEFAULT_SIZE;
        maxEntrySize = maxSize / 2;
    }

    /**
     * Sizes the cache from heap and screen: about sizeFactor screens of ARGB pixels, held between
     * the min and max heap fractions.
     */
    public static int computeMaxSize(@NonNull Context context, float minSizeFactor, float maxSizeFactor, float sizeFactor)
    {
        long maxMemory = Runtime.getRuntime().maxMemory();
        long threshold = Long.MAX_VALUE;

        // maxMemory() reports Long.MAX_VALUE when the heap has no limit. 16 MB is then assumed so
        // the fractions stay meaningful.
        if(maxMemory == threshold)
        {
            maxMemory = 16 * 1024 * 1024;
        }

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point displaySize = new Point();

        display.getSize(displaySize);

        // 4 bytes per pixel. Example: 1080x1920 is 8,294,400 bytes.
        int screenMemSize = displaySize.x * 4 * displaySize.y;

        // Example: a 256 MB heap with factors 0.17, 0.3 and 4.0 and a 1080x1920 screen gives
        // max(45.6M, 33.2M), capped at 80.5M, so 45.6M.
        return (int) Math.min(Math.max(minSizeFactor * maxMemory, sizeFactor * screenMemSize), maxSizeFactor * maxMemory);
    }

    /**
     * Unlinks the entry from both its key chain and its level list and returns the bytes freed.
     * The entry must be in its key's chain, since the walk does not stop on null.
     */
    private int removeEntry(CacheEntry entry)
    {
        if(entry == null)
            return 0;

        String key = entry.key;
        CacheEntry prev = null;
        CacheEntry e = entries.get(key);

        while (e != entry)
        {
            CacheEntry next = e.keyNext;
            prev = e;
            e = next;
        }

        if (prev != null)
        {
            prev.keyNext = entry.keyNext;
        }
        else
        {
            CacheEntry next = entry.keyNext;

            if (next != null)
                entries.put(key, next);
            else
                entries.remove(key);
        }

        // The entry's own prev and next links are left intact. evictUntil depends on this to
        // continue after a removal.
        byte list = entry.list;

        if (entry.prevInList != null)
            entry.prevInList.nextInList = entry.nextInList;
        else
            heads[list] = entry.nextInList;

        if (entry.nextInList != null)
            entry.nextInList.prevInList = entry.prevInList;
        else
            tails[list] = entry.prevInList;

        int bytes = sizeOf(entry.bitmap);

        size -= bytes;

        return bytes;
    }

    /**
     * Uses row stride times height, so padding is counted.
     */
    private static int sizeOf(Bitmap bitmap)
    {
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    public int getMaxSize()
    {
        synchronized (lock)
        {
            //noinspection UnnecessaryLocalVariable
            int result = maxSize;

            return result;
        }
    }

    /**
     * Not synchronized itself. Callers in this class invoke it while holding lock.
     */
    public CacheEntry find(String key, int imageWidth, int imageHeight, int scaleMode)
    {
        CacheEntry entry = entries.get(key);

        if (entry == null)
        {
            // The image is not in the cache
            return null;
        }

        // A negative dimension asks for the native-size bitmap, whatever scaleMode is.
        if (imageWidth < 0 || imageHeight < 0)
        {
            // The request is for the native size, so look for the entry flagged as native
            while (entry != null)
            {
                if ((entry.flags & 1) != 0)
                {
                    return entry;
                }

                entry = entry.keyNext;
            }

            // The native bitmap is not in the cache
            return null;
        }
        else if (scaleMode == 0)
        {
            while (entry != null)
            {
                // For a ScaleMode.ScaleToFill, we need an exact match between the width and height. We
                // loop through the list of bitmaps to find an appropriately sized bitmap.
                if (entry.width == imageWidth && entry.height == imageHeight)
                    return entry;

                entry = entry.keyNext;
            }
        }
        else if (scaleMode == 1)
        {
            while (entry != null)
            {
                // For a ScaleMode.ScaleAspectFit, one side must match and the other must be equal or
                // less than the requested value. We loop through the list of bitmaps to find
                // an appropriately sized image.
                if ((entry.flags & 2) != 0)
                {
                    if ((entry.width == imageWidth && entry.height <= imageHeight) ||
                            (entry.height == imageHeight && entry.width <= imageWidth))
                    {
                        return entry;
                    }
                }

                entry = entry.keyNext;
            }
        }
        else if (scaleMode == 2)
        {
            while (entry != null)
            {
                // For a ScaleMode.ScaleAspectFill, one side must match and the other must be equal or
                // exceed the requested value. We loop through the list of bitmaps to find
                // an appropriately sized image.
                if ((entry.flags & 2) != 0)
                {
                    if ((entry.width == imageWidth && entry.height >= imageHeight) ||
                            (entry.height == imageHeight && entry.width >= imageWidth))
                    {
                        return entry;
                    }
                }

                entry = entry.keyNext;
            }
        }
        else if (scaleMode == 3)
        {
            // Search for the closest image to the requested size
            CacheEntry best = null;
            int dx0 = Integer.MAX_VALUE;
            int dy0 = Integer.MAX_VALUE;

            while (entry != null)
            {
                // Calculate the difference between the image dimensions and the requested
                // dimensions
                int dx = Math.abs(entry.width - imageWidth);
                int dy = Math.abs(entry.height - imageHeight);

                // An entry replaces the best match only if it is no farther on either axis. On a
                // tie, the later (older) entry in the chain wins.
                if ((entry.flags & 2) != 0 && dx <= dx0 && dy <= dy0)
                {
                    if (dx == 0 && dy == 0)
                    {
                        // This is the best match possible
                        return entry;
                    }

                    best = entry;
                    dx0 = dx;
                    dy0 = dy;
                }

                entry = entry.keyNext;
            }

            return best;
        }

        // The image is not in the cache
        return null;
    }

    /**
     * Each removal changes the chain head for key, so the lookup is repeated until nothing is
     * left.
     */
    public void removeAll(String key)
    {
        synchronized (lock)
        {
            CacheEntry e = entries.get(key);

            while (e != null)
            {
                removeEntry(e);

                // Continue the loop in case multiple images for the same URL have been cached
                e = entries.get(key);
            }
        }
    }

    /**
     * Returns false when the bitmap is recycled or larger than half the cache. Example: 512x512
     * ARGB is exactly 1 MB and is still accepted at the default size.
     */
    public boolean put(String key, Bitmap bitmap, int orientation, int bitmapKey, int level, int flags)
    {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        if (bitmap.isRecycled())
        {
            // Bitmap has been recycled
            return false;
        }

        // Don't add if the bitmap is too big for the cache
        int bytes = sizeOf(bitmap);

        if (bytes > maxEntrySize)
            return false;

        synchronized (lock)
        {
            // Delete the current bitmap, if present
            CacheEntry e = find(key, width, height, 0);

            // Only an entry with the exact same dimensions is replaced. Eviction then frees at
            // least this bitmap's size from the least recently used end.
            if (e != null)
                removeEntry(e);

            // Approximate the size of the Bitmap and free up memory
            // as needed to keep the size within limits
            if (size + bytes > maxSize)
                evictUntil(bytes);

            // Add the entry to the cache
            e = new CacheEntry();

            e.bitmap = bitmap;
            e.width = (short) width;
            e.height = (short) height;
            e.orientation = (byte) orientation;
            e.flags = (byte) flags;
            e.cacheId = bitmapKey;
            e.key = key;
            e.list = (byte) level;

            // A native bitmap also serves the scaled lookups that require bit 2.
            if ((flags & 1) != 0)
                e.flags |= 2;

            // The new entry goes to the front of the key chain, so lookups find the newest bitmap
            // first.
            CacheEntry first = entries.get(key);

            if (first != null)
                e.keyNext = first;

            entries.put(key, e);

            size += bytes;

            // Appending at the tail makes the new entry the most recently used in its level.
            if (tails[level] != null)
            {
                // There was a previous tail in the list, link it to the new entry
                tails[level].nextInList = e;
                e.prevInList = tails[level];
                tails[level] = e;
            }
            else
            {
                // The list was empty, add the new entry as head and tail
                heads[level] = e;
                tails[level] = e;
            }

            return true;
        }
    }

    /**
     * Returns null for a miss or a recycled bitmap. A hit becomes the most recently used entry in
     * its level.
     */
    public DecodedImage get(String key, int imageWidth, int imageHeight, int scaleMode)
    {
        synchronized (lock)
        {
            CacheEntry entry = find(key, imageWidth, imageHeight, scaleMode);

            if (entry == null)
                return null;

            if (entry.bitmap.isRecycled())
            {
                // Bitmap has been recycled, so remove it from our cache
                removeEntry(entry);

                return null;
            }

            // Move this item to the end of the list of recently used images
            int level = entry.list;

            // Already at the tail means already the most recent, so the list is left unchanged.
            if (tails[level] != entry)
            {
                // Detach from the list
                if (entry.prevInList != null)
                    entry.prevInList.nextInList = entry.nextInList;
                else
                    heads[level] = entry.nextInList;

                if (entry.nextInList != null)
                    entry.nextInList.prevInList = entry.prevInList;
                else
                    tails[level] = entry.prevInList;

                // Re-attach at the end
                tails[level].nextInList = entry;

                entry.nextInList = null;
                entry.prevInList = tails[level];

                tails[level] = entry;
            }

            // A fresh DecodedImage wraps the same cached Bitmap object.
            return new DecodedImage(entry.bitmap, entry.orientation, (entry.flags & 1) != 0, entry.cacheId);
        }
    }

    /**
     * The parameter is the number of bytes needed, not a target total. Level 0 is drained from its
     * head before level 1 is touched.
     */
    private int evictUntil(int size)
    {
        int n = 0;

        for (int i = FIRST_LEVEL; i < LEVEL_COUNT; i += 1)
        {
            CacheEntry e = heads[i];

            while (e != null)
            {
                n += removeEntry(e);

                if (n >= size)
                    break;

                // Valid after removal because removeEntry leaves the entry's own nextInList in
                // place.
                e = e.nextInList;
            }

            // Stop if we have free up enough bytes
            if (n >= size)
                break;
        }

        return n;
    }

    /**
     * Drops every reference without recycling any bitmap.
     */
    public void clear()
    {
        synchronized (lock)
        {
            entries.clear();

            for (int i = 0; i < LEVEL_COUNT; i += 1)
            {
                heads[i] = null;
                tails[i] = null;
            }

            size = 0;
        }
    }

    /**
     * The current contents are not trimmed. The new limit takes effect on the next put.
     */
    public void setMaxSize(int _maxSize)
    {
        synchronized (lock)
        {
            maxSize = _maxSize;
            maxEntrySize = maxSize / 2;
        }
    }
}
