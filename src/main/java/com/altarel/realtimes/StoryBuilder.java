package com.altarel.realtimes;

import android.content.Context;

import com.altarel.realtimes.tracking.CountedEvent;

import java.util.Date;
import java.util.List;

import app.media4.RtLog2;

/**
 * StoryBuilder creates media item stories from a set of media items (defined by the MediaItemProvider).
 * In addition the MediaItemStories will be returned via callback to a StoryConsumer.
 */
public class StoryBuilder {

    public static final int DEFAULT_MIN_ITEMS_PER_STORY = 5;

    private Context context;
    private MediaItemProvider mediaItemProvider;
    private StoryConsumer storyConsumer;
    private int maxMediaItemsPerStory;
    private int minMediaItemsPerStory;
    private float granulationFactor;
    private Location homeLocation;
    private boolean useHomeLocation;

    public StoryBuilder(Context context) {
        this.context = context;

        // An uninitialized SDK throws here, before any builder exists. context is not checked.
        RealTimesSDK.validateKey();

        this.useHomeLocation = true;
        // -1 stays in place until setGranulationFactor is called.
        this.granulationFactor = -1;
        this.minMediaItemsPerStory = DEFAULT_MIN_ITEMS_PER_STORY;
        this.maxMediaItemsPerStory = 300;
    }

    Context getContext() {
        return this.context;
    }

    /**
     * Tells the SDK to start clustering story elements into categories of related stories.
     */
    public void createStories() {

        // Checked here and not in the setters, so min and max can be set in either order. Equal
        // values pass.
        if(this.maxMediaItemsPerStory < this.minMediaItemsPerStory) {
            throw new IllegalStateException("MaxMediaItemsPerStory has to be larger than MinMediaItemsPerStory");
        }

        if(this.storyConsumer == null) {
            throw new IllegalStateException("StoryConsumer not set");
        }

        if(this.mediaItemProvider == null) {
            throw new IllegalStateException("ItemProvider not set");
        }

        // The count event and the start notice are best-effort; failures are printed and creation
        // goes on. If dispatchEvent throws, onStoryCreationStarted is skipped.
        try {
            CountedEvent note = new CountedEvent(CountedEvent.CountedEventType.CREATE_STORIES_CALLS_COUNT);
            RealTimesSDK.dispatchEvent(note);
            this.storyConsumer.onStoryCreationStarted(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            // The returned list is used here only for its size in the tracking event.
            List<Story> storyList = ClustererFactory.createClusterer(this).buildStories(this);

            CountedEvent countedEvent = new CountedEvent(CountedEvent.CountedEventType.TOTAL_STORIES_COUNT);
            countedEvent.setCount(storyList.size());
            RealTimesSDK.dispatchEvent(countedEvent);

        } catch (Exception e) {
            RtLog2.errorWithCause("RTSDK-StoryCreation", "RT Story creation was aborted.", e);
            // If onException itself throws, the exception propagates and onStoryCreationCompleted
            // is never called.
            this.storyConsumer.onException(e);
        }

        // Completion is reported both after success and after a failure that was reported.
        try {
            this.storyConsumer.onStoryCreationCompleted(this);
        } catch(Exception e) {
            RtLog2.errorWithCause("RTSDK-StoryCreation", "Story notification completion failed.", e);
        }
    }

    /**
     * Tells the SDK to start looking for flashbacks in time.
     */
    public void createThisPeriodInTimeFlashbacks(Date referenceDate, FlashbackPeriodType periodType) {

        // Unlike createStories, the min and max item counts are not checked here.
        if(this.storyConsumer == null) {
            throw new IllegalStateException("StoryConsumer not set");
        }

        if(this.mediaItemProvider == null) {
            throw new IllegalStateException("ItemProvider not set");
        }

        try {
            CountedEvent note = new CountedEvent(CountedEvent.CountedEventType.CREATE_FLASHBACKS_IN_TIME_CALLS_COUNT);
            RealTimesSDK.dispatchEvent(note);

            this.storyConsumer.onStoryCreationStarted(this);
        } catch(Exception e) {
            e.printStackTrace();
        }

        try {
            FlashbackStoryGrouper flashbackGrouper = new FlashbackStoryGrouper();
            // referenceDate and periodType are passed on without checks.
            List<Story> stories = flashbackGrouper.groupByPeriod(referenceDate, this, periodType, this.context);

            CountedEvent note = new CountedEvent(CountedEvent.CountedEventType.TOTAL_FLASHBACKS_IN_TIME_COUNT);
            note.setCount(stories.size());
            RealTimesSDK.dispatchEvent(note);

        } catch(Exception e) {
            this.storyConsumer.onException(e);
        }

        // Exceptions from the completion callback are logged here and not rethrown.
        try {
            storyConsumer.onStoryCreationCompleted(this);
        } catch(Exception e) {
            RtLog2.errorWithCause("RTSDK-StoryCreation", "Story notification completion failed.", e);
        }
    }

    /**
     * Determines whether or not to use the set Home Location.
     *
     * @return True if the Home location will be used
     */
    public boolean doesUseHomeLocation() {
        return useHomeLocation;
    }

    /**
     * The factor determines how much the clustering will differentiate between galleries.
     *
     * @return granulation factor
     */
    public float getGranulationFactor() {
        return granulationFactor;
    }

    /**
     * Gets the Home Location for use in determine Home Galleries
     *
     * @return Home Location
     * @see #setHomeLocation(Location)
     */
    public Location getHomeLocation() {
        return homeLocation;
    }

    /**
     * Gets the maximum number of Gallery Item objects in Galleries
     *
     * @return The maximum number of Gallery Item objects
     * @see #setMaxMediaItemsPerStory(int) (int)
     * @see StoryBuilder#getMinMediaItemsPerStory()
     */
    public int getMaxMediaItemsPerStory() {
        return maxMediaItemsPerStory;
    }

    /**
     * Gets the provider of media assets
     *
     * @return The provider of media assets
     * @see StoryBuilder#setMediaItemProvider(MediaItemProvider)
     */
    public MediaItemProvider getMediaItemProvider() {
        return mediaItemProvider;
    }

    /**
     * Gets the minimum number of Gallery Item objects in Galleries
     *
     * @return The minimum number of Gallery Item objects
     * @see #setMinMediaItemsPerStory(int)
     * @see StoryBuilder#getMaxMediaItemsPerStory()
     */
    public int getMinMediaItemsPerStory() {
        return minMediaItemsPerStory;
    }

    /**
     * Gets the story consumer
     *
     * @return The story consumer
     * @see StoryBuilder#setStoryConsumer(StoryConsumer)
     */
    public StoryConsumer getStoryConsumer() {
        return storyConsumer;
    }

    /**
     * Sets the factor determines how much the clustering will differentiate between galleries.
     *
     * @param granulationFactor adjust the clustering to create more or less galleries.
     * @see #getGranulationFactor()
     */
    public void setGranulationFactor(float granulationFactor) {
        this.granulationFactor = granulationFactor;
    }

    /**
     * Sets the home location for use in determine Home Galleries
     *
     * @param homeLocation the home location
     * @see #getHomeLocation()
     */
    public void setHomeLocation(Location homeLocation) {
        // null is accepted, and useHomeLocation stays true by default regardless.
        this.homeLocation = homeLocation;
    }

    /**
     * Sets the maximum number of Gallery Item objects in Galleries
     *
     * @param maxMediaItemsPerStory the maximum number of items, must be positive
     * @see #getMaxMediaItemsPerStory()
     * @see #setMinMediaItemsPerStory(int)
     */
    public void setMaxMediaItemsPerStory(int maxMediaItemsPerStory)  {
        // Zero is rejected as well as negative values.
        if(maxMediaItemsPerStory <= 0) {
            throw new IllegalArgumentException("Nitems can not be negative");
        }
        this.maxMediaItemsPerStory = maxMediaItemsPerStory;
    }

    /**
     * Sets the provider of the media assets
     *
     * @param mediaItemProvider The provider of media assets
     * @see #getMediaItemProvider()
     */
    public void setMediaItemProvider(MediaItemProvider mediaItemProvider) {
        this.mediaItemProvider = mediaItemProvider;
    }

    /**
     * Sets the minimum number of Gallery Item objects in Galleries
     *
     * @param minMediaItemsPerStory the minimum number of items, must be positive
     * @see #getMinMediaItemsPerStory()
     * @see #setMaxMediaItemsPerStory(int)
     */
    public void setMinMediaItemsPerStory(int minMediaItemsPerStory) {
        // Zero is rejected as well as negative values. The order against max is checked only in
        // createStories.
        if(minMediaItemsPerStory <= 0) {
            throw new IllegalArgumentException("Nitems can not be negative");
        }
        this.minMediaItemsPerStory = minMediaItemsPerStory;
    }

    /**
     * Sets the story consumer
     *
     * @param storyConsumer The story consumer
     * @see #getStoryConsumer()
     */
    public void setStoryConsumer(StoryConsumer storyConsumer) {
        this.storyConsumer = storyConsumer;
    }

    /**
     * Determines whether or not to use the set Home Location.
     *
     * @param useHomeLoc Whether or not to use the set Home Location
     * @see #setHomeLocation(Location)
     */
    public void setUseHomeLocation(boolean useHomeLoc) {
        this.useHomeLocation = useHomeLoc;
    }
}
