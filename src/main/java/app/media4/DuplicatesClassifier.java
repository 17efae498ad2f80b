/*
 * Sorts the caller's list in place by creation date, then walks neighbouring pairs. When both
 * items of a pair are analysed and their signatures are similar for the time gap between them, it
 * keeps the one with the higher curation score. Each loser is removed from the list and collected,
 * so afterwards the list holds the survivors and the returned group holds the removals. An empty
 * list gives an empty group.
 */
package app.media4;

import com.altarel.realtimes.MediaItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

public class DuplicatesClassifier implements MediaExporter {
    @Override
    public MediaItemGroup2 buildTask(List<MediaItem> mediaItems) {
        List<MediaItem> itemsToRemove = new ArrayList<>();


        // The list is sorted and later edited through the iterator, so it must be modifiable.
        Collections.sort(mediaItems, MediaItemComparators.BY_CREATION_DATE);
        ListIterator<MediaItem> listIterator = mediaItems.listIterator();
        if (!listIterator.hasNext()) {
            return new MediaItemGroup2("DuplicatesClassifier", new ArrayList<MediaItem>());
        }
        MediaItem previous = listIterator.next();
        while (listIterator.hasNext()) {

            MediaItem current = listIterator.next();

            // Absolute gap in milliseconds between the two creation times, passed to the
            // similarity check.
            long timeDifference = Math.abs(previous.getCreationDate().getTime() - current.getCreationDate().getTime());

            if (current.isAnalysed() && previous.isAnalysed() && current.getCurationInfo().getSignature().isSimilar(previous.getCurationInfo().getSignature(), timeDifference)) {
                // On equal scores the current item is dropped and the earlier one stays.
                if (current.getCurationInfo().getScore() <= previous.getCurationInfo().getScore()) {
                    itemsToRemove.add(current);
                    listIterator.remove();
                } else {

                    itemsToRemove.add(previous);

                    // The cursor sits after current. The first previous() returns current, the
                    // second returns previous, remove deletes it, and next() returns current
                    // again, so the walk resumes after it.
                    listIterator.previous(); //back to current again
                    listIterator.previous(); //back to previous again
                    listIterator.remove(); //removes previous and points to current item
                    listIterator.next();  //moves past current again


                    //current wins: previous is discarded and current becomes the new 'previous'
                    previous = current;
                }
            } else {
                //no duplicate: current becomes the new 'previous'
                previous = current;
            }
        }

        RtLog2.debug("RT-PhotoBook", getName() + " removed " + itemsToRemove.size() + " items.");
        return new MediaItemGroup2("DuplicatesClassifier", itemsToRemove);
    }

    @Override
    public String getName() {
        return "DuplicatesClassifier";
    }
}
