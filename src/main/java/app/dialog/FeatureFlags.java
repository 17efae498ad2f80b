package app.dialog;

/**
 * Toggle certain features.
 */
public interface FeatureFlags {

    /**
     * @return whether cloud linking is enabled.
     */
    boolean isCloudEnabled();

    /**
     * @return whether sharing is enabled.
     */
    boolean isSharingEnabled();

    /**
     * @return whether playback is enabled.
     */
    boolean isPlaybackEnabled();

    /**
     * @return whether collage is enabled.
     */
    boolean isCollageEnabled();

    /**
     * Callers reach these flags through PlatformLocator.getFeatures().
     */
    boolean isDebugEnabled();
}
