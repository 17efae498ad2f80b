/*
 * Groups media items into file-size sections by mapping each item's size to one of fifteen
 * descending size buckets, opening a new section whenever the bucket differs from the previous
 * item's. Bucket titles and sort keys are string resources resolved through the application
 * context. Each section stores its bucket's lower bound as its value.
 */
package com.altarel.IMP.ui.viewcontroller.sectioning;

import android.content.Context;

import androidx.annotation.NonNull;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;

import java.util.ArrayList;
import java.util.List;

import resources.StringIds;

public final class FileSizeSectionsGenerator extends SectionsGenerator {
    /**
     * One size band: a pair of string resources for its labels, plus the exclusive lower bound
     * that an item's size must exceed to fall in it.
     */
    private static final class SizeBucket {
        int titleResId;

        int subtitleResId;

        long minSize;

        SizeBucket(int titleResId, int subtitleResId, long minSize) {
            this.titleResId = titleResId;
            this.subtitleResId = subtitleResId;
            this.minSize = minSize;
        }
    }

    private Context context;

    /**
     * Ordered from the largest bound down, which bucketFor relies on because it returns the first
     * match. The last two bounds, 0 and -1, catch sizes from one byte up to one mebibyte, and
     * empty files.
     */
    private SizeBucket[] buckets;

    public FileSizeSectionsGenerator(@NonNull Context context) {
        this.context = context.getApplicationContext();

        buckets = new SizeBucket[15];
        buckets[0] = new SizeBucket(StringIds.fileSizeOver4GbTitle, StringIds.fileSizeOver4GbSubtitle, 4294967296l);
        buckets[1] = new SizeBucket(StringIds.fileSizeOver3GbTitle, StringIds.fileSizeOver3GbSubtitle, 3221225472l);
        buckets[2] = new SizeBucket(StringIds.fileSizeOver2GbTitle, StringIds.fileSizeOver2GbSubtitle, 2147483648l);
        buckets[3] = new SizeBucket(StringIds.fileSizeOver1GbTitle, StringIds.fileSizeOver1GbSubtitle, 1073741824l);
        buckets[4] = new SizeBucket(StringIds.fileSizeOver750MbTitle, StringIds.fileSizeOver750MbSubtitle, 750 * 1024l * 1024l);
        buckets[5] = new SizeBucket(StringIds.fileSizeOver500MbTitle, StringIds.fileSizeOver500MbSubtitle, 500 * 1024l * 1024l);
        buckets[6] = new SizeBucket(StringIds.fileSizeOver250MbTitle, StringIds.fileSizeOver250MbSubtitle, 250 * 1024l * 1024l);
        buckets[7] = new SizeBucket(StringIds.fileSizeOver100MbTitle, StringIds.fileSizeOver100MbSubtitle, 100 * 1024l * 1024l);
        buckets[8] = new SizeBucket(StringIds.fileSizeOver50MbTitle, StringIds.fileSizeOver50MbSubtitle, 50 * 1024l * 1024l);
        buckets[9] = new SizeBucket(StringIds.fileSizeOver25MbTitle, StringIds.fileSizeOver25MbSubtitle, 25 * 1024l * 1024l);
        buckets[10] = new SizeBucket(StringIds.fileSizeOver10MbTitle, StringIds.fileSizeOver10MbSubtitle, 10 * 1024l * 1024l);
        buckets[11] = new SizeBucket(StringIds.fileSizeOver5MbTitle, StringIds.fileSizeOver5MbSubtitle, 5 * 1024l * 1024l);
        buckets[12] = new SizeBucket(StringIds.fileSizeOver1MbTitle, StringIds.fileSizeOver1MbSubtitle, 1 * 1024l * 1024l);
        buckets[13] = new SizeBucket(StringIds.fileSizeUnder1MbTitle, StringIds.fileSizeUnder1MbSubtitle, 0);
        buckets[14] = new SizeBucket(StringIds.fileSizeEmptyTitle, StringIds.fileSizeEmptySubtitle, -1);
    }

    /**
     * A size of 600 MiB fails every bound above 500 MiB and lands in the 500 MB bucket. Exactly
     * 1048576 bytes is not greater than the 1 MiB bound, so it falls to the under-1 MB bucket. A
     * size of 0 reaches the -1 bucket, and sizes of -1 or below match nothing and get that same
     * last bucket.
     */
    private SizeBucket bucketFor(long size) {
        for (SizeBucket bucket: buckets) {
            if (size > bucket.minSize)
                return bucket;
        }

        return buckets[buckets.length - 1];
    }

    @NonNull
    @Override
    List<Section> buildSections(@NonNull List<MediaEntity> entities) {
        List<Section> sections = new ArrayList<Section>();
        Section section = null;
        SizeBucket prevBucket = null;
        int position = 0;
        int count = 0;

        for (MediaEntity entity: entities) {
            SizeBucket bucket = bucketFor(((MediaItem)entity).getFileSize());

            // Buckets are compared by identity, which holds because bucketFor only ever returns
            // elements of the one array.
            if (bucket != prevBucket) {
                if (section != null)
                    section.setCount(count);

                // The resolved title serves as both header and key, so sections from the same
                // bucket compare equal.
                String dummyStr = context.getString(bucket.titleResId);
                section = new Section(position, dummyStr, dummyStr);
                section.setValue(bucket.minSize);
                // The sort key comes from the subtitle resource, not from the title.
                section.setSortKey(context.getString(bucket.subtitleResId));
                sections.add(section);
                prevBucket = bucket;
                count = 0;
            }

            ++position;
            ++count;
        }

        if (section != null) {
            section.setCount(count);
        }

        removeEmptyTrailingSection(sections);

        return sections;
    }
}
