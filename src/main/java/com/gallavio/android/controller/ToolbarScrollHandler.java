package com.gallavio.android.controller;

import android.app.Activity;
import android.view.Menu;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;

import com.ethiotelecom.androidsync.R;
import com.google.android.material.appbar.AppBarLayout;

public class ToolbarScrollHandler extends BusActionModeCallback {

	private int savedScrollFlags;

	private final Activity activity;

	public ToolbarScrollHandler(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Returns null when there is no toolbar or it does not sit inside an AppBarLayout.
	 */
	private AppBarLayout.LayoutParams findToolbarLayoutParams() {
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		if (toolbar != null && toolbar.getLayoutParams() instanceof AppBarLayout.LayoutParams) {
			return (AppBarLayout.LayoutParams)toolbar.getLayoutParams();
		}
		return null;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		super.onDestroyActionMode(mode);

		AppBarLayout.LayoutParams toolbarLayoutParams = findToolbarLayoutParams();
		if (toolbarLayoutParams != null) {
			// Puts back the flags saved in onCreateActionMode; if it found no toolbar, the field still holds its
			// default 0.
			toolbarLayoutParams.setScrollFlags(savedScrollFlags);
		}
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		AppBarLayout.LayoutParams toolbarLayoutParams = findToolbarLayoutParams();
		if (toolbarLayoutParams != null) {
			// Saves the current scroll flags before clearing them to 0, so the toolbar stops
			// scrolling with content until onDestroyActionMode restores them.
			savedScrollFlags = toolbarLayoutParams.getScrollFlags();
			toolbarLayoutParams.setScrollFlags(0);
		}

		return super.onCreateActionMode(mode, menu);
	}
}
