// Stands in for the IMG.LY PhotoEditor SDK's Feature (ly.img.android), which is not served: the licensable
// features of the editor.
package ly.img.android;

public enum Feature {
    TRANSFORM, FILTER, ADJUSTMENTS, FOCUS, OVERLAY, FRAME, BRUSH, TEXT, TEXT_DESIGN, STICKER, TRIM, COMPOSITION, AUDIO
}
