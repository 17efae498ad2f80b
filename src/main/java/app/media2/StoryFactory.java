/*
 * Builds a Story from media items in one of two ways. When every item carries curation info, the
 * story is a home-event one that picks its own hero items. Otherwise up to 100 items are drawn at
 * random, sorted by creation date and turned into one fixed-length scene each, and up to 20 of
 * those scenes are marked as selected.
 */
package app.media2;

import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.MediaType;
import com.altarel.realtimes.Scene;
import com.altarel.realtimes.Story;
import com.altarel.realtimes.StoryType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class StoryFactory {
    private static boolean allHaveCurationInfo(List<MediaItem> items) {
        for (MediaItem item : items) {
            if (item.getCurationInfo() == null) {
                return false;
            }
        }
        return true;
    }

    public static Story createAdHocStory(List<MediaItem> items, String title) {
        return new Story(StoryType.AD_HOC, items, title);
    }

    private static List<Scene> createScenes(List<MediaItem> medias) {
        List<Scene> list = new ArrayList<>();
        for (MediaItem item : medias) {
            long duration;
            if (MediaType.PHOTO.equals(item.getMediaType())) {
                // Photos get 4000 per scene, and videos are capped at 5000. A video of 12000 gives
                // 5000, one of 3000 keeps 3000, and one with no duration gives 0.
                duration = 4000;
            } else {
                duration = Math.min(item.getDuration(), 5000);
            }
            Scene scene = new Scene(item, 0, duration);
            list.add(scene);
        }

        return list;
    }

    public static Story createStory(List<MediaItem> items, String title) {
        // An empty list passes this check, so it also yields a home-event story.
        if (allHaveCurationInfo(items)) {
            return createHomeEventStory(items, title);
        }
        return createSampledStory(items, title);
    }

    private static int compareCreationDate(MediaItem item1, MediaItem item2) {
        Date d1 = item1.getCreationDate();
        Date d2 = item2.getCreationDate();
        // Items without a date sort first: null against a date gives -1, and two nulls compare
        // equal.
        return d1 == null ? (d2 == null ? 0 : -1) : (d2 == null ? 1 : d1.compareTo(d2));
    }

    private static Story createHomeEventStory(List<MediaItem> items, String title) {
        Story story = new Story(StoryType.HOME_EVENT, items, title);
        story.autoSelectHeroItems(100);

        return story;
    }

    private static Story createSampledStory(List<MediaItem> items, String title) {
        List<MediaItem> selected = pickRandomItems(items);
        // Sorting the subList view also reorders those first entries of the caller's list.
        sortByCreationDate(selected);

        List<Scene> scenes = createScenes(selected);
        selectRandomScenes(scenes);

        // The result is typed AD_HOC like createAdHocStory, but it holds only the sampled items
        // and carries explicit scenes.
        Story story = new Story(StoryType.AD_HOC, selected, title);
        story.setScenes(scenes);

        return story;
    }

    private static List<MediaItem> pickRandomItems(List<MediaItem> items) {
        // Shuffle just to select from a random pool of files; we don't care if we alter the
        // original order
        Collections.shuffle(items);

        int maxItems = 100;
        return items.subList(0, Math.min(maxItems, items.size()));
    }

    private static void selectRandomScenes(List<Scene> scenes) {
        List<Scene> shuffledScenes = new ArrayList<>(scenes);
        Collections.shuffle(shuffledScenes);

        int maxScenes = 20;
        // Shuffling a copy keeps the scene list in date order while choosing which scenes to mark.
        // With 20 or fewer scenes, all are selected.
        for(int i = 0; i < maxScenes && i < shuffledScenes.size(); i++) {
            shuffledScenes.get(i).setSelected(true);
        }
    }

    private static void sortByCreationDate(List<MediaItem> items) {
        Collections.sort(items, StoryFactory::compareCreationDate);
    }

}
