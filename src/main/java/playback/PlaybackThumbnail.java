package playback;

/**
 * A thumbnail of a playable item that shows the playback state of its item: preparing, playing or
 * not playing.
 */
public interface PlaybackThumbnail {

    void markAsPreparing();

    void markAsPlaying();

    void markAsNonPlaying();
}
