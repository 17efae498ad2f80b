/*
 * Sets the runner's level to 5 before running its Beryl pass on the input allocation.
 */
package com.altarel.IMP.photoeditor.filters;

import android.renderscript.Allocation;

import app.media4.RenderScriptRunner;

class ScriptOpFilter5 extends ScriptFilter {
	
	@Override
	protected void applyScript(Allocation inAlloc, Allocation outAlloc, RenderScriptRunner renderScriptRunner) {
		renderScriptRunner.setLevel(5);
		renderScriptRunner.applyBeryl(inAlloc, outAlloc);
	}
	
}
