package com.altarel.realtimes;

import app.media4.StoryProvider;

/**
 * Factory creates and return a storyCreator that uses the StoryBuilder parameters to determine the type of clusterer it should return.
 *
 */
class ClustererFactory
{
    static StoryProvider createClusterer(StoryBuilder storyBuilder)
    {
        StoryProvider storyCreator;
        // A zero factor also selects the granular creator. Only a negative factor selects
        // StoryGrouper.
        if (storyBuilder.getGranulationFactor() >= 0f)
        {
            storyCreator = new GranularStoryCreator();
        }
        else
        {
            storyCreator = new StoryGrouper();
        }
        return storyCreator;
    }
}
