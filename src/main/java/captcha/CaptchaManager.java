package captcha;

/**
 * The role of a screen that the thumbnail grids and the gallery's chronological view take on
 * (ThumbnailsGridView, GalleryChronologicalView); no member of its own is called.
 */
public interface CaptchaManager {
}
