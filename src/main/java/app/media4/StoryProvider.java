/*
 * Contract for producing a list of stories from a supplied StoryBuilder.
 */
package app.media4;

import com.altarel.realtimes.Story;
import com.altarel.realtimes.StoryBuilder;

import java.util.List;

public interface StoryProvider {
    public List<Story> buildStories(StoryBuilder storyBuilder);
}
