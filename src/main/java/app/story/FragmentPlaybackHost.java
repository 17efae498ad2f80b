/*
 * A PlaybackHost backed by a Fragment. The collage viewer and story player are constructed from
 * the fragment itself. The activity and context are looked up from the fragment on each call, so
 * they reflect its current attachment.
 */
package app.story;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.altarel.realtimes.PhotoCollageViewer;
import com.altarel.realtimes.StoryPlayer;

public class FragmentPlaybackHost implements PlaybackHost {

    private final Fragment fragment;

    public FragmentPlaybackHost(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public PhotoCollageViewer createCollageViewer() {
        return new PhotoCollageViewer(this.fragment);
    }

    @Override
    public StoryPlayer createStoryPlayer(StoryPlayer.PlaybackCompletionHandler completionHandler) {
        return new StoryPlayer(this.fragment, completionHandler);
    }

    @Override
    public Activity getActivity() {
        // Fragment.getActivity returns null while the fragment is not attached, so callers should
        // expect null here and from getContext.
        return this.fragment.getActivity();
    }

    @Override
    public Context getContext() {
        return this.fragment.getContext();
    }
}
