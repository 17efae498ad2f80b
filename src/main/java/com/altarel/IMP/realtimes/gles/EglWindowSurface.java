package com.altarel.IMP.realtimes.gles;

import android.view.Surface;

/**
 * An EGL window surface on an Android Surface: the player's view or a video encoder's input.
 */
public class EglWindowSurface extends EglWindowSurface2 {
    private Surface surface;
    private final boolean releaseSurface;
    private volatile boolean enabled = true;
    private volatile boolean previewMode = true;

    /**
     * @param getSize Whether the size is read once now rather than on each request.
     * @param releaseSurface Whether releasing this also releases the Surface.
     */
    public EglWindowSurface(EglCore eglCore, Surface surface, boolean getSize, boolean releaseSurface) {
        super(eglCore);
        createFromSurface(surface, getSize);
        this.surface = surface;
        this.releaseSurface = releaseSurface;
    }

    /**
     * Makes the context current on this surface.
     * @param sync Whether swaps wait for the display's refresh.
     */
    public void makeCurrent(boolean sync) {
        makeCurrent();
        setSwapInterval(sync);
    }

    public int getWidth() {
        return getSurfaceWidth();
    }

    public int getHeight() {
        return getSurfaceHeight();
    }

    /**
     * Whether the thread that made this surface still draws on it; a player hands it to its
     * composition thread.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Whether frames go to a screen (true) or to an encoder (false).
     */
    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }

    public boolean isPreviewMode() {
        return previewMode;
    }

    @Override
    public void release() {
        super.release();
        if (surface != null && releaseSurface) {
            surface.release();
        }
        surface = null;
    }
}
