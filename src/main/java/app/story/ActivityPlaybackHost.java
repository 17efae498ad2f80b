/*
 * A PlaybackHost backed by an Activity. The collage viewer and story player are both constructed
 * from that activity, and the same object is returned as both activity and context.
 */
package app.story;

import android.app.Activity;
import android.content.Context;

import com.altarel.realtimes.PhotoCollageViewer;
import com.altarel.realtimes.StoryPlayer;

public class ActivityPlaybackHost implements PlaybackHost {

    private final Activity activity;

    public ActivityPlaybackHost(Activity activity) {
        this.activity = activity;
    }

    @Override
    public PhotoCollageViewer createCollageViewer() {
        return new PhotoCollageViewer(this.activity);
    }

    @Override
    public StoryPlayer createStoryPlayer(StoryPlayer.PlaybackCompletionHandler completionHandler) {
        return new StoryPlayer(this.activity, completionHandler);
    }

    @Override
    public Activity getActivity() {
        return this.activity;
    }

    @Override
    public Context getContext() {
        // An Activity is itself a Context, so the same object is returned here.
        return this.activity;
    }
}
