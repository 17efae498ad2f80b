/*
 * Sets the runner's level to 6 before running its Garnet pass from input to output allocation.
 */
package com.altarel.IMP.photoeditor.filters;

import android.renderscript.Allocation;

import app.media4.RenderScriptRunner;

class ScriptOpFilter6 extends ScriptFilter {
	
	@Override
	protected void applyScript(Allocation inAlloc, Allocation outAlloc, RenderScriptRunner renderScriptRunner) {
		renderScriptRunner.setLevel(6);
		renderScriptRunner.applyGarnet(inAlloc, outAlloc);
	}
	
}
