/*
 * Applies colour filters by copying an RGBA allocation into a byte array and changing the red,
 * green and blue bytes on the CPU. The result is copied into the output allocation, and alpha
 * bytes pass through unchanged. The tint filters share one routine (greyscale mix, per-channel
 * gain, contrast around 128), and the two posterising filters share another. Every pass sizes its
 * buffer from width and height, so these must match the allocations. applyCurve needs a curve and
 * applyMask needs a mask of the same size; destroy drops both.
 */
package app.media4;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;

/**
 * Runs the photo editor's colour passes on RGBA_8888 allocations of one RenderScript context.
 * Width, height and the pass parameters are set before an apply call; each pass reads inAlloc
 * and fills outAlloc.
 */
public class RenderScriptRunner {

    private final RenderScript renderScript;
    private int width;
    private int height;
    /**
     * Posterise divisor; setLevel keeps it at 1 or more.
     */
    private int level = 1;
    private float intensity = 1f;
    private float maskIntensity = 1f;
    private float[] curve;
    private Allocation mask;

    public RenderScriptRunner(RenderScript renderScript) {
        this.renderScript = renderScript;
    }

    public void setWidth(int width) { this.width = width; }

    public void setHeight(int height) { this.height = height; }

    /**
     * A level of 0 or below becomes 1, which keeps the posterise step finite.
     */
    public void setLevel(int level) { this.level = Math.max(1, level); }

    public void setIntensity(float intensity) { this.intensity = intensity; }

    public void setMaskIntensity(float maskIntensity) { this.maskIntensity = maskIntensity; }

    /** 256 values in [0, 1], indexed by channel value. */
    public void setCurve(float[] curve) { this.curve = curve; }

    public void setMask(Allocation mask) { this.mask = mask; }

    public void destroy() {
        curve = null;
        mask = null;
    }

    // Per-channel tone curve, mixed with the source by intensity.
    public void applyCurve(Allocation inAlloc, Allocation outAlloc) {
        byte[] px = read(inAlloc);
        for (int i = 0; i < px.length; i += 4) {
            for (int c = 0; c < 3; c++) {
                int v = px[i + c] & 0xff;
                // Moves the value towards the curve by intensity: v 100 with curve 0.5 targets
                // 127.5, and intensity 0.5 lands at 113.75, stored as 114.
                px[i + c] = clamp(v + (curve[v] * 255f - v) * intensity);
            }
        }
        outAlloc.copyFrom(px);
    }

    // Blends the source towards the mask image by maskIntensity.
    public void applyMask(Allocation inAlloc, Allocation outAlloc) {
        byte[] px = read(inAlloc);
        byte[] m = read(mask);
        for (int i = 0; i < px.length; i += 4) {
            for (int c = 0; c < 3; c++) {
                int v = px[i + c] & 0xff;
                // maskIntensity 0 keeps the source; 1 copies the mask.
                px[i + c] = clamp(v + ((m[i + c] & 0xff) - v) * maskIntensity);
            }
        }
        outAlloc.copyFrom(px);
    }

    // Black and white.
    public void applyOnyx(Allocation inAlloc, Allocation outAlloc) {
        // Saturation 0 makes every channel the luma: (200,100,50) has luma 124.2, and contrast 1.1
        // gives (124.2 - 128) * 1.1 + 128 = 123.8, stored as 124.
        tint(inAlloc, outAlloc, 0f, 1f, 1f, 1f, 1.1f);
    }

    // Cool grey.
    public void applySlate(Allocation inAlloc, Allocation outAlloc) {
        tint(inAlloc, outAlloc, 0.3f, 0.92f, 0.97f, 1.08f, 1f);
    }

    // Green cast.
    public void applyJade(Allocation inAlloc, Allocation outAlloc) {
        tint(inAlloc, outAlloc, 0.9f, 0.92f, 1.1f, 0.98f, 1f);
    }

    // Warm golden cast.
    public void applyTopaz(Allocation inAlloc, Allocation outAlloc) {
        tint(inAlloc, outAlloc, 1.1f, 1.12f, 1.03f, 0.85f, 1.05f);
    }

    // Soft, faded colours.
    public void applyOpal(Allocation inAlloc, Allocation outAlloc) {
        tint(inAlloc, outAlloc, 0.8f, 1.02f, 1f, 1.04f, 0.8f);
    }

    // Bright, low contrast.
    public void applyPearl(Allocation inAlloc, Allocation outAlloc) {
        tint(inAlloc, outAlloc, 0.9f, 1.08f, 1.06f, 1.06f, 0.85f);
    }

    // Rose cast.
    public void applyQuartz(Allocation inAlloc, Allocation outAlloc) {
        tint(inAlloc, outAlloc, 1f, 1.1f, 0.96f, 1.02f, 1f);
    }

    // Posterised to level + 1 steps a channel, warm.
    public void applyGarnet(Allocation inAlloc, Allocation outAlloc) {
        posterize(inAlloc, outAlloc, 1.08f, 0.96f, 0.94f);
    }

    // Posterised to level + 1 steps a channel, cool.
    public void applyBeryl(Allocation inAlloc, Allocation outAlloc) {
        posterize(inAlloc, outAlloc, 0.94f, 1.02f, 1.08f);
    }

    private void tint(Allocation inAlloc, Allocation outAlloc, float saturation, float r, float g, float b,
                      float contrast) {
        byte[] px = read(inAlloc);
        float[] gain = {r, g, b};
        for (int i = 0; i < px.length; i += 4) {
            // BT.601 luma weights.
            float luma = 0.299f * (px[i] & 0xff) + 0.587f * (px[i + 1] & 0xff) + 0.114f * (px[i + 2] & 0xff);
            for (int c = 0; c < 3; c++) {
                // Saturation scales each channel's distance from the luma: 0 gives grey, 1 keeps
                // the colour.
                float v = luma + ((px[i + c] & 0xff) - luma) * saturation;
                v = (v * gain[c] - 128f) * contrast + 128f;
                px[i + c] = clamp(v);
            }
        }
        outAlloc.copyFrom(px);
    }

    private void posterize(Allocation inAlloc, Allocation outAlloc, float r, float g, float b) {
        byte[] px = read(inAlloc);
        float[] gain = {r, g, b};
        // Level 1 leaves only 0 and 255; level 4 gives steps of 63.75, so 100 becomes round(1.57)
        // * 63.75 = 127.5 before the gain.
        float step = 255f / level;
        for (int i = 0; i < px.length; i += 4) {
            for (int c = 0; c < 3; c++) {
                float v = Math.round((px[i + c] & 0xff) / step) * step;
                px[i + c] = clamp(v * gain[c]);
            }
        }
        outAlloc.copyFrom(px);
    }

    private byte[] read(Allocation alloc) {
        // Sized from width and height rather than from the allocation, so both must be set to the
        // allocation's size first.
        byte[] px = new byte[width * height * 4];
        alloc.copyTo(px);
        return px;
    }

    private static byte clamp(float v) {
        // Rounds and limits the value to 0..255; the cast keeps the low 8 bits, so 200 is stored
        // as -56 and reads back as 200 through & 0xff.
        return (byte) Math.max(0, Math.min(255, Math.round(v)));
    }
}
