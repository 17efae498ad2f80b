package app.actionbar

/**
 * Computes the title shown by the generic ActionBar path.
 */
interface TitleProvider {
    /**
     * The implementations shown compute this on each read, so callers should read it again after
     * state changes.
     */
    val title: String
}
