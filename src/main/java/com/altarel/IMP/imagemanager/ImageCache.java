/*
 * Keeps image files on disk under generated names, indexed by a SQLite table and mirrored in
 * memory as a map from key to a chain of size variants. open() must run first: it opens the
 * database, which rebuilds the table and wipes the files on a schema version change, and loads the
 * chains from the rows. putBitmap, putStream and downloadBitmap write a file and record it through
 * insertEntry, which updates the map, the table and the running size, and evicts least recently
 * used entries past 256 MB. getBitmap and readExif read entries back, and a file that fails to
 * decode is removed from all three stores. Callers synchronize on the shared lock; insertEntry,
 * open and close do not take it themselves.
 */
package com.altarel.IMP.imagemanager;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.exifinterface.media.ExifInterface;

import app.media4.AppConfigHolder;

import com.altarel.realtimes.sdksupport.ExternalMediaProvider;
import com.altarel.realtimes.sdksupport.ExternalMediaQualityOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.UUID;

final class ImageCache
{
    /**
     * Bumping VERSION makes SQLiteOpenHelper call onUpgrade or onDowngrade, and both drop the
     * table and delete every cached file.
     */
    private static final int VERSION = 6;
    private static final String TABLE_NAME = "ZCACHE";

    /**
     * Public so callers can hold it across several calls; every synchronized block in the class
     * uses this object.
     */
    public final Object lock = new Object();
    private final Context context;
    private DatabaseHelper helper;
    private SQLiteDatabase database;
    /**
     * Maps a key to the head of a singly linked chain of CacheEntry variants that differ by width
     * and height, with new variants pushed at the head. It stays null until open().
     */
    private HashMap<String, CacheEntry> entries;
    private File cacheDir;
    private long maxSize;
    /**
     * Running sum of file sizes, added to by loadIndex and insertEntry and not reduced when
     * entries are removed, so insertEntry recomputes it with computeTotalSize before evicting.
     */
    private long totalSize;

    /**
     * One cached file for a key at one width and height, matching one table row keyed by (KEY,
     * WIDTH, HEIGHT).
     */
    private final static class CacheEntry
    {
        public String key;
        public int width;
        public int height;
        public int orientation;
        public String fileName;
        public int bucketId;
        public long fileSize;
        /**
         * Not stored in the table, so entries read by loadIndex start at 0 and sort ahead of
         * entries inserted or decoded since open() when evicting.
         */
        public long lastUsed;
        /**
         * Bit 0x01 is what findEntry looks for when asked with a negative size, and what
         * DecodedImage receives as its boolean.
         */
        public int flags;
        /**
         * Next older variant of the same key, or null at the end of the chain.
         */
        public CacheEntry next;

        @Override
        public String toString()
        {
            return "   Image(\"" + this.key + "\", w: " + this.width + ", h: " + this.height + ", o: " + this.orientation + ", filename: " + this.fileName + ", flags: " + this.flags + ", bid: " + this.bucketId +
                           ", size: " + String.format("%,d KB", this.fileSize / 1024) + ")\n";
        }
    }

    private final class DatabaseHelper extends SQLiteOpenHelper
    {
        public DatabaseHelper(Context context)
        {
            super(context, "imagecache.db", null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            try
            {
                db.beginTransaction();
                // Dropping first lets onUpgrade reuse onCreate to replace a table of any older
                // layout.
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
                // The composite primary key lets insertEntry's INSERT OR REPLACE overwrite the row
                // for an existing key and size instead of adding a second one.
                db.execSQL("CREATE TABLE " + TABLE_NAME + " ( KEY VARCHAR NOT NULL, WIDTH INT NOT NULL, HEIGHT INT NOT NULL, ORIENTATION INT NOT NULL, BUCKETID INT NOT NULL, FILENAME VARCHAR(255) NOT NULL, FILESIZE long NOT NULL, FLAGS INT NOT NULL, PRIMARY KEY(KEY, WIDTH, HEIGHT))");
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            onCreate(db);
            // The old rows are gone once the table is recreated, so the files they named are
            // deleted too; cacheDir is already set because the constructor assigns it before
            // creating the helper.
            clearFiles();
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // A lower schema version also resets the cache here, instead of failing with
            // SQLiteOpenHelper's default downgrade exception.
            onUpgrade(db, oldVersion, newVersion);
        }
    }

    public ImageCache(Context context)
    {
        this.context = context;
        // 268435456 is 256 * 1024 * 1024 bytes.
        this.maxSize = 268435456L; // 256 MB
        this.cacheDir = AppConfigHolder.getAppConfig().getCacheDirectory(context.getApplicationContext(), true);
        // Only builds the helper; the database is opened and the index loaded in open().
        this.helper = new DatabaseHelper(context.getApplicationContext());
    }

    private int readOrientation(File file) throws IOException
    {
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
        // A missing tag yields the default 1, and 0 is mapped to 1 as well, so callers always get
        // a nonzero orientation.
        return orientation != 0 ? orientation : 1;
    }

    /**
     * Decodes only when loadType is 1; any other value returns null without touching the file. A
     * failed decode removes the entry's file, row and chain link before throwing.
     */
    private Bitmap decodeEntry(String keyForLogging, int loadType, BitmapFactory.Options decodeOptions, CacheEntry
            cacheEntry) throws IOException
    {
        Bitmap bitmap = null;

        if (loadType == 1)
        {
            bitmap = decodeFile(cacheEntry.fileName, decodeOptions);

            // decoding may fail due to bogus image file; remove it from cache and bail on error
            if (bitmap == null)
            {
                removeEntry(cacheEntry);
                throw new IOException("corrupted image: " + keyForLogging);
            }
        }

        return bitmap;
    }

    /**
     * Returns null when the file cannot be opened or decoded, since an Exception is swallowed; an
     * Error such as OutOfMemoryError is rethrown after the stream is closed.
     */
    private Bitmap decodeFile(String fileName, BitmapFactory.Options opts)
    {
        File file = new File(cacheDir, fileName);
        FileInputStream fis = null;
        Bitmap bitmap = null;

        try
        {
            fis = new FileInputStream(file);
            bitmap = BitmapFactory.decodeStream(fis, null, opts);
        }
        catch (Exception e)
        {
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (IOException ee)
                {
                }
            }

            return bitmap;
        }
        catch (Throwable t)
        {
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (IOException e)
                {
                }
            }

            throw t;
        }

        try
        {
            fis.close();
        }
        catch (IOException e)
        {
        }

        return bitmap;
    }

    /**
     * The arguments choose one of three lookups: a negative w or h returns the first chained entry
     * with flag bit 0x01, flags 1 needs an exact width and height, and flags 0 returns the closest
     * variant. Any other flags value returns null. open() must have run so entries is not null.
     */
    private CacheEntry findEntry(String key, int w, int h, int flags)
    {
        CacheEntry head = entries.get(key);

        if (head == null)
        {
            return null;
        }

        if (w < 0 || h < 0)
        {
            while (head != null)
            {
                if ((head.flags & 0x01) != 0)
                {
                    return head;
                }

                head = head.next;
            }

            return null;
        }
        else if (flags == 1)
        {
            while (head != null)
            {
                if (head.width == w && head.height == h)
                {
                    return head;
                }

                head = head.next;
            }

            return null;
        }
        else if (flags == 0)
        {
            CacheEntry result = null;
            int minW = Integer.MAX_VALUE;
            int minH = Integer.MAX_VALUE;

            while (head != null)
            {
                int dw = Math.abs(head.width - w);
                int dh = Math.abs(head.height - h);

                // A candidate wins only if neither difference is worse than the current best, and
                // ties go to the later entry. For a 100x100 request over 120x90 (20, 10) then
                // 90x130 (10, 30), the second fails on height, so 120x90 is returned.
                if (dw <= minW && dh <= minH)
                {
                    // An exact size ends the search at once.
                    if (dw == 0 && dh == 0)
                    {
                        return head;
                    }

                    result = head;
                    minW = dw;
                    minH = dh;
                }

                head = head.next;
            }

            return result;
        }

        return null;
    }

    @NonNull
    private File newCacheFile(String key, String extension)
    {
        String name = generateFileName(key, extension);
        if (name == null)
        {
            new IllegalStateException();
        }

        File file = new File(cacheDir, name);

        // Removes any file already at that path, so the new file starts empty.
        if (file.exists())
        {
            file.delete();
        }

        return file;
    }

    /**
     * Frees at least bytes, when enough entries exist, by removing entries starting from the
     * oldest lastUsed. Only the map values, the head of each key's chain, are collected for
     * sorting.
     */
    private void evict(final long bytes)
    {
        ArrayList<CacheEntry> sortedEntries = new ArrayList<CacheEntry>(entries.size());
        for (CacheEntry e : entries.values())
        {
            sortedEntries.add(e);
        }

        Collections.sort(sortedEntries, new Comparator<CacheEntry>()
        {
            @Override
            public int compare(CacheEntry o1, CacheEntry o2)
            {
                if (o1.lastUsed < o2.lastUsed)
                {
                    return -1;
                }
                else if (o1.lastUsed > o2.lastUsed)
                {
                    return 1;
                }

                return 0;
            }
        });

        long sum = 0;

        int count = sortedEntries.size();
        for (int i = 0; i < count; i++)
        {
            CacheEntry e = sortedEntries.get(i);
            sum += e.fileSize;
            removeEntry(e);

            // Checked after each removal, so the last entry removed may overshoot: to free 5 MB
            // from oldest entries of 3 MB and 4 MB, both go, freeing 7 MB.
            if (sum >= bytes)
            {
                break;
            }
        }
    }

    /**
     * Deletes the file, the table row and the chain link; failures of the first two are ignored,
     * so the in-memory chain is always updated.
     */
    private void removeEntry(CacheEntry entry)
    {
        // remove file
        try
        {
            File file = new File(cacheDir, entry.fileName);
            if (file.exists())
            {
                file.delete();
            }
        }
        catch (Exception e)
        {
        }

        // remove from db
        try
        {
            // Only the key goes through a bind argument; width and height are ints appended to the
            // SQL text.
            database.execSQL("DELETE FROM " + TABLE_NAME + " WHERE (KEY, WIDTH, HEIGHT) = (?, " + entry.width + ", " + entry.height + ")", new String[]{entry.key});
        }
        catch (Exception e)
        {
        }

        // remove from hash
        CacheEntry e = entries.get(entry.key);
        CacheEntry previous = null;

        while (e != null)
        {
            if (e == entry)
            {
                // Unlinking from the middle keeps the map head, while removing the head promotes
                // the next variant or drops the key once the chain is empty.
                if (previous != null)
                {
                    previous.next = e.next;
                }
                else if (e.next != null)
                {
                    entries.put(entry.key, e.next);
                }
                else
                {
                    entries.remove(entry.key);
                }

                break;
            }

            previous = e;
            e = e.next;
        }
    }

    /**
     * Doubles inSampleSize until the entry's size divided by it fits both the configured max
     * dimension and the max pixel count. With an 8000x6000 entry, a start of 1, max dimension 4096
     * and max pixels 16,000,000: 8000 > 4096 forces 2, giving 4000x3000 and 12,000,000 pixels,
     * which fits.
     */
    private void fitSampleSize(CacheEntry entry, BitmapFactory.Options opts)
    {
        int maxWidth = AppConfigHolder.getAppConfig().getMaxDimension();
        int maxHeight = AppConfigHolder.getAppConfig().getMaxDimension();
        int maxPixels = AppConfigHolder.getAppConfig().getMaxPixels();

        // Values below 1 are raised to 1 so the divisions below are valid.
        if (opts.inSampleSize < 1)
        {
            opts.inSampleSize = 1;
        }

        int rw = entry.width / opts.inSampleSize;
        int rh = entry.height / opts.inSampleSize;
        int pixels = rw * rh;

        while (rw > maxWidth || rh > maxHeight || pixels > maxPixels)
        {
            opts.inSampleSize *= 2;
            rw = rw / 2;
            rh = rh / 2;
            pixels = pixels / 4;
        }
    }

    /**
     * Copies in 8 KB chunks and leaves the input stream open for the caller; a partly written file
     * is deleted before the failure is rethrown.
     */
    private void copyStream(InputStream is, File file) throws IOException
    {
        OutputStream os = null;

        try
        {
            os = new FileOutputStream(file);

            byte[] buf = new byte[8192];
            int len;

            while ((len = is.read(buf)) != -1)
            {
                os.write(buf, 0, len);
            }
        }
        catch (Throwable t)
        {
            file.delete();

            throw t; // rethrow
        }
        finally
        {
            if (os != null)
            {
                os.close();
            }
        }
    }

    private boolean ensureDirectory()
    {
        // mkdir creates only the last path level, so the parent must already exist.
        if (!(cacheDir.exists() || cacheDir.mkdir()))
        {
            return false;
        }

        return cacheDir.isDirectory();
    }

    // Limit file name to at most 255 chars
    private String generateFileName(String key, String extension)
    {
        // A random UUID string is 36 characters, so only a long extension can push the name past
        // 255.
        String name = UUID.randomUUID().toString();
        if (extension != null && extension.length() > 0)
        {
            name = name + "." + extension;
        }
        int length = name.length();
        if (length > 255)
        {
            name = name.substring(0, 255);
        }
        return name;
    }

    private void clearFiles()
    {
        // listFiles returns null when cacheDir is missing or not a directory, and then nothing is
        // deleted.
        File[] files = cacheDir.listFiles();
        if (files != null)
        {
            for (int i = 0; i < files.length; i++)
            {
                files[i].delete();
            }
        }
    }

    /**
     * Rebuilds the chains from every table row, pushing each row at the head of its key's chain
     * and adding its size to totalSize, with lastUsed left at 0.
     */
    private void loadIndex()
    {
        Cursor cursor = null;

        try
        {
            cursor = database.rawQuery("SELECT * FROM " + TABLE_NAME, null);

            if (cursor.moveToFirst())
            {
                int keyIndex = cursor.getColumnIndex("KEY");
                int widthIndex = cursor.getColumnIndex("WIDTH");
                int heightIndex = cursor.getColumnIndex("HEIGHT");
                int orientationIndex = cursor.getColumnIndex("ORIENTATION");
                int bucketIdIndex = cursor.getColumnIndex("BUCKETID");
                int fileNameIndex = cursor.getColumnIndex("FILENAME");
                int fileSizeIndex = cursor.getColumnIndex("FILESIZE");
                int flagsIndex = cursor.getColumnIndex("FLAGS");

                do
                {
                    String key = cursor.getString(keyIndex);

                    CacheEntry entry = new CacheEntry();
                    entry.key = key;
                    entry.width = cursor.getInt(widthIndex);
                    entry.height = cursor.getInt(heightIndex);
                    entry.orientation = cursor.getInt(orientationIndex);
                    entry.bucketId = cursor.getInt(bucketIdIndex);
                    entry.fileName = cursor.getString(fileNameIndex);
                    entry.fileSize = cursor.getLong(fileSizeIndex);
                    entry.flags = cursor.getInt(flagsIndex);

                    CacheEntry head = entries.get(key);
                    entries.put(key, entry);
                    entry.next = head;

                    totalSize += entry.fileSize;
                }
                while (cursor.moveToNext());
            }
        }
        catch (Exception e)
        {
            // problem reading the index - delete the cached files
            clearFiles();
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    // returns null if not present
    public ExifInterface readExif(String key) throws IOException
    {
        synchronized (lock)
        {
            // Only the head of the chain, the most recently added variant, is read.
            CacheEntry entry = entries.get(key);
            ExifInterface result = null;

            if (entry != null && entry.fileName != null)
            {
                File file = new File(cacheDir, entry.fileName);
                result = new ExifInterface(file.getAbsolutePath());
            }

            return result;
        }
    }

    // loadType: 1 = decode the bitmap, otherwise only the dimensions are returned
    public DecodedImage getBitmap(String key, int w, int h, BitmapFactory.Options decodeOptions, int loadType)
    {
        synchronized (lock)
        {
            // Mode 0 picks the closest stored size, or the flag-bit lookup when w or h is
            // negative.
            CacheEntry fullSizeEntry = findEntry(key, w, h, 0);
            if (fullSizeEntry == null)
            {
                return null;
            }

            Bitmap bitmap = null;

            if (loadType == 1)
            {
                bitmap = decodeFile(fullSizeEntry.fileName, decodeOptions);

                // decoding may fail due to bogus image file or because file does not exist; remove entry from cache and bail on error
                if (bitmap == null)
                {
                    removeEntry(fullSizeEntry);
                    return null;
                }
            }

            // Only a full decode counts as a use for eviction order; lookups that return
            // dimensions only leave lastUsed as it is.
            if (loadType == 1)
            {
                fullSizeEntry.lastUsed = System.currentTimeMillis();
            }

            if (bitmap != null)
            {
                return new DecodedImage(bitmap, fullSizeEntry.orientation, (fullSizeEntry.flags & 0x01) != 0, fullSizeEntry.bucketId);
            }
            else
            {
                // Without a decode, the stored width and height take the bitmap's place.
                return new DecodedImage(fullSizeEntry.width, fullSizeEntry.height, fullSizeEntry.orientation, (fullSizeEntry.flags & 0x01) != 0, fullSizeEntry.bucketId);
            }
        }
    }

    public DecodedImage putBitmap(String key, Bitmap bitmap, int orientation, int bucketId, int flags) throws IOException
    {
        if (bitmap == null)
        {
            return null;
        }

        if (bitmap.isRecycled())
        {
            return null;
        }

        synchronized (lock)
        {
            File file = null;
            FileOutputStream fos = null;

            try
            {
                ensureDirectory();

                String fileName = generateFileName(key, "png");
                if (fileName == null)
                {
                    throw new IllegalStateException();
                }
                file = new File(cacheDir, fileName);

                if (file.exists())
                {
                    file.delete();
                }

                fos = new FileOutputStream(file);
                // PNG is lossless, so the quality value 90 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
                fos.flush();
                // Closed before insertEntry, because insertEntry reads the file's bounds and
                // length from disk.
                fos.close();

                insertEntry(key, file, orientation, bucketId, flags);

                return new DecodedImage(bitmap, orientation, (flags & 0x01) != 0, bucketId);
            }
            catch (IOException e)
            {
                if (fos != null)
                {
                    try
                    {
                        fos.close();
                    }
                    catch (Exception ee)
                    {
                    }

                    // The partly written file is deleted only when the output stream had been
                    // opened.
                    file.delete();
                }

                throw e; // rethrow exception
            }
        }
    }

    public DecodedImage putStream(String key, InputStream stream, String extension, int bucketId, int flags, int loadType, BitmapFactory.Options decodeOptions) throws IOException
    {
        if (stream == null)
        {
            return null;
        }

        synchronized (lock)
        {
            ensureDirectory();

            File file = newCacheFile(key, extension);

            // The caller's stream is read to its end but not closed here.
            copyStream(stream, file);

            // Orientation comes from the copied file's EXIF data rather than from the caller.
            int orientation = readOrientation(file);

            // Recorded before decoding so that decodeEntry can remove it again if the file is
            // corrupt.
            CacheEntry cacheEntry = insertEntry(key, file, orientation, bucketId, flags);

            Bitmap bitmap = decodeEntry(key, loadType, decodeOptions, cacheEntry);

            if (loadType == 1)
            {
                return new DecodedImage(bitmap, orientation, (cacheEntry.flags & 0x01) != 0, bucketId);
            }
            else
            {
                return new DecodedImage(cacheEntry.width, cacheEntry.height, cacheEntry.orientation, (cacheEntry.flags & 0x01) != 0, bucketId);
            }
        }
    }

    /**
     * The lock is held across the download, so every other synchronized call on this cache waits
     * for it to finish. The entry is always stored with flag bit 0x01 and always decoded.
     */
    public DecodedImage downloadBitmap(String key, app.media4.ImageRequest request, ExternalMediaProvider externalMediaProvider, String extension, BitmapFactory.Options decodeOptions, ExternalMediaQualityOptions options) throws IOException
    {
        int bucketId = request.getIndex();
        synchronized (lock)
        {
            ensureDirectory();

            File file = newCacheFile(key, extension);

            externalMediaProvider.downloadFile(Uri.parse(request.getUrl().toString()), file, -1, options);

            int orientation = readOrientation(file);

            CacheEntry cacheEntry = insertEntry(key, file, orientation, bucketId, 0x01);

            // adjusts decodeOptions.inSampleSize to the configured size limits
            fitSampleSize(cacheEntry, decodeOptions);

            Bitmap bitmap = decodeEntry(key, 1, decodeOptions, cacheEntry);

            return new DecodedImage(bitmap, orientation, (cacheEntry.flags & 0x01) != 0, bucketId);
        }
    }

    /**
     * Runs inside the callers' lock and does not take it itself. Width and height come from a
     * bounds-only decode of the file on disk.
     */
    public CacheEntry insertEntry(String key, File file, int orientation, int bucketId, int flags) throws SQLException
    {
        // read dimensions from file
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
        int w = opts.outWidth;
        int h = opts.outHeight;
        String fileName = file.getName();

        // If the file is not a decodable image, outWidth and outHeight are -1, so findEntry takes
        // its flag-bit branch instead of matching an exact size.
        CacheEntry newEntry = findEntry(key, w, h, 1);

        if (newEntry == null)
        {
            newEntry = new CacheEntry();
            newEntry.key = key;
            newEntry.width = w;
            newEntry.height = h;

            CacheEntry head = entries.get(key);
            entries.put(key, newEntry);
            newEntry.next = head;
        }
        else if (newEntry.fileName != null && !newEntry.fileName.equals(fileName))
        {
            new File(cacheDir, newEntry.fileName).delete();
        }

        newEntry.orientation = orientation;
        newEntry.fileName = fileName;
        newEntry.fileSize = file.length();
        newEntry.lastUsed = System.currentTimeMillis();
        newEntry.flags = flags;
        newEntry.bucketId = bucketId;

        // After a replacement the sum still holds the old file's size, until computeTotalSize
        // below recomputes it once the cap is passed.
        totalSize += newEntry.fileSize;

        try
        {
            database.execSQL("INSERT OR REPLACE INTO " + TABLE_NAME + " (KEY, WIDTH, HEIGHT, ORIENTATION, BUCKETID, FILENAME, FILESIZE, FLAGS) VALUES (?, " +
                                       newEntry.width + ", " + newEntry.height + ", " + newEntry.orientation + ", " + newEntry.bucketId + ", ?, " + newEntry.fileSize + ", " + newEntry.flags + ")",
                    new String[]{newEntry.key, newEntry.fileName});
        }
        catch (SQLException e)
        {
            // On a failed insert, the entry's file and chain link are removed before rethrowing,
            // so memory and disk match the table.
            removeEntry(newEntry);
            throw e; // rethrow
        }

        // The running total is recomputed first, and eviction runs only if the real total still
        // exceeds maxSize, freeing the excess: 260 MB against the 256 MB cap evicts at least 4 MB.
        if (totalSize > maxSize)
        {
            totalSize = computeTotalSize();

            if (totalSize > maxSize)
            {
                evict(totalSize - maxSize);
            }
        }

        return newEntry;
    }

    public void open()
    {
        // When already open, a repeat call keeps the current map and database.
        if (database != null)
        {
            return;
        }

        // May run onCreate, onUpgrade or onDowngrade before returning, so any reset happens before
        // the index is loaded.
        database = helper.getWritableDatabase();
        entries = new HashMap<String, CacheEntry>();
        totalSize = 0;

        loadIndex();
    }

    public void close()
    {
        // Clearing database lets a later open() reopen it and reload the index.
        helper.close();
        database = null;
    }

    public long computeTotalSize()
    {
        synchronized (lock)
        {
            long sum = 0;

            // Walks every chain, so all size variants are counted, not only the heads.
            for (CacheEntry e : entries.values())
            {
                while (e != null)
                {
                    sum += e.fileSize;
                    e = e.next;
                }
            }

            return sum;
        }
    }

    public long getMaxSize()
    {
        synchronized (lock)
        {
            return maxSize;
        }
    }
}
