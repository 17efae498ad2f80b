/*
 * Decides whether a story's hero items can be re-cut around a tag-based template and, if so,
 * rewrites its scene selection and title. The constructor builds one selected Scene per hero item,
 * looks up the tags provider and loads the per-template title usage map from disk. enhanceWithTags
 * checks eligibility, then tries each template through a matcher that shares one TagsCache. On the
 * first match it deselects undesired photos, videos and unrelated scenes before picking the next
 * title in rotation. Without a match it keeps the result only if undesired photos were deselected,
 * and every removal is carried by selection flags rather than by dropping scenes from the list.
 */
package com.altarel.realtimes.aistories;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.realtimes.aistories.TagsEnhancedStoryTemplate;
import com.altarel.IMP.realtimes.aistories.TagsProviderServiceLocator;
import com.altarel.IMP.ui.application.ApplicationState;
import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.MediaType;
import com.altarel.realtimes.Scene;
import com.altarel.realtimes.Story;
import com.altarel.realtimes.StoryTitles;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.media4.AppConfigHolder;
import app.media4.PhotoCuration;
import app.media4.PhotoTagFilter;
import app.media4.RtLog2;
import app.media4.StoryTemplates;

public class EnhancedStoryBuilder {

    static final String logTag = "EnhancedStoryBuilder";

    private final Story story;
    /**
     * Taken from the story as is; enhanceWithTags sorts this list in place by curation score,
     * while scenes, built earlier, keep the original order.
     */
    private final List<MediaItem> heroItems;
    /**
     * One scene per hero item, in the order heroItems had at construction; enhancement only flips
     * selection flags, and the whole list, deselected scenes included, is handed to the story.
     */
    private final List<Scene> scenes = new ArrayList<>();
    private final TagsProvider tagsProvider;
    /**
     * Upper bound on provider fetches for one story; 0 when there is no provider, though a cache
     * is only built after canEnhanceStory has ruled that case out.
     */
    private final int maxTaggingRequests;
    /**
     * Template name mapped to the index of the title last used for it, persisted between builders
     * so titles rotate from story to story.
     */
    private HashMap<String, Integer> titleUsage;

    public EnhancedStoryBuilder(Story story) {
        this.story = story;
        this.heroItems = story.getHeroItems();

        // Must run after heroItems is assigned, because createScenes iterates it.
        createScenes();

        tagsProvider = TagsProviderServiceLocator.getTagsProvider();
        maxTaggingRequests = tagsProvider != null ? tagsProvider.getMaxTaggingServiceRequestsPerStory() : 0;

        getTitleUsageFile();
        // Leaves a non-null map even when the file is missing or unreadable, which
        // advanceTitleIndex depends on.
        loadTitleUsage();
    }

    /**
     * Returns true if tagging is available and the hero items contain curated photos.
     **/
    public boolean canEnhanceStory() {
        if (tagsProvider == null || !tagsProvider.isTaggingAvailable()) {
            RtLog2.debug(logTag, "Tagging not available");
            return false;
        }

        // require at least one photo
        int photos = countPhotos(heroItems);
        if (photos < 1) {
            RtLog2.debug(logTag, "Not enough photos to enhance");
            return false;
        }

        // without curation info, stick with standard random selection
        if (!allItemsCurated(heroItems)) {
            RtLog2.debug(logTag, "Photos not curated. Returning standard story with random item selection");
            return false;
        }

        return true;
    }

    /**
     * Sets scenes and title for enhancedStory or leaves original story intact.
     */
    public boolean enhanceWithTags() {
        if (!canEnhanceStory()) {
            return false;
        }

        // Reorders the hero item list that removeUndesiredPhotos walks, but not scenes, whose
        // construction order removeUnrelatedScenes walks from the end.
        Collections.sort(heroItems, PhotoCuration.BY_CURATION_SCORE);

        // Only photos are matched; the copy is sorted so the matcher, which scores only the first
        // MAX_TAGGED_ITEMS_COUNT items, sees the best-curated photos first.
        List<MediaItem> curatedHeroItems = filterPhotos(heroItems);
        Collections.sort(curatedHeroItems, PhotoCuration.BY_CURATION_SCORE);

        // One cache serves every template, so each item is fetched from the provider at most once
        // and the fetch budget covers the whole loop rather than each template.
        TagsCache tagsCache = new TagsCache(tagsProvider, maxTaggingRequests);
        TagEnhancedStoryTemplateMatcher templateMatcher =
                new TagEnhancedStoryTemplateMatcher(tagsCache, TagsProviderServiceLocator.getIgnoreConfidence());
        // Templates are tried in the order StoryTemplates returns them; the first match wins and
        // later ones are never examined.
        for (TagsEnhancedStoryTemplate ts : StoryTemplates.getTemplates()) {
            if (templateMatcher.matches(ts, curatedHeroItems, story.getStartDate(), story.getEndDate())) {
                applyTemplate(tagsCache, templateMatcher, ts);
                story.setScenes(scenes);

                logInfo("Enhanced story, template=" + ts.getTemplateName());
                return true;
            }
        }

        // If adjusting hero items resulted in removing undesired photos, we enhanced the story.
        if (removeUndesiredPhotos(tagsCache) > 0) {
            // Only the undesired-photo pass changed the scenes here, so the story gets a generic
            // template name and keeps its existing title.
            logInfo("Story not matching any template, but some undesired items were removed");
            story.setScenes(scenes);
            story.setTemplateName("EnhancedStory");
            return true;
        }

        logInfo("Story could not be enhanced");
        return false;
    }

    /**
     * Keeps input order, so an already sorted input stays sorted.
     */
    private static List<MediaItem> filterPhotos(List<MediaItem> items) {
        List<MediaItem> photos = new ArrayList<>();
        for (MediaItem mi : items) {
            if (mi.getMediaType() == MediaType.PHOTO) {
                photos.add(mi);
            }
        }
        return photos;
    }

    private static int countPhotos(List<MediaItem> items) {
        int photos = 0;
        for (MediaItem mi : items) {
            if (mi.getMediaType() == MediaType.PHOTO) {
                photos++;
            }
        }
        return photos;
    }

    /**
     * Creates scenes out of all hero media items.  Initially, all of them are selected.
     */
    private void createScenes() {
        for (MediaItem mediaItem : heroItems) {
            // Non-video items get a zero duration; a video scene spans from 0 to its full length.
            Scene scene = new Scene(mediaItem, 0L, getVideoDuration(mediaItem));
            scene.setSelected(true);
            scenes.add(scene);
        }
    }

    /**
     * Order matters: undesired photos and videos are deselected first, so the keep-five floor in
     * removeUnrelatedScenes is measured after those removals.
     */
    private void applyTemplate(TagsCache cache, TagEnhancedStoryTemplateMatcher matcher, TagsEnhancedStoryTemplate template) {
        removeUndesiredPhotos(cache);
        deselectVideos();
        removeUnrelatedScenes(template, matcher);
        applyTemplateTitle(template);
        story.setTemplateName(template.getTemplateName());
    }

    /**
     * Deselects all scenes containing undesired photos. Returns the number of items removed.
     */
    private int removeUndesiredPhotos(TagsCache cache) {
        // Counts every item the filter flags, even when its scene was already deselected.
        int removedCount = 0;
        PhotoTagFilter photoFilter = new PhotoTagFilter(cache);
        for (MediaItem mi : heroItems) {
            if (photoFilter.isUndesirable(mi)) {
                deselectItem(mi);
                removedCount++;
            }
        }

        if (removedCount > 0) {
            logInfo("Enhanced story - removed " + removedCount + " undesirable photos.");
        }
        return removedCount;
    }

    private void logInfo(String str) {
        RtLog2.info(logTag, str);
    }

    /**
     * Deselects, from the end, up to four videos or scenes unrelated to the template,
     * keeping at least five scenes selected. Returns the number of removed scenes
     */
    private int removeUnrelatedScenes(TagsEnhancedStoryTemplate template, TagEnhancedStoryTemplateMatcher matcher) {
        int removedCount = 0;
        // Example: 7 selected scenes give min(4, 7 - 5) = 2 removals; 5 or fewer give a limit of 0
        // or less and the loop does nothing.
        int maxScenesToRemove = Math.min(4, countSelectedScenes() - 5);
        for (int i = scenes.size() - 1; i >= 0 && maxScenesToRemove > 0; i--) {
            Scene scene = scenes.get(i);
            if (scene.isSelected()) {
                MediaItem mediaItem = scene.getMediaItem();
                if (mediaItem != null) {
                    if (mediaItem.getMediaType() == MediaType.VIDEO || isUnrelatedItem(mediaItem, template, matcher)) {
                        scene.setSelected(false);
                        maxScenesToRemove--;
                        removedCount++;
                    }
                }
            }
        }

        if (removedCount > 0) {
            logInfo("Enhanced story - removed " + removedCount + "unrelated photos.");
        }
        return removedCount;
    }

    private boolean isUnrelatedItem(MediaItem mediaItem, TagsEnhancedStoryTemplate template, TagEnhancedStoryTemplateMatcher matcher) {
        // Each lookup may trigger a provider fetch through the cache; an item left untagged
        // because the budget ran out has no tags and so counts as unrelated.
        return matcher.countMatchingTags(mediaItem, template.getImportantTags()) == 0
                && matcher.countMatchingTags(mediaItem, template.getOptionalTags()) == 0;
    }

    private void deselectVideos() {
        for (Scene scene : scenes) {
            MediaItem mediaItem = scene.getMediaItem();
            if (mediaItem != null && mediaItem.getMediaType() == MediaType.VIDEO) {
                scene.setSelected(false);
            }
        }
    }

    private int countSelectedScenes() {
        int selectedScenes = 0;
        for (Scene scene : scenes) {
            if (scene.isSelected()) {
                selectedScenes++;
            }
        }
        return selectedScenes;
    }

    /**
     * Every hero item, videos included, must carry curation info; a single uncurated item rejects
     * the whole story.
     */
    private boolean allItemsCurated(List<MediaItem> heroItems) {
        for (MediaItem mediaItem : heroItems) {
            if (mediaItem.getCurationInfo() == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null when application state, config or context is missing or the lookup throws;
     * callers then skip reading or writing.
     */
    private File getTitleUsageFile() {
        try {
            ApplicationState appState = ApplicationState.getInstance();
            AppConfig config = AppConfigHolder.getAppConfig();
            if (appState != null && config != null) {
                Context context = appState.getApplicationContext();
                if (context != null) {
                    return config.getTemplateUsageFile(context);
                }
            }
        } catch (Exception e) {
            RtLog2.error(logTag, "Error getting title usage file.");
        }
        return null;

    }

    private void loadTitleUsage() {
        // Reset first, so any failure below, including a stored object of another type failing the
        // cast, leaves an empty map.
        titleUsage = new HashMap<>();
        try {
            File file = getTitleUsageFile();
            if (file != null && file.exists()) {
                FileInputStream openedFile = new FileInputStream(file);
                try {
                    ObjectInputStream objectForm = new ObjectInputStream(openedFile);
                    titleUsage = (HashMap<String, Integer>) objectForm.readObject();
                    objectForm.close();
                } finally {
                    openedFile.close();
                }
            }
        } catch (Exception e) {
            RtLog2.error(logTag, "Error loading title usage");
        }
    }

    private void saveTitleUsage() {
        try {
            File file = getTitleUsageFile();
            if (file != null) {
                // Rewrites the whole map on every save.
                FileOutputStream openedFile = new FileOutputStream(file);
                try {
                    ObjectOutputStream objectForm = new ObjectOutputStream(openedFile);
                    objectForm.writeObject(titleUsage);
                    objectForm.close();
                } finally {
                    openedFile.close();
                }
            }
        } catch (Exception e) {
            RtLog2.error(logTag, "Error saving title usage");
        }
    }

    /**
     * The bare template title is stored separately; the display title gets the place appended,
     * e.g. "Summer" with place "Paris" becomes "Summer in Paris", while a null or empty place
     * leaves "Summer".
     */
    private void applyTemplateTitle(TagsEnhancedStoryTemplate template) {
        List<String> titles = template.getTitles();
        int titleIndex = advanceTitleIndex(template);
        String placeName = StoryTitles.pickPlaceName(story);
        String title = titles.get(titleIndex);
        story.setTemplateTitle(title);
        if (placeName != null && placeName.length() > 0) {
            title = String.format("%s in %s", title, placeName);
        }

        story.setTitle(title);
    }

    /**
     * First use of a template yields 0; after that the stored index advances and wraps, e.g. with
     * 3 titles a stored 2 gives (2 + 1) % 3 = 0. The new index is stored and saved before
     * returning.
     */
    private int advanceTitleIndex(TagsEnhancedStoryTemplate template) {
        int titleIndex = 0;
        List<String> titles = template.getTitles();
        Integer used = titleUsage.get(template.getTemplateName());
        if (used != null) {
            titleIndex = (used + 1) % titles.size();
        }

        titleUsage.put(template.getTemplateName(), titleIndex);
        saveTitleUsage();
        return titleIndex;
    }


    /**
     * Non-videos get 0 and a positive stored duration is returned unchanged. Otherwise the length
     * in milliseconds is read from the file, falling back to 1000 when absent or unreadable. Only
     * this read path is raised to at least 5000, so 3200 becomes 5000 and 12000 stays 12000.
     */
    private long getVideoDuration(MediaItem mediaItem) {
        if (mediaItem.getMediaType() != MediaType.VIDEO) {
            return 0;
        }

        long duration = mediaItem.getDuration();
        if (duration > 0) {
            return duration;
        }

        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            String dur;
            try {
                retriever.setDataSource(ApplicationState.getInstance().getApplicationContext(), mediaItem.getAssetUri());
                dur = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            } finally {
                // Released in finally so the retriever's native resources are freed even when
                // setDataSource or extraction throws.
                retriever.release();
            }

            duration = (dur != null) ? Long.parseLong(dur) : 1000;
        } catch (Exception ex) {
            duration = 1000;
        }

        return Math.max(5000, duration);
    }

    /**
     * Matches by identifier and stops at the first hit, so at most one scene per item is
     * deselected.
     */
    private void deselectItem(MediaItem mi) {
        for (Scene scene : scenes) {
            MediaItem mediaItem = scene.getMediaItem();
            if (mediaItem != null && mediaItem.getIdentifier().equals(mi.getIdentifier())) {
                scene.setSelected(false);
                break;
            }
        }
    }
}
