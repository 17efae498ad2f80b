/*
 * Callbacks a player sends for playback start, pause, progress, stop and size, and recording
 * progress.
 */
package app.media4;

public interface PlaybackListener {
    void onPlaybackStarted(boolean audioOnly);
    void onPlaybackPaused();
    void onPlaybackProgressUpdate(long curPosition, long duration);
    void onPlaybackStopped(boolean success);
    void onPlaybackSizeUpdate(int width, int height);

    void onRecordingProgressUpdate(int progress);
}
