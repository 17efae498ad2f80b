/*
 * Blurs a bitmap with RenderScript's intrinsic Gaussian blur, run from ImageFilter.applyFilter on
 * four-channel 8-bit allocations.
 */
package com.altarel.IMP.photoeditor.filters;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class BlurFilter extends ImageFilter {
	
	private final int radius;
	
	
	public BlurFilter(int radius) {
		this.radius = radius;
	}
	
	@Override
	protected void runScript(RenderScript renderScript, Allocation inAlloc, Allocation outAlloc) {
		ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
		// The intrinsic accepts radii above 0 and up to 25; other values make setRadius throw.
		blur.setRadius(radius);
		
		blur.setInput(inAlloc);
		blur.forEach(outAlloc);
		
		blur.destroy();
	}
}
