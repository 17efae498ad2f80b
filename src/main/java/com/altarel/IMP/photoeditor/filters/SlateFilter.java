/*
 * Applies the runner's Slate pass to the input allocation; ScriptFilter supplies the runner and
 * image size.
 */
package com.altarel.IMP.photoeditor.filters;

import android.renderscript.Allocation;

import app.media4.RenderScriptRunner;

class SlateFilter extends ScriptFilter {
	@Override
	protected void applyScript(Allocation inAlloc, Allocation outAlloc, RenderScriptRunner renderScriptRunner) {
		renderScriptRunner.applySlate(inAlloc, outAlloc);
	}
}
