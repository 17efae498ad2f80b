/*
 * Mutable image request options. Defaults are quality 50, sample size 2, orientation 1, caching,
 * fast mode and aspect keeping on, and upscaling off.
 */
package app.media4;

public final class ImageRequestOptions {

    private byte quality = 50;
    private byte sampleSize = 2;
    private byte orientation = 1;
    private boolean cacheEnabled = true;
    private boolean fastMode = true;
    private boolean keepAspect = true;
    private boolean upscale = false;

    public void setQuality(int quality) {
        // Clamps to 0..100 before narrowing to a byte, so 150 is stored as 100 and -5 as 0.
        this.quality = (byte) Math.max(Math.min(quality, 100), 0);
    }

    public void setKeepAspect(boolean keepAspect) {
        this.keepAspect = keepAspect;
    }

    public boolean isKeepAspect() {
        return keepAspect;
    }

    public void setOrientation(int orientation) {
        // Narrowed to a byte without clamping, so values outside -128..127 wrap; setSampleSize
        // does the same.
        this.orientation = (byte) orientation;
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    public boolean isFastMode() {
        return this.fastMode;
    }

    public int getQuality() {
        return this.quality;
    }

    public void setSampleSize(int sampleSize) {
        this.sampleSize = (byte) sampleSize;
    }

    public void setUpscale(boolean upscale) {
        this.upscale = upscale;
    }

    public int getOrientation() {
        return orientation;
    }

    public int getSampleSize() {
        return sampleSize;
    }

    public boolean isUpscale() {
        return upscale;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    // Scale mode, priority and flag bits the image views ask the loader for.
    private int scaleMode;
    private int priority;
    private int flags;

    public void setScaleMode(int scaleMode) {
        this.scaleMode = scaleMode;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void addFlags(int flags) {
        // ORs the bits in, so flags accumulate across calls and none are cleared here.
        this.flags |= flags;
    }
}
