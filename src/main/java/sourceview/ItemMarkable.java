package sourceview;

/**
 * A thumbnail that shows whether its item is the one playing.
 */
public interface ItemMarkable {

    void markPlaying();

    void markPaused();

    void clearMark();
}
