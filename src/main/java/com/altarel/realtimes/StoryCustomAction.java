package com.altarel.realtimes;

/**
 * The host app's own action on a story, offered in the story player when the configuration
 * enables custom actions.
 */
public interface StoryCustomAction {
    void execute(Story story);
}
