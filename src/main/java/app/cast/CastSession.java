/*
 * The operations the cast controller dialog needs from a cast route: setup, listener registration,
 * refresh and playback state queries.
 */
package app.cast;

import android.content.Context;

import com.gallavio.client.controller.Cast;

public interface CastSession {
    int getPlaybackState();
    int getProgress();
    void removeListener(Cast.CastListener castListener);
    void initialize(Context context);
    void addListener(Cast.CastListener castListener);
    void refresh();
    boolean isPlaying();
}
