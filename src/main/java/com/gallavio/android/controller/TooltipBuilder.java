/*
 * Gives each caller a new Tooltip.Builder preset with the close policy, the
 * tool_tip_balloon_layout style and the other fixed options from applyTooltipDefaults.
 */
package com.gallavio.android.controller;

import com.ethiotelecom.androidsync.R;

import it.sephiroth.android.library.tooltip.Tooltip;

public class TooltipBuilder {

	public static Tooltip.Builder createTooltip() {
		return applyTooltipDefaults(new Tooltip.Builder());
	}

	private static Tooltip.Builder applyTooltipDefaults(Tooltip.Builder builder) {
		return builder
				.closePolicy(Tooltip.ClosePolicy.b, 20000L)
				.d(true)
				.i(true)
				.j(false)
				.withStyleId(R.style.tool_tip_balloon_layout);
	}
}
