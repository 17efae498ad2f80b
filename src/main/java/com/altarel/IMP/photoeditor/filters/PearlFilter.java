/*
 * Runs the runner's Pearl pass from input to output allocation, inside the setup ScriptFilter
 * provides.
 */
package com.altarel.IMP.photoeditor.filters;

import android.renderscript.Allocation;

import app.media4.RenderScriptRunner;

class PearlFilter extends ScriptFilter {
	@Override
	protected void applyScript(Allocation inAlloc, Allocation outAlloc, RenderScriptRunner renderScriptRunner) {
		renderScriptRunner.applyPearl(inAlloc, outAlloc);
	}
}
