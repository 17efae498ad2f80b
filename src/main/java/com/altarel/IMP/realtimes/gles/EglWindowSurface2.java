package com.altarel.IMP.realtimes.gles;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.media4.FrameSaveListener;
import app.media4.RtLog2;

/**
 * Wraps an EGL surface.
 */
public class EglWindowSurface2 {
	
	/**
	 * A width or height below zero means "not cached", so the size getters ask EGL instead.
	 */
	private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
	private int width = -1;
	private int height = -1;

    protected EglCore eglCore;

    protected EglWindowSurface2(EglCore eglCore) {
    	this.eglCore = eglCore;
    }

    /**
     * Returns the EglCore object wrapped by this class.
     */
    public EglCore getEglCore() {
        return eglCore;
    }

    /**
     * Creates a pbuffer surface of the given size.
     */
    public void createPbufferSurface(int width, int height)
    {
    	// Each instance holds at most one EGL surface; call release() before creating another.
    	if (eglSurface != EGL14.EGL_NO_SURFACE) {
            throw new IllegalStateException("surface already created");
        }
    	eglSurface = eglCore.createOffscreenSurface(width, height);
    	this.width = width;
    	this.height = height;
    }
    
    /**
     * Makes the context current on this surface.
     */
    public void makeCurrent() {
        eglCore.makeCurrent(eglSurface);
    }

    /**
     * Sets the presentation time stamp.
     */
    public void setPresentationTime(long nsecs) {
        eglCore.setPresentationTime(eglSurface, nsecs);
    }
    
    /**
     * Saves the contents of the current frame, flipped vertically, either as a JPEG file
     * (when destination is a file path) or to a FrameSaveListener.
     * The EGL context and surface must be current.
     * @param destination Output file path or FrameSaveListener
     * @param offX Offset in pixels
     * @param offY Offset in pixels
     * @param W Bitmap width
     * @param H Bitmap height
     */
    public void saveFrame(Object destination, int offX, int offY, int W, int H) throws IOException
    {
        if (!eglCore.isCurrent(eglSurface)) {
            throw new RuntimeException("Expected EGL context/surface is not current");
        }

        RtLog2.debug("RP-RT-Engine", "Saving bitmap from offX=" + offX + " offY=" + offY + " W=" + W + " H=" + H);

        // Four bytes per pixel for GL_RGBA/GL_UNSIGNED_BYTE; for example, 640x480 needs 1,228,800
        // bytes.
        ByteBuffer buffer = ByteBuffer.allocateDirect(W * H * 4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) buffer).position(0);
        // GL reads rows starting at the bottom-left origin, so the first row in the buffer is the
        // bottom of the frame.
        GLES20.glReadPixels(offX, offY, W, H, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        EglCore.checkGlError("glReadPixels");
        ((Buffer) buffer).rewind();

        OutputStream os = null;

        try
        {
            Matrix flip = new Matrix();
            // Scales y by -1 to mirror the rows, so the saved image is upright instead of upside
            // down.
            flip.setValues(new float[] { 1, 0, 0, 0, -1, 0, 0, 0, 1 });
            Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
            // ARGB_8888 stores each pixel in memory as R,G,B,A bytes, so the GL_RGBA bytes copy
            // over without conversion.
            bmp.copyPixelsFromBuffer(buffer);
            bmp = Bitmap.createBitmap(bmp, 0, 0, W, H, flip, true);
            if (destination instanceof String) {
                os = new BufferedOutputStream(new FileOutputStream((String) destination));
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, os);
            }
            else if (destination instanceof FrameSaveListener) {
                ((FrameSaveListener) destination).onLastFrameSaved(bmp);
            }
            // The bitmap is recycled as soon as the listener returns, so a listener must copy it
            // rather than keep a reference.
            bmp.recycle();
        }
        finally
        {
            // The file stream is closed even when compress throws.
            if (os != null) {
                os.close();
            }
        }

        RtLog2.debug("RP-RT-Engine", "Saved " + W + "x" + H + " frame as '" + (destination instanceof String ? destination : "bitmap") + "'");
    }

    /**
     * Creates a window surface for the provided surface object.
     * <p>
     * When getSize is set, the width and height of the created surface are
     * queried from EGL and cached.
     */
    public void createFromSurface(Object surface, boolean getSize) {
    	if (eglSurface != EGL14.EGL_NO_SURFACE) {
            throw new IllegalStateException("surface already created");
        }
    	eglSurface = eglCore.createWindowSurface(surface);
    
        if (getSize)
        {
	        // Without getSize, width and height stay at -1 and every getter call queries EGL,
	        // which tracks a window whose size can change.
	        width = eglCore.querySurface(eglSurface, EGL14.EGL_WIDTH);
	        height = eglCore.querySurface(eglSurface, EGL14.EGL_HEIGHT);
        }
    }

    /**
     * Sets swap interval
     * @param sync Whether swapping buffers is locked to vsync
     */
    public void setSwapInterval(boolean sync) {
        eglCore.setSwapInterval(eglSurface, sync);
    }

    /**
     * Returns the surface's width, in pixels, querying EGL when it isn't cached.
     */
    public int getSurfaceWidth() {
        int returnedWidth = width;
        if (returnedWidth < 0) {
            returnedWidth = eglCore.querySurface(eglSurface, EGL14.EGL_WIDTH);
        }
        return returnedWidth;
    }

    /**
     * Returns the surface's height, in pixels, querying EGL when it isn't cached.
     */
    public int getSurfaceHeight() {
        int returnedHeight = height;
        if (returnedHeight < 0) {
            returnedHeight = eglCore.querySurface(eglSurface, EGL14.EGL_HEIGHT);
        }
        return returnedHeight;
    }

    /**
     * Release the EGL surface.
     */
    public void release() {
    	// Resetting the size to -1 lets this instance be reused for a new surface that starts
    	// uncached.
    	eglCore.releaseSurface(eglSurface);
    	eglSurface = EGL14.EGL_NO_SURFACE;
    	width = height = -1;
    }

    /**
     * Swaps the front/back buffers.
     */
    public boolean swapBuffers2() {
        // A failed swap is only logged and returned as false; the caller decides what to do.
        boolean result = eglCore.swapBuffers(eglSurface);
        if (!result) {
        	RtLog2.debug("RP-RT-Engine", "WARNING: swapBuffers() failed");
        }
        return result;
    }
}
