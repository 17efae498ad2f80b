/*
 * Raises or lowers contrast by stretching a tone curve, built from the current bitmap's pixels,
 * away from or toward the identity line and passing it, normalised, to the runner's curve pass.
 */
package com.altarel.IMP.photoeditor.filters;

import android.renderscript.Allocation;

import app.media4.BitmapPixels;
import app.media4.ColorFilter2;
import app.media4.PixelFilterFactory;
import app.media4.RenderScriptRunner;

public class ContrastFilter extends ScriptFilter {
	
	private float intensity;
	
	
	public ContrastFilter(float intensity) {
		this.intensity = intensity;
	}
	
	@Override
	protected void applyScript(Allocation inAlloc, Allocation outAlloc, RenderScriptRunner renderScriptRunner) {
		ColorFilter2 cf = new ColorFilter2(PixelFilterFactory.create());
		cf.updateCurve(new BitmapPixels(bitmap));
		
		// Make it more/less contrasting
		final float contrast = intensity * 4;
		
		float[] curve = new float[cf.curve.length];
		
		// Scale each point's distance from the identity curve, clamp it and normalize to [0, 1]
		for (int n = 0; n < cf.curve.length; ++n) {
			// With intensity 0.5 the factor is 2, so n = 100 with curve value 110 becomes 120 and
			// then 120 / 255; intensity 0 gives the plain identity ramp.
			curve[n] = Math.max(0, Math.min(n + ((cf.curve[n] - n) * contrast), 255)) / 255f;
		}
		
		renderScriptRunner.setCurve(curve);
		
		renderScriptRunner.setIntensity(intensity);
		
		renderScriptRunner.applyCurve(inAlloc, outAlloc);
	}
	
}
