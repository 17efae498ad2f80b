/*
 * Checks two sort options: option 5 orders media items by file size, and option 7 builds a sort
 * order keyed on genre.
 */
package app.media4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.altarel.IMP.medialibrary.MediaItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SortOptionTest {
    @Test
    public void itemsSortByFileSizeAndGenre() {
        MediaItem small = new MediaItem();
        small.setFileSize(10);
        MediaItem big = new MediaItem();
        big.setFileSize(20);
        // With option 5 ascending, the 20-byte item compares above the 10-byte item, so it sorts
        // after it.
        assertTrue(new MediaEntityComparator(new SortOption(5, true)).compare(big, small) > 0);
        // Option 7's sort order must use the genre key.
        assertEquals(MediaItem.genre, new SortOption(7, true).createItemSortOrder().getSortKey());
    }
}
