package com.gallavio.android.controller;

import com.ethiotelecom.androidsync.R;

import it.sephiroth.android.library.tooltip.Tooltip;

public class TooltipBuilder {

	/**
	 * Each call returns a fresh builder with the shared defaults already applied.
	 */
	public static Tooltip.a_2 createTooltip() {
		return applyTooltipDefaults(new Tooltip.a_2());
	}

	private static Tooltip.a_2 applyTooltipDefaults(Tooltip.a_2 builder) {
		return builder
				.c(Tooltip.c_2.b, 20000L)
				.d(true)
				.i(true)
				.j(false)
				.k(R.style.tool_tip_balloon_layout);
	}
}
