/*
 * Converts between Story and StoryProxy by delegating to Story's own conversion methods in each
 * direction.
 */
package app.media4;

import com.altarel.realtimes.Story;
import com.altarel.realtimes.sdksupport.StoryProxy;

public final class StoryProxies {

    public static Story toStory(StoryProxy storyProxy) {
        return Story.fromStoryProxy(storyProxy);
    }

    public static StoryProxy toStoryProxy(Story story) {
        return story.toStoryProxy();
    }
}
