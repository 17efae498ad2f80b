package app.media4;

import com.altarel.realtimes.CurationInfo;
import com.altarel.realtimes.MediaItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Abstract Photo Book Filter. Photo Book filters should implement {@code shouldRemove} to
 * filter items based on some CurationInfo property.
 */
abstract class AbstractPhotoBookFilter implements MediaExporter {

    public AbstractPhotoBookFilter() {}

    /**
     * Builds a {@link MediaItemGroup2} containing the media removed by this filter.
     * Items that match the given criteria (decided by {@code shouldRemove}) are added
     * to this group and removed from the input list.
     * @param mediaItems The list of media that will be filtered.
     * @return A group of the items matching the criteria.
     */
    @Override
    public MediaItemGroup2 buildTask(List<MediaItem> mediaItems) {
        List<MediaItem> junkItems = new ArrayList<>();

        Iterator<MediaItem> iterator = mediaItems.iterator();
        while (iterator.hasNext()) {
            MediaItem item = iterator.next();
            // Items without CurationInfo are never removed, because removeIfCurated requires info
            // to be non-null.
            CurationInfo info = item.getCurationInfo();
            removeIfCurated(junkItems, iterator, item, info);
        }

        RtLog2.debug("RT-PhotoBook", getName() + " removed " + junkItems.size() + " items.");

        // A group is returned even when nothing matched. In that case it holds an empty list.
        return new MediaItemGroup2(getName(), junkItems);
    }

    public abstract boolean shouldRemove(MediaItem item, CurationInfo info);

    /**
     * item must be the element last returned by itrator.next(), because itrator.remove() drops
     * that element. The same item is also added to junkItems.
     */
    protected void removeIfCurated(List<MediaItem> junkItems, Iterator<MediaItem> itrator,
                                   MediaItem item, CurationInfo info) {
        if (info != null && shouldRemove(item, info)) {
            RtLog2.debug("RT-PhotoBook",
                    "Removed item" + item.getAssetUri()
                            + " with CurationInfo = { ver : " + info.getVersion()
                            + ", score : " + info.getScore()
                            + ", sharpness : " + info.getSharpness()
                            + ", faces : " + info.getFacesScore()
                            + ", isNonPersonal : " + info.isNonPersonal()
                            + " }");
            junkItems.add(item);
            itrator.remove();
        }
    }
}
