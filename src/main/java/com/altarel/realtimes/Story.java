/*
 * Holds a story's items together with state derived from them: per-item locations, the item
 * identifiers, and the story identifier built from those identifiers. The list constructor and
 * fromStoryProxy rebuild the locations and identifiers. addMediaItem and removeMediaItem change
 * only the items, so callers recompute the derived state themselves. toStoryProxy and
 * fromStoryProxy carry the story across the SDK boundary as a StoryProxy, passing the enums by
 * ordinal.
 */
package com.altarel.realtimes;

import com.altarel.realtimes.sdksupport.MediaItemProxy;
import com.altarel.realtimes.sdksupport.SceneProxy;
import com.altarel.realtimes.sdksupport.StoryProxy;
import com.altarel.realtimes.sdksupport.ThemeProxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * A story of the SDK: media items of one event or chosen by the user, with a title, the places
 * they were taken at, and optionally the scenes and theme the player uses.
 */
public class Story implements java.io.Serializable {

    private final StoryType storyType;
    private final StoryGenerationType generationType;
    private final List<MediaItem> items = new ArrayList<>();
    /**
     * Null until autoSelectHeroItems runs; until then getHeroItems falls back to all items.
     */
    private List<MediaItem> heroItems;
    /**
     * Snapshot of the items' identifiers, taken by populateIdentifiersToMediaItems;
     * computeIdentifier reads this list, not the items.
     */
    private List<String> itemIdentifiers = new ArrayList<>();
    private StoryLocations locations = new StoryLocations();
    /**
     * Null when the story has no scenes; it then goes into the proxy as a null scene list.
     */
    private List<Scene> scenes;
    private ThemeProxy theme;
    private String identifier;
    private String title;
    private boolean titleAutoDateBased;
    private String templateName;
    private String templateTitle;

    public Story(StoryType storyType, StoryGenerationType generationType) {
        this.storyType = storyType;
        this.generationType = generationType;
    }

    public Story(StoryType storyType, List<MediaItem> mediaItems, String title) {
        this(storyType, StoryGenerationType.STANDARD);
        items.addAll(mediaItems);
        this.title = title;
        // The order matters: computeIdentifier reads itemIdentifiers, so the identifiers are
        // collected from the items first.
        initializeLocations();
        populateIdentifiersToMediaItems();
        computeIdentifier();
    }

    public static Story fromStoryProxy(StoryProxy proxy) {
        StoryType[] types = StoryType.values();
        StoryGenerationType[] generationTypes = StoryGenerationType.values();
        int type = proxy.getStoryType();
        int generation = proxy.getGenerationType();
        // Ordinals outside the enums' range fall back to AD_HOC and STANDARD instead of throwing.
        Story story = new Story(type >= 0 && type < types.length ? types[type] : StoryType.AD_HOC,
                generation >= 0 && generation < generationTypes.length ? generationTypes[generation] : StoryGenerationType.STANDARD);
        if (proxy.getMediaItems() != null) {
            for (MediaItemProxy item : proxy.getMediaItems()) {
                story.items.add(MediaItem.fromProxy(item));
            }
        }
        if (proxy.getScenes() != null) {
            story.scenes = new ArrayList<>();
            for (SceneProxy scene : proxy.getScenes()) {
                story.scenes.add(Scene.fromProxy(scene));
            }
        }
        // The identifier is taken from the proxy as is, not recomputed from the items.
        story.identifier = proxy.getIdentifier();
        story.title = proxy.getTitle();
        story.titleAutoDateBased = proxy.isTitleAutoDateBased();
        story.templateName = proxy.getTemplateName();
        story.templateTitle = proxy.getTemplateTitle();
        story.theme = proxy.getTheme();
        story.initializeLocations();
        story.populateIdentifiersToMediaItems();
        return story;
    }

    public StoryProxy toStoryProxy() {
        // Each item and each scene is converted into its own proxy; a null scene list stays null.
        List<MediaItemProxy> itemProxies = new ArrayList<>(items.size());
        for (MediaItem item : items) {
            itemProxies.add(item.toProxy());
        }
        List<SceneProxy> sceneProxies = null;
        if (scenes != null) {
            sceneProxies = new ArrayList<>(scenes.size());
            for (Scene scene : scenes) {
                sceneProxies.add(scene.toProxy());
            }
        }
        StoryProxy proxy = new StoryProxy(identifier, theme, title, titleAutoDateBased, storyType.ordinal(),
                generationType.ordinal(), templateName, sceneProxies, itemProxies);
        proxy.setTemplateTitle(templateTitle);
        return proxy;
    }

    public StoryType getStoryType() {
        return storyType;
    }

    public StoryGenerationType getGenerationType() {
        return generationType;
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * The story's identifier follows from its type and its items: the same items make the same
     * story.
     */
    public void computeIdentifier() {
        StringBuilder key = new StringBuilder(storyType.name());
        for (String id : itemIdentifiers) {
            key.append('|').append(id);
        }
        // For a HOME_EVENT with item ids a and b, the key is HOME_EVENT|a|b and the identifier is
        // home_event- followed by the key's String.hashCode in hex. The same type and the same ids
        // in the same order give the same identifier.
        identifier = storyType.name().toLowerCase() + "-" + Integer.toHexString(key.toString().hashCode());
    }

    /**
     * Notes the identifiers of the story's items, which make the story's identifier.
     */
    public void populateIdentifiersToMediaItems() {
        // Replaces the earlier list, so items removed since the last call drop out.
        itemIdentifiers = new ArrayList<>(items.size());
        for (MediaItem item : items) {
            itemIdentifiers.add(item.getIdentifier());
        }
    }

    public String getTitle() {
        return title;
    }

    /**
     * A title set this way counts as not date based.
     */
    public void setTitle(String title) {
        setTitle(title, false);
    }

    /**
     * @param autoDateBased Whether the title was made from the story's dates.
     */
    public void setTitle(String title, boolean autoDateBased) {
        this.title = title;
        this.titleAutoDateBased = autoDateBased;
    }

    public boolean isTitleAutoDateBased() {
        return titleAutoDateBased;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public void setTemplateTitle(String templateTitle) {
        this.templateTitle = templateTitle;
    }

    /**
     * Returns the live list; changes made through it leave the locations and identifiers as they
     * were, just as addMediaItem does.
     */
    public List<MediaItem> getItems() {
        return items;
    }

    /**
     * Returns a copy, so callers can change it without touching the story.
     */
    public List<MediaItem> getMediaItems() {
        return new ArrayList<>(items);
    }

    public int getCount() {
        return items.size();
    }

    public MediaItem getLastItem() {
        return items.isEmpty() ? null : items.get(items.size() - 1);
    }

    public void addMediaItem(MediaItem item) {
        // Leaves the locations and identifiers as they were; addItemToLocation and
        // populateIdentifiersToMediaItems update them.
        items.add(item);
    }

    public void removeMediaItem(MediaItem item) {
        items.remove(item);
    }

    public StoryLocations getLocations() {
        return locations;
    }

    public void addItemToLocation(MediaItem item) {
        locations.addItemLocation(item);
    }

    /**
     * Starts from a fresh StoryLocations, so items removed from the story no longer count.
     */
    public void initializeLocations() {
        locations = new StoryLocations();
        for (MediaItem item : items) {
            locations.addItemLocation(item);
        }
    }

    public boolean hasGeoLocation() {
        for (MediaItem item : items) {
            if (item.hasGeoLocation()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasLocationPlaceNames() {
        return locations.hasPrimaryPlaceName();
    }

    public Date getStartDate() {
        Date start = null;
        for (MediaItem item : items) {
            Date d = item.getCreationDate();
            // Items without a creation date are skipped, and with no dated item the result is
            // null. getEndDate works the same way, using after.
            if (d != null && (start == null || d.before(start))) {
                start = d;
            }
        }
        return start;
    }

    public Date getEndDate() {
        Date end = null;
        for (MediaItem item : items) {
            Date d = item.getCreationDate();
            if (d != null && (end == null || d.after(end))) {
                end = d;
            }
        }
        return end;
    }

    /**
     * Keeps the best scored items, at most the given number, in the story's order.
     */
    public void autoSelectHeroItems(int limit) {
        // Sorts a copy by curation score, highest first. Collections.sort is stable, so items with
        // equal scores keep their story order.
        List<MediaItem> ranked = new ArrayList<>(items);
        Collections.sort(ranked, new Comparator<MediaItem>() {
            @Override
            public int compare(MediaItem a, MediaItem b) {
                return Float.compare(score(b), score(a));
            }
        });
        // Items A 0.9, B 0.2 and C 0.5 with a limit of 2 rank A, C, B. The best are A and C, and
        // the loop below keeps them in story order, A then C. A negative limit makes subList
        // throw.
        List<MediaItem> best = ranked.subList(0, Math.min(limit, ranked.size()));
        heroItems = new ArrayList<>();
        for (MediaItem item : items) {
            // contains uses equals; an item listed twice in the story is added once for each
            // listing when it is among the best.
            if (best.contains(item)) {
                heroItems.add(item);
            }
        }
    }

    private static float score(MediaItem item) {
        CurationInfo info = item.getCurationInfo();
        // Items without curation info score 0, so they rank below any positive score.
        return info != null ? info.getScore() : 0f;
    }

    public List<MediaItem> getHeroItems() {
        // Before any selection, this returns a new copy of all items.
        return heroItems != null ? heroItems : getMediaItems();
    }

    public List<Scene> getScenes() {
        return scenes;
    }

    public void setScenes(List<Scene> scenes) {
        this.scenes = scenes;
    }

    public List<Scene> getStoryScenes() {
        // Returns the same list as getScenes.
        return scenes;
    }

    public void replaceStoryScenes(List<Scene> newScenes) {
        // Copies the given list, unlike setScenes, which keeps the caller's list.
        scenes = newScenes != null ? new ArrayList<>(newScenes) : null;
    }

    public ThemeProxy getTheme() {
        return theme;
    }

    public void setTheme(ThemeProxy theme) {
        this.theme = theme;
    }

    @Override
    public String toString() {
        // Prints the identifier, type, quoted title and item count.
        return "Story{" + identifier + ", " + storyType + ", \"" + title + "\", " + items.size() + " items}";
    }
}
