package app.story;

import android.app.Activity;
import android.content.Context;

import com.altarel.realtimes.PhotoCollageViewer;
import com.altarel.realtimes.StoryPlayer;

/**
 * Allows creation of PhotoCollageViewer from either Activity or Fragment
 */
public interface PlaybackHost {

    PhotoCollageViewer createCollageViewer();

    public StoryPlayer createStoryPlayer(StoryPlayer.PlaybackCompletionHandler completionHandler);

    public Activity getActivity();

    /**
     * Context for playback; for an activity host it is the activity itself.
     */
    Context getContext();
}
