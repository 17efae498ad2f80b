/*
 * Adapts ImageFilter to RenderScriptRunner-based effects: it creates a runner sized to the current
 * bitmap, exposes the RenderScript context, calls applyScript and destroys the runner.
 */
package com.altarel.IMP.photoeditor.filters;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import app.media4.RenderScriptRunner;

abstract class ScriptFilter extends ImageFilter {
	
	protected RenderScript renderScript;
	
	@Override
	protected void runScript(RenderScript renderScript, Allocation inAlloc, Allocation outAlloc) {
		RenderScriptRunner renderScriptRunner = new RenderScriptRunner(renderScript);
		renderScriptRunner.setWidth(width);
		renderScriptRunner.setHeight(height);
		
		// Set before applyScript so subclasses such as MaskBlendFilter can create extra
		// allocations in the same context.
		this.renderScript = renderScript;
		
		applyScript(inAlloc, outAlloc, renderScriptRunner);
		
		renderScriptRunner.destroy();
	}
	
	protected abstract void applyScript(Allocation inAlloc, Allocation outAlloc, RenderScriptRunner renderScriptRunner);
	
}
