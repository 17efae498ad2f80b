/*
 * Base for RenderScript bitmap filters: applyFilter ensures an ARGB_8888 bitmap, stores it and its
 * size in fields for subclasses, wraps it in input and output allocations, calls runScript and
 * copies the output into a new bitmap. Each RenderScript object it creates is destroyed before
 * returning.
 */
package com.altarel.IMP.photoeditor.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import app.media4.RtLog2;

abstract class ImageFilter {
	
	protected int width;
	protected int height;
	protected Bitmap bitmap;
	protected boolean profilingEnabled = false;
	
	public Bitmap applyFilter(Bitmap bitmap, Context context) {
		RtLog2.warn("RT_FILTERS", "Create script config: " + bitmap.getConfig());
		
		if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
			RtLog2.error("RT_FILTERS", "Wrong bitmap config: " + bitmap.getConfig());
			// The mutable ARGB_8888 copy matches the four-channel 8-bit allocations the scripts
			// work on; the caller's bitmap is left as it was.
			bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
				RtLog2.error("RT_FILTERS", "Failed to convert bitmap to ARGB_8888.");
			} else {
				RtLog2.error("RT_FILTERS", "Converted bitmap to ARGB_8888.");
			}
		}
		this.bitmap = bitmap;
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		long start = System.nanoTime();
		
		RenderScript renderScript = RenderScript.create(context);
		
		Allocation inAlloc = Allocation.createFromBitmap(renderScript, bitmap);
		Allocation outAlloc = Allocation.createTyped(renderScript, inAlloc.getType());
		
		runScript(renderScript, inAlloc, outAlloc);
		inAlloc.destroy();
		
		// The copy only supplies a bitmap of the right size and config; copyTo then overwrites its
		// pixels with the script output.
		Bitmap out = bitmap.copy(bitmap.getConfig(), true);
		
		outAlloc.copyTo(out);
		outAlloc.destroy();
		
		renderScript.destroy();
		
		if (profilingEnabled) {
			long finish = System.nanoTime();
			// nanoTime counts nanoseconds, so 25,000,000 ns is logged as 25 ms.
			long duration = (finish - start) / 1000000; // in ms
			RtLog2.verbose("RT_FILTERS", "'" + getClass().getSimpleName() + "' - (" + width + ", " + height + ") finished in " + duration + "ms");
		}
		
		return out;
	}
	
	protected abstract void runScript(RenderScript renderScript, Allocation inAlloc, Allocation outAlloc);
	
}
