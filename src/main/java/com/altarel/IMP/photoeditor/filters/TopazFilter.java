/*
 * Runs the runner's Topaz pass into the output allocation, inside the runner setup that
 * ScriptFilter provides.
 */
package com.altarel.IMP.photoeditor.filters;

import android.renderscript.Allocation;

import app.media4.RenderScriptRunner;

class TopazFilter extends ScriptFilter {
	@Override
	protected void applyScript(Allocation inAlloc, Allocation outAlloc, RenderScriptRunner renderScriptRunner) {
		renderScriptRunner.applyTopaz(inAlloc, outAlloc);
	}
}
