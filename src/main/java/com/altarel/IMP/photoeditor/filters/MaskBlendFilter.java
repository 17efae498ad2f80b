/*
 * Blends the image with a mask bitmap at a fixed intensity through the runner's mask pass.
 */
package com.altarel.IMP.photoeditor.filters;

import android.graphics.Bitmap;
import android.renderscript.Allocation;

import app.media4.RenderScriptRunner;

public class MaskBlendFilter extends ScriptFilter {
	
	private Bitmap mask;
	private float intensity;
	
	public MaskBlendFilter(Bitmap mask, float intensity) {
		// Values outside [0, 1], such as 1.5, are rejected at construction rather than when the
		// filter runs.
		if (intensity < 0f || intensity > 1f)
			throw new IllegalArgumentException("intensity must be in range [0, 1]");
		this.intensity = intensity;
		this.mask = mask;
	}
	
	@Override
	protected void applyScript(Allocation inAlloc, Allocation outAlloc, RenderScriptRunner renderScriptRunner) {
		// Uses the context ScriptFilter stored just before calling; the allocation is destroyed
		// once applyMask returns.
		Allocation maskAlloc = Allocation.createFromBitmap(renderScript, mask);
		renderScriptRunner.setMask(maskAlloc);
		renderScriptRunner.setMaskIntensity(intensity);
		renderScriptRunner.applyMask(inAlloc, outAlloc);
		
		maskAlloc.destroy();
	}
	
}
