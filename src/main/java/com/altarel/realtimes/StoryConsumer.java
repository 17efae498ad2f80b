package com.altarel.realtimes;

/**
 * Receives the stories a StoryBuilder makes, as it makes them.
 */
public interface StoryConsumer {
    void onStoryCreationStarted(StoryBuilder builder);

    void onStoryCreated(StoryBuilder builder, Story story);

    void onStoryCreationCompleted(StoryBuilder builder);

    void onException(Exception e);
}
